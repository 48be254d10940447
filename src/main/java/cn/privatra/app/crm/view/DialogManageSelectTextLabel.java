/*
 * Shows label names in a dialog as a column of tappable rows and reports the index of the one the
 * user picks, then closes. The content width is set once at construction. setLabelsData rebuilds
 * the rows and switches between a fixed-height style for more than seven labels and a wrap-content
 * style with first and last row backgrounds. The click handler calls the stored listener directly,
 * so setListener must be called before a row can be tapped.
 */
package cn.privatra.app.crm.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.crm.model.ItemMemberSource;

import java.util.List;

/**
 * 功能描述：潜在客户管理/学员管理 选择客户标签dialog
 */
public class DialogManageSelectTextLabel extends Dialog {

    private Context mContext;
    private LinearLayout lyRootScroll, lyRootDialog;
    private OnTextLabelListener mOnTextLabelListener;

    public interface OnTextLabelListener {
        void onResponseSelectLabel(int position);
    }

    private DialogManageSelectTextLabel(Context context, int theme) {
        super(context, theme);
        mContext = context;
        init();
    }

    private void init(){
        View contentView = View.inflate(mContext, R.layout.dialog_potential_customer_label_list, null);
        lyRootScroll = (LinearLayout) contentView.findViewById(R.id.scrollview_dialog);
        lyRootDialog = (LinearLayout) contentView.findViewById(R.id.lay_dialog);
        // Sets the width to 80% of the screen, e.g. 864 px on a 1080 px wide screen.
        lyRootScroll.getLayoutParams().width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.8f);
        setContentView(contentView);
    }

    public DialogManageSelectTextLabel setListener(OnTextLabelListener listener) {
        mOnTextLabelListener = listener;
        return this;
    }

    public DialogManageSelectTextLabel setLabelsData(List<ItemMemberSource> itemMemberLabelList) {

        lyRootDialog.removeAllViews();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lyRootScroll.getLayoutParams();
        boolean IsListTooLong = false;
        // More than seven labels caps the height at seven 44dp rows plus 7 px plus 20dp for the
        // 10dp top and bottom padding; at density 2 that is 88*7+7+40 = 663 px.
        if (itemMemberLabelList.size() > 7) {
            lp.height = ScreenUtils.dip2px(mContext, 44) * 7 + 7 + ScreenUtils.dip2px(mContext, 20);
            IsListTooLong = true;
            lyRootScroll.setPadding(0, ScreenUtils.dip2px(mContext, 10), 0, ScreenUtils.dip2px(mContext, 10));
            lyRootScroll.setBackgroundResource(R.drawable.shape_dialog_img_title);
        } else {
            // Shorter lists reset the height, padding and background, so reusing the dialog after
            // a long list does not keep the long-list style.
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lyRootScroll.setPadding(0, 0, 0, 0);
            lyRootScroll.setBackgroundResource(0);
        }
        lyRootScroll.setLayoutParams(lp);
        for (int i = 0; i < itemMemberLabelList.size(); i++) {
            View itemContent = View.inflate(mContext, R.layout.item_customer_label, null);
            LinearLayout lyContent = (LinearLayout) itemContent.findViewById(R.id.ly_customer_label_content);
            TextView tvLabelContent = (TextView) itemContent.findViewById(R.id.tv_label_content);
            View lineBottom = itemContent.findViewById(R.id.label_bottom_line);
            tvLabelContent.setText(itemMemberLabelList.get(i).name);

            //设置底部 无分界线
            if (itemMemberLabelList.size() == 1 || i == itemMemberLabelList.size() - 1) {
                lineBottom.setVisibility(View.GONE);
            }

            // Each row's index is kept in its tag and read back in onClick to report the position.
            lyContent.setTag(i);
            lyContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();

                    mOnTextLabelListener.onResponseSelectLabel(position);
                    dismiss();
                }
            });

            lyRootDialog.addView(itemContent);

            //reset background
            if (itemMemberLabelList.size() == 1) {
                lyContent.setBackgroundResource(R.drawable.shape_dialog_img_title);
                break;
            }
            //1st
            if (!IsListTooLong && i == 0) {//第一个背景
                lyContent.setBackgroundResource(R.drawable.selector_member_tag_item_top_bg);
            }
            //last
            if (!IsListTooLong && i == (itemMemberLabelList.size() - 1)) {//最后一个
                lyContent.setBackgroundResource(R.drawable.selector_member_tag_item_bottom_bg);
            }
        }

        return this;
    }

    /**
     * The constructor is private, so dialogs are always built here with the CustomDialog style.
     */
    public static DialogManageSelectTextLabel createTextLabelDialog(Context context) {
        return new DialogManageSelectTextLabel(context, R.style.CustomDialog);
    }
}
