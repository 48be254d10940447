/*
 * Shows a styled dialog with a title, a body text and a QR code image generated from a string, and
 * closes it when the close view is tapped. Callers get an instance from build, fill it through
 * setData or the single setters, then show it; the views are looked up during construction, so the
 * setters work right after build.
 */
package cn.privatra.app.common.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.qrcodereaderview.QRCodeCreator;

public class DialogShareQRCode extends Dialog implements View.OnClickListener {

  private TextView tvTitle;
  private View ivClose;
  private ImageView ivQRCode;
  private TextView tvContent;

  /**
   * Private, so instances come only from build; init runs here, so every view field is set before
   * any setter can run.
   */
  private DialogShareQRCode(@NonNull Context context, @StyleRes int themeResId) {
    super(context, themeResId);
    init();
  }

  private void init() {
    View view = View.inflate(getContext(), R.layout.dialog_share_qr_code, null);
    setContentView(view);
    tvTitle = (TextView) view.findViewById(R.id.tv_dialog_share_qr_code_title);
    ivClose = view.findViewById(R.id.iv_dialog_share_qr_code_close);
    ivQRCode = (ImageView) view.findViewById(R.id.iv_dialog_share_qr_code);
    tvContent = (TextView) view.findViewById(R.id.tv_dialog_share_qr_code_content);
    ivClose.setOnClickListener(this);
  }

  public DialogShareQRCode setData(String title, String content, String QRCode) {
    setTitle(title);
    setContent(content);
    setQRCode(QRCode);
    return this;
  }

  public void setTitle(String title) {
    tvTitle.setText(title);
  }

  public void setContent(String content) {
    tvContent.setText(content);
  }

  /**
   * Null or empty data leaves the previous image in place, and an encoding failure is printed and
   * swallowed, so the image view can stay blank; the bitmap is 246 dp converted to pixels.
   */
  public void setQRCode(String data) {
    if (!TextUtils.isEmpty(data)) {
      try {
        Bitmap bitmap = QRCodeCreator.createQRCode(data, ScreenUtils.dip2px(getContext(), 246));
        ivQRCode.setImageBitmap(bitmap);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static DialogShareQRCode build(Context context) {
    return new DialogShareQRCode(context, R.style.CustomDialog);
  }

  @Override
  public void onClick(View v) {
    if (v == ivClose) {
      dismiss();
    }
  }
}
