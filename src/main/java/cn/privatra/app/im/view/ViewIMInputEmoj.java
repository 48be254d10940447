/*
 * Emoji panel made of two swipeable pages of grid cells, plus a delete button and two page
 * indicators. Thirty-five emoji strings from IMEmojUtils are split into a first page of 18 and a
 * second of 17. Each page is a grid whose clicks send the tapped string to the listener, and the
 * delete button calls the listener's onDelete. Page changes swap which indicator image is shown as
 * selected.
 */
package cn.privatra.app.im.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.view.MeasuredGridView;
import cn.privatra.app.im.adapter.AdapterIMInputEmojGrid;
import cn.privatra.app.im.adapter.AdapterIMInputEmojPager;
import cn.privatra.app.im.utils.IMEmojUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入框下面的表情
 */

public class ViewIMInputEmoj extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;

    private ViewPager vpEmoj;

    private View btnEmojDelete;

    private ImageView ivEmjIndicator1;
    private ImageView ivEmjIndicator2;

    public ViewIMInputEmoj(Context context) {
        this(context, null);
    }

    public ViewIMInputEmoj(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewIMInputEmoj(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        // Views must be looked up before listeners attach and before the pages are built.
        initView();
        initListener();
        bindData();
    }

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.view_im_input_emoj, this);

        vpEmoj = (ViewPager) findViewById(R.id.vp_im_input_emoj);
        btnEmojDelete = findViewById(R.id.iv_im_input_emoj_delete);

        ivEmjIndicator1 = (ImageView) findViewById(R.id.indicator_im_input_emoj_1);
        ivEmjIndicator2 = (ImageView) findViewById(R.id.indicator_im_input_emoj_2);
    }

    private void initListener() {
        vpEmoj.addOnPageChangeListener(this);
        btnEmojDelete.setOnClickListener(this);
    }


    private void bindData() {
        List<View> pageViews = new ArrayList<>();
        // Page numbers here start at 1, while onPageSelected positions start at 0.
        View pageOne = getGridChildView(1);
        View pageTwo = getGridChildView(2);
        pageViews.add(pageOne);
        pageViews.add(pageTwo);
        vpEmoj.setAdapter(new AdapterIMInputEmojPager(pageViews));
    }

    private View getGridChildView(int pageIndex) {
        View view = View.inflate(getContext(), R.layout.item_im_input_emoj_pager, null);
        MeasuredGridView gvExpression = (MeasuredGridView) view.findViewById(R.id.gv_im_input_emoj_pager);
        // The full list is rebuilt for each page.
        List<String> all = getExpressionString();
        List<String> sub = new ArrayList<>();

        // Page 1 takes indices 0 to 17 and page 2 takes 18 to 34, so with 35 strings the pages
        // hold 18 and 17. Any other page number leaves the grid empty.
        if (pageIndex == 1) {
            sub.addAll(all.subList(0, 18));
        } else if (pageIndex == 2) {
            sub.addAll(all.subList(18, all.size()));
        }
        AdapterIMInputEmojGrid expressionGridViewAdapter = new AdapterIMInputEmojGrid(mContext, 1, sub);
        gvExpression.setAdapter(expressionGridViewAdapter);
        gvExpression.setOnItemClickListener(this);
        return view;
    }


    private List<String> getExpressionString() {
        List<String> list = new ArrayList<>();
        // The fixed count of 35 is what the subList bounds above rely on: fewer than 18 would make
        // page 1's subList throw.
        for (int i = 0; i < 35; i++) {
            list.add(IMEmojUtils.getItemString(i));
        }
        return list;
    }

    public void setListener(InputEmojListener listener) {
        this.mListener = listener;
    }

    /**
     * May stay null, in which case both callbacks are skipped.
     */
    private InputEmojListener mListener;

    public interface InputEmojListener {
        void onClickEmoj(String text);

        void onDelete();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Only the two pages are handled; any other position leaves both indicators as they are.
        if (position == 0) {
            ivEmjIndicator1.setImageResource(R.drawable.ic_banner_indicator_selected);
            ivEmjIndicator2.setImageResource(R.drawable.ic_banner_indicator_normal);
        } else if (position == 1) {
            ivEmjIndicator1.setImageResource(R.drawable.ic_banner_indicator_normal);
            ivEmjIndicator2.setImageResource(R.drawable.ic_banner_indicator_selected);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is checked against the grid adapter's count, and the item is cast to
        // String, so the grid adapter must return the emoji strings as items.
        if (position < parent.getAdapter().getCount()) {
            if (mListener != null) {
                mListener.onClickEmoj((String) parent.getAdapter().getItem(position));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Delete is forwarded only when a listener is set, and the listener decides what deletion
        // means.
        if (v == btnEmojDelete) {
            if (mListener != null) {
                mListener.onDelete();
            }
        }
    }
}
