/*
 * Shows a dialog that lists a club's branches, one row each, under the parent club's logo and
 * name. The constructor inflates the layout, sizes the scroll area to the number of branches, then
 * binds the rows; each row carries its branch as its view tag so the shared onClick can tell which
 * was chosen. Tapping a branch whose isIn flag is set only closes the dialog; tapping another
 * closes it and passes that branch to the listener.
 */
package cn.privatra.app.club.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.club.model.ItemClubBranch;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;

public class DialogHomeClubBranchChoose extends Dialog implements View.OnClickListener {
    private Activity mActivity;

    private ItemClub mClub;

    private ImageView ivClub;
    private TextView tvClub;
    private LinearLayout layBranches;

    private OnBranchDialogClick mListener;

    /**
     * club and its branches list must be non-null, since initView reads branches.size() before
     * anything is shown.
     */
    public DialogHomeClubBranchChoose(@NonNull Activity activity, ItemClub club, OnBranchDialogClick listener) {
        super(activity, R.style.CustomDialog);

        mActivity = activity;
        mListener = listener;
        mClub = club;

        initView();
        bindData();
    }

    private void initView() {
        View view = View.inflate(mActivity, R.layout.dialog_home_club_branch_choose, null);
        ivClub = (ImageView) view.findViewById(R.id.iv_home_club_branch_dialog);
        tvClub = (TextView) view.findViewById(R.id.tv_home_club_branch_dialog);
        ScrollView svBranches = (ScrollView) view.findViewById(R.id.sv_home_club_branch_dialog);
        layBranches = (LinearLayout) view.findViewById(R.id.lay_home_club_branch_dialog);

        // the list grows with the branch count until it reaches its maximum height
        if (mClub.branches.size() < 5) {
            // Each row gets 52.5dp, e.g. 3 branches give 157.5dp; from 5 branches on the height
            // stays at 236.25dp, which is 4.5 rows, so half of the fifth row shows and the rest
            // scrolls.
            svBranches.getLayoutParams().height = ScreenUtils.dip2px(mActivity, mClub.branches.size() * 52.5f);
        } else {
            svBranches.getLayoutParams().height = ScreenUtils.dip2px(mActivity, 236.25f);
        }

        // Set only after the scroll height is fixed, so the dialog is laid out at that size.
        setContentView(view);
    }

    private void bindData() {
        ImageUtils.loadImage(mActivity, mClub.parentClubLogo, ivClub, R.drawable.default_img);

        tvClub.setText(mClub.parentClubName);

        setItems();
    }

    @SuppressLint("InflateParams")
    private void setItems() {
        // Rows are added in list order; with no parent passed to inflate, the row root's layout
        // attributes are not applied and LinearLayout defaults are used.
        for (int i = 0; i < mClub.branches.size(); ++i) {
            ItemClubBranch branch = mClub.branches.get(i);
            View view = LayoutInflater.from(mActivity).
                    inflate(R.layout.item_home_club_branch_dialog, null);

            ((TextView) view.findViewById(R.id.tv_club_branch_name)).setText(branch.name);

            TextView tvAddress = (TextView) view.findViewById(R.id.tv_home_club_branch_dialog_address);
            // An empty or null address hides the line so the row shows only the name.
            if (TextUtils.isEmpty(branch.address)) {
                tvAddress.setVisibility(View.GONE);
            } else {
                tvAddress.setText(branch.address);
            }

            view.findViewById(R.id.iv_home_club_branch_dialog_nearest).
                    setVisibility(branch.isNearest ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.iv_home_club_branch_dialog_chosen)
                    .setVisibility(branch.isIn ? View.VISIBLE : View.GONE);

            // The tag lets onClick recover this row's branch without keeping a separate index.
            view.setTag(branch);
            view.setOnClickListener(this);

            layBranches.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag set in setItems is this row's branch.
        ItemClubBranch item = (ItemClubBranch) v.getTag();
        if (item.isIn) {
            dismiss();
        } else {
            // With no listener set, tapping a branch without isIn leaves the dialog open.
            if (mListener != null) {
                dismiss();
                mListener.onBranchDialogItemClick(item);
            }
        }
    }

    public interface OnBranchDialogClick {
        void onBranchDialogItemClick(ItemClubBranch item);
    }
}
