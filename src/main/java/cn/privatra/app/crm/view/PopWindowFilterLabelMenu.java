/*
 * Builds and shows a drop-down popup that lists filter labels and reports which one the user
 * picks. createFilterLabelMenu inflates the fixed layout into a transparent, focusable window;
 * setListener attaches the callback, and setFilterLabels fills the list and preselects one entry.
 * showWindow reveals a mask view and anchors the popup below a parent view. A label click
 * dismisses the window and passes the item's menuIndex to the listener, and any dismissal also
 * hides the mask and notifies the listener. The listener is called without a null check, so
 * setListener must run before the window is shown or clicked.
 */
package cn.privatra.app.crm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.crm.model.ItemPopWindowMenu;

import java.util.List;

public class PopWindowFilterLabelMenu   extends PopupWindow{


    private Context mContext;
    /**
     * One shared click handler serves every label TextView; it finds the clicked item through the
     * view's tag.
     */
    private OnMeuItemClickListener mOnMenuItemClickListener;

    private OnFilterLabelListener mOnFilterLabelListener;




    /**
     * Private so that instances come from createFilterLabelMenu, which sets size, background,
     * focus and content view.
     */
    private PopWindowFilterLabelMenu(Context context) {
        super(context);
        mContext = context;
        mOnMenuItemClickListener = new OnMeuItemClickListener();
    }






    /**
     * 創建pop窗口
     *
     * @param context 上下文
     * @return myPopWindow  MyPopWindow 創建的pop窗口
     */
    public static PopWindowFilterLabelMenu createFilterLabelMenu(Context context) {
        PopWindowFilterLabelMenu myPopWindow = new PopWindowFilterLabelMenu(context);

        // 加载布局
        View mContentView = View.inflate(context, R.layout.popwindow_filter_label_menu, null);

        myPopWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        myPopWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

        // 背景为透明
        myPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 点击外边可消失
        myPopWindow.setFocusable(true);

        myPopWindow.setContentView(mContentView);

        return myPopWindow;
    }






    /**
     * Returns this so it can be chained onto createFilterLabelMenu(...).
     */
    public PopWindowFilterLabelMenu setListener(OnFilterLabelListener listener){
        this.mOnFilterLabelListener = listener;

        return this;
    }





    /**
     * 设置标签的名字
     * @param listItemPopWindowMenu
     */
    public void setFilterLabels( List<ItemPopWindowMenu> listItemPopWindowMenu,int selectedIndex){

        // More than 8 labels switches to a fixed-height scrolling list with plain item styling; 8
        // or fewer get a wrap-content list with rounded first and last items.
        boolean manySubLabel = (listItemPopWindowMenu.size() > 8);
        ScrollView mSv = (ScrollView) getContentView().findViewById(R.id.scroll_sub_label);


        LinearLayout popWindowRootLayout = (LinearLayout) getContentView().findViewById(R.id.ly_pop_window_root);
        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) popWindowRootLayout.getLayoutParams();
        // The popup is a third of the screen width less 10dp; for example, a 1080px screen at
        // density 3 gives 360 - 30 = 330px.
        llParams.width = ScreenUtils.getScreenWidth(mContext)/3 - ScreenUtils.dip2px(mContext,10);
        popWindowRootLayout.setLayoutParams(llParams);


        LinearLayout mScroll = (LinearLayout) getContentView().findViewById(R.id.ly_scroll);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mScroll.getLayoutParams();
        // 316dp is the visible height once the list scrolls; shorter lists size to their content.
        params.height = listItemPopWindowMenu.size()>8? ScreenUtils.dip2px(mContext, 316) : LinearLayout.LayoutParams.WRAP_CONTENT;

        mScroll.setLayoutParams(params);

        if(!manySubLabel)
            mScroll.setPadding(0, 0, 0, 0);
        else
            mScroll.setPadding(0, ScreenUtils.dip2px(mContext, 5), 0, ScreenUtils.dip2px(mContext, 5));

        LinearLayout mLyContent = (LinearLayout) getContentView().findViewById(R.id.ly_sub_label_content);
        // Clearing old children lets this method be called again with a new list without stacking
        // duplicates.
        mLyContent.removeAllViews();

