/*
 * Shows a titled list dialog for a message row's long-press, with one entry per action passed in,
 * and reports the chosen action back through a callback. Each enum value supplies its own label
 * from string resources, and the dialog's item position maps straight back to the array index.
 */
package cn.privatra.app.im.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.privatra.app.R;

/**
 * 类似微信Item的长按菜单
 */

public class DialogIMRowLongClickMenu {

    /**
     * Does nothing for a null or empty array, so a dialog with only a title never appears.
     */
    public static void showAction(Context context, final IMRowLongClickAction[] actions, final IMRowLongClickResult result) {
        if (actions == null || actions.length < 1) {
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(context.getString(R.string.txt_im_row_menu_title));
        // Labels are built in array order, so position 2 in the dialog is actions[2]; for example
        // {COPY, DELETE} shows copy first, then delete.
        CharSequence[] names = new CharSequence[actions.length];
        for (int i = 0; i < actions.length; i++) {
            names[i] = actions[i].getName(context);
        }
        dialog.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int position) {
                if (result != null) result.onSelect(actions[position]);
            }
        }).show();
    }

    public interface IMRowLongClickResult {
        void onSelect(IMRowLongClickAction action);
    }

    public enum IMRowLongClickAction {
        DELETE, RESEND, COPY;

        public String getName(Context context) {
            String name = "";
            switch (this) {
                case DELETE:
                    name = context.getString(R.string.txt_im_row_menu_btn_del);
                    break;
                case RESEND:
                    name = context.getString(R.string.txt_im_row_menu_btn_resend);
                    break;
                case COPY:
                    name = context.getString(R.string.txt_im_row_menu_btn_copy);
                    break;
            }
            return name;
        }

    }
}
