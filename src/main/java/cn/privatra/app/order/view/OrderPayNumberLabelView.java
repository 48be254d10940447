/*
 * A number label for a flow layout that is sized so six fit across a row. It shows one seat number
 * and turns the item's state into the view's enabled and selected flags, which the background and
 * text-colour selectors use to pick its look. initLabel must run after the view has been added to
 * a FlowLayout, because it reads and changes the layout params it already has.
 */
package cn.privatra.app.order.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.order.model.ItemCourseOrderPaySeatNumber;

public class OrderPayNumberLabelView extends AppCompatTextView {
  private Context mContext;
  private FlowLayout.LayoutParams lp;

  public OrderPayNumberLabelView(Context context) {
    this(context, null);
  }

  public OrderPayNumberLabelView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OrderPayNumberLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.mContext = context;
  }

  public void initLabel(ItemCourseOrderPaySeatNumber item) {
    // The params object is changed in place. It must already be FlowLayout.LayoutParams, or this
    // cast throws.
    lp = (FlowLayout.LayoutParams) getLayoutParams();
    // Integer division over six columns. For example, a 1080px screen at density 3 loses about
    // 268px, giving roughly (1080 - 268) / 6 = 135px per label.
    lp.width = (ScreenUtils.getScreenWidth(mContext) - ScreenUtils.dip2px(mContext, 89.5f)) / 6;
    lp.height = ScreenUtils.dip2px(mContext, 31f);
    lp.topMargin = ScreenUtils.dip2px(mContext, 6.5f);
    lp.leftMargin = ScreenUtils.dip2px(mContext, 6.5f);
    setBackgroundResource(R.drawable.selector_course_order_member_pay_number_list_bg);
    setGravity(Gravity.CENTER);
    setText(String.valueOf(item.numberValue));
    setTextSize(17);
    setTextColor(mContext.getResources().getColorStateList(R.color.selector_course_order_member_pay_number_text));
    setTextBg(item);
  }

  private void setTextBg(ItemCourseOrderPaySeatNumber item) {
    // An already-selected number is disabled. Otherwise the view is enabled and its selected flag
    // follows the initial status, and any other status leaves the selected flag as it was.
    if (item.isNumberSelected) {
      setEnabled(false);
    } else {
      setEnabled(true);
      switch (item.numberInitialStatus) {
      case EnableChoose:
        setSelected(true);
        break;

      case DisableChoose:
        setSelected(false);
        break;
      }
    }
  }
}
