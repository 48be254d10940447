/*
 * Shows a text chat message, using the sent or received layout picked at construction and filling
 * the content TextView after the base row binds.
 */
package cn.privatra.app.im.view.row;

import android.content.Context;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.im.db.IMessage;

public class IMRowText extends IMRowView {

    public IMRowText(Context context, boolean isSent) {
        super(context, isSent ? R.layout.item_im_row_sent_txt : R.layout.item_im_row_received_txt);
    }

    @Override
    public void setMessage(IMessage message) {
        super.setMessage(message);

        IMessage.MessageType type = mMessage.content.getType();
        TextView tvContent = (TextView) findViewById(R.id.tv_im_row_content);
        // Only MESSAGE_TEXT content is cast to IMessage.Text; any other content type shows the
        // literal placeholder instead of risking a failed cast.
        if (type == IMessage.MessageType.MESSAGE_TEXT) {
            tvContent.setText(((IMessage.Text) mMessage.content).text);
        } else {
            tvContent.setText("unknown");
        }

        requestLayout();
    }
}
