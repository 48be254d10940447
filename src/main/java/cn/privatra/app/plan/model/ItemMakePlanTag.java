/*
 * Holds one plan tag's name, hidden flag, prompt text and image value.
 */
package cn.privatra.app.plan.model;

public class ItemMakePlanTag {
    public String name;
    public int hidden;
    public String prompt;
    public String img;
}
