/*
 * Serializable holder for one card's spent and remaining amounts, filled by
 * ItemReceptionistChargeMoneyResult.parseItem.
 */
package cn.privatra.app.crm.model;

import java.io.Serializable;

public class ItemReceptionistScanToCheckResultCardRecord implements Serializable {
    public String title;
    public double spendMoney;
    public double remainMoney;
}
