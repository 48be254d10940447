/*
 * Renders one moment at the top of its detail screen: the author, time, collapsible text, an image
 * grid, a link preview, and the like and comment counts. setMomentData takes either a full item,
 * which is drawn at once and then refreshed, or just club and moment ids, in which case a wait
 * dialog shows until the server answers. refreshView redraws every part from mItem, reuses image
 * views and can be called repeatedly. The server load and switchLike both update mItem and then
 * call it. Clicks are routed by comparing the view with stored fields, and onChanged records on
 * the item, once, whether its text needs the expand button.
 */
package cn.privatra.app.moments.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityCoachDetail;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.ActivityTextViewer;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.home.activity.ActivityDiary;
import cn.privatra.app.moments.activity.ActivityMomentDetail;
import cn.privatra.app.moments.model.ItemMoments;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Header for the moment detail screen. The context must be the ActivityMomentDetail whose request
 * queue it shares; it is cast directly and finished when the moment is deleted or fails to parse.
 */
public class HeaderMomentsDetail extends LinearLayout implements View.OnClickListener, CollapsableTextView.OnOverSizeChangedListener {
    //region Variable
    private Activity mActivity;

    /**
     * Created once in initView and reused by every load; it is shown only when nothing is on
     * screen yet.
     */
    private Dialog dialogWait;

    /**
     * Ids sent with the detail request, set by either setMomentData overload.
     */
    private int mClubId, mMomentId;

    private RequestQueue mQueue;

    //region View Variable
    //Header
    private RoundedImageView ivAvatar;
    private TextView tvName, tvTime;
    private ImageView ivCoachFlag;
    private CollapsableTextView tvContent;
    private TextView tvExpand;
    private View layImageDivide;
    private FlowLayout layImages;
    private View layUrlDivide;
    private View layUrl;
    private ImageView ivUrl;
    private TextView tvUrl;
    //Menu
    private TextView tvLike, tvComment;
    private ImageView ivLike;
    private TextView tvCommentCount;
    //endregion

    private OnImageClickListener mOnImageClick;

    /**
     * Null until setMomentData(item) or the first successful load. refreshView and the click
     * handlers read it directly and expect it to be set.
     */
    private ItemMoments mItem;

    //endregion

    //region Constructor

    public HeaderMomentsDetail(Context context) {
        this(context, null);
    }

    public HeaderMomentsDetail(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here: initView uses mActivity from initVariable, and initListener uses the
     * views that initView finds.
     */
    public HeaderMomentsDetail(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initVariable();
        initView();
        initListener();
    }

    //endregion

    //region Initialize Method

    //初始化属性
    private void initVariable() {
        mActivity = (Activity) getContext();

        // Shares the screen's request queue, which the screen stops when it is destroyed.
        mQueue = ((ActivityMomentDetail) mActivity).getRequestQueue();
        mOnImageClick = new OnImageClickListener();
    }

    //初始化View
    @SuppressLint("InflateParams")
    private void initView() {
        // Inflated without a parent, so the root's own layout params are dropped; addView supplies
        // full width and wrapped height instead.
        View rootView = LayoutInflater.from(mActivity).inflate(R.layout.header_moments_detail, null);
        addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ivAvatar = (RoundedImageView) rootView.findViewById(R.id.iv_moments_detail_header_avatar);
        tvName = (TextView) rootView.findViewById(R.id.tv_moments_detail_header_name);
        ivCoachFlag = (ImageView) rootView.findViewById(R.id.iv_moments_detail_header_coach_flag);
        tvTime = (TextView) rootView.findViewById(R.id.tv_moments_detail_header_time);
        tvContent = (CollapsableTextView) rootView.findViewById(R.id.tv_moments_detail_header_content);
        tvExpand = (TextView) rootView.findViewById(R.id.tv_moments_detail_header_text_expand_btn);
        layImageDivide = rootView.findViewById(R.id.lay_moments_detail_header_image_divide);
        layImages = (FlowLayout) rootView.findViewById(R.id.lay_moments_detail_header_images);
        layUrlDivide = rootView.findViewById(R.id.lay_moments_detail_header_url_divide);
        layUrl = rootView.findViewById(R.id.lay_moments_detail_header_url);
        ivUrl = (ImageView) rootView.findViewById(R.id.iv_moments_detail_header_url);
        tvUrl = (TextView) rootView.findViewById(R.id.tv_moments_detail_header_url);

        tvLike = (TextView) rootView.findViewById(R.id.tv_moments_detail_header_like);
        tvComment = (TextView) rootView.findViewById(R.id.tv_moments_detail_header_comment);
        ivLike = (ImageView) rootView.findViewById(R.id.iv_moments_detail_header_like);
        tvCommentCount = (TextView) rootView.findViewById(R.id.tv_moments_detail_header_comment_count);

        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);
    }

