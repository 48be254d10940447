/*
 * Shows the current club's name and logo plus the clubs the user has joined before, and lets the
 * user quit the current club or switch back to one of those. onCreate runs initVariable, initView
 * and bindData in that order, because bindData uses the queue, views and list those two set up.
 * bindData paints cached club info first, then starts two independent server requests: one for
 * club info and one for the join history. The history result is stored in mItems and handed to
 * mHandler, which rebuilds the rows in refreshUI. Quit and join both post under a wait dialog; on
 * success they reset the stored club state, delete ordered-course reminders and unwind to home.
 */
package cn.privatra.app.club.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.club.model.ItemClubChangeHistory;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.order.util.DBGroupCourseRemindUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityClubChange extends BaseActivity implements View.OnClickListener {

    private Activity mActivity;
    private RequestQueue mQueue;
    private View layBack;
    private LinearLayout layTop;
    private LinearLayout layListContainer;
    private ImageView ivClubLogo;
    private TextView tvClubName;
    private View btnQuit;

    /**
     * Join history shown as rows; a row's position tag indexes into this list, so it must not
     * change between refreshUI and a row click.
     */
    private List<ItemClubChangeHistory> mItems;
    /**
     * Set while a join request is pending so repeated row taps send only one request; cleared on
     * every failure path.
     */
    private boolean mIsSwitching;
    private OnHistoryItemClickListener mOnHistoryItemClickListener;
    private Dialog dialogWait;

    private static final int MSG_GET_SUCCESS = 100;
    private static final int MSG_GET_FAIL = 101;

    /**
     * Created during activity construction with no Looper argument, so it binds to the main
     * thread's Looper and handleMessage runs there, where views may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_SUCCESS:
                    refreshUI();
                    break;
                case MSG_GET_FAIL:
                    ToastUtils.show(getString(R.string.toast_network_error));
                    // A failed history load hides both the header and the list rather than leaving
                    // stale rows on screen.
                    layTop.setVisibility(View.GONE);
                    layListContainer.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityClubChange.class);
        // NEW_TASK lets callers start this screen from a non-Activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_change);

        initVariable();
        initView();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // One queue per screen; onDestroy stops it.
        mQueue = Volley.newRequestQueue(mActivity);
        mOnHistoryItemClickListener = new OnHistoryItemClickListener();
        mItems = new ArrayList<>();
    }

    private void initView() {
        layBack = ((TitleView) findViewById(R.id.lay_title)).getBackButton();
        ivClubLogo = (ImageView) findViewById(R.id.iv_club_change_logo);
        tvClubName = (TextView) findViewById(R.id.tv_club_change_name);
        layListContainer = (LinearLayout) findViewById(R.id.lay_club_change_history);
        layTop = (LinearLayout) findViewById(R.id.lay_club_change_history_top);
        btnQuit = findViewById(R.id.tv_club_change_quit);
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

        btnQuit.setOnClickListener(this);
        layBack.setOnClickListener(this);
    }

    private void bindData() {
        getDataFromCache();
        getDataFromServer();
        getJoinClubHistoryFromServer();
    }

    private void getDataFromCache() {
        // The current club id is appended to the key, so each club keeps its own cached info and
        // switching clubs never shows another club's cache; the key must match the one saved in
        // getDataFromServer.
        String key = Constant.ROOT_URL + "app/clubs/info2" + SPUtils.getInstance().getCurrentClubId();
        DBCacheUtils.getData(key, new GetDbData() {
            @Override
            public void getData(String dbCacheStr) {
                if (!TextUtils.isEmpty(dbCacheStr)) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(dbCacheStr);
                        // A cn of 0 is treated as success for every response in this class; other
                        // values leave the views untouched.
                        if (response.cn == 0) {
                            ItemClub clubInfo = ItemClub.parseItem(response.data);
                            tvClubName.setText(clubInfo.name);
                            ImageUtils.loadImage(mActivity, clubInfo.logo, ivClubLogo,
                                    R.drawable.default_img_fit);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer() {
        String url = Constant.ROOT_URL + "app/clubs/info2";
        VolleyUtils.post(mQueue, url, null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    // Only a successful response updates the header and replaces the cache, so a
                    // failed or rejected request keeps whatever the cache already showed.
                    if (response.cn == 0) {
                        ItemClub clubInfo = ItemClub.parseItem(response.data);
                        tvClubName.setText(clubInfo.name);
                        ImageUtils.loadImage(mActivity, clubInfo.logo, ivClubLogo,
                                R.drawable.default_img_fit);

                        // Same key format as getDataFromCache; saving the raw response lets the
                        // next visit parse it the same way.
                        String key = Constant.ROOT_URL + "app/clubs/info2" + SPUtils.getInstance().getCurrentClubId();
                        DBCacheUtils.saveData(key, result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError e) {
                //Do nothing
            }
        });
    }

    private void getJoinClubHistoryFromServer() {
        String url = Constant.ROOT_URL + "app/users/get-cert-history";
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    if (response.cn == 0) {
                        mItems.clear();
                        // The parsed list replaces mItems, and refreshUI also handles a null or
                        // empty result by hiding the section.
                        mItems = ItemClubChangeHistory.parseList(response.data);
                        mHandler.sendEmptyMessage(MSG_GET_SUCCESS);
                    } else {
                        // A server-side rejection only shows the server's message; the history
                        // views keep their current state.
                        ToastUtils.show(response.message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure is handled like a network error, hiding the history section.
                    mHandler.sendEmptyMessage(MSG_GET_FAIL);
                }
            }

            @Override
            public void onError(VolleyError e) {
                mHandler.sendEmptyMessage(MSG_GET_FAIL);
            }
        });
    }

    /**
     * Rebuilds every row from mItems and hides the header and list when there is nothing to show.
     */
    private void refreshUI() {
        if (mItems == null || mItems.size() == 0) {
            layTop.setVisibility(View.GONE);
            layListContainer.setVisibility(View.GONE);
            return;
        }
        layTop.setVisibility(View.VISIBLE);
        layListContainer.setVisibility(View.VISIBLE);
        // Old rows are removed first so a second refresh does not append duplicates.
        layListContainer.removeAllViews();
        for (int i = 0; i < mItems.size(); i++) {
            ItemClubChangeHistory item = mItems.get(i);
            View v = View.inflate(mActivity, R.layout.item_club_change_joined_history, null);
            LinearLayout layItem = (LinearLayout) v.findViewById(R.id.lay_change_history_item);
            ImageView ivItemLogo = (ImageView) v.findViewById(R.id.iv_club_change_history_item_club_logo);
            TextView tvItemName = (TextView) v.findViewById(R.id.tv_club_change_history_item_club_name);
            TextView tvItemJoinTime = (TextView) v.findViewById(R.id.tv_club_change_history_item_join_time);

            ImageUtils.loadImage(mActivity, item.logo, ivItemLogo,
                    R.drawable.default_img_fit);
            tvItemName.setText(item.name);
            tvItemJoinTime.setText(item.joinTimeStr);
            // The index is stored on the row so the shared listener can find its item; with three
            // items the tags are 0, 1 and 2, and tapping the second row joins with
            // mItems.get(1).authCode.
            layItem.setTag(R.id.id_view_position_tag, i);
            layItem.setOnClickListener(mOnHistoryItemClickListener);
            layListContainer.addView(v);
        }
    }

    /**
     * Shows the wait dialog before posting and dismisses it in both callbacks, so it never stays
     * open after a response.
     */
    private void quitClub() {
        dialogWait.show();
        String url = Constant.ROOT_URL + "app/clubs/quit-club";
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    if (response.cn == 0) {
                        ToastUtils.show(R.string.toast_club_change_exit_success);
                        // Storing club id 0 and clearing the coach flag resets the locally kept
                        // club state before the app returns to home.
                        SPUtils.getInstance().putInt("user_club_id", 0);
                        SPUtils.getInstance().putBoolean("coach_has_ordered", false);
                        // Reminders for courses ordered in the old club are deleted so they do not
                        // survive the club change.
                        DBGroupCourseRemindUtils.getInstance().deleteAllOrderedCourse();
                        ActivitiesContainer.getInstance().finishAllActivitiesUntilHome(0);
                    } else {
                        ToastUtils.show(response.message);
                    }

                } catch (JSONException e) {
                    // A response that cannot be parsed is reported as a failed quit.
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_club_change_exit_fail);
                }
            }

            @Override
            public void onError(VolleyError e) {
                ToastUtils.show(R.string.toast_club_change_exit_fail);
                dialogWait.dismiss();
            }
        });
    }

    /**
     * Joins the club identified by authCode, sending the stored user_name as realname (empty
     * string if none is stored).
     */
    private void joinClub(String authCode) {
        // Drops the call while an earlier join is still pending.
        if (mIsSwitching) {
            return;
        }
        mIsSwitching = true;
        dialogWait.show();
        String url = Constant.ROOT_URL + "app/clubs/join-club";
        String username = SPUtils.getInstance().getString("user_name", "");
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("realname", username);
        params.put("authCode", authCode);

        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String result) {
                dialogWait.dismiss();
                try {
                    ItemResponseBase response = ItemResponseBase.parse(result);
                    // On success the old club's course reminders are removed before the new club
                    // id is stored, then every activity down to home is finished.
                    if (response.cn == 0) {
                        DBGroupCourseRemindUtils.getInstance().deleteAllOrderedCourse();
                        // If the response lacks clubId, getInt throws JSONException, which is
                        // reported as a failed join.
                        int clubId = response.data.getInt("clubId");
                        SPUtils.getInstance().putInt("user_club_id", clubId);
                        ToastUtils.show(R.string.toast_club_change_join_success);
                        SPUtils.getInstance().putBoolean("coach_has_ordered", false);
                        ActivitiesContainer.getInstance().finishAllActivitiesUntilHome(0);
                        // Returning here leaves mIsSwitching set, which is harmless because the
                        // activity stack is being finished.
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_club_change_join_fail);
                }
                // Reached on a non-zero cn or a parse error, so the user can tap another row.
                mIsSwitching = false;
            }

            @Override
            public void onError(VolleyError e) {
                dialogWait.dismiss();
                mIsSwitching = false;
                ToastUtils.show(R.string.toast_club_change_join_fail);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the back button and the quit button are registered with this listener.
        if (v == layBack) {
            finish();
        } else if (v == btnQuit) {
            quitClub();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue keeps requests still waiting in it from being sent after the screen
        // is gone.
        if (mQueue != null) {
            mQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * One shared instance serves every history row; the row's position tag tells it which item was
     * tapped.
     */
    private class OnHistoryItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag was set as an int in refreshUI and is unboxed back to an index here.
            int position = (Integer) v.getTag(R.id.id_view_position_tag);
            ItemClubChangeHistory item = mItems.get(position);
            joinClub(item.authCode);
        }

    }
}
