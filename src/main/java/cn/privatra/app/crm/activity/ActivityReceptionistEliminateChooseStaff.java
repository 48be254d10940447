/*
 * Lets the user pick one staff member of a given type (membership, receptionist or coach) from a
 * server list that can be filtered by name and refreshed by swiping. A caller starts it through
 * redirectToActivityForResult with an item's type and id, and gets back an INTENT_ITEM result:
 * either the tapped staff item or a type-only item from the not-choose button. Every fetch goes
 * through getDataFromServer, whose callbacks store mItems and post a message through
 * sendHandlerMSGWithDelay. The handler then stops the spinner and either redraws the tags with
 * refreshStaffs or reports an error, with mChosenId deciding which tag is shown checked.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.crm.model.ItemReceptionistEliminateStaff;
import cn.privatra.app.crm.view.TagLayoutReceptionistEliminateChooseStaff;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ActivityReceptionistEliminateChooseStaff extends BaseActivity
    implements View.OnClickListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener
{
    private View         ivBack;
    private TextView     tvNotChoose;
    private View         laySearchHint;
    private FlowLayout   layStaffs;
    private EmptyPage layEmpty;
    private Activity mActivity;
    private TitleView layTitle;
    private SwipeRefreshLayout swipe;
    private EditText etSearch;

    private RequestQueue mQueue;
    private static final String VOLLEY_TAG = "volley_receptionist_staffs_search";
    /**
     * Set only when a swipe refresh starts; it stays 0 until then, so results of the first load
     * and of searches typed long after a refresh are posted at once.
     */
    private long mRefreshStartTime;
    /**
     * Message codes posted to mHandler by the request callbacks; refreshing the screen depends on
     * their being distinct.
     */
    private final int MSG_GET_DATA_SUCCESS = 1001;
    private final int MSG_GET_DATA_FAIL    = 1002;
    /**
     * Replaced whole by each successful response, before the delayed message redraws the tags, so
     * for up to a second it can hold a different list than the one on screen.
     */
    private List<ItemReceptionistEliminateStaff> mItems;
    private OnStaffClickListener mOnStaffClickListener;

    private static final String INTENT_TYPE        = "intent_type";
    private static final String INTENT_CHOSEN_ID   = "intent_chosen_id";
    private static final String INTENT_ITEM        = "intent_item";
    private ItemReceptionistEliminateStaff.StaffType mStaffType;
    /**
     * Id of the staff member already selected by the caller; 0 is read as none chosen, which hides
     * the not-choose button and leaves every tag unchecked unless a staff id is itself 0.
     */
    private int mChosenId;
    /**
     * Starts empty, so the first request sends an empty name filter.
     */
    private String mKeyWord = "";

    /**
     * The item supplies only its type and id; the chosen result comes back to the caller's
     * onActivityResult under the same requestCode.
     */
    public static void redirectToActivityForResult(Activity activity, ItemReceptionistEliminateStaff item, int requestCode)
    {
        Intent intent = new Intent(activity, ActivityReceptionistEliminateChooseStaff.class);
        intent.putExtra(INTENT_TYPE, item.type);
        intent.putExtra(INTENT_CHOSEN_ID, item.id);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receptionist_eliminate_choose_staff);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the queue's dispatchers so pending responses are not delivered to a destroyed
        // screen.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable()
    {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnStaffClickListener = new OnStaffClickListener();
        // Read before bindData and getDataFromServer, which both depend on it; the launch extra
        // must be present or mStaffType.type fails.
        mStaffType = (ItemReceptionistEliminateStaff.StaffType) getIntent().getSerializableExtra(INTENT_TYPE);
        mChosenId = getIntent().getIntExtra(INTENT_CHOSEN_ID, 0);

        mItems = new ArrayList<>();
    }

    private void initView()
    {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();

        etSearch = (EditText) findViewById(R.id.et_receptionist_eliminate_choose_staff_search);
        laySearchHint = findViewById(R.id.lay_receptionist_eliminate_choose_staff_search_hint);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_receptionist_eliminate_choose_staff);
        swipe.setColorSchemeColors(Constant.BASE_COLOR_1);

        layStaffs = (FlowLayout) findViewById(R.id.lay_receptionist_eliminate_choose_staff_staffs);
        layEmpty = (EmptyPage) findViewById(R.id.lay_empty);
        tvNotChoose = (TextView) findViewById(R.id.tv_receptionist_eliminate_choose_staff_none);
    }

    private void initListener()
    {
        ivBack.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        swipe.setOnRefreshListener(this);
        tvNotChoose.setOnClickListener(this);
    }

    private void bindData()
    {
        String staffType = "";
        // Picks the label used in both the title and the not-choose text; an unmatched type leaves
        // it empty.
        if (mStaffType == ItemReceptionistEliminateStaff.StaffType.Membership)
        {
            staffType = getString(R.string.txt_receptionist_eliminate_choose_staff_type_membership);
        }
        else if (mStaffType == ItemReceptionistEliminateStaff.StaffType.Receptionist)
        {
            staffType = getString(R.string.txt_receptionist_eliminate_choose_staff_type_receptionist);
        }
        else if (mStaffType == ItemReceptionistEliminateStaff.StaffType.Coach)
        {
            staffType = getString(R.string.txt_receptionist_eliminate_choose_staff_type_coach);
        }

        layTitle.setTitle(getString(R.string.txt_receptionist_eliminate_choose_staff_title, staffType));
        tvNotChoose.setVisibility(mChosenId == 0 ? View.GONE : View.VISIBLE);

        tvNotChoose.setText(getString(R.string.txt_receptionist_eliminate_choose_staff_not_choose, staffType));

        getDataFromServer();
    }

    private void getDataFromServer()
    {
        // Cancelling earlier requests under the same tag means only the newest search's response
        // reaches the callbacks, so rapid typing cannot let an older list overwrite a newer one.
        mQueue.cancelAll(VOLLEY_TAG);
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("type", String.valueOf(mStaffType.type));
        params.put("name", mKeyWord);

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/membership/receptionist/getSpecialUserList", params, new VolleyUtils.OnResponseListener()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    ItemResponseBase result = ItemResponseBase.parse(response);
                    // Parsing runs on the callback, and only the UI update is deferred to the
                    // handler.
                    mItems = ItemReceptionistEliminateStaff.parseList(result.data, mStaffType);
                    sendHandlerMSGWithDelay(MSG_GET_DATA_SUCCESS);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
                }
            }

            @Override
            public void onError(VolleyError error)
            {
                sendHandlerMSGWithDelay(MSG_GET_DATA_FAIL);
            }
        }, VOLLEY_TAG);
    }

    private void refreshStaffs()
    {
        // An empty list shows the empty page with its normal text, which also replaces any error
        // text set by an earlier failure.
        if (mItems.size() == 0)
        {
            layStaffs.setVisibility(View.GONE);
            layEmpty.setText(R.string.txt_empty_page);
            layEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            layStaffs.setVisibility(View.VISIBLE);
            layEmpty.setVisibility(View.GONE);
        }
        layStaffs.removeAllViews();

        for (int i = 0; i < mItems.size(); ++i)
        {
            ItemReceptionistEliminateStaff item = mItems.get(i);

            TagLayoutReceptionistEliminateChooseStaff layItem = new TagLayoutReceptionistEliminateChooseStaff(mActivity);
            layStaffs.addView(layItem);
            layItem.initTag(item.name);
            // The tag holds the list index, which OnStaffClickListener uses to look up the item on
            // click.
            layItem.setTag(i);
            layItem.setOnClickListener(mOnStaffClickListener);
            // Ticks the tag whose id equals the caller's current choice, e.g. mChosenId 7 checks
            // the staff with id 7.
            layItem.setChecked(item.id == mChosenId);
        }
    }

    @Override
    public void onRefresh()
    {
        // Records when the pull began so the spinner stays up at least one second even if the
        // server replies sooner.
        mRefreshStartTime = System.currentTimeMillis();
        getDataFromServer();
    }

    // ==========================================================================================
    // click
    // ==========================================================================================

    @Override
    public void onClick(View v)
    {
        if (v == ivBack)
        {
            finish();
        }
        else if (v == tvNotChoose)
        {
            // Returned in place of a real staff member when the user chooses none; it carries only
            // the staff type.
            ItemReceptionistEliminateStaff item = new ItemReceptionistEliminateStaff(mStaffType);

            Intent intent = new Intent();
            intent.putExtra(INTENT_ITEM, item);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Shared by every staff tag; it reads the index stored by refreshStaffs from the clicked view.
     */
    class OnStaffClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int index = (int) v.getTag();

            // Guards against an index from tags drawn for an older, longer list after mItems was
            // already replaced by a newer response.
            if (index < mItems.size())
            {
                ItemReceptionistEliminateStaff item = mItems.get(index);

                Intent intent = new Intent();
                intent.putExtra(INTENT_ITEM, item);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Each edit fires a new request, and the hint is shown only while the box is empty.
        mKeyWord = etSearch.getText().toString();
        laySearchHint.setVisibility(TextUtils.isEmpty(mKeyWord) ? View.VISIBLE : View.GONE);
        getDataFromServer();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case MSG_GET_DATA_SUCCESS:
                    swipe.setRefreshing(false);
                    refreshStaffs();
                    break;
                // Only the empty page text and a toast change here; the tags already on screen
                // stay as they were.
                case MSG_GET_DATA_FAIL:
                    swipe.setRefreshing(false);
                    layEmpty.setText(R.string.txt_empty_page_error);
                    ToastUtils.show(R.string.toast_network_error);
                    break;
            }
        }
    };

    /**
     * Delays the message so at least one second passes from mRefreshStartTime: a reply 300 ms
     * after the pull is posted 700 ms later, and one after 1200 ms is posted at once.
     */
    private void sendHandlerMSGWithDelay(int what)
    {
        long delay = 1000;
        if (System.currentTimeMillis() - mRefreshStartTime > delay)
        {
            mHandler.sendEmptyMessage(what);
        }
        else
        {
            mHandler.sendEmptyMessageDelayed(what, delay - (System.currentTimeMillis() - mRefreshStartTime));
        }
    }
}
