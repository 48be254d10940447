/*
 * A header strip of equal-width tabs with a sliding cursor under them, used to switch pages or
 * lists. init rebuilds the tabs from a count: each tab shows either a badge counter or an arrow,
 * and keeps its views in a Holder tag. The cursor moves in one of two ways. If a ViewPager and
 * view id are given, a PagerIndicatorTransformer moves it while pages scroll. Otherwise
 * setChosenTabPosition moves it by changing its left margin. Tab clicks only report the index to
 * the listener; the caller chooses whether to call setChosenTabPosition.
 */
package cn.privatra.app.crm.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.view.BadgeView;
import cn.privatra.app.common.widget.PagerIndicatorTransformer;

import java.util.Set;

/**
 * 头部指标标签
 */

public class ViewManageIndicator extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private LinearLayout layTabs;

    private View layCursor;
    private LinearLayout.LayoutParams lpCursor;

    private int mChosenPosition; //选中的Tab位置
    private int mTabWidth;
    /**
     * 0 means no page transformer is attached and setChosenTabPosition positions the cursor
     * itself; any other value is the view id given to the transformer.
     */
    private int mPositionViewRes;
    private OnIndicatorTabClickListener mListener;

    public ViewManageIndicator(Context context) {
        this(context, null);
    }

    public ViewManageIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewManageIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable();
        initView();
    }

    /**
     * 初始化变量
     */
    private void initVariable() {
        mContext = getContext();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.view_manage_indicator,this);
        layTabs = (LinearLayout) findViewById(R.id.lay_manage_indicator_tabs);

        layCursor = findViewById(R.id.lay_manage_indicator_cursor);
        // This initial padding of an eighth of the screen height is replaced in init by
        // cursorPadding, which is 0 unless given.
        layCursor.setPadding(ScreenUtils.getScreenHeight(mContext)/8,0,ScreenUtils.getScreenHeight(mContext)/8,0);

        lpCursor = (LinearLayout.LayoutParams) layCursor.getLayoutParams();
    }

    /**
     * 初始化标签
     * @param countTab //标签数目
     * @param listener //回调
     */
    public void init(int countTab, Set<Integer> digitIndicationSet, OnIndicatorTabClickListener listener){
        // Without a ViewPager the cursor is moved by setChosenTabPosition through its margin.
        this.init(countTab, digitIndicationSet, null, 0, listener);
    }

    /**
     * 初始化标签
     * @param countTab //标签数目
     * @param listener //回调
     * @param viewPager //用于监听viewpager滑动
     * @param viewRes //视图的ID
     */
    public void init(int countTab, Set<Integer> digitIndicationSet, ViewPager viewPager, int viewRes,OnIndicatorTabClickListener listener){
        this.init(countTab, digitIndicationSet, viewPager, viewRes, listener ,0);
    }

    /**
     * 初始化标签
     * @param countTab //标签数目
     * @param listener //回调
     * @param viewPager //用于监听viewpager滑动
     * @param viewRes //视图的ID
     * @param cursorPadding //光标padding
     */
    public void init(int countTab, Set<Integer> digitIndicationSet, ViewPager viewPager, int viewRes, OnIndicatorTabClickListener listener ,int cursorPadding){
        mListener = listener;

        layTabs.removeAllViews();

        // Integer division, so countTab must be positive. A 1080px width with 3 tabs gives 360px
        // each; with 7 tabs it gives 154px, leaving 2px unused at the right.
        mTabWidth = ScreenUtils.getScreenWidth(mContext) /countTab;

        //创建标签
        for(int i=0; i<countTab; i++){

            View view = LayoutInflater.from(mContext).inflate(R.layout.item_manage_indicator_tab,null);
            Holder holder = new Holder();
            holder.position = i;
            holder.tvName = (TextView)view.findViewById(R.id.tv_manage_indicator_tab);
            holder.ivArrow = (ImageView) view.findViewById(R.id.iv_manage_indicator_tab_arrow);
            holder.tvCount = (BadgeView) view.findViewById(R.id.tv_manage_indicator_tab_count);
            view.setTag(holder);

            // Positions in the set show a BadgeView counter for setTabCount; all others show an
            // arrow. The set must not be null.
            if(digitIndicationSet.contains(i)){
                holder.ivArrow.setVisibility(GONE);
                holder.tvCount.setVisibility(VISIBLE);
            }else{
                holder.ivArrow.setVisibility(VISIBLE);
                holder.tvCount.setVisibility(GONE);
            }
            layTabs.addView(view);
            // Each tab gets exactly mTabWidth, so tab i starts at i × mTabWidth, the same offset
            // the cursor uses.
            view.setLayoutParams(new LinearLayout.LayoutParams(mTabWidth, LayoutParams.MATCH_PARENT));
            view.setOnClickListener(this);

        }

        // The cursor is one tab wide; cursorPadding narrows its visible bar on both sides.
        lpCursor.width = mTabWidth;
        layCursor.setPadding(cursorPadding,0,cursorPadding,0);
        layCursor.setLayoutParams(lpCursor);

        //设置ViewPager翻页动画
        if (viewPager == null || viewRes == 0) {
            mPositionViewRes = 0;
        } else {
            mPositionViewRes = viewRes;
            // The transformer is given the cursor, the tab width and the view id, and moves the
            // cursor while pages scroll.
            viewPager.setPageTransformer(true, new PagerIndicatorTransformer(layCursor, mTabWidth, mPositionViewRes));
        }


    }

    /**
     * 选中某个标签
     * @param position
     */
    public void setChosenTabPosition(int position){
        // Positions at or beyond the number of built tabs are ignored, so calls made before init
        // do nothing.
        if(position >= layTabs.getChildCount()){
            return;
        }

        mChosenPosition = position;
        for(int i=0; i<layTabs.getChildCount(); i++){
            Holder holder = (Holder) layTabs.getChildAt(i).getTag();
            if(i == position){
                holder.tvName.setTextColor(ContextCompat.getColor(mContext,R.color.manage_list_tab_text_selected));
                // The arrow icon is tinted with the same colour as the tab name, so both show the
                // selection.
                holder.ivArrow.setColorFilter(ContextCompat.getColor(mContext,R.color.manage_list_tab_text_selected));
            }else{
                holder.tvName.setTextColor(ContextCompat.getColor(mContext,R.color.manage_list_tab_text_normal));
                holder.ivArrow.setColorFilter(ContextCompat.getColor(mContext,R.color.manage_list_tab_text_normal));
            }
        }

        if (mPositionViewRes == 0) {
            // Only used when no transformer drives the cursor; for example, position 2 with 360px
            // tabs puts the cursor at a left margin of 720px.
            lpCursor.leftMargin = position * mTabWidth;
            layCursor.setLayoutParams(lpCursor);
        }
    }

    /**
     * 获取选中标签位置
     * @return
     */
    public int getChosenTabPosition(){
        return mChosenPosition;
    }

    /**
     * 设置标签名
     * @param position
     * @param tabName
     */
    public void setTabName(int position, String tabName){
        if(position >= layTabs.getChildCount()){
            return;
        }

        Holder holder = (Holder) layTabs.getChildAt(position).getTag();
        holder.tvName.setText(tabName);
    }

    /**
     * 设置标签数量
     * @param position
     * @param count
     */
    public void setTabCount(int position, int count){
        if(position >= layTabs.getChildCount()){
            return;
        }

        Holder holder = (Holder) layTabs.getChildAt(position).getTag();
        // The count only shows for positions in digitIndicationSet; for other tabs the badge stays
        // hidden.
        holder.tvCount.setCount(count);
    }

    @Override
    public void onClick(View v) {

        // Every tab carries a Holder tag from init, so the clicked view gives its position
        // directly.
        Holder holder = (Holder) v.getTag();
        if(mListener != null){
            mListener.onTabClick(holder.position);
        }
    }

    /**
     * 标签界面
     */
    class Holder{
        int position;
        TextView tvName;
        ImageView ivArrow;
        BadgeView tvCount;
    }

    /**
     * 标签点击回调接口
     */
    public interface OnIndicatorTabClickListener{
        void onTabClick(int index);
    }


}
