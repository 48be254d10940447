/*
 * Chat input bar that switches between a text mode and a voice mode and hosts two bottom panels,
 * an emoji grid and a picture menu, where opening one closes the other. Clicks on its buttons
 * drive the mode and panel changes. The soft keyboard is hidden before a panel opens and reopened
 * after it closes, with short delays posted on a handler. The emoji and menu panels report back
 * through listener callbacks that this view implements. Send, picture and press-to-record events
 * are forwarded to a single IMInputListener set by the host, and typing flips the trailing button
 * between menu and send depending on whether the field is empty.
 */
package cn.privatra.app.im.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ToastUtils;

public class ViewIMInput extends LinearLayout implements View.OnClickListener, TextWatcher, View.OnTouchListener,
        ViewIMInputMenu.InputMenuListener, ViewIMInputEmoj.InputEmojListener {

    /**
     * Created on the constructing thread, normally the UI thread, and used only to delay panel and
     * keyboard changes.
     */
    private Handler mHandler = new Handler();

    private View btnVoice;

    private View btnKeyboard;
    private View btnPressToRecord;

    private EditText etInput;
    private View btnEmoj;
    private View btnMenu;
    private View btnSend;

    private ViewIMInputMenu layMenu;
    private ViewIMInputEmoj layEmoj;

    public ViewIMInput(Context context) {
        this(context, null);
    }

    public ViewIMInput(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: initVariable must run first because initView inflates through mActivity, and
     * initListener needs the views that initView looks up.
     */
    public ViewIMInput(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVariable(context);
        initView();
        initListener();
        bindData();
    }

    private void bindData() {

    }


    private void initVariable(Context context) {
        // The context must be an Activity, otherwise this cast throws; the activity is later
        // needed for its window, its current focus and its strings.
        mActivity = (Activity) context;
        inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }


    private void initView() {
        LayoutInflater.from(mActivity).inflate(R.layout.view_im_input, this);

        btnVoice = findViewById(R.id.btn_im_input_voice);
        btnKeyboard = findViewById(R.id.btn_im_input_keyboard);
        btnPressToRecord = findViewById(R.id.tv_im_input_press_to_record);

        etInput = (EditText) findViewById(R.id.et_im_input);
        btnEmoj = findViewById(R.id.btn_im_input_emoj);
        btnMenu = findViewById(R.id.btn_im_input_menu);
        btnSend = findViewById(R.id.btn_im_input_send);

        layMenu = (ViewIMInputMenu) findViewById(R.id.lay_im_input_menu);
        layEmoj = (ViewIMInputEmoj) findViewById(R.id.lay_im_input_emoj);

    }

    private void initListener() {
        btnVoice.setOnClickListener(this);
        btnKeyboard.setOnClickListener(this);

        etInput.setOnClickListener(this);
        etInput.requestFocus();
        etInput.addTextChangedListener(this);

        btnEmoj.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        // Press-to-record uses a touch listener rather than a click listener, so the host receives
        // the whole press from down to up.
        btnPressToRecord.setOnTouchListener(this);

        layMenu.setListener(this);
        layEmoj.setListener(this);
    }

    protected Activity mActivity;
    protected InputMethodManager inputManager;

    protected IMInputListener mListener;

    public void setListener(IMInputListener listener) {
        this.mListener = listener;
    }

    /**
     * Returns false when it closed an open panel, meaning the back press was used up here. Returns
     * true, leaving the host to handle back normally, only when neither panel is visible.
     */
    public boolean onBackPressed() {
        if (layMenu.getVisibility() == VISIBLE || layEmoj.getVisibility() == VISIBLE) {
            hideBottomViews();
            return false;
        } else {
            return true;
        }
    }

    public void clearEditText() {
        etInput.setText("");
    }


    /**
     * Closes both panels first in either mode. Voice mode hides the text field and the emoji and
     * send buttons, and shows the keyboard switch and the press-to-record area. Text mode restores
     * the field and picks menu or send from whether it already holds text, as onTextChanged does.
     */
    protected void setVoiceMode(boolean isVoice) {
        hideBottomViews();
        if (isVoice) {
            hideKeyboard();
            btnVoice.setVisibility(View.GONE);
            btnKeyboard.setVisibility(View.VISIBLE);
            btnPressToRecord.setVisibility(View.VISIBLE);
            etInput.setVisibility(View.GONE);
            btnEmoj.setVisibility(View.GONE);
            btnMenu.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        } else {
            btnVoice.setVisibility(View.VISIBLE);
            btnKeyboard.setVisibility(View.GONE);
            btnPressToRecord.setVisibility(View.GONE);
            etInput.setVisibility(View.VISIBLE);
            etInput.requestFocus();
            btnEmoj.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(etInput.getText())) {
                btnMenu.setVisibility(View.VISIBLE);
                btnSend.setVisibility(View.GONE);
            } else {
                btnMenu.setVisibility(View.GONE);
                btnSend.setVisibility(View.VISIBLE);
            }
            showKeyboard();
        }
    }

    private void toggleEmoj() {
        if (layEmoj.getVisibility() == View.GONE) {
            hideKeyboard();
            // Hiding the keyboard is requested first, and the emoji panel appears 100 ms later;
            // the menu is also closed here so the two panels don't show together.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layMenu.setVisibility(View.GONE);
                    showEmojView(true);
                }
            }, 100);
        } else {
            hideBottomViews();
            // Closing the emoji panel reopens the keyboard after 50 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showKeyboard();
                }
            }, 50);
        }
    }

    private void toggleMenu() {
        if (layMenu.getVisibility() == View.GONE) {
            hideKeyboard();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layMenu.setVisibility(View.VISIBLE);
                    showEmojView(false);
                }
            }, 100);
        } else {
            hideBottomViews();
            // The keyboard comes back only in text mode; in voice mode press-to-record is visible
            // and the text field is gone.
            if (btnPressToRecord.getVisibility() == View.GONE) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, 50);
            }
        }
    }

    private void showEmojView(boolean isShow) {
        layEmoj.setVisibility(isShow ? VISIBLE : GONE);
        btnEmoj.setSelected(isShow);
    }


    /**
     * 隐藏底部的表情和菜单
     */
    public void hideBottomViews() {
        showEmojView(false);
        layMenu.setVisibility(View.GONE);
    }


    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // Skipped when the window's soft input mode is the hidden state, and when nothing has
        // focus, since there is then no window token to pass.
        if (mActivity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (mActivity.getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 显示键盘
     */
    public void showKeyboard() {
        inputManager.showSoftInput(etInput, 0);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a listener the touch is not consumed and this returns false.
        return mListener != null && mListener.onPressToSpeakTouch(v, event);
    }

    @Override
    public void onClick(View v) {
        if (v == btnVoice) {
            setVoiceMode(true);
        } else if (v == btnKeyboard) {
            setVoiceMode(false);
        } else if (v == etInput) {
            // Tapping the field closes both bottom panels but leaves the mode and the keyboard
            // alone.
            layMenu.setVisibility(View.GONE);
            showEmojView(false);
        } else if (v == btnEmoj) {
            toggleEmoj();
        } else if (v == btnMenu) {
            toggleMenu();
        } else if (v == btnSend) {
            mListener.onSend(etInput.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // The projected length is the current length minus the replaced count plus the inserted
        // count. For example, 998 chars with 5 inserted and none replaced gives 1003, which is
        // over the 1000 limit. The pre-edit text is then set back, the cursor moves to start and a
        // toast names the limit.
        if (s.length() + (after - count) > 1000) {
            etInput.setText(s);
            etInput.setSelection(start);
            ToastUtils.show(mActivity.getString(R.string.toast_im_input_exceed_the_limit_length, 1000));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text shows the menu button and any text shows send instead, so only one of the two
        // is visible.
        if (!TextUtils.isEmpty(s)) {
            btnMenu.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        } else {
            btnMenu.setVisibility(View.VISIBLE);
            btnSend.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onTakePicClick() {
        mListener.onTakePicClick();
    }

    @Override
    public void onSelectPicClick() {
        mListener.onSelectPicClick();
    }

    @Override
    public void onDelete() {
        // With an empty field nothing is sent. Otherwise an ACTION_DOWN (action 0) DEL key event
        // goes to the field, deleting before the cursor like a backspace key.
        if (!TextUtils.isEmpty(etInput.getText())) {
            KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 6);
            etInput.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onClickEmoj(String text) {
        // Emoji text is appended at the end of the field, not at the cursor.
        etInput.append(text);
    }


    /**
     * Callbacks for the host; the return value of onPressToSpeakTouch becomes the result of
     * onTouch, deciding whether the press-to-record touch is consumed.
     */
    public interface IMInputListener {

        void onSend(String message);

        boolean onPressToSpeakTouch(View v, MotionEvent event);

        void onTakePicClick();

        void onSelectPicClick();
    }
}
