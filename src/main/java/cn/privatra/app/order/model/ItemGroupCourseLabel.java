package cn.privatra.app.order.model;

import cn.privatra.app.common.model.JsonParserBase;

/**
 * @Description: 代表团课实体类的标签实体类
 */

public class ItemGroupCourseLabel extends JsonParserBase {

    /**
     * 标签的名字
     */
    public String name;

    /**
     * 标签的类型
     */
    public LabelType type;

    /**
     * 标签的属性
     */
    public enum LabelType {
        /**
         * Only HasOrder, LackStartCourse and HasStartCourse are set by the list parser, and Normal
         * is used for server tags.
         */
        UnShow,
        HasCancel,   // 课程已取消
        LackStartCourse, // 缺少多少人人开课
        HasStartCourse, // 已经成功开课
        HasFull, // 已经满员 -- 没有处理
        /**
         * Set when "isSyllabus" is 1.
         */
        HasOrder, // 已经预约 -- 请参考isSyllabus字段
        Normal // 一般的标签
    }
}
