package cn.privatra.app.order.model;

/**
 * @Description: 当前教练的每一天的安排状态实体类
 */
public class ItemCoachOrderDayStatus {

    /**
     * 是否有预约订单
     */
    public boolean isUserOrdered;
    /**
     * 教练当前安排状态
     */
    public boolean isCoachRest;

}