        for(int i =0; i<listItemPopWindowMenu.size(); i++){
            final ItemPopWindowMenu curLabel = listItemPopWindowMenu.get(i);

            final TextView tv = new TextView(mContext);
            // The view is added before its layout params are read, so the parent supplies
            // LinearLayout params here that can then be cast and edited.
            mLyContent.addView(tv);
            tv.setBackgroundResource(R.drawable.selector_item_member_maintenance_pop_window);
            tv.setTextSize(14);
            tv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();
            lp.height = ScreenUtils.dip2px(mContext, 36);

            tv.setText(curLabel.menuName);
            // The click handler reads this tag to learn which item was chosen.
            tv.setTag(curLabel);

            tv.setOnClickListener(mOnMenuItemClickListener);

            tv.setTextColor(mContext.getResources().getColorStateList(R.color.selector_dialog_manage_filter_menu_text_color));

            // The selected state drives both the colour state list and the selector backgrounds,
            // so the item at selectedIndex appears highlighted.
            tv.setSelected(i==selectedIndex? true:false);
            //第一个item和最后一个item
            if (!manySubLabel) {
                if (i == 0) {
                    lp.height = ScreenUtils.dip2px(mContext, 41);
                    tv.setBackgroundResource(R.drawable.selector_item_member_maintenance_pop_window_top_item);
                    tv.setPadding(0, ScreenUtils.dip2px(mContext, 5), 0, 0);
                }
                if (i == listItemPopWindowMenu.size() -1) {
                    lp.height = ScreenUtils.dip2px(mContext, 41);
                    tv.setBackgroundResource(R.drawable.selector_item_member_maintenance_pop_window_bottom_item);
                    tv.setPadding(0, 0, 0, ScreenUtils.dip2px(mContext, 5));
                }

                // A single item is both first and last, so this overrides both branches: normal
                // 36dp height, a one-piece shape background, and the 5dp padding moved from the
                // item to the container.
                if(listItemPopWindowMenu.size() == 1){
                    lp.height = ScreenUtils.dip2px(mContext, 36);
                    mScroll.setPadding(0, ScreenUtils.dip2px(mContext, 5), 0, ScreenUtils.dip2px(mContext, 5));
                    tv.setPadding(0, 0, 0, 0);
                    tv.setBackgroundResource(R.drawable.shape_manage_filter_menu);
                }

            }

            // The params are set again because the height may have changed after the view was
            // added.
            tv.setLayoutParams(lp);

        }



        if(manySubLabel){

            //将scrollView复位到顶部
            mSv.scrollTo(0, 0);
            // Chooses how far to scroll so the selected item is visible. With selectedIndex 16, 17
            // / 8.5 = 2.0 and the list scrolls 2 × 288dp. With selectedIndex 9, about 1.18
            // truncates to 1, giving 288dp. Any index up to 7 gives less than 1, so the list stays
            // at the top.
            final float  scrollPages = (float) ((selectedIndex +1) / 8.5);
            if (scrollPages > 1){
                mSv.scrollBy(0, ScreenUtils.dip2px(mContext, 288)* (int)(scrollPages));
            }

        }


    }




    /**
     * 显示pop窗口
     * @param parent parent窗口
     * @param v 蒙层view
     */
    public void showWindow(final View parent, final View v) {

        // 蒙层
        v.setVisibility(View.VISIBLE);
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                v.setVisibility(View.GONE);
                mOnFilterLabelListener.onFilterLabelWindowDismiss();
            }
        });
        // Shows the popup 5dp right of and 5dp below the anchor's bottom-left corner.
        showAsDropDown(parent, ScreenUtils.dip2px(mContext,5), ScreenUtils.dip2px(mContext,5));
    }






    private class OnMeuItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The window is dismissed before the selection is reported, so
            // onFilterLabelWindowDismiss runs ahead of onSelectedFilterLabelInfo.
            dismiss();
            ItemPopWindowMenu itemPopWindowMenu = (ItemPopWindowMenu)v.getTag();
            // Reports the item's own menuIndex, not its position in the list passed to
            // setFilterLabels.
            mOnFilterLabelListener.onSelectedFilterLabelInfo(itemPopWindowMenu.menuIndex);
        }
    }





    public interface OnFilterLabelListener{

        void onSelectedFilterLabelInfo(int labelIndex);

        /*当window 隐藏时回调*/
        void onFilterLabelWindowDismiss();

    }
}
