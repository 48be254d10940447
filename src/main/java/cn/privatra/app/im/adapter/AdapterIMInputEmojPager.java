/*
 * Adds no behaviour: the page views go straight to the moment-detail pager adapter, which owns the
 * paging logic.
 */
package cn.privatra.app.im.adapter;

import android.view.View;

import cn.privatra.app.moments.adapter.AdapterMomentDetailInputPager;

import java.util.List;

/**
 * IM 输入框表情面板的分页，与圈子评论输入框的表情分页相同
 */
public class AdapterIMInputEmojPager extends AdapterMomentDetailInputPager {

    public AdapterIMInputEmojPager(List<View> views) {
        super(views);
    }
}
