/*
 * Click handler for a dialog's cancel and confirm views, matched by view id, that calls the
 * DialogUtils listener if one is set and then dismisses the dialog. Cancel always dismisses;
 * confirm dismisses only when mConfirmCloseDialog is true, which the two-argument constructor
 * sets. Clicks on views with other ids do nothing.
 */
package cn.privatra.app.common.util;

import android.app.Dialog;
import android.view.View;

import cn.privatra.app.R;

public class OnDialogButtonClickListener implements View.OnClickListener {

    private Dialog mDialog;
    private DialogUtils.OnDialogButtonClickListener mListener;
    private boolean mConfirmCloseDialog;

    public OnDialogButtonClickListener(Dialog dialog, DialogUtils.OnDialogButtonClickListener listener) {
        this(dialog, listener, true);
    }

    public OnDialogButtonClickListener(Dialog dialog, DialogUtils.OnDialogButtonClickListener listener, boolean confirmCloseDialog) {
        mDialog = dialog;
        mListener = listener;
        mConfirmCloseDialog = confirmCloseDialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialog_cancel:
                if (mListener !=null) mListener.onCancel();

                mDialog.dismiss();
                break;

            case R.id.tv_dialog_confirm:
                if (mListener != null) mListener.onConfirm();
                if (mConfirmCloseDialog) mDialog.dismiss();
                break;

        }
    }
}
