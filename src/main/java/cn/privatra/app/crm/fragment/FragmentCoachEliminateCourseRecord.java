/*
 * Loads one tab of a coach's course-deduction records from getClassQuery, and the tab index
 * chooses both the query type and the extra filter. The month tab sends a month time in seconds,
 * the card-type tab an optional card name, and the student tab neither. The hosting activity
 * changes the filter through searchEliminateCourseRecord, which reloads only once the view exists;
 * otherwise bindData uses the stored filter when the view is created. Replies arrive in parseData,
 * and the first page of the month and card tabs also pushes the total count to
 * ActivityCoachEliminateCourseRecord.
 */
package cn.privatra.app.crm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityCoachEliminateCourseRecord;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.EmptyPage;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.activity.ActivityCoachEliminateCourseWithStudentRecordList;
import cn.privatra.app.crm.adapter.AdapterEliminateCourseRecord;
import cn.privatra.app.crm.model.ItemEliminateCourseRecord;

import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 教练消课记录列表的一页：0 按月份，1 按学员，2 按卡种。
 * 按月份和按卡种两页的记录总数通过 ActivityCoachEliminateCourseRecord.updateRecordCount 显示在顶部；
 * 按学员一页点击学员进入该学员的消课记录。
 */
public class FragmentCoachEliminateCourseRecord extends BaseCrmListFragment implements AdapterView.OnItemClickListener {

    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_COACH_ID = "args_coach_id";

    public static final int POSITION_SORT_MONTH = 0;
    public static final int POSITION_SORT_STUDENT = 1;
    public static final int POSITION_SORT_CARD_TYPE = 2;

    /**
     * getClassQuery 的 type 参数，按页面位置取
     */
    private static final String[] QUERY_TYPES = new String[]{"month", "student", "cardType"};

    private FooterListView lvRecord;

    private AdapterEliminateCourseRecord mAdapter;
    private List<ItemEliminateCourseRecord> mItems;

    /**
     * Tab index from the arguments; it indexes QUERY_TYPES, so only 0 to 2 are valid.
     */
    private int mPosition;
    private int mCoachId;
    /**
     * 按月份筛选时的月份（秒），0 表示全部月份；默认为当月
     */
    private long mMonthTime;
    /**
     * 按卡种筛选时的卡种名，null 表示全部卡种
     */
    private String mCardTypeName;

