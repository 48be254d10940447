/*
 * Shows a club and user summary with a description and a button that opens the dialer with the
 * club's number. Club values and the recommend flag come from the fragment arguments, and the user
 * comes from SPUtils; initVariable reads them once and bindData puts them on screen. When the flag
 * is set, it requests recommended online member cards. It then inflates one row per item into a
 * LinearLayout, which replaces the plain description. Each row's buy button carries its list index
 * as a tag, and OnRecommendItemClick uses that index to open the item's URL.
 */
package cn.privatra.app.club.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityMemberCard;
import cn.privatra.app.club.model.ItemMemberCardRecommend;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.network.VolleyUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class FragmentMemberCardUnauthorized extends Fragment implements View.OnClickListener {

    private static final String ARGS_DES = "args_des";
    private static final String ARGS_CLUB_LOGO = "args_club_logo";
    private static final String ARGS_CLUB_NAME = "args_club_name";
    private static final String ARGS_CLUB_PHONE = "args_club_phone";
    private static final String ARGS_HAS_RECOMMEND_ITEMS = "args_has_recommend_items";

    private View mView;
    private ActivityMemberCard mActivity;
    private RequestQueue mQueue;

    // view
    private ImageView ivClub; // 场馆 image
    private TextView tvClub; // 场馆名
    private ImageView ivUser; // 用户 image
    private TextView tvUserName; // 用户昵称
    private TextView tvUserPhone; // 用户手机
    private TextView tvDes; // 没有推荐的描述
    private View layRecommend; // 有推荐的容器
    private TextView tvRecommendDes; // 有推荐的描述
    private LinearLayout layRecommendList; // 有推荐的列表
    private View layRecommendMore; // 有推荐的更多
    private View layCallClub; // 联系场馆

    // data
    private ItemUser mUser;
    private String mDes;
    private String mClubLogo;
    private String mClubName;
    private String mClubPhone;
    private boolean mHasRecommendItems; // 头部是否有 "推荐购买"

    // o2o推荐列表
    private String mRecommendMoreUrl;
    private List<ItemMemberCardRecommend> mRecommendItems;
    private View.OnClickListener mOnRecommendItemClickListener;

    /**
     * All values go into the arguments so they are restored when the fragment is recreated.
     */
    public static FragmentMemberCardUnauthorized getFragment(String des, String clubLogo, String clubName, String clubPhone, boolean hasRecommendItems) {
        FragmentMemberCardUnauthorized fragment = new FragmentMemberCardUnauthorized();
        Bundle args = new Bundle();
        args.putString(ARGS_DES, des);
        args.putString(ARGS_CLUB_LOGO, clubLogo);
        args.putString(ARGS_CLUB_NAME, clubName);
        args.putString(ARGS_CLUB_PHONE, clubPhone);
        args.putBoolean(ARGS_HAS_RECOMMEND_ITEMS, hasRecommendItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing the container without attaching keeps the root's layout params while letting the
        // fragment manager add the view.
        mView = inflater.inflate(R.layout.fragment_member_card_unauthorized, container, false);
        // bindData must come last because it needs both the views from initView and the values
        // from initVariable.
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    private void initVariable() {
        mActivity = (ActivityMemberCard) getActivity();
        mQueue = mActivity.getRequestQueue();
        mOnRecommendItemClickListener = new OnRecommendItemClick();

        // bindData reads fields of this user directly, so a current user must be stored before the
        // fragment is created.
        mUser = SPUtils.getInstance().getCurrentUser();
        mDes = getArguments().getString(ARGS_DES);
        mClubLogo = getArguments().getString(ARGS_CLUB_LOGO);
        mClubName = getArguments().getString(ARGS_CLUB_NAME);
        mClubPhone = getArguments().getString(ARGS_CLUB_PHONE);
        mHasRecommendItems = getArguments().getBoolean(ARGS_HAS_RECOMMEND_ITEMS);
    }

    private void initView() {
        ivClub = (ImageView) mView.findViewById(R.id.iv_member_card_unauthorized_club);
        tvClub = (TextView) mView.findViewById(R.id.tv_member_card_unauthorized_club);
        ivUser = (ImageView) mView.findViewById(R.id.iv_member_card_unauthorized_user);
        tvUserName = (TextView) mView.findViewById(R.id.tv_member_card_unauthorized_user_name);
        tvUserPhone = (TextView) mView.findViewById(R.id.tv_member_card_unauthorized_user_phone);
        tvDes = (TextView) mView.findViewById(R.id.tv_member_card_unauthorized_des);
        layRecommend = mView.findViewById(R.id.lay_member_card_unauthorized_buy);
        tvRecommendDes = (TextView) mView.findViewById(R.id.tv_member_card_unauthorized_buy_des);
        layRecommendList = (LinearLayout) mView.findViewById(R.id.lay_member_card_unauthorized_buy_list);
        layRecommendMore = mView.findViewById(R.id.lay_member_card_unauthorized_buy_more);
        layCallClub = mView.findViewById(R.id.lay_member_card_unauthorized_call);
    }

    private void initListener() {
        layRecommendMore.setOnClickListener(this);
        layCallClub.setOnClickListener(this);
    }

    private void bindData() {
        tvDes.setText(mDes);
        // The same text fills both description slots because only one of them stays visible once
        // the recommend request settles.
        tvRecommendDes.setText(mDes);
        ImageUtils.loadImage(mActivity, mClubLogo, ivClub, R.drawable.default_img);
        tvClub.setText(mClubName);
        ImageUtils.loadImage(mActivity, mUser.avatar, ivUser, R.drawable.default_avatar);
        tvUserName.setText(mUser.name);
        tvUserPhone.setText(mUser.phone);
        // Without the flag, no request is made and the description and recommend layouts keep the
        // visibility set in the layout file.
        if (mHasRecommendItems) { // 需要推荐购买
            getDataFromServer();
        }
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", "member");
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/online-card/recommend-buy", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase base = ItemResponseBase.parse(response);
                    if (base.cn == 0) {
                        // getString throws if moreUrl is missing; the catch below then discards
                        // the whole response and the layout stays unchanged.
                        mRecommendMoreUrl = base.data.getString("moreUrl");
                        mRecommendItems = ItemMemberCardRecommend.parseList(base.data);
                        if (mRecommendItems.size() > 0) {
                            tvDes.setVisibility(View.GONE);
                            layRecommend.setVisibility(View.VISIBLE);

                            // layRecommendList comes fresh from inflation in each onCreateView,
                            // and this request runs once per view, so each item is added once; the
                            // loop index becomes the button tag.
                            for (int i = 0; i < mRecommendItems.size(); i++) {
                                View item = getCommendItemView(i, mRecommendItems.get(i));
                                layRecommendList.addView(item);
                            }
                        } else {
                            tvDes.setVisibility(View.VISIBLE);
                            layRecommend.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Network errors are ignored, so the default layout with the plain description
            // remains.
            @Override
            public void onError(VolleyError e) {

            }
        });
    }

    @SuppressLint("InflateParams")
    private View getCommendItemView(int index, ItemMemberCardRecommend item) {
        View layItem = LayoutInflater.from(mActivity).inflate(R.layout.item_member_card_recommend, null);
        ImageView ivColorBg = (ImageView) layItem.findViewById(R.id.iv_member_card_recommend_item_color_bg);
        ImageView ivBg = (ImageView) layItem.findViewById(R.id.iv_member_card_recommend_item_bg);
        TextView tvName = (TextView) layItem.findViewById(R.id.tv_member_card_recommend_item_name);
        TextView tvDes = (TextView) layItem.findViewById(R.id.tv_member_card_recommend_item_des);
        TextView tvPrice = (TextView) layItem.findViewById(R.id.tv_member_card_recommend_item_price);
        TextView tvBuy = (TextView) layItem.findViewById(R.id.tv_member_card_recommend_item_buy);
        // color is applied as a color value and bgRes as a drawable resource id.
        ivColorBg.setBackgroundColor(item.color);
        ivBg.setImageResource(item.bgRes);
        tvName.setText(item.name);
        tvDes.setText(item.des);
        // "#.##" prints at most two decimals and drops trailing zeros: 12.3 shows as "12.3" and
        // 100.0 as "100".
        tvPrice.setText(new DecimalFormat("#.##").format(item.price));

        tvBuy.setTag(index);
        tvBuy.setOnClickListener(mOnRecommendItemClickListener);

        return layItem;
    }

    @Override
    public void onClick(View v) {
        if (v == layRecommendMore) { // 推荐列表查看更多
            // mRecommendMoreUrl stays null until the recommend request has succeeded.
            ActivityWeb.redirectToActivity(mActivity, mRecommendMoreUrl, null);
        } else if (v == layCallClub) { // 拨打场馆电话
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // ACTION_DIAL only opens the dialer with the number filled in and places no call, so
            // no call permission is needed.
            intent.setData(Uri.parse("tel:" + mClubPhone));
            startActivity(intent);
        }
    }

    private class OnRecommendItemClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the Integer set in getCommendItemView; the size check keeps the lookup
            // inside mRecommendItems.
            int index = (Integer) v.getTag();
            if (index < mRecommendItems.size()) {
                ActivityWeb.redirectToActivity(mActivity, mRecommendItems.get(index).url, null);
            }
        }
    }

}
