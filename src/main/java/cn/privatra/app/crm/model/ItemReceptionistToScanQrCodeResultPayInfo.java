/*
 * Serializable payment summary that parseItem fills from "lacksMoney" and "successMoney".
 */
package cn.privatra.app.crm.model;

import java.io.Serializable;

public class ItemReceptionistToScanQrCodeResultPayInfo implements Serializable {
    public double lacksMoney;
    public double hasPayMoney;
}
