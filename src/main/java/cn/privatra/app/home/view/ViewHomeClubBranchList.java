/*
 * Shows one club's background, logo and name above a vertical list of its branches, one tappable
 * row per branch. setData is the only entry point: it stores the club and listener, loads the
 * header images, and rebuilds every branch row from club.branches. Each row remembers its position
 * in that list as its view tag. A tap reads the tag back and hands the matching branch to
 * OnBranchClubClick.
 */
package cn.privatra.app.home.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.club.model.ItemClubBranch;
import cn.privatra.app.common.util.ImageUtils;

/**
 * 首页中选择分店的列表View
 */

public class ViewHomeClubBranchList extends LinearLayout implements View.OnClickListener {

    private Context mContext;
    private OnBranchClubClick mListener;
    /**
     * Held so onClick can look up the tapped branch by index; it is replaced on every setData,
     * together with the rows built from it.
     */
    private ItemClub mClub;

    private ImageView ivClubBg;
    private ImageView ivClubLogo;
    private TextView tvClubName;
    private LinearLayout layBranchesList;

    public ViewHomeClubBranchList(Context context) {
        this(context, null);
    }

    public ViewHomeClubBranchList(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewHomeClubBranchList(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable();
        initView();
    }

    private void initVariable() {
        mContext = getContext();
    }

    private void initView() {
        inflate(mContext, R.layout.view_home_club_branch_list, this);
        ivClubBg = (ImageView) findViewById(R.id.iv_home_club_top_type1_bg);
        ivClubLogo = (ImageView) findViewById(R.id.iv_home_club_top_logo);
        tvClubName = (TextView) findViewById(R.id.tv_home_club_top_name);
        layBranchesList = (LinearLayout) findViewById(R.id.lay_home_club_branches_list);
    }

    /**
     * club must not be null, because its fields are read at once. The background loads with
     * placeholder 0, while the logo falls back to default_img.
     */
    public void setData(ItemClub club, OnBranchClubClick listener) {
        mClub = club;
        mListener = listener;
        ImageUtils.loadImage(mContext, mClub.background, ivClubBg, 0);
        ImageUtils.loadImage(mContext, mClub.logo, ivClubLogo, R.drawable.default_img);
        tvClubName.setText(mClub.name);
        setBranchItems();
    }

    @SuppressLint("InflateParams")
    private void setBranchItems() {
        // Clearing first keeps repeated setData calls from stacking old rows under new ones, so
        // row tags always match indices in the current mClub.branches.
        layBranchesList.removeAllViews();
        for (int i = 0; i < mClub.branches.size(); i++) {
            ItemClubBranch branch = mClub.branches.get(i);
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_home_club_branch, null);
            ((TextView) view.findViewById(R.id.tv_home_club_branch_item_name)).setText(branch.name);
            TextView tvAddress = (TextView) view.findViewById(R.id.tv_home_club_branch_item_address);
            StringBuilder builder = new StringBuilder();
            // Only the first row, index 0, gets the "nearest" prefix and its own color. For
            // example, a first branch with distance "1.2km" shows the nearest text followed by
            // 1.2km, while later rows show the distance alone in the other color.
            if (!TextUtils.isEmpty(branch.distanceStr)) {
                builder.append("<font color=\"");
                builder.append(i == 0?"#17A9FF":"#333333");
                builder.append("\">");
                builder.append(i == 0?mContext.getString(R.string.txt_home_club_branch_item_nearest):"");
                builder.append(branch.distanceStr);
                builder.append("</font>");
            }
            if (!TextUtils.isEmpty(branch.address)) {
                builder.append("<font color=\"#999999\">");
                // The separator is written only when a distance was written before it, so an
                // address with no distance has no leading mark.
                builder.append(TextUtils.isEmpty(branch.distanceStr)?"":"丨");
                builder.append(branch.address);
                builder.append("</font>");
            }
            // With both distance and address empty, nothing was appended, so the address line is
            // hidden rather than left blank.
            if (builder.length() > 0) {
                tvAddress.setVisibility(VISIBLE);
                tvAddress.setText(Html.fromHtml(builder.toString()));
            } else {
                tvAddress.setVisibility(GONE);
            }
            view.findViewById(R.id.tv_home_club_branch_item_my_first_flag).setVisibility(branch.isMyFirst?VISIBLE:GONE);
            // The tag is the row's index; onClick casts it back to int to fetch the branch, so the
            // tag and the list order must stay in step.
            view.setTag(i);
            view.setOnClickListener(this);
            layBranchesList.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (int) v.getTag();
        ItemClubBranch selectedBranch = mClub.branches.get(index);
        // A missing listener makes taps do nothing rather than fail.
        if (mListener != null) {
            mListener.onJoinBranchClick(selectedBranch);
        }
    }

    public interface OnBranchClubClick {
        void onJoinBranchClick(ItemClubBranch branch);
    }
}
