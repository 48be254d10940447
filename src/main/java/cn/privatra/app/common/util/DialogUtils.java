/*
 * Builds the app's styled dialogs from layouts: two spinning wait dialogs that differ only in
 * layout, and confirm or alert dialogs that all go through createDialog. The confirm and alert
 * variants differ only in title, button texts and whether the cancel button shows. Both buttons of
 * one dialog share a single click listener built from the dialog and the caller's callback.
 * Nothing is shown here: the caller keeps the returned Dialog and calls show().
 * setConfirmDialogButtonBold works only on dialogs whose content came from createDialog, because
 * it finds the buttons by their ids.
 */
package cn.privatra.app.common.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privatra.app.R;

/**
 * 通用对话框：等待对话框、确认对话框、提示对话框
 * <p>
 * 创建后需调用者自行 show()；按钮点击由 {@link cn.privatra.app.common.util.OnDialogButtonClickListener}
 * 先回调监听器再关闭对话框。
 */
public class DialogUtils {

    /**
     * 等待对话框（加载中）
     *
     * @param dismissListener 对话框关闭时回调（用户按返回键、点击外部或代码 dismiss），可为 null
     */
    public static Dialog createWaitProgressDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        // Each call builds a new Dialog and nothing is cached, so every caller owns its own
        // instance.
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        View dialogView = View.inflate(context, R.layout.dialog_wait_progress, null);
        ProgressBar pbWait = (ProgressBar) dialogView.findViewById(R.id.pb_dialog_wait);
        // Indeterminate because no progress value is ever passed in, so the bar only spins.
        pbWait.setIndeterminate(true);
        dialog.setContentView(dialogView);
        // The user may close it with back or a touch outside; callers that must not be
        // interrupted turn touch-outside off themselves.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // A null listener simply leaves the dialog with no dismiss callback.
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    /**
     * 商城样式的等待对话框
     *
     * @param dismissListener 对话框关闭时回调，可为 null
     */
    public static Dialog createMallWaitProgressDialog(Context context, DialogInterface.OnDismissListener dismissListener) {
        // This is the same as createWaitProgressDialog except for the layout and the progress bar
        // id, so a change to cancel behaviour must be made in both.
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        View dialogView = View.inflate(context, R.layout.dialog_mall_wait_progress, null);
        ProgressBar pbWait = (ProgressBar) dialogView.findViewById(R.id.pb_dialog_mall_wait);
        pbWait.setIndeterminate(true);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    /**
     * 无标题的确认对话框，按钮为默认的“取消”“确定”
     */
    public static Dialog createConfirmDialog(Context context, String content, OnDialogButtonClickListener listener) {
        // A null title hides the title row, and null button texts fall back to R.string.cancel and
        // R.string.confirm inside createDialog.
        return createDialog(context, null, content, null, null, true, listener);
    }

    /**
     * 带标题的确认对话框，按钮为默认的“取消”“确定”
     */
    public static Dialog createConfirmDialogWithTitle(Context context, String title, String content, OnDialogButtonClickListener listener) {
        return createDialog(context, title, content, null, null, true, listener);
    }

    /**
     * 带标题的确认对话框，自定义按钮文字
     */
    public static Dialog createConfirmDialogWithTitle(Context context, String title, String content,
                                                      String cancelText, String confirmText,
                                                      OnDialogButtonClickListener listener) {
        // Empty strings act like null here, because createDialog tests every text with
        // TextUtils.isEmpty.
        return createDialog(context, title, content, cancelText, confirmText, true, listener);
    }

    /**
     * 带标题的提示对话框，只有“确定”按钮
     *
     * @param listener 点击确定时回调 onConfirm，可为 null
     */
    public static Dialog createAlertDialogWithTitle(Context context, String title, String content, OnDialogButtonClickListener listener) {
        // showCancel is false, so the cancel button and divider are hidden and onCancel can't be
        // reached from a button. A back press or an outside touch still closes the dialog without
        // any button click.
        return createDialog(context, title, content, null, null, false, listener);
    }

    /**
     * 带标题的提示对话框，只有一个自定义文字的按钮
     */
    public static Dialog createAlertDialogWithTitle(Context context, String title, String content,
                                                    String confirmText, OnDialogButtonClickListener listener) {
        // The cancel text is passed as null, which has no effect because the cancel button stays
        // hidden.
        return createDialog(context, title, content, null, confirmText, false, listener);
    }

    /**
     * 空的标题、按钮文字分别表示：不显示标题、使用默认文字
     */
    private static Dialog createDialog(Context context, String title, String content,
                                       String cancelText, String confirmText, boolean showCancel,
                                       OnDialogButtonClickListener listener) {
        Dialog dialog = new Dialog(context, R.style.CustomDialog);
        View dialogView = View.inflate(context, R.layout.dialog_confirm, null);

        // Dialog is 85% of screen width, e.g. 1080px gives 918px.
        View layDialog = dialogView.findViewById(R.id.lay_dialog);
        // The cast holds only while lay_dialog sits inside a LinearLayout in dialog_confirm. Any
        // other parent type throws ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
        // The int cast truncates the width, e.g. 1079px × 0.85 = 917.15 gives 917px.
        params.width = (int) (ScreenUtils.getScreenWidth(context) * 0.85);
        layDialog.setLayoutParams(params);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
        TextView tvContent = (TextView) dialogView.findViewById(R.id.tv_dialog_content);
        TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_dialog_cancel);
        View viewDivide = dialogView.findViewById(R.id.view_dialog_button_divide);
        TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_dialog_confirm);

