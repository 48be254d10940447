/*
 * Adds no behaviour of its own: the constructor passes the context, row layout resource and emoji
 * strings unchanged to the moment-detail grid adapter, which does all the work.
 */
package cn.privatra.app.im.adapter;

import android.content.Context;

import cn.privatra.app.moments.adapter.AdapterMomentDetailInputEmojGrid;

import java.util.List;

/**
 * IM 输入框表情网格，与圈子评论输入框的表情网格相同
 */
public class AdapterIMInputEmojGrid extends AdapterMomentDetailInputEmojGrid {

    public AdapterIMInputEmojGrid(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
