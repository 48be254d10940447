/*
 * Lets the user pick the city the gym screens work with, and saves it under a preference key that
 * the static getCurrentCity reads back, defaulting to "上海". onCreate runs the init steps in order,
 * and bindData then starts a location request, shows the saved city and fills the indexed city
 * list, first from a local DB cache and then from the server, which also rewrites the cache. A
 * list header holds the current city, the located city and a grid of hot cities. Picking a hot
 * city, a list row or the located city saves it and closes the screen, while the side index and
 * the search box only move or filter the list.
 */
package cn.privatra.app.gym.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.db.DBCacheUtils;
import cn.privatra.app.common.db.GetDbData;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.common.util.location.OnLocationListener;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.gym.adapter.AdapterGymChooseCityList;
import cn.privatra.app.gym.model.ItemGymCity;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.gym.widget.sidebar.SideBar;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.baidu.location.BDLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 选择城市页面
 */
public class ActivityGymChooseCity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener, TextWatcher, OnLocationListener {

    /**
     * Preference key shared by saveCurrentCity and getCurrentCity; the stored value is a bare city
     * name.
     */
    private static final String SP_KEY_GYM_CITY = "sp_key_gym_city";

    private Activity mActivity;
    private RequestQueue mQueue;

    /**
     * Both lists are parsed from the same payload and are replaced, not merged, on each successful
     * load; refreshHotCities runs right after each replacement, so the cell tags always match the
     * current mHotCities.
     */
    private List<ItemGymCity> mCities, mHotCities;
    private AdapterGymChooseCityList mAdapter;
    /**
     * Set only when a location with a non-null city arrives; tvLocationCity stays disabled until
     * then, so the click that saves this value cannot fire before it is set.
     */
    private String mLocationCity;

    private ImageView ivClose;      // 关闭页面按钮
    private View laySearch;         // 搜索框
    private View laySearchEmpty;    // 搜索框占位空间
    private EditText etSearch;      // 搜索城市输入框
    private View laySearchClear;    // 搜索框x按钮

    private ListView lvCities;  // 城市列表
    private SideBar sbIndex;    // 城市列表右侧索引
    private TextView tvIndex;   // 城市列表索引提示

    private TextView tvCurrentCity;     // 当前所在城市
    private TextView tvLocationCity;    // GPS定位城市
    private FlowLayout flHotCity;       // 热门城市

