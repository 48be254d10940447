/*
 * Serializable holder for the member shown in a charge result, filled by
 * ItemReceptionistChargeMoneyResult.parseItem.
 */
package cn.privatra.app.crm.model;

import java.io.Serializable;

public class ItemReceptionistScanToCheckMemberResultUserInfo implements Serializable {
    public String userAvatar;
    public String userName;
    public String userPhone;
    public String userCardNumber;
}
