package cn.privatra.app.common.widget.hintview;

/**
 * Desc:轮播/分页的页码提示View
 * 实现类必须是View, AutoScrollBanner 会把它强转成View后添加到布局中
 */
public interface HintView {

    /**
     * 按页数重建提示点, 当前页回到第0页
     *
     * @param length 页数
     */
    void initView(int length);

    /**
     * 设置当前页, 超出 0..length-1 的值被忽略
     */
    void setCurrent(int current);

    /**
     * @return initView 时传入的页数
     */
    int getLength();
}
