/*
 * A dialog anchored to the bottom of the screen for writing a comment or reply on a moment. It
 * offers a two-page emoji panel and a way to send a picture. show(isRecomment, name, commentId) is
 * the entry point: it keeps a draft per target comment id in mTextMap (-1 for a top-level
 * comment), restores that draft, sets the hint and opens the soft keyboard. Text goes to the
 * comment endpoint through Volley, and an image path passed to onPictureSelected goes to the image
 * endpoint through OkHttp; both add reCommentId only for a reply. On success the input is cleared,
 * the dialog is dismissed and the listener is notified. The listener also hears about each show
 * and dismiss.
 */
package cn.privatra.app.moments.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.FileUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.SelectPicUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.OkHttp3Utils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.view.MeasuredGridView;
import cn.privatra.app.moments.adapter.AdapterMomentDetailInputEmojGrid;
import cn.privatra.app.moments.adapter.AdapterMomentDetailInputPager;
import cn.privatra.app.moments.utils.MomentsEmojUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DialogMomentDetailCommentInput extends Dialog
        implements View.OnClickListener, ViewPager.OnPageChangeListener,
        TextView.OnEditorActionListener, DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener, TextWatcher {

    /**
     * Callbacks to the owner: one per kind of successful send, plus the dialog becoming visible
     * and being dismissed.
     */
    public interface MomentsDetailInputListener {
        void onSendTextSuccess();
        void onSendImageSuccess();
        void onShow();
        void onDismiss();
    }

    private EditText etInput;
    private ImageView btnEmoj;
    private View btnText;
    private View btnPicture;
    private View btnSend;
    private View layEmoj;
    private ViewPager vpEmoj;
    private View btnEmojSend;
    private View btnEmojDelete;
    private ImageView ivEmjIndicator1;
    private ImageView ivEmjIndicator2;

    /**
     * Current emoji panel height in pixels, starting at 0. Each animation frame updates it, so a
     * new animation starts from wherever the last one stopped.
     */
    private int mEmojMenuCurrentHeight;
    private ValueAnimator mAnim;

    private Activity mActivity;
    private MomentsDetailInputListener mListener;
    private RequestQueue mQueue;
    private int mClubId;
    private int mMomentId;
    private int mCommentId = -1; // -1： 表示不是回复评论的输入
    private boolean mIsRecomment;
    /**
     * Unsent drafts keyed by target comment id. Switching targets in show saves the current text
     * and restores the text for the new target.
     */
    private SparseArray<String> mTextMap;


    /**
     * The context must be an Activity, because the constructor casts it to one.
     */
    public static DialogMomentDetailCommentInput build(Context context, RequestQueue queue,
                                                       int clubId, int momentId, MomentsDetailInputListener listener) {
        return new DialogMomentDetailCommentInput(context, queue, clubId, momentId, listener);
    }

    private DialogMomentDetailCommentInput(@NonNull Context context, RequestQueue queue,
                           int clubId, int momentId, @NonNull MomentsDetailInputListener listener) {
        super(context, R.style.CustomDialog);
        mActivity = (Activity) context;
        this.mQueue = queue;
        this.mClubId = clubId;
        this.mMomentId = momentId;
        this.mListener = listener;
        this.mTextMap = new SparseArray<>();

        // initView must run first, because initListener and bindData use the views it looks up.
        initView();
        initListener();
        bindData();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        View view = View.inflate(getContext(), R.layout.dialog_moment_detail_input, null);
        setContentView(view);
        Window window = getWindow();
        WindowManager.LayoutParams lay = window.getAttributes();
        // Bottom gravity, full width and wrap-content height make the dialog sit above the
        // keyboard area. Passing 0 to setWindowAnimations turns off the window's enter and exit
        // animation.
        window.setGravity(Gravity.BOTTOM);
        lay.width = WindowManager.LayoutParams.MATCH_PARENT;
        lay.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lay);
        window.setWindowAnimations(0);

        etInput = (EditText) findViewById(R.id.et_moments_detail_input);
        btnEmoj = (ImageView) findViewById(R.id.iv_moments_detail_input_emoj);
        btnText = findViewById(R.id.iv_moments_detail_input_text);
        btnPicture = findViewById(R.id.iv_moments_detail_input_picture);
        btnSend = findViewById(R.id.btn_moments_detail_input_send);
        layEmoj = findViewById(R.id.lay_moments_detail_input_emoj);
        vpEmoj = (ViewPager) findViewById(R.id.vp_moments_detail_input_emoj);
        btnEmojSend = findViewById(R.id.tv_moments_detail_input_emoj_send);
        btnEmojDelete = findViewById(R.id.iv_moments_detail_input_emoj_delete);
        ivEmjIndicator1 = (ImageView) findViewById(R.id.indicator_moments_detail_input_emoj_1);
        ivEmjIndicator2 = (ImageView) findViewById(R.id.indicator_moments_detail_input_emoj_2);
    }

    private void initListener() {
        vpEmoj.addOnPageChangeListener(this);
        btnEmoj.setOnClickListener(this);
        btnText.setOnClickListener(this);
        btnPicture.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        btnEmojSend.setOnClickListener(this);
        btnEmojDelete.setOnClickListener(this);
        etInput.setOnEditorActionListener(this);
        etInput.setOnClickListener(this);
        etInput.addTextChangedListener(this);
        setOnDismissListener(this);
        setOnShowListener(this);
    }

    private void bindData() {
        List<View> views = new ArrayList<>();
        // Builds the two emoji pages. Page 1 and page 2 match the two indicator images switched in
        // onPageSelected.
        View firstPager = getGridChildView(1);
        View secondPager = getGridChildView(2);

        views.add(firstPager);
        views.add(secondPager);

        vpEmoj.setAdapter(new AdapterMomentDetailInputPager(views));
    }

    private View getGridChildView(int position) {
        View view = View.inflate(getContext(), R.layout.item_moment_detail_comment_emoj_pager, null);
        MeasuredGridView gvEmoj = (MeasuredGridView) view.findViewById(R.id.gv_moment_detail_comment_emoj_pager);
        List<String> emojs = getExpressionString();
        List<String> data = new ArrayList<>();
        // Page 1 gets the first 18 emoji and page 2 gets the rest; with the 35 from
        // getExpressionString, that is indexes 18 to 34, so 17 emoji. Any other position gives an
        // empty page.
        if (position == 1) {
            data.addAll(emojs.subList(0, 18));
        } else if (position == 2) {
            data.addAll(emojs.subList(18, emojs.size()));
        }

        final AdapterMomentDetailInputEmojGrid adapter = new AdapterMomentDetailInputEmojGrid(getContext(), 1, data);
        gvEmoj.setAdapter(adapter);
        gvEmoj.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Appends only when the tapped cell is within the adapter's items. The emoji text
                // is inserted at the end of the field, not at the cursor.
                if (position < adapter.getCount()) {
                    etInput.append((CharSequence) adapter.getItem(position));
                }
            }
        });
        return view;
    }

    private List<String> getExpressionString() {
        List<String> data = new ArrayList<>();
        // Collects emoji strings for indexes 0 to 34 from MomentsEmojUtils.
        for (int i = 0; i < 35; i++) {
            data.add(MomentsEmojUtils.getItemString(i));
        }
        return data;
    }

    public void show(boolean isRecomment, @NonNull String name, int commentId) {
        // Every top-level comment uses id -1, so all top-level drafts share one slot in mTextMap.
        if (!isRecomment) {
            commentId = -1;
        }

        // Saves the current text under the previous target before switching. For example, typing
        // "hi" at top level and then opening a reply to comment 7 stores "hi" under -1 and loads
        // the draft for 7, or "" if there is none.
        mTextMap.put(mCommentId, etInput.getText().toString());
        mCommentId = commentId;
        String text = mTextMap.get(commentId);
        if (text == null) text = "";
        etInput.setText(text);
        // Puts the cursor after the restored draft.
        etInput.setSelection(etInput.getText().length());

        if (TextUtils.isEmpty(text)) {
            btnPicture.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        } else {
            btnPicture.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }

        mIsRecomment = isRecomment;
        if (mIsRecomment) {
            etInput.setHint(mActivity.getString(R.string.hint_moment_detail_comment_another, name));
        } else {
            etInput.setHint(R.string.hint_moment_detail_comment);
        }

        // Overrides the picture button's visibility set above: it is hidden for any reply and
        // shown for a top-level comment, even when a draft makes the send button visible.
        btnPicture.setVisibility(isRecomment ? View.GONE : View.VISIBLE);
        // The emoji panel starts closed on each show, so the keyboard is the first input.
        showEmoj(false);
        show();

        // Posted so the keyboard request runs after show() has put the dialog's window up.
        etInput.post(new Runnable() {
            @Override
            public void run() {
                ScreenUtils.openSoftInput2(etInput, getContext());
            }
        });
    }

    /**
     * Swaps the emoji and text toggle buttons, then animates the panel height toward 148dp when
     * opening or toward 0 when closing.
     */
    private void showEmoj(boolean show) {
        if (show) {
            btnEmoj.setImageResource(R.drawable.ic_moments_detail_input_text);
            btnText.setVisibility(View.VISIBLE);
            btnEmoj.setVisibility(View.GONE);
        } else {
            btnEmoj.setImageResource(R.drawable.ic_moments_detail_input_emoj);
            btnText.setVisibility(View.GONE);
            btnEmoj.setVisibility(View.VISIBLE);
        }

        // Cancelling leaves mEmojMenuCurrentHeight at the last frame's value, which the new
        // animation starts from.
        if (mAnim != null && mAnim.isRunning()) {
            mAnim.cancel();
        }

        final int wholeHeight = ScreenUtils.dip2px(mActivity, 148);

        int destHeight = show ? wholeHeight : 0;

        // The duration scales with the distance from full height, not from the target. If 148dp is
        // 444px, opening from 0 takes 150 ms and opening from 222px takes 75 ms. Closing from
        // fully open gives 0 ms, so the panel closes at once.
        int duration = Math.abs(wholeHeight - mEmojMenuCurrentHeight) * 150 / wholeHeight;
        mAnim = ValueAnimator.ofInt(mEmojMenuCurrentHeight, destHeight);
        mAnim.setDuration(duration);
        mAnim.setInterpolator(new AccelerateInterpolator());
        mAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mEmojMenuCurrentHeight = (int) animation.getAnimatedValue();
                // At height 0 the panel is set to GONE, so it takes no layout space.
                layEmoj.setVisibility(mEmojMenuCurrentHeight == 0 ? View.GONE : View.VISIBLE);
                // Fades the panel in step with its height: full height gives alpha 1, and half
                // height gives 0.5.
                float alpha = mEmojMenuCurrentHeight * 1.0f / wholeHeight;
                layEmoj.setAlpha(alpha);

                ViewGroup.LayoutParams lay = layEmoj.getLayoutParams();
                lay.height = mEmojMenuCurrentHeight;
                layEmoj.setLayoutParams(lay);
            }
        });
        mAnim.start();
    }

    private void sendText() {
        // Whitespace-only input is rejected with a toast. The text that is sent is not trimmed.
        if (TextUtils.isEmpty(etInput.getText().toString().trim())) {
            ToastUtils.show(R.string.toast_moment_detail_input_send_empty);
            return;
        }

        sendTextMsgToServer();
    }

    /**
     * Receives a chosen image path from the owner and uploads it, using the current moment and
     * reply target.
     */
    public void onPictureSelected(String path) {
        sendImageToServer(path);
    }

    private void sendImageToServer(String path) {
        // A blocking progress dialog. Each callback dismisses it.
        final Dialog dialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        dialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(mClubId));
        params.put("circleId", String.valueOf(mMomentId));
        if (mIsRecomment) {
            params.put("reCommentId", String.valueOf(mCommentId));
        }

        // Uploads the file returned by FileUtils.getSmallFile for the path, together with the base
        // parameters and the club, moment and optional reply ids.
        OkHttp3Utils.uploadSingleFile(FileUtils.getSmallFile(path), params,
                Constant.ROOT_URL + "app/club/circles/send-image", new OkHttp3Utils.OnFileUploadCallback() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        try {
                            ItemResponseBase base = ItemResponseBase.parse(response);
                            // A cn of 0 means success. Any other value shows the server's message
                            // and leaves the dialog open.
                            if (base.cn == 0) {
                                // Clearing the field before dismissing means the next show saves
                                // an empty draft for this target.
                                etInput.setText("");
                                dismiss();
                                mListener.onSendImageSuccess();
                            } else {
                                ToastUtils.show(base.message);
                            }
                        } catch (JSONException e) {
                            ToastUtils.show(R.string.toast_moment_detail_send_message_error);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        dialog.dismiss();
                        ToastUtils.show(R.string.toast_moment_detail_send_message_error);
                    }
                });
    }


    private void sendTextMsgToServer() {
        final Dialog dialog = DialogUtils.createWaitProgressDialog(mActivity, null);
        dialog.show();

        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();
        params.put("clubId", String.valueOf(mClubId));
        params.put("circleId", String.valueOf(mMomentId));
        // Sends the raw field text, including any leading or trailing spaces.
        params.put("content", etInput.getText().toString());

        if (mIsRecomment) {
            params.put("reCommentId", String.valueOf(mCommentId));
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/club/circles/comment-circle", params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        dialog.dismiss();
                        try {
                            ItemResponseBase base = ItemResponseBase.parse(response);
                            if (base.cn == 0) {
                                etInput.setText("");
                                dismiss();
                                mListener.onSendTextSuccess();
                            } else {
                                ToastUtils.show(base.message);
                            }
                        } catch (JSONException e) {
                            ToastUtils.show(R.string.toast_moment_detail_send_message_error);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialog.dismiss();
                        ToastUtils.show(R.string.toast_moment_detail_send_message_error);
                    }
                });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Works out the length the text will have after the pending edit: the current length,
        // minus the replaced characters, plus the inserted ones. For example, 998 characters plus
        // a 5-character paste that replaces nothing gives 1003. That is above 1000, so the field
        // is reset to the text as it was before the edit, the cursor goes to the edit start, and a
        // limit toast appears.
        int newTextLength = after;
        int oldTextLength = count;
        int newSum = s.length() + (newTextLength - oldTextLength);
        if (newSum > 1000) {
            etInput.setText(s);
            etInput.setSelection(start);
            ToastUtils.show(mActivity.getString(R.string.toast_im_input_exceed_the_limit_length, 1000));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the send button whenever there is any text, and the picture button otherwise.
        if (!TextUtils.isEmpty(s)) {
            btnPicture.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        } else {
            btnPicture.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // Marks which of the two emoji pages is selected.
        if (position == 0) {
            ivEmjIndicator1.setImageResource(R.drawable.ic_banner_indicator_selected);
            ivEmjIndicator2.setImageResource(R.drawable.ic_banner_indicator_normal);
        } else if (position == 1) {
            ivEmjIndicator1.setImageResource(R.drawable.ic_banner_indicator_normal);
            ivEmjIndicator2.setImageResource(R.drawable.ic_banner_indicator_selected);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's send action sends the text just like the send buttons do. Returning true
        // tells the field the action was handled.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendText();
            return true;
        }
        return false;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Asks for the keyboard as soon as the dialog is visible, then notifies the listener.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
        mListener.onShow();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Closes the keyboard before notifying the listener, so it does not stay open after the
        // dialog is gone.
        ScreenUtils.closeSoftInput(etInput, mActivity);
        mListener.onDismiss();
    }

    @Override
    public void onClick(View v) {
        if (v == btnEmoj) {
            // Hides the keyboard before opening the emoji panel, so the two do not show at the
            // same time.
            ScreenUtils.closeSoftInput(etInput, getContext());
            showEmoj(true);
        } else if (v == btnText) {
            showEmoj(false);
            ScreenUtils.openSoftInput2(etInput, getContext());
        } else if (v == btnPicture) {
            SelectPicUtils.selectPic(mActivity, true);
        } else if (v == btnSend) {
            sendText();
        } else if (v == btnEmojSend) {
            sendText();
        } else if (v == btnEmojDelete) {
            if (!TextUtils.isEmpty(etInput.getText())) {
                // Sends a key-down event for the delete key, with soft-keyboard flags, so the
                // field removes text just as a backspace would at the cursor.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL,
                                              0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                etInput.dispatchKeyEvent(event);
            }
        } else if (v == etInput) {
            // Tapping the field closes the emoji panel and brings the keyboard back.
            showEmoj(false);
            ScreenUtils.openSoftInput2(etInput, getContext());
        }
    }
}
