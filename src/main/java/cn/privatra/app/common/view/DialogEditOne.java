/*
 * A modal dialog with a title, a description, one text field, a clear button and cancel/confirm
 * buttons. It can only be created through build. The fluent setters each return the dialog so
 * calls can be chained before show. Typing is watched through the TextWatcher callbacks so the
 * clear button appears only while the field has text and mShowClearBtn is true. Cancel and confirm
 * both dismiss the dialog first, then report to the optional listener; confirm passes along the
 * field's current text.
 */
package cn.privatra.app.common.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;

public class DialogEditOne extends Dialog implements View.OnClickListener, TextWatcher {
    private Context mContext;
    /**
     * May stay null; the button handlers check it before calling it.
     */
    private OnDialogButtonClickListener mListener;

    private TextView tvTitle;
    private TextView tvDescription;
    private EditText et;
    private View ivClear;
    private View btnCancel;
    private View btnConfirm;

    /**
     * Lets callers turn off the clear button; afterTextChanged consults it on every edit.
     */
    private boolean mShowClearBtn = true;

    /**
     * Private, so instances come only from build with the CustomDialog style.
     */
    private DialogEditOne(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        mContext = context;

        init();
    }

    private void init() {
        View dialogView = View.inflate(mContext, R.layout.dialog_edit_one, null);

        // dialog width
        View layDialog = dialogView.findViewById(R.id.lay_dialog);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
        // The dialog body is 85% of the screen width; a 1080 px wide screen gives 918 px.
        params.width = (int)(ScreenUtils.getScreenWidth(mContext) * 0.85);
        layDialog.setLayoutParams(params);

        tvTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        tvDescription = (TextView) dialogView.findViewById(R.id.tv_dialog_description);
        et = (EditText) dialogView.findViewById(R.id.et_dialog);
        ivClear = dialogView.findViewById(R.id.iv_dialog_edit_one_clear);
        btnCancel = dialogView.findViewById(R.id.tv_dialog_cancel);
        btnConfirm = dialogView.findViewById(R.id.tv_dialog_confirm);

        // Registered before any content is set, so setContent also updates the clear button
        // through afterTextChanged.
        et.addTextChangedListener(this);
        ivClear.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        setContentView(dialogView);
    }

    public static DialogEditOne build(Context context) {
        return new DialogEditOne(context, R.style.CustomDialog);
    }

    /**
     * 点击监听器设置
     */
    public DialogEditOne setOnClickListener(OnDialogButtonClickListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * 一次性设置全部数据
     */
    public DialogEditOne setData(String title, String description, String hint, String content, int maxLength) {
        // The length limit is set before setContent because TextView applies its input filters
        // inside setText, so a default content longer than maxLength is cut to fit.
        return this
                .setMaxLength(maxLength)
                .setTitle(title)
                .setDescription(description)
                .setHint(hint)
                .setContent(content);
    }

    /**
     * 设置标题
     */
    public DialogEditOne setTitleRes(int res) {
        // Resource id 0 means no title and hides the view instead of showing empty space.
        if (res == 0) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(res);
        }
        return this;
    }

    public DialogEditOne setTitle(String text) {
        // A null or empty string hides the title.
        if (TextUtils.isEmpty(text)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(text);
        }
        return this;
    }

    /**
     * 设置描述文字
     */
    public DialogEditOne setDescription(int res) {
        if (res == 0) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(res);
        }
        return this;
    }

    public DialogEditOne setDescription(String text) {
        if (TextUtils.isEmpty(text)) {
            tvDescription.setVisibility(View.GONE);
        } else {
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(text);
        }
        return this;
    }

    /**
     * 输入框为空时，输入框显示的提示信息
     */
    public DialogEditOne setHint(int res) {
        et.setHint(res);
        return this;
    }

    public DialogEditOne setHint(String text) {
        et.setHint(text);
        return this;
    }

    /**
     * 输入框默认的内容
     */
    public DialogEditOne setContent(int res) {
        et.setText(res);
        // Puts the cursor after the inserted text.
        et.setSelection(et.getText().length());
        return this;
    }

    public DialogEditOne setContent(String text) {
        et.setText(text);
        et.setSelection(et.getText().length());
        return this;
    }

    /**
     * 输入框的字数限制
     */
    public DialogEditOne setMaxLength(int maxLength) {
        // A value of 0 or less leaves any earlier filters in place. Otherwise setFilters replaces
        // every existing filter with this single length limit.
        if (maxLength > 0) {
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        return this;
    }

    /**
     * 输入框的输入类型
     */
    public DialogEditOne setInputType(int inputType) {
        et.setInputType(inputType);
        return this;
    }

    /**
     * 是否显示清除按钮，默认值：true
     */
    public DialogEditOne showClearBtn(boolean shouldShow) {
        // Passing true with an empty field leaves the button's current visibility unchanged; the
        // next edit updates it.
        mShowClearBtn = shouldShow;

        if (!shouldShow) {
            ivClear.setVisibility(View.GONE);
        } else if (et.getText().length() > 0) {
            ivClear.setVisibility(View.VISIBLE);
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == ivClear) {
            // Clearing fires afterTextChanged, which hides the clear button again.
            et.setText("");
        } else if (v == btnCancel) {
            // The dialog is dismissed before the listener runs, so the listener can safely show
            // another dialog.
            dismiss();
            if (mListener != null) mListener.onCancel();

        } else if (v == btnConfirm) {
            dismiss();
            // The EditText still holds its text after dismiss, so the result read here is what the
            // user typed.
            if (mListener != null) mListener.onConfirm(et.getText().toString());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Toggles between VISIBLE and GONE according to the text length, only while the clear
        // button is enabled.
        if (mShowClearBtn) {
            ivClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * onConfirm receives the field's text as a String; it is "" when the field is empty, never
     * null.
     */
    public interface OnDialogButtonClickListener {
        void onCancel();
        void onConfirm(String result);
    }

}
