/*
 * Shows a bottom-anchored dialog that lists a member's SMS templates, fetched page by page from
 * the server, and opens the system SMS composer with the chosen template addressed to the member's
 * phone. Network callbacks parse each response and post a message code to mHandler, which updates
 * the adapter and the list's has-more state, so every list update from a list request goes through
 * that one switch. Tapping the add icon, or choosing edit in the long-press menu, opens a small
 * editor dialog whose confirmed text is posted to the add endpoint; delete posts to the delete
 * endpoint. A long press stores its row in mCurrentPosition, which the menu, the editor and the
 * server callbacks read later, so it must be set before any of them run.
 */
package cn.privatra.app.crm.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemDialogMenu;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.DialogMenu;
import cn.privatra.app.common.view.FooterListView;
import cn.privatra.app.crm.adapter.AdapterSmsTemplateList;
import cn.privatra.app.crm.model.ItemSmsTemplate;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 会员管理 -- 会员详情 -- 短信模板弹出菜单
 *
 */

public class DialogMemberDetailSmsTemplate extends Dialog implements View.OnClickListener,
        FooterListView.OnLoadMoreListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        DialogMenu.OnMenuItemClickListener {

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the dialog. Network callbacks only post message codes here, and all adapter and footer
     * changes for list requests happen inside this switch.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH_SUCCESS:
                    mAdapter.notifySetDataChange(mItems);
                    // Has-more is judged from the page just parsed against half the page size.
                    // With DEFAULT_LOAD_COUNT 30 the bar is 15, so a page of 14 templates stops
                    // further loading while 15 or more keeps it on.
                    lvTemplates.setHasMore(mItems.size() < DEFAULT_LOAD_COUNT / 2 ? false : true);
                    break;
                case MSG_REFRESH_FAIL:
                    ToastUtils.show(mContext.getString(R.string.toast_data_load_get_data_fail));
                    break;
                case MSG_LOAD_MORE_SUCCESS:
                    // Load-more hands the page to notifyMoreData rather than notifySetDataChange,
                    // and the same half-page rule then decides whether the footer keeps offering
                    // more.
                    mAdapter.notifyMoreData(mItems);
                    lvTemplates.setHasMore(mItems.size() < DEFAULT_LOAD_COUNT / 2 ? false : true);
                    break;
                case MSG_LOAD_MORE_FAIL:
                    // A failed load-more only marks the footer as errored; unlike a failed
                    // refresh, it shows no toast.
                    lvTemplates.setLoadError();
                    break;
            }
        }
    };
    /**
     * Message codes for mHandler, split by request kind (refresh or load-more) and by outcome; the
     * four values only need to differ from each other.
     */
    private static final int MSG_REFRESH_SUCCESS = 0x64;
    private static final int MSG_REFRESH_FAIL = 0x65;
    private static final int MSG_LOAD_MORE_SUCCESS = 0x66;
    private static final int MSG_LOAD_MORE_FAIL = 0x67;

    /**
     * Page size sent as limit on every list request and passed to the list view; half of it is the
     * has-more threshold in mHandler.
     */
    private static final int DEFAULT_LOAD_COUNT = 30;

    private Context mContext;
    private RequestQueue mQueue;
    private View layClose, layAdd;
    private FooterListView lvTemplates;
    private AdapterSmsTemplateList mAdapter;
    private Dialog dialogAdd;
    private DialogMenu dialogLongClickMenu;
    /**
     * The phone goes into the smsto URI, and the name replaces the member-name tag when a template
     * is sent.
     */
    private String mPhone;
    private String mMemberName;
    /**
     * The page parsed from the latest successful list response; it is reassigned on each response,
     * not accumulated here.
     */
    private List<ItemSmsTemplate> mItems;
    /**
     * Set in onItemClick just before the SMS composer opens. Outside code reads both through the
     * getters and can clear the flag with setSendMsgFlag.
     */
    private boolean isSendMsg;
    private long clickSendSmsDate;

    /**
     * Order matters: initView must find the views before initListener attaches to them, and
     * bindData sets the adapter before sending the first refresh request, so the list starts
     * loading as soon as the dialog is built.
     */
    public DialogMemberDetailSmsTemplate(@NonNull Context context, RequestQueue mQueue, String phone,
                                         String businessUserName) {
        super(context, R.style.CustomDialog);
        mContext = context;
        this.mQueue = mQueue;
        mPhone = phone;
        mMemberName = businessUserName;
        mAdapter = new AdapterSmsTemplateList(mContext);
        initView();
        initListener();
        bindData();
    }

    private void initView() {
        View view = View.inflate(mContext, R.layout.dialog_member_detail_sms_template, null);
        layClose = view.findViewById(R.id.tv_member_detail_sms_template_dialog_close);
        layAdd = view.findViewById(R.id.iv_member_detail_sms_template_dialog_add);
        lvTemplates = (FooterListView) view.findViewById(R.id.lv_member_detail_sms_template_dialog);
        // Gives the list the page size and this dialog, which implements the list's load-more
        // callbacks.
        lvTemplates.initVariable(DEFAULT_LOAD_COUNT, 5, this, null);
        setContentView(view);
        View layDialog = view.findViewById(R.id.lay_dialog);
        // The cast requires lay_dialog to sit inside a LinearLayout. The panel takes 80% of screen
        // height and 98% of width, e.g. 1536 by 1058 px on a 1080 by 1920 screen.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
        params.height = (int) (ScreenUtils.getScreenHeight(mContext) * 0.8);
        params.width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.98);
        layDialog.setLayoutParams(params);

        // getWindow can return null, so the animation and bottom gravity are applied only when a
        // window exists.
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_sms_template_anim);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    private void initListener() {
        layClose.setOnClickListener(this);
        layAdd.setOnClickListener(this);
        lvTemplates.setOnItemClickListener(this);
        lvTemplates.setOnItemLongClickListener(this);
    }

    private void bindData() {
        lvTemplates.setAdapter(mAdapter);

        //从服务器请求数据
        loadSmsTemplateDataFromServer(true);
    }

    /**
     * 从服务器获取短信模板数据
     *
     * @param isRefresh
     */
    private void loadSmsTemplateDataFromServer(final boolean isRefresh) {
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        // Refresh starts at offset 0. Load-more starts at the number of rows the adapter already
        // holds, so after 30 rows the request asks for start 30 and limit 30.
        params.put("start", String.valueOf(isRefresh ? 0 : (mAdapter.getCount())));
        params.put("limit", String.valueOf(DEFAULT_LOAD_COUNT));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/user/get-sms-template-list", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            ItemResponseBase item = ItemResponseBase.parse(response);
                            // A nonzero cn or an unparsable response posts the fail message for
                            // the request kind, as a network error does.
                            if (item.cn == 0) {
                                // parseSmsData also receives isRefresh. Its result is stored in
                                // mItems before the message is posted, so the handler reads the
                                // new page.
                                mItems = ItemSmsTemplate.parseSmsData(item.data, isRefresh, mContext);
                                if (isRefresh) {
                                    mHandler.sendEmptyMessage(MSG_REFRESH_SUCCESS);
                                } else {
                                    mHandler.sendEmptyMessage(MSG_LOAD_MORE_SUCCESS);
                                }
                            } else {
                                mHandler.sendEmptyMessage(isRefresh ? MSG_REFRESH_FAIL : MSG_LOAD_MORE_FAIL);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(isRefresh ? MSG_REFRESH_FAIL : MSG_LOAD_MORE_FAIL);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (isRefresh) {
                            mHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
                        } else {
                            mHandler.sendEmptyMessage(MSG_LOAD_MORE_FAIL);
                        }
                    }
                });
    }

    @Override
    public void onLoadMore() {
        //从服务器获取数据
        loadSmsTemplateDataFromServer(false);
    }

    @Override
    public void onClickFooter(FooterListView.FooterStatus footerStatus) {
        // A footer tap puts the footer back into its loading state, e.g. after setLoadError; a tap
        // while it is already loading is ignored.
        if (footerStatus != FooterListView.FooterStatus.LOADING) {
            lvTemplates.setFooterLoading();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == layClose) {
            dismiss();
        } else if (v == layAdd) {
            // A new template is sent with templateId -1. onItemLongClick treats that same value as
            // a row with no edit or delete menu. Because the create title is passed, the editor
            // starts prefilled with the member-name tag.
            dialogAdd = createEditOrAddSmsTemplateDialog(mContext,
                    mContext.getString(R.string.txt_member_detail_sms_create_template),
                    null, new OnEditSmsTemplateListener() {
                        @Override
                        public void onGetSmsTemplateContent(String content) {
                            if (!TextUtils.isEmpty(content)) {
                                addOrEditSmsTemplate(-1, content);
                            }
                        }
                    });
            dialogAdd.show();
        }
    }

    /**
     * 删除条目
     */
    private void deleteSmsTemplate() {
        // Works on the row at mCurrentPosition, which onItemLongClick set. The adapter drops the
        // row only when the server returns cn 0; network and parse failures leave the list
        // unchanged and show no message.
        HashMap params = VolleyUtils.getBaseHttpParams();
        params.put("templateId", String.valueOf(mAdapter.getItem(mCurrentPosition).smsId));
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/user/del-sms-template", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        // The row removed is whichever position mCurrentPosition holds when the
                        // response arrives.
                        mAdapter.notifyRemoveData(mCurrentPosition);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Shared by add and edit: templateId -1 asks for a new template, and a real smsId updates that
     * template. On cn 0 the adapter gets the returned data together with the id and
     * mCurrentPosition; failures show nothing.
     */
    private void addOrEditSmsTemplate(final int templateId, String templateContent) {
        HashMap params = VolleyUtils.getBaseHttpParams();
        params.put("templateId", String.valueOf(templateId));
        params.put("templateContent", templateContent);
        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/user/add-sms-template", params, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    ItemResponseBase item = ItemResponseBase.parse(response);
                    if (item.cn == 0) {
                        mAdapter.notifyNewAddData(item.data, templateId, mCurrentPosition);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * Builds a new editor dialog on each call. The title string selects the prefill: only the
     * create title seeds the member-name tag, only the edit title seeds initData, and any other
     * title leaves the field empty.
     */
    private Dialog createEditOrAddSmsTemplateDialog(Context context, String title, String initData,
                                                    final OnEditSmsTemplateListener onEditSmsTemplateListener) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        View contentView = View.inflate(context, R.layout.dialog_member_detail_sms_template_edit, null);
        View layDialog = contentView.findViewById(R.id.lay_dialog);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_dialog_title);
        final EditText etSmsContent = (EditText) contentView.findViewById(R.id.et_sms_content);
        TextView tvCancel = (TextView) contentView.findViewById(R.id.tv_dialog_cancel);
        TextView tvConfirm = (TextView) contentView.findViewById(R.id.tv_dialog_confirm);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
        // 80% of screen width; as in initView, the cast needs a LinearLayout parent.
        layoutParams.width = (int) (ScreenUtils.getScreenWidth(context) * 0.8);
        layDialog.setLayoutParams(layoutParams);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text keeps the dialog open and shows a toast, so the listener is called
                // only with non-empty content, after the dialog is dismissed.
                if (TextUtils.isEmpty(etSmsContent.getText().toString())) {//判断是否为空
                    ToastUtils.show(mContext.getString(R.string.toast_member_detail_sms_empty));
                    return;
                }
                dialog.dismiss();
                onEditSmsTemplateListener.onGetSmsTemplateContent(etSmsContent.getText().toString());
            }
        });

        tvTitle.setText(title);
        if (mContext.getString(R.string.txt_member_detail_sms_create_template).equals(title)) {
            etSmsContent.setText(mContext.getString(R.string.txt_member_detail_sms_window_member_name_tag));
        }
        if (mContext.getString(R.string.txt_member_detail_sms_edit_template).equals(title)) {
            etSmsContent.setText(initData);
        }
        dialog.setContentView(contentView);
        return dialog;
    }

    /**
     * Receives the confirmed editor text; each implementation in this class decides whether that
     * text becomes a new template or an edit.
     */
    interface OnEditSmsTemplateListener {
        void onGetSmsTemplateContent(String smsTemplateContent);
    }

    /**
     * 短信模板弹出的菜单
     */
    private void showSmsTemplateLongClickMenu() {
        // The menu is built on first use and reused after that. Entry 0 is edit and entry 1 is
        // delete, and onMenuItemClick relies on that order.
        if (dialogLongClickMenu == null) {
            List<ItemDialogMenu> items = new ArrayList<>();
            items.add(new ItemDialogMenu(mContext.getString(
                    R.string.txt_member_detail_sms_template_edit), 0, false));
            items.add(new ItemDialogMenu(mContext.getString(
                    R.string.txt_member_detail_sms_template_delete), 0, false));
            dialogLongClickMenu = DialogMenu.build(mContext)
                    .setItemExtraLeftRightPadding(30).setData(items)
                    .setOnItemClickListener(this);
        }
        dialogLongClickMenu.show();
    }

    @Override
    public void onMenuItemClick(int position) {
        // Both branches act on the row stored by the last long press. Edit prefills the editor
        // with that row's content and sends its smsId, so the server updates the template instead
        // of adding one.
        if (position == 0) {
            //编辑短信模板
            dialogAdd = createEditOrAddSmsTemplateDialog(mContext,
                    mContext.getString(R.string.txt_member_detail_sms_edit_template),
                    mAdapter.getItem(mCurrentPosition).smsContent,
                    new OnEditSmsTemplateListener() {
                        @Override
                        public void onGetSmsTemplateContent(String content) {
                            if (!TextUtils.isEmpty(content)) {
                                addOrEditSmsTemplate(mAdapter.getItem(mCurrentPosition).smsId, content);
                            }
                        }
                    });
            dialogAdd.show();
        } else if (position == 1) {
            deleteSmsTemplate();
        }
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag and timestamp are recorded before the composer launches, so callers can tell
        // later that a send was started and when.
        isSendMsg = true;
        clickSendSmsDate = System.currentTimeMillis();
        String s = mAdapter.getItem(position).smsContent;
        // Every occurrence of the member-name tag is replaced with the member's name, e.g. a
        // template holding the tag twice gets the name twice. A template without the tag is sent
        // unchanged.
        if (!TextUtils.isEmpty(s) && s.contains(mContext.getString(
                R.string.txt_member_detail_sms_window_member_name_tag))) {
            s = s.replace(mContext.getString(R.string.txt_member_detail_sms_window_member_name_tag), mMemberName);
        }
        // An ACTION_VIEW intent with an smsto URI and the sms_body extra opens the SMS app
        // addressed to mPhone with the text filled in; the dialog then closes.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.setData(Uri.parse("smsto:" + mPhone));
        intent.putExtra("sms_body", s);
        mContext.startActivity(intent);
        dismiss();
    }

    /**
     * Row chosen by the last long press; the menu, the editor callback and the add and delete
     * server callbacks all read it.
     */
    private int mCurrentPosition;

    /**
     * Callback method to be invoked when an item in this view has been
     * clicked and held.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need to access
     * the data associated with the selected item.
     *
     * @param parent   The AbsListView where the click happened
     * @param view     The view within the AbsListView that was clicked
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     * @return true if the callback consumed the long click, false otherwise
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A row whose smsId is -1 gets no menu, but the long press is still consumed.
        mCurrentPosition = position;
        if (mAdapter.getItem(mCurrentPosition).smsId != -1) {
            showSmsTemplateLongClickMenu();
        }
        return true;
    }

    public boolean isSendMsg() {
        return isSendMsg;
    }

    public void setSendMsgFlag(boolean isSendMsg) {
        this.isSendMsg = isSendMsg;
    }

    public long getClickSendSmsDate() {
        return clickSendSmsDate;
    }
}