    /**
     * The values go into the arguments Bundle, so the tab and coach survive the system recreating
     * the fragment.
     */
    public static FragmentCoachEliminateCourseRecord getFragment(int position, int coachId) {
        FragmentCoachEliminateCourseRecord fragment = new FragmentCoachEliminateCourseRecord();
        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        args.putInt(ARGS_COACH_ID, coachId);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_coach_eliminate_course_record, null);
        initVariable();
        initView();
        initListener();
        bindData();
        return mView;
    }

    @Override
    public void onDestroyView() {
        // Stops the queue built in initVariable, which makes a new queue every time the view is
        // created, so requests still queued for the old view are no longer processed.
        mQueue.stop();
        super.onDestroyView();
    }

    private void initVariable() {
        mPosition = getArguments().getInt(ARGS_POSITION);
        mCoachId = getArguments().getInt(ARGS_COACH_ID);
        mQueue = Volley.newRequestQueue(getActivity());
        // The student page shows one row per student with a total count; the other pages show
        // single records with the card name.
        mAdapter = new AdapterEliminateCourseRecord(getActivity(), mPosition == POSITION_SORT_STUDENT
                ? AdapterEliminateCourseRecord.TYPE_ITEM_NORMAL : AdapterEliminateCourseRecord.TYPE_ITEM_SORT_MONTH);
        mItems = new ArrayList<>();
        // 月份页默认显示当月，与标题栏初始显示的月份一致
        if (mPosition == POSITION_SORT_MONTH && mMonthTime == 0) {
            Calendar calendar = Calendar.getInstance();
            // Day 1 at 01:00:00 of the current month; dividing by 1000 turns milliseconds into
            // seconds and drops the leftover milliseconds. This runs only while mMonthTime is
            // still 0, so a non-zero month passed in before the view existed is kept.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 1, 0, 0);
            mMonthTime = calendar.getTimeInMillis() / 1000;
        }
    }

    private void initView() {
        swipe = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_coach_eliminate_course_record);
        lvRecord = (FooterListView) mView.findViewById(R.id.lv_coach_eliminate_course_record);
        layEmpty = (EmptyPage) mView.findViewById(R.id.lay_coach_eliminate_course_record_empty);
        initListView(lvRecord, mAdapter, 3);
    }

    private void initListener() {
        // Only the student tab opens a detail page on click; rows on the other tabs do nothing
        // when tapped.
        if (mPosition == POSITION_SORT_STUDENT) {
            lvRecord.setOnItemClickListener(this);
        }
    }

    private void bindData() {
        swipe.setRefreshing(true);
        getDataFromServer(true);
    }

    /**
     * 按月份重新查询（月份页使用）
     *
     * @param monthTime 月份的时间（秒），0 表示全部月份
     */
    public void searchEliminateCourseRecord(long monthTime) {
        mMonthTime = monthTime;
        reload();
    }

    /**
     * 按卡种重新查询（卡种页使用）；传入最后一项“全部卡种”时不限卡种
     */
    public void searchEliminateCourseRecord(String cardTypeName) {
        // getString needs an attached fragment, hence the getActivity check. The all-card-types
        // label maps to null, which getParams treats as no cardName filter.
        if (getActivity() != null && getString(R.string.txt_coach_eliminate_course_record_all_card_type).equals(cardTypeName)) {
            mCardTypeName = null;
        } else {
            mCardTypeName = cardTypeName;
        }
        reload();
    }

    private void reload() {
        // Before onCreateView there are no views to refresh; bindData picks up the stored filter
        // once the view is created.
        if (mView == null) return;
        refresh();
    }

    private HashMap<String, String> getParams(boolean isRefresh) {
        HashMap<String, String> params = getPageParams(isRefresh);
        // Example: the card-type tab (2) with a chosen card sends type=cardType plus cardName;
        // with a null card it sends only type, coachId when set, and the paging keys.
        params.put("type", QUERY_TYPES[mPosition]);
        // coachId 为 0 表示查看自己的记录，不传
        if (mCoachId != 0) {
            params.put("coachId", String.valueOf(mCoachId));
        }
        if (mPosition == POSITION_SORT_MONTH) {
            params.put("time", String.valueOf(mMonthTime));
        } else if (mPosition == POSITION_SORT_CARD_TYPE && mCardTypeName != null) {
            params.put("cardName", mCardTypeName);
        }
        return params;
    }

    @Override
    protected void getDataFromServer(boolean isRefresh) {
        // The same isRefresh flag chooses the paging parameters in getParams and is given to the
        // listener for this request.
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/coache/getClassQuery", getParams(isRefresh), new ListResponseListener(isRefresh));
    }

    @Override
    protected boolean parseData(JSONObject data, boolean isRefresh) throws JSONException {
        // 学员页是按学员汇总的平铺数据，其余两页为带会员与卡信息的记录
        ItemEliminateCourseRecord records = ItemEliminateCourseRecord.parseItem(data,
                mPosition == POSITION_SORT_STUDENT ? 1 : 0);
        // mItems now holds just this page, which is what getLoadedCount reports and what
        // notifyRefreshData or notifyMoreData hands to the adapter.
        mItems = records.eliminateCourseRecords;
        // Only a first-page reply updates the header count, and never on the student tab. The
        // instanceof check also skips the update when the fragment is detached or hosted by
        // another activity.
        if (isRefresh && mPosition != POSITION_SORT_STUDENT && getActivity() instanceof ActivityCoachEliminateCourseRecord) {
            ((ActivityCoachEliminateCourseRecord) getActivity()).updateRecordCount(records.eliminateCourseCount, mPosition);
        }
        return true;
    }

    @Override
    protected void notifyRefreshData() {
        mAdapter.notifyData(mItems);
    }

    @Override
    protected void notifyMoreData() {
        mAdapter.notifyMoreData(mItems);
    }

    @Override
    protected int getLoadedCount() {
        return mItems.size();
    }

    /**
     * 没有记录时只显示空页面，列表（连同下拉刷新）隐藏
     */
    @Override
    protected void showEmptyPage(boolean isEmpty) {
        if (isEmpty) {
            layEmpty.setVisibility(View.VISIBLE);
            swipe.setVisibility(View.GONE);
        } else {
            layEmpty.setVisibility(View.GONE);
            swipe.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions at or past the adapter count are not data rows, such as the list footer, and
        // are ignored.
        if (position < mAdapter.getCount()) {
            ItemEliminateCourseRecord item = mAdapter.getItem(position);
            ActivityCoachEliminateCourseWithStudentRecordList.redirectToActivity(getActivity(), item.userVipId, item.userName, mCoachId);
        }
    }
}
