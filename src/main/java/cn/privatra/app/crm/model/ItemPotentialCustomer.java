/*
 * Plain holder for a potential customer's fields, with no parsing or logic; each field starts at
 * Java's default of 0 or null.
 */
package cn.privatra.app.crm.model;

public class ItemPotentialCustomer{

    public int potentialCustomerId;
    public String potentialCustomerName;
    public int potentialCustomerGender;
    public String potentialCustomerPhoneNumber;
    public String potentialCustomerRemark;
    public int memberShipOrCoachId;
    public int potentialCustomerSourceId;
    public int potentialCustomerFocusValue;

}
