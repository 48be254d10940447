/*
 * Reads the phone's contacts through an asynchronous provider query, lets the user tick some of
 * them, and posts the ticked ones to the server as potential members. onCreate runs setup, and
 * binData starts the query; when it completes it fills mItems, sorts them by pinyin initial and
 * hands them to the adapter. Typing in the search box re-filters mItems into a new list for the
 * adapter. Clicks toggle entries in mSelectedContacts, which is kept apart from the adapter's
 * list. Confirm sends that selection as a JSON array, and a response with cn 0 closes the screen.
 */
package cn.privatra.app.crm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.common.widget.CharacterParser;
import cn.privatra.app.crm.adapter.AdapterImportPotentialMember;
import cn.privatra.app.crm.model.ItemContact;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityImportPotentialMember extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Extra key whose boolean value makes addPotentialMember send type=1 with the request.
     */
    private static final String INTENT_COACH_TO_IMPORT_POTENTIAL_MEMBER = "intent_coach_to_import_potential_member";
    private Activity mActivity;
    private Dialog mWaitDialog;
    private CharacterParser mCharacterParser;    // 汉字转拼音
    private RequestQueue mQueue;
    private AdapterImportPotentialMember mAdapter;
    private PinyinComparator mPinyinComparator;
    /**
     * Full unfiltered contact list; filterData always filters from here, so search never loses
     * rows.
     */
    private List<ItemContact> mItems;    // 源数据
    /**
     * Holds copies of ticked contacts, matched by contactKey rather than by object identity.
     */
    private List<ItemContact> mSelectedContacts; // 选中数据
    private boolean isCoachToImportMember = false;

    private TitleView layTitle;
    private View ivBack;
    private ListView lvImportPotentialMember;
    private TextView tvSelectedPerson;
    private TextView tvConfirm; // 确定按钮
    private EditText etSearch;
    private View viewSearch;

    public static void redirectToActivity(Context context) {
        Intent intent = new Intent(context, ActivityImportPotentialMember.class);
        // NEW_TASK lets callers start this screen from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void redirectToActivityByCoach(Context context) {
        Intent intent = new Intent(context, ActivityImportPotentialMember.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(INTENT_COACH_TO_IMPORT_POTENTIAL_MEMBER, true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_potential_member);

        // Order matters: initView needs nothing from initVariable, but initListener needs the
        // views and binData needs mAdapter and mItems.
        initVariable();
        initView();
        initListener();
        binData();
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue keeps pending requests from being dispatched after the activity is
        // destroyed.
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mItems = new ArrayList<>();
        mSelectedContacts = new ArrayList<>();
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        mAdapter = new AdapterImportPotentialMember(mActivity);
        mWaitDialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        isCoachToImportMember = getIntent().getBooleanExtra(INTENT_COACH_TO_IMPORT_POTENTIAL_MEMBER, false);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
        lvImportPotentialMember = (ListView) findViewById(R.id.lv_import_potential_member);
        tvSelectedPerson = (TextView) findViewById(R.id.tv_selected_number_of_person);
        tvConfirm = (TextView) findViewById(R.id.tv_sure_selected_person);
        etSearch = (EditText) findViewById(R.id.et_search);
        viewSearch = findViewById(R.id.ly_search);
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        lvImportPotentialMember.setOnItemClickListener(this);
        etSearch.addTextChangedListener(this);
    }

    private void binData() {
        layTitle.setTitle(getString(R.string.txt_import_potential_customer_title));
        lvImportPotentialMember.setAdapter(mAdapter);

        // 获取手机联系人
        GetContactsDataHandler handler = new GetContactsDataHandler(getContentResolver());
        handler.startQuery();
    }

    private void filterData(String searchKey) {
        List<ItemContact> filterDateList = new ArrayList<>();
        if (TextUtils.isEmpty(searchKey)) {
            // An empty key reuses mItems itself, so the sort below reorders the source list in
            // place; it is already sorted, so nothing visible changes.
            filterDateList = mItems;
            viewSearch.setVisibility(View.VISIBLE);
        } else {
            filterDateList.clear();
            for (ItemContact item : mItems) {
                // 实现中英文以及拼音的搜索
                String name = item.name;
                // Matches when the name contains the key, case-sensitively, or when the spelling
                // from getSelling starts with the key.
                if (name.contains(searchKey) || mCharacterParser.getSelling(name).startsWith(searchKey)) {
                    filterDateList.add(item);
                }
            }
            // The search hint area is hidden while a key is active and shown again once the box is
            // cleared.
            viewSearch.setVisibility(View.GONE);
        }

        // 根据拼音进行排序
        Collections.sort(filterDateList, mPinyinComparator);
        mAdapter.notifyDataSetChange(filterDateList);
    }

    private void addPotentialMember(String clubContact) {
        mWaitDialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("potentialUserArray", clubContact);
        // Without the coach flag, no type parameter is sent at all.
        if (isCoachToImportMember) {
            // 允许教练导入手机通讯录
            params.put("type", String.valueOf(1));
        }

        String url = Constant.ROOT_URL + "app/club/membership/maintain/batch-add-potential-user";
        VolleyUtils.post(mQueue, url, params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                mWaitDialog.dismiss();
                try {
                    ItemResponseBase baseData = ItemResponseBase.parse(response);
                    // Any other cn only dismisses the dialog; the screen stays open and the user
                    // can retry.
                    if (baseData.cn == 0) {
                        ToastUtils.show(baseData.message);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                mWaitDialog.dismiss();
            }
        });
    }

    /**
     * The handler is a non-static inner class and holds the activity while the query runs.
     */
    @SuppressLint("HandlerLeak")
    private class GetContactsDataHandler extends AsyncQueryHandler {

        private GetContactsDataHandler(ContentResolver cr) {
            super(cr);
        }

        private void startQuery() {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY};
            // Token 0 and a null cookie are passed, with no selection and no sort order, so every
            // phone row arrives in provider order and sorting happens here.
            super.startQuery(0, null, uri, projection, null, null, null);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            try {
                // On an empty or null cursor, mItems and the adapter keep their previous contents.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

                    mItems.clear();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        ItemContact item = new ItemContact();
                        item.name = cursor.getString(0);
                        item.number = cursor.getString(1);
                        // A contact with several numbers yields one row per number, each with its
                        // own key. Two rows with identical name and number share a key and toggle
                        // as one selection.
                        item.contactKey = item.name + item.number;

                        makeSortKey(item);
                        mItems.add(item);
                    }

                    // 根据拼音进行排序
                    Collections.sort(mItems, mPinyinComparator);
                    mAdapter.notifyDataSetChange(mItems);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.show(getString(R.string.toast_import_potential_customer_no_read_contact_book_permission));
            } finally {
                // Closing in finally releases the cursor on success, empty result and exception
                // alike.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        /**
         * Buckets by first pinyin letter: a pinyin of "wang" gives "W", while one starting with a
         * digit or symbol gives "#".
         */
        private void makeSortKey(ItemContact item) {
            item.pinyin = mCharacterParser.getSelling(item.name);
            // An empty name gives empty pinyin, which has no initial and falls into "#".
            String sortString = TextUtils.isEmpty(item.pinyin) ? "" : item.pinyin.substring(0, 1).toUpperCase(Locale.getDefault());
            if (sortString.matches("[A-Z]")) {
                item.sortKey = sortString;
            } else {
                item.sortKey = "#";
            }
        }
    }

    /**
     * Toggles item in the selection and returns the same list. Example: with 3 selected and no key
     * match, i ends at 3, equal to size, so a copy is added. If the match is at index 1, it is
     * removed and isDelete blocks the add.
     */
    private List<ItemContact> updateSelectedContactList(ItemContact item) {
        String contactKey = item.contactKey;
        boolean isDelete = false;
        int i = 0;
        for (ItemContact contact : mSelectedContacts) {
            if (contact.contactKey.equals(contactKey)) {
                // Removing inside the for-each is followed at once by break, so the iterator is
                // never advanced after the change.
                mSelectedContacts.remove(contact);
                isDelete = true;
                break;
            }
            i++;
        }

        if (i == mSelectedContacts.size() && !isDelete) {
            // A fresh copy is stored, so the adapter's row object is not altered here.
            ItemContact contact = new ItemContact();
            contact.contactKey = item.contactKey;
            contact.name = item.name;
            contact.number = item.number;
            contact.isSelected = true;
            mSelectedContacts.add(contact);
        }

        // The counter label is refreshed after every toggle, with the new selection size.
        tvSelectedPerson.setText(String.format(getString(R.string.txt_import_potential_customer_has_selected_person_count), mSelectedContacts.size()));
        return mSelectedContacts;
    }

    // 切换联系人的选中状态
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position refers to the adapter's current list, which may be the filtered one, so the
        // item is taken from the adapter and not from mItems.
        ItemContact item = mAdapter.getItem(position);
        List<ItemContact> list = updateSelectedContactList(item);
        mAdapter.updateSelectedContactsStatus(list);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every keystroke and rescans all of mItems each time.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 根据输入框中的值来过滤数据并更新ListView
        filterData(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View v) {
        // The two checks are independent; the back view is not the confirm button, so a back click
        // only finishes.
        if (v == ivBack) {
            finish();
        }
        if (v.getId() == R.id.tv_sure_selected_person) {
            // Confirming with nothing ticked shows a toast and sends no request.
            if (mSelectedContacts == null || mSelectedContacts.size() == 0) {
                ToastUtils.show(R.string.toast_import_potential_customer_please_select_contact_person);
                return;
            }

            // Builds an array such as [{"name":…,"phone":…}], one object per selected contact, in
            // selection order.
            JSONArray jsonArray = new JSONArray();
            for (ItemContact contact : mSelectedContacts) {
                HashMap<String, String> params = new HashMap<>();
                params.put("name", contact.name);
                params.put("phone", contact.number);
                jsonArray.put(new JSONObject(params));
            }
            addPotentialMember(jsonArray.toString());
        }
    }

    // 实现拼音排序的比较器
    public class PinyinComparator implements Comparator<ItemContact> {

        @Override
        public int compare(ItemContact lhs, ItemContact rhs) {
            // Only the first-letter key is compared, so names sharing an initial count as equal
            // and keep their order under the stable sort.
            if (lhs.sortKey.equals(rhs.sortKey)) {
                return 0;
            } else if (rhs.sortKey.equals("#")) {
                return -1;
            } else if (lhs.sortKey.equals("#")) {
                return 1;
            } else {
                return lhs.sortKey.compareTo(rhs.sortKey);
            }
        }

    }

}
