package cn.privatra.app.mall.widget.swipemenulistview;

/**
 * 为每一行创建左滑菜单
 */
public interface SwipeMenuCreator {
    /**
     * 往 menu 里添加按钮; 不添加按钮的行不能左滑
     */
    void create(SwipeMenu menu);
}
