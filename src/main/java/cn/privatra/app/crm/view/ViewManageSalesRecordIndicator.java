/*
 * A tab strip for sales records. It builds plain TextViews of equal width with a cursor whose
 * movement is left entirely to a PagerIndicatorTransformer on the given ViewPager. init rebuilds
 * the tabs and tags each one with its Integer index. setChosenTabPosition only recolours the text,
 * setting the chosen tab to orange and the rest to grey. Clicks pass the tapped index to the
 * listener, which decides whether to select it.
 */
package cn.privatra.app.crm.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.PagerIndicatorTransformer;

public class ViewManageSalesRecordIndicator extends LinearLayout implements View.OnClickListener{

    private Context mContext;
    private LinearLayout layTabs;
    private View layCursor; //游标
    private int mChosenPosition;
    private OnIndicatorTabClickListener mListener;
    private int mTabWidth;

    public ViewManageSalesRecordIndicator(Context context) {
        this(context, null);
    }

    public ViewManageSalesRecordIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewManageSalesRecordIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
        LayoutInflater.from(mContext).inflate(R.layout.view_manage_sale_record_indicator, this);
        layTabs = (LinearLayout) findViewById(R.id.lay_manage_sales_record_indicator_tabs);
        layCursor = findViewById(R.id.lay_manage_sales_record_indicator_cursor);
    }

    /**
     * 初始化标签
     * @param tabCount
     * @param viewPager
     * @param listener
     */
    public void init(int tabCount, ViewPager viewPager, OnIndicatorTabClickListener listener){
        mListener = listener;
        layTabs.removeAllViews();
        // tabCount must be positive. For example, 1080px across 4 tabs gives 270px per tab and per
        // cursor width.
        mTabWidth = ScreenUtils.getScreenWidth(mContext)/tabCount;
        for(int i=0; i<tabCount; i++){
            TextView textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
            // The boxed index is read back in onClick to report the tapped tab.
            textView.setTag(i);
            layTabs.addView(textView);
            // Params are set after addView and each tab is exactly mTabWidth wide, so tab i begins
            // at i × mTabWidth, matching the cursor width.
            textView.setLayoutParams(new LayoutParams(mTabWidth, LayoutParams.MATCH_PARENT));
            textView.setTextSize(16);
            textView.setTextColor(Color.parseColor("#666666"));
            textView.setOnClickListener(this);
        }

        LayoutParams params = (LayoutParams) layCursor.getLayoutParams();
        params.width = mTabWidth;
        layCursor.setLayoutParams(params);

        //设置ViewPager翻页动画
        viewPager.setPageTransformer(true, new PagerIndicatorTransformer(layCursor, mTabWidth, R.id.swipe_sales_record));
    }

    /**
     * 选种某个标签
     * @param position
     */
    public void setChosenTabPosition(int position){
        // Positions at or past the tab count are ignored, and nothing changes before init.
        if(position >= layTabs.getChildCount()){
            return;
        }

        // Only the text colour changes here; this class never moves the cursor itself, which only
        // follows page scrolling.
        mChosenPosition = position;
        for(int i=0; i<layTabs.getChildCount(); i++){
            TextView textView = (TextView) layTabs.getChildAt(i);
            if(i == position){
                textView.setTextColor(ContextCompat.getColor(mContext, R.color.base_orange));
            }else{
                textView.setTextColor(Color.parseColor("#666666"));
            }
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

        TextView textView = (TextView) layTabs.getChildAt(position);
        textView.setText(tabName);
    }

    @Override
    public void onClick(View v) {

        // Unboxes the Integer tag set in init.
        int position = (int) v.getTag();
        if(mListener != null){
            mListener.onTabClick(position);
        }
    }

    /**
     * 标签点击回调接口
     */
    public interface OnIndicatorTabClickListener{
        void onTabClick(int index);
    }

}
