/*
 * Shows an image chat message. After the base row binds status and avatar, it loads the image URL
 * into the row's ImageView with a placeholder drawable. It then sizes the content area from the
 * image's own width and height, within bounds taken from the screen width.
 */
package cn.privatra.app.im.view.row;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.im.db.IMessage;

public class IMRowImage extends IMRowView {

    public IMRowImage(Context context, boolean isSent) {
        super(context, isSent ? R.layout.item_im_row_sent_image : R.layout.item_im_row_received_image);
    }

    @Override
    public void setMessage(IMessage message) {
        super.setMessage(message);

        ImageView ivImage = (ImageView) findViewById(R.id.iv_im_row_img);
        IMessage.Image image = (IMessage.Image) message.content;
        ImageUtils.loadImage(mContext, image.url, ivImage, R.drawable.default_img);

        int screenWidth = ScreenUtils.getScreenWidth(mContext);
        // The bounds scale with screen width; on a 1080-pixel screen the array is {540, 216, 540,
        // 216}.
        ImageUtils.resizeView(layContent, image.width, image.height, new int[]{screenWidth / 2, screenWidth / 5, screenWidth / 2, screenWidth / 5});

        requestLayout();
    }
}
