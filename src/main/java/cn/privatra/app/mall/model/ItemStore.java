/*
 * Plain holder for a store's id, name and phone, with no parsing of its own.
 */
package cn.privatra.app.mall.model;

import cn.privatra.app.common.model.JsonParserBase;

public class ItemStore extends JsonParserBase {
    public int id;
    public String name;
    public String phone;
}
