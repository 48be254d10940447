/*
 * Serializable holder for one profile menu entry parsed by ItemMemberDetail.
 */
package cn.privatra.app.crm.model;

import java.io.Serializable;

public class ItemMemberDetailMenu implements Serializable {

    public String type;

    public String icon;

    public String name;

    public String url;
}
