/*
 * Shows the current club's sticky moments and lets the user like, comment on, delete or un-stick
 * them. On create it shows the cached response for the club, then fetches the first 30 items from
 * the server, replacing both the list and the cache on success; pull to refresh repeats the fetch.
 * The long-press menu and the adapter's like and comment buttons lead to the same private request
 * methods, which change the adapter only after the server call succeeds. All requests share one
 * Volley queue, created in initVariable and stopped in onDestroy.
 */
package cn.privatra.app.moments.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.SwipeFreeListView;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.adapter.AdapterMomentsList;
import cn.privatra.app.moments.model.ItemMoments;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityMomentsStickyList extends BaseActivity implements
        View.OnClickListener, AdapterMomentsList.IMomentsItemListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Cache key prefix; the club id is appended so each club has its own entry, e.g. club 12 uses
     * db_cache_moment_sticky_list12.
     */
    private final String DB_CACHE = "db_cache_moment_sticky_list";

    private View ivBack;
    private SwipeFreeListView lvMoments;
    private SwipeRefreshLayout swipe;
    private Activity mActivity;
    private AdapterMomentsList mAdapter;
    private RequestQueue mQueue;
    /**
     * Read once in initVariable; it keys the cache and is passed to the parser for every item
     * list.
     */
    private int mClubId;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityMomentsStickyList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_sticky_list);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterMomentsList(mActivity, this);
        mClubId = SPUtils.getInstance().getCurrentClubId();
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.lay_title);
        ivBack = title.getBackButton();

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_moments_sticky);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);
        lvMoments = (SwipeFreeListView) findViewById(R.id.lv_moments_sticky_list);
        lvMoments.setSwipeRefreshLayout(swipe);
        mAdapter.setListView(lvMoments);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        lvMoments.setOnItemClickListener(this);
        lvMoments.setOnCreateContextMenuListener(this);
        lvMoments.setOnScrollListener(this);
        swipe.setOnRefreshListener(this);
    }

    private void bindData() {
        // The cache is read before the request is sent, so stored items can appear before the
        // network result arrives and is shown in their place.
        getDataFromCache();
        getDataFromServer();
    }

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE + mClubId, new GetDbData() {
            @Override
            public void getData(String dbData) {
                // An empty or missing cache entry is skipped, and only a cached response with cn 0
                // is shown, the same check the server path applies before saving.
                if (!TextUtils.isEmpty(dbData)) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(dbData);
                        if (response.cn == 0) {
                            List<ItemMoments> data = ItemMoments.parseList(response.data, mClubId);
                            mAdapter.notifyDataSetChanged(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void getDataFromServer() {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Always asks for 30 entries starting at offset 0; nothing here asks for later pages, so a
        // refresh reloads the same window.
        params.put("start", "0");
        params.put("count", "30");

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/topList", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // The spinner is stopped before parsing, so a JSON error still ends the
                    // refresh.
                    swipe.setRefreshing(false);

                    ItemResponseBase baseResponse = ItemResponseBase.parse(response);
                    if (baseResponse.cn == 0) {
                        List<ItemMoments> data = ItemMoments.parseList(baseResponse.data, mClubId);
                        mAdapter.notifyDataSetChanged(data);

                        // The raw response text is cached, which lets getDataFromCache run it
                        // through the same parsing as a live reply.
                        DBCacheUtils.saveData(DB_CACHE + mClubId, response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                swipe.setRefreshing(false);
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        int userId = SPUtils.getInstance().getCurrentUserId();

        // Menu ids are fixed: 0 likes or unlikes depending on hasUp, 1 comments, 2 deletes and
        // appears only for the author, and 3 un-sticks; onContextItemSelected dispatches on these
        // ids.
        if (mAdapter.getItem(position).hasUp == 1) {
            menu.add(0, 0, 0, getString(R.string.txt_moments_item_menu_like_cancel));
        } else {
            menu.add(0, 0, 0, getString(R.string.txt_moments_item_menu_like));
        }
        menu.add(0, 1, 0, getString(R.string.txt_moments_item_menu_comment));
        if (userId == mAdapter.getItem(position).user.id) {
            menu.add(0, 2, 0, getString(R.string.txt_moments_item_menu_delete));
        }

        List<ItemClubRole> roles = SPUtils.getInstance().getCurrentUser().roles;
        // The un-stick entry is added once for each of the current user's roles that is Director.
        for (ItemClubRole role : roles) {
            if (role.role == ItemUser.RoleType.Director) {
                menu.add(0, 3, 0, getString(R.string.txt_moments_item_menu_sticky_cancel));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        switch (item.getItemId()) {
            case 0:
                likeItem(position);
                break;
            case 1:
                commentItem(position);
                break;
            case 2:
                deleteItem(position);
                break;
            case 3:
                stickyItem(position);
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void likeItem(final int position) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // One request both likes and unlikes; the local state changes only once the server
        // replies.
        params.put("circleId", Integer.toString(mAdapter.getItem(position).id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/up", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // Toggles against the current state, e.g. hasUp 0 with upCount 4 becomes hasUp 1
                // with upCount 5, and the opposite case takes it back; position is the one
                // captured when the request was sent.
                ItemMoments moment = mAdapter.getItem(position);
                if (moment.hasUp == 0) {
                    ++moment.upCount;
                    moment.hasUp = 1;
                } else {
                    --moment.upCount;
                    moment.hasUp = 0;
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_network_break);
            }
        });
    }

    private void commentItem(int position) {
        ActivityMomentDetail.redirectToActivity(mActivity, mAdapter.getItem(position), true);
    }

    private void deleteItem(int position) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // The item id is captured now and removal uses that id, so the matching item is removed
        // even if positions shift before the reply comes back.
        final int id = mAdapter.getItem(position).id;
        params.put("circleId", String.valueOf(id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/remove-circle", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    // Success needs cn 0; a non-zero code or a parse error falls through to the
                    // failure toast below.
                    if (ItemResponseBase.parse(response).cn == 0) {
                        mAdapter.remove(id);
                        ToastUtils.show(R.string.toast_moments_item_delete_success);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ToastUtils.show(R.string.toast_moments_item_delete_fail);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_moments_item_delete_fail);
            }
        });
    }

    private void stickyItem(int position) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        final int id = mAdapter.getItem(position).id;
        params.put("circleId", String.valueOf(id));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/setToplist", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                // The item is removed from this list as soon as onSuccess runs, without reading
                // the response body.
                mAdapter.remove(id);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtils.show(R.string.toast_moments_item_sticky_fail);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    @Override
    public void onClickLikeBtn(int position) {
        // The adapter's like and comment buttons reuse the same handlers as the context menu.
        likeItem(position);
    }

    @Override
    public void onClickCommentBtn(int position) {
        commentItem(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap opens the detail page with false, while the comment action opens it with
        // true.
        ActivityMomentDetail.redirectToActivity(mActivity, mAdapter.getItem(position), false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When the user starts a touch scroll, any expanded item menus in the adapter are
        // collapsed.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            mAdapter.shrinkAllMenu();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onRefresh() {
        // Pull to refresh only re-runs the server fetch; the cache is not read again.
        getDataFromServer();
    }

    @Override
    protected void onDestroy() {
        // Stops the shared Volley queue before the rest of the activity is torn down.
        mQueue.stop();
        super.onDestroy();
    }
}
