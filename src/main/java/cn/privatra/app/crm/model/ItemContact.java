/*
 * Plain holder for one phone contact with selection state and sort keys.
 */
package cn.privatra.app.crm.model;

public class ItemContact {
    public String name;
    public boolean isSelected;
    public String sortKey;
    public String number;
    public String contactKey;
    public String pinyin;
}
