package cn.privatra.app.common.db;

/**
 * 从数据库获取缓存数据时的回调
 *
 */
public interface GetDbData {
    /**
     * 从数据库缓存中获取到数据的时候，会回调此方法。
     *
     * @param data 数据库中缓存的内容
     */
    void getData(String data);
}
