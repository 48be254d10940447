/*
 * Shows a tappable card with the avatar and real name of the chat partner's club membership
 * record. The view is built in onCreateView, and the record is then fetched by POST from the
 * relation-query endpoint. The network callback parses the reply into mItem and posts a message to
 * mHandler, which fills the views. A tap opens the member detail screen, choosing the role and id
 * from the loaded mItem. As a result, refreshUI and onClick both depend on a successful load
 * having set mItem first.
 */
package cn.privatra.app.im.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.crm.activity.ActivityManageMemberDetail;
import cn.privatra.app.crm.model.ItemMemberListRelatedType;
import cn.privatra.app.im.activity.ActivityIM;
import cn.privatra.app.im.model.ItemIMMember;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;

import org.json.JSONException;

public class FragmentIMTopClubMember extends Fragment implements View.OnClickListener {
    private static final String BUNDLE_TARGET_USER_ID = "targetId";

    /**
     * Message codes handled by mHandler: the first refreshes the card from mItem, the second shows
     * a load-failure toast.
     */
    private static final int MSG_REFRESH_UI = 100;
    private static final int MSG_GET_DATA_FAIL = 101;

    private long mTargetUserId;

    private ActivityIM mActivity;
    private RequestQueue mQueue;

    /* Item */
    private ItemIMMember mItem;

    private View mView;
    private RoundedImageView ivAvatar;
    private TextView tvName;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * refreshUI and the toast run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    refreshUI();
                    break;
                case MSG_GET_DATA_FAIL:
                    ToastUtils.show(R.string.toast_data_load_get_data_fail_please_try_again);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the target id in the fragment arguments rather than a field, so initVariable can read
     * it back when the framework recreates the fragment.
     */
    public static FragmentIMTopClubMember getFragment(long targetUserId) {
        FragmentIMTopClubMember fragment = new FragmentIMTopClubMember();
        Bundle args = new Bundle();
        args.putLong(BUNDLE_TARGET_USER_ID, targetUserId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout params declared on the layout's root are not
        // resolved against the container.
        mView = inflater.inflate(R.layout.fragment_im_top_club_member, null);
        // Order matters: initVariable creates mQueue and reads mTargetUserId, which bindData
        // needs, and initView needs mView from the line above.
        initVariable();
        initView();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Stops the per-view request queue so pending requests are no longer dispatched once the
        // view is gone.
        mQueue.stop();
        super.onDestroyView();
    }

    private void initVariable() {
        // The cast requires the host activity to be ActivityIM, otherwise a ClassCastException is
        // thrown here.
        mActivity = (ActivityIM) getActivity();
        // A new queue is created on each onCreateView and stopped in onDestroyView.
        mQueue = Volley.newRequestQueue(mActivity);
        // Falls back to 0 when the argument is absent, and the request then asks about user id 0.
        mTargetUserId = getArguments().getLong(BUNDLE_TARGET_USER_ID, 0);
    }

    private void initView() {
        ivAvatar = (RoundedImageView) mView.findViewById(R.id.iv_im_top_club_member_avatar);
        tvName = (TextView) mView.findViewById(R.id.tv_im_top_club_member_name);
        mView.setOnClickListener(this);
    }

    private void bindData() {
        // 从服务器获取数据
        getDataFromServer();
    }

    private void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("userId", String.valueOf(mTargetUserId));

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/user/relation-query",
                params, new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String jsonStr) {
                        try {
                            ItemResponseBase response = ItemResponseBase.parse(jsonStr);
                            // Only cn == 0 counts as success; any other code is ignored without a
                            // toast, so the card keeps its inflated state.
                            if (response.cn == 0) {
                                mItem = ItemIMMember.parseItem(response.data);
                                mView.setVisibility(View.VISIBLE);
                                mHandler.sendEmptyMessage(MSG_REFRESH_UI);
                            }
                        } catch (JSONException e) {
                            // Parse errors are reported with the same toast as network errors.
                            mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        mHandler.sendEmptyMessage(MSG_GET_DATA_FAIL);
                    }
                });
    }

    private void refreshUI() {
        // Loads the avatar URL into the rounded image, showing default_avatar as the placeholder
        // or fallback.
        ImageUtils.loadImage(mActivity, mItem.user.avatar, ivAvatar, R.drawable.default_avatar);
        tvName.setText(mItem.user.name);
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // For a VIP (memberType 0), the role is Member and the id is vipUserId. Otherwise the role
        // is PotentialCustomer and the id is potentialUserId. For example, with isVipUser false
        // and potentialUserId 57, the detail screen opens for potential customer 57.
        ItemMemberListRelatedType.MemberRole memberRole = mItem.isVipUser ? ItemMemberListRelatedType.MemberRole.Member : ItemMemberListRelatedType.MemberRole.PotentialCustomer;
        int relationId = mItem.isVipUser ? mItem.vipUserId : mItem.potentialUserId;
        //跳转到会员详情
        ActivityManageMemberDetail.redirectToActivityByRole(mActivity, SPUtils.getInstance().getCurrentRole(), memberRole, relationId, 0);
    }
}
