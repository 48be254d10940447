/*
 * Builds the top header of the home club page in one of two inflated layouts, chosen by
 * club.style: style 2 has scan, card and banner controls, and any other style has a background
 * image and an adjustable top spacer. setData runs initView, initListener and bindData in that
 * order: the views are found in the current header, click handlers are attached, and then the club
 * fields are written into them. Both header layouts are cached, so switching style swaps the child
 * view instead of inflating again. The banner adapter is rebuilt only when the banner list differs
 * from the last one shown.
 */
package cn.privatra.app.home.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.club.model.ItemClubBanner;
import cn.privatra.app.common.activity.ActivityQRCodeScan;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.autoscrollbanner.AutoScrollBanner;
import cn.privatra.app.home.adapter.AdapterHomeClubBanner;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页俱乐部详情顶部View
 */

public class ViewHomeClubTop extends RelativeLayout implements View.OnClickListener {

    private Context mContext;
    private OnShowBranchDialog mBranchListener;
    private ItemClub mClub;

    /**
     * These package-visible view references are reassigned on every initView from whichever header
     * is attached. The style-specific ones, such as ivScan or ivClubBg, may still point into the
     * other, detached header.
     */
    View layClubMarginTop;
    ImageView ivClubBg;
    ImageView ivClubLogo;
    TextView tvClubName;
    TextView tvClubDes;
    View layClubBranch;
    TextView tvClubBranchName;

    View layScan;
    ImageView ivScan;

    View layCard;
    ImageView ivCard;

    AutoScrollBanner layBanner;

    private View layHeader1;
    private View layHeader2;

    /**
     * A copy of the banners last given to the adapter. It is compared against new data so that an
     * unchanged list does not reset the scrolling banner.
     */
    private List<ItemClubBanner> mOldBanners;

    public ViewHomeClubTop(Context context) {
        this(context, null);
    }

