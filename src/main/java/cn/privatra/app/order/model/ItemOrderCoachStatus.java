/*
 * Holds a coach booking's start and end times as two long values.
 */
package cn.privatra.app.order.model;

public class ItemOrderCoachStatus {
    public long coachOrderStartTime;//预约开始时间
    public long coachOrderEndTime;//预约结束时间
}