    private OnHotCityClickListener mOnHotCityClickListener;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context.
     */
    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityGymChooseCity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gym_choose_city);

        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        // Balances addMapListener in bindData so the LocationUtils singleton stops calling into
        // this finished screen, and stops the Volley queue from dispatching further requests.
        LocationUtils.getInstance().removeMapListener(this);
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mAdapter = new AdapterGymChooseCityList(mActivity);
        mOnHotCityClickListener = new OnHotCityClickListener();
        mCities = new ArrayList<>();
        mHotCities = new ArrayList<>();
    }

    private void initView() {
        TitleView titleView = (TitleView) findViewById(R.id.lay_title);
        ivClose = titleView.addImageButton(
                true, R.drawable.selector_browser_close_bt,
                ScreenUtils.dip2px(mActivity, 7.5f)
        );
        laySearchEmpty = findViewById(R.id.lay_gym_choose_city_search_empty);
        laySearch = findViewById(R.id.lay_gym_choose_city_search);
        etSearch = (EditText) findViewById(R.id.et_gym_choose_city_search);
        laySearchClear = findViewById(R.id.lay_gym_choose_city_search_clear);

        lvCities = (ListView) findViewById(R.id.lv_choose_city);
        sbIndex = (SideBar) findViewById(R.id.sb_choose_city);
        tvIndex = (TextView) findViewById(R.id.tv_choose_city_index);

        // The header is inflated without a parent and takes the first list position, which is why
        // onItemClick and onTouchingLetterChanged offset positions by getHeaderViewsCount.
        View listHeader = View.inflate(mActivity, R.layout.header_gym_choose_city, null);
        tvCurrentCity = (TextView) listHeader.findViewById(R.id.tv_gym_choose_city_current_city);
        tvLocationCity = (TextView) listHeader.findViewById(R.id.tv_gym_choose_city_location_city);
        flHotCity = (FlowLayout) listHeader.findViewById(R.id.fl_gym_choose_city_hot_city);
        lvCities.addHeaderView(listHeader);
    }

    private void initListener() {
        ivClose.setOnClickListener(this);
        laySearchEmpty.setOnClickListener(this);
        laySearchClear.setOnClickListener(this);
        etSearch.addTextChangedListener(this);

        tvLocationCity.setOnClickListener(this);

        lvCities.setOnItemClickListener(this);
        sbIndex.setOnTouchingLetterChangedListener(this);
    }

    private void bindData() {
        // The located-city label starts disabled, with placeholder text, so it cannot be tapped
        // before a location arrives.
        tvLocationCity.setEnabled(false);
        tvLocationCity.setText(R.string.txt_gym_choose_location_city_empty);
        // Registered before the permission check so a location produced by updateLocation is not
        // missed; if permission is denied, the listener stays registered until onDestroy.
        LocationUtils.getInstance().addMapListener(this);
        performCodeWithPermission(new PermissionCallback() {
            @Override
            public void hasPermission() {
                LocationUtils.getInstance().updateLocation();
            }

            @Override
            public void noPermission() {
                tvLocationCity.setEnabled(false);
                tvLocationCity.setText(R.string.txt_gym_choose_location_city_fail);
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION);

        tvCurrentCity.setText(getCurrentCity());
        lvCities.setAdapter(mAdapter);
        // The cache gives a quick list and the server load then replaces it; whichever callback
        // runs later wins, because both overwrite mCities and mHotCities.
        getDataFromCache();
        getDataFromServer();
    }

    /**
     * The same key is read in getDataFromCache and written in getDataFromServer, so the cache
     * holds the raw text of the last successful server response.
     */
    private final String DB_CACHE_KEY = "choose_city_list";

    private void getDataFromCache() {
        DBCacheUtils.getData(DB_CACHE_KEY, new GetDbData() {
            @Override
            public void getData(String data) {
                // A missing or empty cache, a non-zero cn or a parse failure leaves the lists as
                // they are, with no message; the server load still runs.
                if (data != null && !data.isEmpty()) {
                    try {
                        ItemResponseBase response = ItemResponseBase.parse(data);
                        if (response.cn == 0) {
                            mCities = ItemGymCity.parseList(response.data);
                            mHotCities = ItemGymCity.parseHotList(response.data);
                            mAdapter.notifyDataSetChanged(mCities);
                            refreshHotCities();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void getDataFromServer() {
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/communitys/get-some-city", null, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase responseBase = ItemResponseBase.parse(response);
                    if (responseBase.cn == 0) {
                        mCities = ItemGymCity.parseList(responseBase.data);
                        mHotCities = ItemGymCity.parseHotList(responseBase.data);
                        mAdapter.notifyDataSetChanged(mCities);
                        refreshHotCities();
                        // Only responses with cn == 0 are cached, so a later cache read never
                        // restores an error payload.
                        DBCacheUtils.saveData(DB_CACHE_KEY, response);
                    } else {
                        // On a server error, whatever list the cache already showed stays on
                        // screen.
                        ToastUtils.show(responseBase.message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_network_error);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                ToastUtils.show(R.string.toast_network_error);
            }
        });
    }

    private void refreshHotCities() {
        // Earlier cells are cleared because this runs once for the cache and again for the server
        // response.
        flHotCity.removeAllViews();
        // Four cells per row: the screen width minus 64dp is split into four. For example, if
        // dip2px turns 64dp into 192px on a 1080px screen, each cell is (1080 - 192) / 4 = 222px,
        // and the three 10dp gaps (30px each) take 90px of the remaining 192px.
        int cellWidth = ((ScreenUtils.getScreenWidth(mActivity) - ScreenUtils.dip2px(mActivity, 64)) / 4);
        int cellHeight = ScreenUtils.dip2px(mActivity, 34);
        int cellMargin = ScreenUtils.dip2px(mActivity, 10);
        for (int i = 0; i < mHotCities.size(); i++) {
            ItemGymCity item = mHotCities.get(i);
            TextView textView = new TextView(mActivity);
            flHotCity.addView(textView, cellWidth, cellHeight);
            textView.setTextColor(mActivity.getResources().getColor(R.color.selector_gym_choose_city_location_city_text));
            textView.setText(item.name);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // The margins set next give a left gap to every cell except the first in its row (i %
            // 4 != 0) and a top gap to every row after the first (i >= 4); index 5, for instance,
            // gets both.
            textView.setBackgroundResource(R.drawable.selector_gym_choose_city_item);
            ((FlowLayout.LayoutParams) textView.getLayoutParams()).setMargins(
                    i % 4 == 0 ? 0 : cellMargin, i < 4 ? 0 : cellMargin,
                    0, 0
            );
            // The index tag is how OnHotCityClickListener finds the item in mHotCities.
            textView.setTag(i);
            textView.setOnClickListener(mOnHotCityClickListener);
        }
    }

    /**
     * Static, so other screens can save and read the chosen city without an instance of this
     * activity.
     */
    public static void saveCurrentCity(String currentCity) {
        SPUtils.getInstance().putString(SP_KEY_GYM_CITY, currentCity);
    }

    public static String getCurrentCity() {
        // Returns "上海" when nothing has been saved yet.
        return SPUtils.getInstance().getString(SP_KEY_GYM_CITY, "上海");
    }

    @Override
    public void onGetLocation(final BDLocation bdLocation) {
        // Posting through a view runs the update on the main thread, whatever thread LocationUtils
        // calls back on.
        ivClose.post(new Runnable() {
            @Override
            public void run() {
                // Strips "市" from the city name so it matches the city names in the list. A null
                // city is shown as a failed location.
                String city = bdLocation.getCity();
                if (city == null) {
                    tvLocationCity.setEnabled(false);
                    tvLocationCity.setText(R.string.txt_gym_choose_location_city_fail);
                    return;
                }
                mLocationCity = city.replace("市", "");
                tvLocationCity.setEnabled(true);
                tvLocationCity.setText(mLocationCity);
            }
        });
    }

    @Override
    public void onGetLocationFail() {
        ivClose.post(new Runnable() {
            @Override
            public void run() {
                tvLocationCity.setEnabled(false);
                tvLocationCity.setText(R.string.txt_gym_choose_location_city_fail);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == ivClose) {
            finish();
        } else if (v == laySearchEmpty) {
            // Swaps the placeholder for the real search box and opens the keyboard on it; the
            // clear branch below empties the text, which through onTextChanged restores the full
            // list.
            laySearchEmpty.setVisibility(View.GONE);
            laySearch.setVisibility(View.VISIBLE);
            etSearch.requestFocus();
            ScreenUtils.openSoftInput(etSearch, mActivity);
        } else if (v == laySearchClear) {
            etSearch.setText("");
            etSearch.clearFocus();
            ScreenUtils.closeSoftInput(mActivity);
        } else if (v == tvLocationCity) {
            // Reachable only while the label is enabled, which happens only after mLocationCity
            // was set from a non-null city.
            saveCurrentCity(mLocationCity);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts the header rows: with the one header added in initView, tapping position 3
        // opens adapter item 2, and tapping the header at position 0 gives p = -1, which is
        // ignored.
        int p = position - lvCities.getHeaderViewsCount();
        if (p >= 0) {
            ItemGymCity city = mAdapter.getItem(p);
            saveCurrentCity(city.name);
            finish();
        }
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // When the adapter reports -1 for the touched letter, only "☆" jumps to the header at
        // position 0 and any other letter leaves the list where it is; a found position is shifted
        // by the header count.
        int position = mAdapter.getPositionForSection(s.charAt(0));
        if (position != -1) {
            lvCities.setSelection(position + lvCities.getHeaderViewsCount());
        } else if (s.equals("☆")) {
            lvCities.setSelection(0);
        }
        tvIndex.setVisibility(View.VISIBLE);
        // Shows the first character of the touched entry in the overlay until onTouchingLetterStop
        // hides it.
        tvIndex.setText(String.format("%s", s.charAt(0)));
    }

    @Override
    public void onTouchingLetterStop() {
        tvIndex.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        filterData(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Filters by plain substring match on the name over the full mCities, not the previous result,
     * so each keystroke filters afresh.
     */
    private void filterData(String searched) {
        List<ItemGymCity> filteredDataList = new ArrayList<>();
        if (TextUtils.isEmpty(searched)) {
            filteredDataList = mCities;
            // INVISIBLE rather than GONE keeps the clear button's space in the layout.
            laySearchClear.setVisibility(View.INVISIBLE);
        } else {
            filteredDataList.clear();
            for (ItemGymCity item : mCities) {
                if (item.name.contains(searched)) {
                    filteredDataList.add(item);
                }
            }
            laySearchClear.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged(filteredDataList);
    }

    private class OnHotCityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            // The tag set in refreshHotCities is the index into mHotCities.
            ItemGymCity city = mHotCities.get(position);
            saveCurrentCity(city.name);
            finish();
        }
    }
}
