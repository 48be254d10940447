package cn.privatra.app.order.model;

import java.io.Serializable;

/**
 * @Description: 选择课程预约的人数
 */
public class ItemCourseOrderPaySeatNumber implements Serializable {
    /**
     * 每个选择的数字
     */
    public int numberValue;

    /**
     * 当前数字的状态
     */
    public NumberStatus numberInitialStatus;

    /**
     * 当前选择的状态
     */
    public boolean isNumberSelected;

    /**
     * 当前数字的状态
     */
    public enum NumberStatus {
        /**
         * 可选择
         */
        EnableChoose,
        /**
         * 不可选择
         */
        DisableChoose
    }

}