    //为View添加事件监听器
    private void initListener() {
        ivAvatar.setOnClickListener(this);
        tvName.setOnClickListener(this);
        tvExpand.setOnClickListener(this);
        ivLike.setOnClickListener(this);
        tvContent.setOnClickListener(this);
        layUrl.setOnClickListener(this);
    }

    //endregion

    //region Opening Method

    public void setMomentData(ItemMoments item) {
        // Because mItem is set before the request, the wait dialog is skipped and the passed data
        // stays on screen until the server copy replaces it.
        mItem = item;
        mClubId = mItem.clubId;
        mMomentId = mItem.id;

        refreshView();
        getDataFromServer();
    }

    /**
     * Leaves mItem as it was, so a fresh header shows the dialog and draws nothing until the load
     * succeeds.
     */
    public void setMomentData(int clubId, int momentId) {
        mClubId = clubId;
        mMomentId = momentId;

        getDataFromServer();
    }

    public void getDataFromServer() {
        if (mItem == null) dialogWait.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("circleId", String.valueOf(mMomentId));
        params.put("clubId", String.valueOf(mClubId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/getCirlceOneDynamic", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase ib = ItemResponseBase.parse(response);
                    // Code 9001 means the moment was deleted, so the screen closes. The return
                    // still runs the finally block, which dismisses the dialog.
                    if (ib.cn == 9001) {
                        ToastUtils.show(R.string.toast_moment_detail_is_deleted);
                        mActivity.finish();
                        return;
                    }
                    // On code 0 the parsed item replaces mItem and everything is redrawn. On any
                    // other code the current item stays on screen and the server's message is
                    // shown.
                    if (ib.cn == 0) {
                        mItem = ItemMoments.parseItem(ib.data, mClubId);
                        refreshView();
                    } else {
                        ToastUtils.show(ib.message);
                    }
                } catch (JSONException e) {
                    // Text that cannot be parsed closes the screen, unlike a network error below,
                    // which only shows a toast.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_load_error);
                    mActivity.finish();
                } finally {
                    dialogWait.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_load_error);
                dialogWait.dismiss();
            }
        });
    }

    private void refreshView() {
        ImageUtils.loadImage(mActivity, mItem.user.avatar, ivAvatar, R.drawable.default_avatar);//头像
        tvName.setText(mItem.user.name);//名字
        // Role 1 shows the coach badge; any other role hides it.
        if (mItem.user.role == 1)//标识
            ivCoachFlag.setVisibility(View.VISIBLE);
        else
            ivCoachFlag.setVisibility(View.GONE);
        tvTime.setText(ItemMoments.formatDateForMoments(mActivity, mItem.publishTime));//时间
        // With no text, the overflow listener is detached so onChanged cannot fire for a hidden
        // view, and the expand button is hidden as well.
        if (TextUtils.isEmpty(mItem.content)) {
            tvContent.setVisibility(View.GONE);
            tvContent.setOnOverLineChangedListener(null);
            tvExpand.setVisibility(View.GONE);
        } else {
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setOnOverLineChangedListener(this);
            // The expand button is passed along with the text; its visibility is then set in
            // onChanged.
            tvContent.setCheckText(mItem.content, 6, 0, tvExpand);//内容
        }
        //图片
        if (mItem.images.size() == 0) {
            // Removing every child here means the next item with images starts with newly created
            // views.
            layImages.removeAllViews();
            layImages.setVisibility(View.GONE);
            layImageDivide.setVisibility(View.GONE);
        } else {
            // The divider above the images appears only when there is text above them.
            if (TextUtils.isEmpty(mItem.content))
                layImageDivide.setVisibility(View.GONE);
            else
                layImageDivide.setVisibility(View.VISIBLE);
            layImages.setVisibility(View.VISIBLE);
            int space = ScreenUtils.dip2px(mActivity, 5);
            // Existing ImageViews are reused by index, and surplus ones are trimmed on the last
            // index. Going from 5 views to 2 images, at i = 1 removeViews(2, 3) drops the last
            // three, and indexes 0 and 1 are reused.
            for (int i = 0; i < mItem.images.size(); i++) {
                if (i == mItem.images.size() - 1) {
                    if (mItem.images.size() < layImages.getChildCount()) {
                        layImages.removeViews(mItem.images.size(), layImages.getChildCount() - mItem.images.size());
                    }
                }
                ImageView ivImage;
                if (i < layImages.getChildCount()) {
                    ivImage = (ImageView) layImages.getChildAt(i);
                } else {
                    ivImage = new ImageView(mActivity);
                    ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The view is added before its layout params are read below, because addView
                    // gives it the default params that are then cast to FlowLayout.LayoutParams.
                    layImages.addView(ivImage);
                }
                FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) ivImage.getLayoutParams();
                // A single image keeps its own proportions within bounds taken from the screen
                // width. On a 1080-pixel screen, maxWidth is 540 and minWidth and minHeight are
                // both 216.
                if (mItem.images.size() == 1) {
                    int orgWidth = ScreenUtils.getScreenWidth(mActivity),
                            maxWidth = orgWidth / 2, minWidth = orgWidth / 5,
                            minHeight = orgWidth / 5;
                    // A zero in either dimension means the size is unknown, so a square of
                    // minWidth × minHeight is used instead, which is 216 × 216 on that screen.
                    if (mItem.imageWidth * mItem.imageHeight == 0) {
                        mItem.imageWidth = minWidth;
                        mItem.imageHeight = minHeight;
                    }
                    // System images are scaled so their shorter side equals the minimum: 400 × 800
                    // becomes 216 × 432, and 800 × 400 becomes 432 × 216. The results are written
                    // back into mItem, and a second pass gives the same numbers, so repeated
                    // refreshes stay stable.
                    if (mItem.isSystemImage) {
                        if (mItem.imageHeight > mItem.imageWidth) {
                            mItem.imageHeight = mItem.imageHeight * minWidth / mItem.imageWidth;
                            mItem.imageWidth = minWidth;
                        } else {
                            mItem.imageWidth = mItem.imageWidth * minHeight / mItem.imageHeight;
                            mItem.imageHeight = minHeight;
                        }
                    }
                    int width = mItem.imageWidth, height = mItem.imageHeight;
                    ImageUtils.resizeView(ivImage, width, height, new int[]{maxWidth, minWidth, maxWidth, minWidth});
                } else {
                    ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // With several images, each is a square 20% of the screen width, which is 216
                    // × 216 pixels on a 1080-pixel screen.
                    layoutParams.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.20);
                    layoutParams.width = (int) (layoutParams.height * 1.0);
                }
                // Indexes 0 to 2 get only a right gap of 5 dp converted to pixels; from index 3
                // on, a top gap of the same size is added.
                if (i < 3) {
                    layoutParams.setMargins(0, 0, space, 0);
                } else {
                    layoutParams.setMargins(0, space, space, 0);
                }
                ImageUtils.loadImage(mActivity, mItem.images.get(i), ivImage, R.drawable.default_img);
                // The index is stored as a tag so the shared OnImageClickListener knows which
                // image to open.
                ivImage.setTag(R.id.id_view_position_tag, i);
                ivImage.setOnClickListener(mOnImageClick);
            }
        }
        //外链
        if (mItem.urlData == null) {
            layUrl.setVisibility(View.GONE);
            layUrlDivide.setVisibility(View.GONE);
        } else {
            // The link divider appears only when text or images sit above it.
            if (TextUtils.isEmpty(mItem.content) && mItem.images.size() == 0)
                layUrlDivide.setVisibility(View.GONE);
            else
                layUrlDivide.setVisibility(View.VISIBLE);
            layUrl.setVisibility(View.VISIBLE);
            tvUrl.setText(mItem.urlData.title);
            ImageUtils.loadImage(mActivity, mItem.urlData.cover, ivUrl, R.drawable.default_img);
        }

        //评论
        tvComment.setText(String.format("%s %s", mItem.commentCount, mActivity.getString(R.string.txt_moments_item_comment)));
        //点赞
        tvLike.setText(String.format("%s %s", mItem.upCount, mActivity.getString(R.string.txt_moments_item_like)));
        // hasUp 1 shows the pressed icon; any other value shows the normal one.
        if (mItem.hasUp == 1) {
            ivLike.setImageResource(R.drawable.ic_moments_item_menu_like_press);
        } else {
            ivLike.setImageResource(R.drawable.ic_moments_item_menu_like_normal);
        }
        tvCommentCount.setText(String.valueOf(mItem.commentCount));
    }

    //点赞/取消点赞
    private void switchLike() {
        // The disabled like icon acts as an in-flight guard: taps are ignored until the response
        // re-enables it, which happens on the success, parse-failure and error paths alike.
        if (ivLike.isEnabled()) {
            ivLike.setEnabled(false);
            HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
            params.put("circleId", mItem.id + "");
            // type is "0" when hasUp is 0 and "1" otherwise, so it reflects the state before the
            // toggle.
            params.put("type", mItem.hasUp == 0 ? "0" : "1");
            VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/up", params, new VolleyUtils.OnResponseListener() {
                @Override
                public void onSuccess(String response) {
                    try {
                        ItemResponseBase ib = ItemResponseBase.parse(response);
                        if (ib.cn == 0) {
                            // Counts are updated locally instead of reloaded: hasUp 0 with upCount
                            // 7 becomes hasUp 1 with upCount 8, and the next toggle reverses it.
                            mItem.hasUp = mItem.hasUp == 0 ? 1 : 0;
                            if (mItem.hasUp == 1)
                                mItem.upCount++;
                            else
                                mItem.upCount--;
                            refreshView();
                        } else {
                            ToastUtils.show(ib.message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ivLike.setEnabled(true);
                }

                @Override
                public void onError(VolleyError error) {
                    ToastUtils.show(R.string.toast_moment_detail_like_error);
                    ivLike.setEnabled(true);
                }
            });
        }
    }
    //endregion

    //region Listener

    @Override
    public void onClick(View v) {
        if (v == ivAvatar || v == tvName) {
            // A user id of 0 means there is no author data, so only a toast appears. A non-zero
            // coachId opens the coach page; otherwise the user's diary opens.
            if (mItem.user.id == 0) {
                ToastUtils.show(R.string.toast_moments_item_cannot_get_user_data);
            } else {
                if (mItem.user.coachId != 0) {
                    ActivityCoachDetail.redirectToActivity(mActivity, mItem.user.coachId);
                } else {
                    ActivityDiary.redirectToActivity(mActivity, mItem.user.id);
                }
            }
        } else if (v == tvExpand) {
            // The expanded state is kept on mItem, and the button label is switched to match it.
            if (mItem.isTextExpanded) {
                tvContent.collapse();
                ((TextView) v).setText(R.string.txt_moments_item_expand);
                mItem.isTextExpanded = false;
            } else {
                tvContent.expand();
                ((TextView) v).setText(R.string.txt_moments_item_collapse);
                mItem.isTextExpanded = true;
            }
        } else if (v == layUrl) {
            ActivityWeb.redirectToActivity(mActivity, mItem.urlData.url, mItem.urlData.title);
        } else if (v == tvContent) {
            // Tapping the text opens the full content in a separate text viewer.
            ActivityTextViewer.redirectToActivity(mActivity, mItem.content);
        } else if (v == ivLike) {
            switchLike();
        }
    }

    @Override
    public void onChanged(boolean isOverLine, int currentLineTotal, Object view) {
        // Only the first call for an item does the check: it stores isOverLine in isTextExpandable
        // and sets isCheckedTextLength. Later calls, such as after a refresh of the same item,
        // reuse the stored answer and ignore isOverLine.
        if (mItem.isCheckedTextLength) {
            if (mItem.isTextExpandable) {
                tvExpand.setVisibility(View.VISIBLE);
            } else {
                tvExpand.setVisibility(View.GONE);
            }
        } else {
            if (isOverLine) {
                mItem.isTextExpandable = true;
                tvExpand.setVisibility(View.VISIBLE);
            } else {
                mItem.isTextExpandable = false;
                tvExpand.setVisibility(View.GONE);
            }
            mItem.isCheckedTextLength = true;
        }
    }

    /**
     * One shared instance serves every image. The viewer receives the full image list, and the
     * position tag set in refreshView picks the index it starts at.
     */
    private class OnImageClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            ActivityImageViewer.redirectToActivity(mActivity, mItem.images, position);
        }
    }
    //endregion

}