        // Both null and a zero-length title hide the title view.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        tvContent.setText(content);

        // Visibility is set in both branches, so the result never depends on the defaults in the
        // layout file.
        if (showCancel) {
            tvCancel.setVisibility(View.VISIBLE);
            viewDivide.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(cancelText)) {
                tvCancel.setText(R.string.cancel);
            } else {
                tvCancel.setText(cancelText);
            }
        } else {
            tvCancel.setVisibility(View.GONE);
            viewDivide.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(confirmText)) {
            tvConfirm.setText(R.string.confirm);
        } else {
            tvConfirm.setText(confirmText);
        }

        // The fully qualified name picks the top-level listener class, whose constructor takes the
        // dialog and the callback. It is not the nested OnDialogButtonClickListener interface of
        // the same simple name declared below.
        cn.privatra.app.common.util.OnDialogButtonClickListener clickListener =
                new cn.privatra.app.common.util.OnDialogButtonClickListener(dialog, listener);
        tvCancel.setOnClickListener(clickListener);
        tvConfirm.setOnClickListener(clickListener);

        // Content is set last, after every view is configured. Later lookups by id, as in
        // setConfirmDialogButtonBold, rely on this view being the dialog's content.
        dialog.setContentView(dialogView);
        return dialog;
    }

    /**
     * 设置确认对话框两个按钮的文字是否加粗
     *
     * @param dialog 由本类 createConfirmDialog / createConfirmDialogWithTitle / createAlertDialogWithTitle 创建
     */
    public static void setConfirmDialogButtonBold(Dialog dialog, boolean cancelBold, boolean confirmBold) {
        // On a dialog whose content lacks these ids, such as either wait dialog, the lookups
        // return null and setTypeface throws NullPointerException.
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_dialog_cancel);
        TextView tvConfirm = (TextView) dialog.findViewById(R.id.tv_dialog_confirm);
        tvCancel.setTypeface(cancelBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        tvConfirm.setTypeface(confirmBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    /**
     * 确认对话框按钮点击监听
     */
    public interface OnDialogButtonClickListener {
        /**
         * Reached only from confirm dialogs, because alert dialogs hide the cancel button.
         */
        void onCancel();

        /**
         * Reached from the confirm button of both confirm and alert dialogs.
         */
        void onConfirm();
    }
}
