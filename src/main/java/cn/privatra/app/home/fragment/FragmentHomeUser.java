/*
 * Shows the signed-in user's header, a club membership card and two menu lists, and collapses the
 * header as the page scrolls. Card and menu data reach the shared fields along two paths. A local
 * DB cache entry for the current user id is read first, and a server POST is made on every resume
 * or reshow. Both paths parse the same response shape and post MSG_GET_DATA_SUCCESS, so all
 * drawing happens in mHandler. Scroll events move the header's top margin and, past a threshold,
 * run a ValueAnimator that shrinks the avatar and fades the phone text.
 */
package cn.privatra.app.home.fragment;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityClubChange;
import cn.privatra.app.common.activity.ActivityQRCodeScan;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.ObservableScrollView;
import cn.privatra.app.home.activity.ActivityHome;
import cn.privatra.app.home.activity.ActivityProfile;
import cn.privatra.app.home.activity.ActivitySetting;
import cn.privatra.app.home.model.ItemHomeUserCard;
import cn.privatra.app.home.model.ItemHomeUserMenu;
import cn.privatra.app.home.view.ViewHomeUserCard;
import cn.privatra.app.home.view.ViewHomeUserMenu;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class FragmentHomeUser extends Fragment implements View.OnClickListener, ObservableScrollView.ScrollListener {
    private View mView;
    private ActivityHome mActivity;
    private RequestQueue mQueue;

    // 布局文件
    private View layTitle;
    /**
     * Its top margin tracks the scroll offset, and its height shrinks to zero while the collapse
     * animation runs.
     */
    private View layInfoPadding;
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvPhone;
    private ImageView ivEdit;
    private View layTitleDivider;
    private ObservableScrollView svUser;
    private ViewHomeUserCard layCard;
    private ViewHomeUserMenu layMenu;
    private View layScan;
    private View layClubChange;
    private View laySetting;
    private View layLogout;

    private ItemUser mUser;
    /**
     * These three card fields are only parsed when the user belongs to a club, and mHandler only
     * reads them in that case.
     */
    private boolean mIsMember;
    private String mCardNumber;
    private ItemHomeUserCard mMemberCard;
    private List<ItemHomeUserMenu> mTopMenuItems;
    private List<ItemHomeUserMenu> mBottomMenuItems;

    /**
     * The scroll offset at which the margin above the header reaches zero and the collapsed title
     * is shown.
     */
    private int mTitleTopPadding;

    /**
     * The current user id is appended to this prefix, so each account reads and writes its own
     * cache entry.
     */
    private final String DB_CACHE_KEY = "db_cache_key_user_menu44a";
    private final int MSG_GET_DATA_SUCCESS = 2001;
    private final int MSG_REFRESH_VIEW = 1001;

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initView needs mActivity from initVariable, listeners need the views,
        // and bindData renders into them.
        initVariable();
        initView(inflater);
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Each time the fragment is shown again, the user is re-read from preferences, and an id
        // of 0 skips the user fetch. Card and menu are refetched in either case.
        if (!hidden) {
            mUser = SPUtils.getInstance().getCurrentUser();
            // 重新获取用户信息
            if (mUser.id != 0) {
                mActivity.getUserDataFromServer();
            }
            // 重新获取卡跟菜单信息
            getCardAndMenuFromServer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getCardAndMenuFromServer();
    }

    private void initVariable() {
        // The host must be an ActivityHome, or this cast throws.
        mActivity = (ActivityHome) getActivity();
        mQueue = mActivity.getRequestQueue();
        mTopMenuItems = new ArrayList<>();
        mBottomMenuItems = new ArrayList<>();

        mTitleTopPadding = ScreenUtils.dip2px(mActivity, 30);
    }

    @SuppressLint("InflateParams")
    private void initView(LayoutInflater inflater) {
        // The view is inflated without a parent, which is why the lint warning is suppressed on
        // this method.
        mView = inflater.inflate(R.layout.fragment_home_user, null);
        layTitle = mView.findViewById(R.id.lay_home_user_title);
        layInfoPadding = mView.findViewById(R.id.lay_home_user_top_padding);
        ivAvatar = (ImageView) mView.findViewById(R.id.iv_home_user_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_home_user_name);
        tvPhone = (TextView) mView.findViewById(R.id.tv_home_user_phone);
        ivEdit = (ImageView) mView.findViewById(R.id.iv_home_user_edit);
        ivEdit.setImageDrawable(ImageUtils.getImagePressStatesDrawable(mActivity, R.drawable.ic_home_user_edit, Color.parseColor("#82878F")));

        layTitleDivider = mView.findViewById(R.id.lay_home_user_title_divider);
        svUser = (ObservableScrollView) mView.findViewById(R.id.sv_home_user);
        layCard = (ViewHomeUserCard) mView.findViewById(R.id.lay_home_user_card);
        layMenu = (ViewHomeUserMenu) mView.findViewById(R.id.lay_home_user_menu);

        layScan = mView.findViewById(R.id.lay_home_user_scan);
        layClubChange = mView.findViewById(R.id.lay_home_user_club_change);
        laySetting = mView.findViewById(R.id.lay_home_user_setting);
        layLogout = mView.findViewById(R.id.lay_home_user_logout);
    }

    private void initListener() {
        layTitle.setOnClickListener(this);
        ivAvatar.setOnClickListener(this);
        tvName.setOnClickListener(this);
        ivEdit.setOnClickListener(this);

        svUser.setOnScrollChangedListener(this);

        layScan.setOnClickListener(this);
        layClubChange.setOnClickListener(this);
        laySetting.setOnClickListener(this);
        layLogout.setOnClickListener(this);
    }

    private void bindData() {
        mUser = SPUtils.getInstance().getCurrentUser();
        // Rendering goes through the handler, so refreshUI runs in a later message rather than
        // inside onCreateView.
        mHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
        // Cached card and menu data fill the page before the server replies in
        // getCardAndMenuFromServer.
        getCardAndMenuFromCache();
    }

    private void refreshUI() {
        ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar, R.drawable.default_avatar);
        tvName.setText(mUser.name);
        tvPhone.setText(mUser.phone);

        // A club id of 0 hides the change-club entry; any other id shows it.
        if (SPUtils.getInstance().getCurrentClubId() == 0) {
            layClubChange.setVisibility(View.GONE);
        } else {
            layClubChange.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the user and redraws both the header and the card. The card uses whatever
     * membership fields the last parse left, judged against the new user's clubId.
     */
    public void refreshUserInfo(ItemUser user) {
        mUser = user;
        mHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
    }

    private void getCardAndMenuFromCache() {
        String cacheKey = DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(); // 缓存 Key
        DBCacheUtils.getData(cacheKey, new GetDbData() {
            @Override
            public void getData(String data) {
                // With no cached entry the card and menus stay unfilled until the server answers.
                if (data == null || data.isEmpty()) {
                    return;
                }
                try {
                    ItemResponseBase response = ItemResponseBase.parse(data);
                    // Only cn == 0 updates state; other codes leave the fields as they were.
                    if (response.cn == 0) {
                        // For a user without a club the membership fields keep their earlier
                        // values, and mHandler shows the no-club card instead.
                        if (mUser.clubId != 0) {
                            mIsMember = JsonParserBase.getInt(response.data, "vipStatus") == 1;
                            mCardNumber = JsonParserBase.getString(response.data, "cardNumber");
                            mMemberCard = ItemHomeUserCard.parseItem(JsonParserBase.getJSONObject(response.data, "cardInfo"));
                        }
                        mTopMenuItems = ItemHomeUserMenu.parseList(response.data, "list");
                        mBottomMenuItems = ItemHomeUserMenu.parseList(response.data, "workerInfo");
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                    }
                } catch (Exception e) {
                    // A parse failure is only logged, and the UI keeps its previous data.
                    e.printStackTrace();
                }
            }
        });
    }

    private void getCardAndMenuFromServer() {
        // A POST with no parameters; the response has the same shape that the cache path parses.
        String url = Constant.ROOT_URL + "app/users/wefitUserInfo";
        VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(data);
                    if (response.cn == 0) {
                        if (mUser.clubId != 0) {
                            mIsMember = JsonParserBase.getInt(response.data, "vipStatus") == 1;
                            mCardNumber = JsonParserBase.getString(response.data, "cardNumber");
                            mMemberCard = ItemHomeUserCard.parseItem(JsonParserBase.getJSONObject(response.data, "cardInfo"));
                        }
                        mTopMenuItems = ItemHomeUserMenu.parseList(response.data, "list");
                        mBottomMenuItems = ItemHomeUserMenu.parseList(response.data, "workerInfo");
                        mHandler.sendEmptyMessage(MSG_GET_DATA_SUCCESS);
                        // The raw body is cached only after it parsed with cn == 0, so a cache
                        // read later sees only bodies that once passed this path.
                        String cacheKey = DB_CACHE_KEY + SPUtils.getInstance().getCurrentUserId(); // 缓存 Key
                        DBCacheUtils.saveData(cacheKey, data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Network errors are only logged, so the cached or last shown data stays on
                // screen.
                error.printStackTrace();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Avatar, name and edit icon all lead to the profile screen.
        if (v == ivAvatar || v == tvName || v == ivEdit) {
            ActivityProfile.redirectToActivity(mActivity);
        } else if (v == layScan) {
            ActivityQRCodeScan.redirectToActivity(mActivity);
        } else if (v == layClubChange) {
            ActivityClubChange.redirectToActivity(mActivity);
        } else if (v == laySetting) {
            ActivitySetting.redirectToActivity(mActivity);
        } else if (v == layLogout) {
            showLogoutDialog();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_VIEW: // 刷新界面
                    refreshUI();
                    break;
                case MSG_GET_DATA_SUCCESS: // 数据获取成功
                    // The card state is picked in order: clubId 0 gives the no-club card, then a
                    // non-member gets the join state, and otherwise the full card with number and
                    // details is shown.
                    if (mUser.clubId == 0) {
                        layCard.setNoClub();
                    } else if (!mIsMember) {
                        layCard.setNotMember(mUser.clubId);
                    } else {
                        layCard.setMemberCard(mUser.clubId, mUser.clubName, mCardNumber, mMemberCard);
                    }
                    layMenu.refreshTopMenu(mTopMenuItems);
                    layMenu.refreshBottomMenu(mBottomMenuItems);
                    break;
            }
        }
    };

    /**
     * 0 means the header is fully expanded and 1 fully collapsed. The value outlives each
     * animator, so a reversed animation starts from wherever the last one stopped.
     */
    private float mAnimProgress;
    private boolean mIsShowTitle = false;
    private ValueAnimator mTitleAnim;

    @Override
    public void onScrollChanged(ObservableScrollView view, int x, int y) {
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) layInfoPadding.getLayoutParams();
        // If mTitleTopPadding were 90 px, y = 40 gives a margin of 50, and y = 120 clamps to 0.
        titleParams.topMargin = Math.max(0, mTitleTopPadding - y);
        layInfoPadding.setLayoutParams(titleParams);

        // The header collapses once the scroll reaches the full padding, which is when the margin
        // above hits 0.
        titleAnim(y >= mTitleTopPadding);
    }

    private void titleAnim(boolean isShow) {
        // Scroll events that stay on the same side of the threshold return here, so one animator
        // starts per crossing.
        if (mIsShowTitle == isShow) {
            return;
        }
        mIsShowTitle = isShow;
        // A running animator is cancelled so two never write the same layout params at once.
        if (mTitleAnim != null && mTitleAnim.isRunning()) {
            mTitleAnim.cancel();
        }
        float targetProgress = isShow ? 1 : 0;
        mTitleAnim = ValueAnimator.ofFloat(mAnimProgress, targetProgress);
        // The duration scales with the distance left: reversing at progress 0.4 toward 1 takes 60
        // ms, and a full run takes 100 ms.
        mTitleAnim.setDuration((long) (100 * Math.abs(targetProgress - mAnimProgress)));
        mTitleAnim.setInterpolator(new AccelerateInterpolator());
        mTitleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAnimProgress = (float) animation.getAnimatedValue();

                ViewGroup.LayoutParams padding = layInfoPadding.getLayoutParams();
                // The padding goes from 6 scaled units to 0 as progress goes from 0 to 1.
                padding.height = (int) (ScreenUtils.dip2px(mActivity, 6) * (1 - mAnimProgress));

                // The avatar goes from 54 to 32 scaled units (54 − 22) at full collapse.
                int avatarSize = (int) (ScreenUtils.dip2px(mActivity, 54) - ScreenUtils.dip2px(mActivity, 22) * mAnimProgress);
                LinearLayout.LayoutParams avatarParams = (LinearLayout.LayoutParams) ivAvatar.getLayoutParams();
                avatarParams.width = avatarSize;
                avatarParams.height = avatarSize;
                ivAvatar.setLayoutParams(avatarParams);
                // The image is reloaded on every frame after the resize.
                ImageUtils.loadImage(mActivity, mUser.avatar, ivAvatar, R.drawable.default_avatar);

                LinearLayout.LayoutParams phoneParams = (LinearLayout.LayoutParams) tvPhone.getLayoutParams();
                // The margin is 4 at progress 0 and 4 minus 24 scaled units at 1. The negative
                // margin pulls the phone text up while its alpha fades to 0.
                phoneParams.topMargin = (int) (4 - ScreenUtils.dip2px(mActivity, 24) * mAnimProgress);
                tvPhone.setLayoutParams(phoneParams);
                tvPhone.setAlpha(1 - mAnimProgress);

                LinearLayout.LayoutParams editParams = (LinearLayout.LayoutParams) ivEdit.getLayoutParams();
                // The edit icon drops by up to 9 scaled units to line up with the collapsed row.
                editParams.topMargin = (int) (ScreenUtils.dip2px(mActivity, 9) * mAnimProgress);
                ivEdit.setLayoutParams(editParams);

                // The divider fades in as the header collapses, the opposite of the phone text.
                layTitleDivider.setAlpha(mAnimProgress);
            }
        });
        mTitleAnim.start();
    }

    private void showLogoutDialog() {
        DialogUtils.createConfirmDialogWithTitle(mActivity,
                mActivity.getString(R.string.txt_home_user_logout_title),
                mActivity.getString(R.string.txt_home_user_logout_content),
                new DialogUtils.OnDialogButtonClickListener() {
                    @Override
                    public void onConfirm() {
                        // Only confirming logs out; cancelling just dismisses the dialog.
                        App.getInstance().logout();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
    }
}
