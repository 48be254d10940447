/*
 * Holds one subcategory: its id, its name and the id of its parent category.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

public class ItemCategorySub extends JsonParserBase {
    public int categorySubId;
    public String categorySubName;
    public int categoryId;
}
