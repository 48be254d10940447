package cn.privatra.app.common.widget.stickylistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Desc:FooterStickyHeaderListView 的Adapter: 连续几条 headerId 相同的数据属于同一组, 组的第一条上方显示组头,
 * 滚动时当前组的组头停在列表顶部
 */
public interface StickyListHeadersAdapter extends ListAdapter {

    /**
     * 组头View, 和 getView 一样可以复用 convertView
     *
     * @param position 该组中任意一条数据的位置
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * @return position 这条数据所在组的id, 相邻数据id相同即同一组
     */
    long getHeaderId(int position);
}
