/*
 * Plain holder for a saved position: coordinates plus address parts from country down to street,
 * with no parsing of its own.
 */
package cn.privatra.app.common.model;

/**
 * 定位位置（由 SPUtils.getLocation 从上次保存的定位结果还原）<br/>
 * 经纬度为 0 表示没有定位信息
 */
public class ItemLocation extends JsonParserBase {
    public double latitude;
    public double longitude;
    /** 国家 */
    public String country;
    /** 省 */
    public String administrativeArea;
    /** 市 */
    public String city;
    /** 区 */
    public String subLocality;
    /** 街道 */
    public String thoroughfare;
}