    public ViewHomeClubTop(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewHomeClubTop(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable();
    }

    private void initVariable() {
        mContext = getContext();
        mOldBanners = new ArrayList<>();
    }

    /**
     * Nothing is bound until this is called, and onClick depends on the views this call finds. It
     * may be called again with a club of another style.
     */
    public void setData(ItemClub club, OnShowBranchDialog listener) {
        mClub = club;
        mBranchListener = listener;

        initView();
        initListener();
        bindData();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        if (mClub.style == 2) {
            if (layHeader2 == null) {
                layHeader2 = LayoutInflater.from(mContext).inflate(R.layout.view_home_club_top_type2, null);
            }
            // The cached header is re-added only when it is not already the first child. Repeated
            // calls with the same style therefore keep the existing view and its state.
            if (getChildAt(0) != layHeader2) {
                removeAllViews();
                addView(layHeader2);
            }
            // findViewById searches only the header now attached, because removeAllViews dropped
            // the other one.
            ivScan = (ImageView) findViewById(R.id.iv_home_club_top_scan);
            ivCard = (ImageView) findViewById(R.id.iv_home_club_top_card);
            layBanner = (AutoScrollBanner) findViewById(R.id.lay_home_club_banner);
            // The banner height follows the screen width at 16:9. For example, a 1080 px wide
            // screen gives 1080 * 9 / 16 = 607 px, using integer division.
            layBanner.getLayoutParams().height = ScreenUtils.getScreenWidth(mContext) * 9 / 16;
        } else {
            if (layHeader1 == null) {
                layHeader1 = LayoutInflater.from(mContext).inflate(R.layout.view_home_club_top_type1, null);
            }
            if (getChildAt(0) != layHeader1) {
                removeAllViews();
                addView(layHeader1);
            }
            ivClubBg = (ImageView) findViewById(R.id.iv_home_club_top_type1_bg);
            layClubMarginTop = findViewById(R.id.lay_home_club_top_type1_margin);
        }
        ivClubLogo = (ImageView) findViewById(R.id.iv_home_club_top_logo);
        tvClubName = (TextView) findViewById(R.id.tv_home_club_top_name);
        tvClubDes = (TextView) findViewById(R.id.tv_home_club_top_des);
        layClubBranch = findViewById(R.id.lay_home_club_top_branch);
        tvClubBranchName = (TextView) findViewById(R.id.tv_home_club_top_branch_name);
        layScan = findViewById(R.id.lay_home_club_top_scan);
        layCard = findViewById(R.id.lay_home_club_top_card);
    }

    /**
     * Listeners are set again after every initView because a style switch replaces the views these
     * fields point to.
     */
    private void initListener() {
        layClubBranch.setOnClickListener(this);
        layScan.setOnClickListener(this);
        layCard.setOnClickListener(this);
    }

    private void bindData() {
        // Records whether a line is shown under the club name, either the description or the
        // branch row. Style 1 uses it to choose the spacer height.
        View layLastChild = null;
        if (mClub.clubType == 0) {
            layClubBranch.setVisibility(GONE);
            tvClubName.setText(mClub.name);
            if (!TextUtils.isEmpty(mClub.desc)) {
                tvClubDes.setVisibility(VISIBLE);
                tvClubDes.setText(mClub.desc);
                layLastChild = tvClubDes;
            } else {
                tvClubDes.setVisibility(GONE);
            }
        } else if (mClub.clubType == 1){
            tvClubDes.setVisibility(GONE);
            layClubBranch.setVisibility(VISIBLE);
            tvClubName.setText(mClub.parentClubName);
            tvClubBranchName.setText(mClub.name);
            layLastChild = layClubBranch;
        }
        if (mClub.style == 2) {
            if (TextUtils.isEmpty(mClub.logo)) {
                ivClubLogo.setVisibility(GONE);
            } else {
                ivClubLogo.setVisibility(VISIBLE);
                ImageUtils.loadImage(mContext, mClub.logo, ivClubLogo, R.drawable.default_img);
            }

            ImageUtils.loadImage(mContext, mClub.scanImg, ivScan, R.drawable.ic_home_club_scan);
            ImageUtils.loadImage(mContext, mClub.cardImg, ivCard, R.drawable.ic_home_club_member_card);

            // After a change, the list is copied into mOldBanners instead of being kept by
            // reference. Later edits to mClub.banners therefore still show up as a difference.
            if (!ItemClubBanner.checkIsSame(mClub.banners, mOldBanners)) {
                layBanner.setAdapter(new AdapterHomeClubBanner(mContext, mClub.banners));
                mOldBanners.clear();
                mOldBanners.addAll(mClub.banners);
            }
        } else {
            ImageUtils.loadImage(mContext, mClub.background, ivClubBg, 0);
            // This cast requires the spacer's parent in the type 1 layout to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layClubMarginTop.getLayoutParams();
            // The spacer shrinks when a logo or an extra line takes up space. Its height is 75 dp
            // with neither, 65 dp with only the extra line, 42 dp with only the logo, and 32 dp
            // with both.
            if (TextUtils.isEmpty(mClub.logo)) {
                ivClubLogo.setVisibility(GONE);
                if (layLastChild == null) {
                    params.height = ScreenUtils.dip2px(mContext, 75);
                } else {
                    params.height = ScreenUtils.dip2px(mContext, 65);
                }
            } else {
                ivClubLogo.setVisibility(VISIBLE);
                ImageUtils.loadImage(mContext, mClub.logo, ivClubLogo, R.drawable.default_img);
                if (layLastChild == null) {
                    params.height = ScreenUtils.dip2px(mContext, 42);
                } else {
                    params.height = ScreenUtils.dip2px(mContext, 32);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the fields set in initView, so a tap on a
        // detached header's view matches none of them.
        if (v == layClubBranch) {
            if (mBranchListener != null) {
                mBranchListener.onShowBranchDialogClick();
            }
        } else if (v == layScan) {
            ActivityQRCodeScan.redirectToActivity(mContext);
        } else if (v == layCard) {
            ActivityMemberCard.redirectToActivity(mContext);
        }
    }

    public interface OnShowBranchDialog {
        void onShowBranchDialogClick();
    }
}
