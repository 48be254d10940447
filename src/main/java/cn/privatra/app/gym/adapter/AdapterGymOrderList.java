/*
 * Binds gym order records to list rows and turns taps on a row's gym area or its four action
 * buttons into calls on a callback supplied by the caller. getView fills a recycled row through a
 * view holder, picks which buttons show from the order status, and stamps the row position onto
 * each clickable view as its tag. Five listener objects, created once in the constructor, read
 * that tag back and look up the order with getItem. The gym area opens the gym detail screen, and
 * the buttons go to the callback. The list starts empty and is filled by two notify methods, one
 * replacing the data and one appending to it.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.gym.activity.ActivityGymDetail;
import cn.privatra.app.gym.model.ItemGymOrder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AdapterGymOrderList extends BaseAdapter {
	private Context mContext;
	private List<ItemGymOrder> mItems;
	/**
	 * Receives the cancel, pay, comment and rebook requests, so it must not be null while those
	 * buttons can be tapped.
	 */
	private OnOrderItemButtonClickListener mCallBack;
	private View.OnClickListener mOnGymClickListener;
	private View.OnClickListener mOnCancelButtonClickListener;
	private View.OnClickListener mOnPayButtonClickListener;
	private View.OnClickListener mOnCommentButtonClickListener;
	private View.OnClickListener mOnNextOrderButtonClickListener;

	public AdapterGymOrderList(Context context, OnOrderItemButtonClickListener callBack) {
		mContext = context;
		mCallBack = callBack;
		// One listener instance per action is shared by every row, and rows are told apart only by
		// the position tag set in getView.
		mOnGymClickListener = new OnGymClickListener();
		mOnCancelButtonClickListener = new OnCancelButtonClickListener();
		mOnPayButtonClickListener = new OnPayButtonClickListener();
		mOnCommentButtonClickListener = new OnCommentButtonClickListener();
		mOnNextOrderButtonClickListener = new OnNextOrderButtonClickListener();
		mItems = new ArrayList<ItemGymOrder>();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemGymOrder getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A null convertView means a new row: it is inflated, its child views are looked up once
		// and kept in a Holder on its tag. A reused row takes its Holder back from the tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.item_gym_order, null);
			holder = new Holder();

			holder.layGym = convertView.findViewById(R.id.lay_gym_order_item_gym);
			holder.ivGymLogo = (ImageView) convertView.findViewById(R.id.iv_gym_order_item_gym);
			holder.tvGymName = (TextView) convertView.findViewById(R.id.tv_gym_order_item_gym_name);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_gym_order_item_status);
			holder.ivGymImage = (ImageView) convertView.findViewById(R.id.iv_gym_order_item_gym_image);
			holder.tvProjectName = (TextView) convertView.findViewById(R.id.tv_gym_order_item_project_name);
			holder.tvProjectTime = (TextView) convertView.findViewById(R.id.tv_gym_order_item_time);
			holder.tvPayStatus = (TextView) convertView.findViewById(R.id.tv_gym_order_item_pay_status);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_gym_order_item_price);
			holder.btnCancel = convertView.findViewById(R.id.tv_gym_order_item_btn_cancel);
			holder.btnPay = convertView.findViewById(R.id.tv_gym_order_item_btn_pay);
			holder.btnComment = convertView.findViewById(R.id.tv_gym_order_item_btn_comment);
			holder.btnNextOrder = convertView.findViewById(R.id.tv_gym_order_item_btn_next_order);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ItemGymOrder item = getItem(position);

		ImageUtils.loadImage(mContext, item.gymLogo, holder.ivGymLogo, R.drawable.default_img);
		ImageUtils.loadImage(mContext, item.gymImage, holder.ivGymImage, R.drawable.default_img);
		holder.tvGymName.setText(item.gymName);
		holder.tvStatus.setText(item.statusRes);
		// A canceled order whose payment is neither in progress nor done shows its pay-status text
		// instead of the status text.
		if (item.status == ItemGymOrder.Status.Canceled && item.payStatus != ItemGymOrder.PayStatus.Paying
				&& item.payStatus != ItemGymOrder.PayStatus.Paid) {
			holder.tvStatus.setText(item.payStatusRes);
		}
		holder.tvProjectName.setText(item.projectName);
		// Only the first court's time is shown. With no courts, the time text is not set here.
		if (item.courts.size() > 0)
			holder.tvProjectTime.setText(item.courts.get(0).dateStr);
		// The price label is the paying-money string while payment is in progress and the
		// paid-money string for any other pay status.
		holder.tvPayStatus.setText(item.payStatus == ItemGymOrder.PayStatus.Paying ? R.string.txt_gym_order_item_paying_money
				: R.string.txt_gym_order_item_paid_money);
		// The pattern #.## drops trailing zeros and keeps at most two decimals, so 30.0 shows as
		// ¥30 and 25.5 as ¥25.5.
		DecimalFormat df = new DecimalFormat("#.##");
		holder.tvPrice.setText(String.format("¥%s", df.format(item.price)));

		// 已取消、正在支付、已支付、即将开始、已结束
		if (item.status == ItemGymOrder.Status.Canceled) {
			holder.btnCancel.setVisibility(View.GONE);
			holder.btnPay.setVisibility(View.GONE);
			holder.btnComment.setVisibility(View.GONE);
			holder.btnNextOrder.setVisibility(View.GONE);
		} else if (item.status == ItemGymOrder.Status.Paying) {
			holder.btnCancel.setVisibility(View.VISIBLE);
			holder.btnPay.setVisibility(View.VISIBLE);
			holder.btnComment.setVisibility(View.GONE);
			holder.btnNextOrder.setVisibility(View.GONE);
		} else if (item.status == ItemGymOrder.Status.Paid) {
			holder.btnCancel.setVisibility(View.VISIBLE);
			holder.btnPay.setVisibility(View.GONE);
			holder.btnComment.setVisibility(View.GONE);
			holder.btnNextOrder.setVisibility(View.GONE);
		} else if (item.status == ItemGymOrder.Status.Started) {
			holder.btnCancel.setVisibility(View.GONE);
			holder.btnPay.setVisibility(View.GONE);
			holder.btnComment.setVisibility(View.VISIBLE);
			holder.btnNextOrder.setVisibility(View.GONE);
		} else if (item.status == ItemGymOrder.Status.Finished) {
			holder.btnCancel.setVisibility(View.GONE);
			holder.btnPay.setVisibility(View.GONE);
			holder.btnComment.setVisibility(View.GONE);
			holder.btnNextOrder.setVisibility(View.VISIBLE);
		}

		// The tags are reset on every bind because a recycled row would otherwise carry the
		// position of the order it showed before.
		holder.layGym.setTag(position);
		holder.btnCancel.setTag(position);
		holder.btnPay.setTag(position);
		holder.btnComment.setTag(position);
		holder.btnNextOrder.setTag(position);

		holder.layGym.setOnClickListener(mOnGymClickListener);
		holder.btnCancel.setOnClickListener(mOnCancelButtonClickListener);
		holder.btnPay.setOnClickListener(mOnPayButtonClickListener);
		holder.btnComment.setOnClickListener(mOnCommentButtonClickListener);
		holder.btnNextOrder.setOnClickListener(mOnNextOrderButtonClickListener);
		return convertView;
	}

	/**
	 * 更新数据（刷新订单列表）
	 *
	 * @param items new items
	 */
	public void notifyDataSetChanged(List<ItemGymOrder> items) {
		// Replaces the whole list, so a refresh drops any pages loaded earlier. items must not be
		// null, since addAll would throw.
		mItems.clear();
		mItems.addAll(items);
		super.notifyDataSetChanged();
	}

	/**
	 * 加载更多订单数据
	 *
	 * @param items new items
	 */
	public void notifyDataSetChangedMore(List<ItemGymOrder> items) {
		// Appends after the current orders, so the positions of rows already shown stay the same.
		mItems.addAll(items);
		super.notifyDataSetChanged();
	}

	/**
	 * Caches one row's child views so that findViewById runs only when the row is first inflated.
	 */
	public class Holder {
		View layGym;
		ImageView ivGymLogo;
		TextView tvGymName;
		TextView tvStatus;
		ImageView ivGymImage;
		TextView tvProjectName;
		TextView tvProjectTime;
		TextView tvPayStatus;
		TextView tvPrice;
		View btnCancel;
		View btnPay;
		View btnComment;
		View btnNextOrder;
	}

	private class OnGymClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is the Integer position set in getView, and getItem reads the order at that
			// index of the current list.
			int pos = (Integer) v.getTag();
			ItemGymOrder item = getItem(pos);
			ActivityGymDetail.redirectToActivity(mContext, item.gymId);
		}
	}

	private class OnCancelButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			ItemGymOrder item = getItem(pos);
			mCallBack.cancelItem(item);
		}
	}

	private class OnPayButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			ItemGymOrder item = getItem(pos);
			mCallBack.payItem(item);
		}
	}

	private class OnCommentButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			ItemGymOrder item = getItem(pos);
			mCallBack.commentItem(item);
		}
	}

	private class OnNextOrderButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			ItemGymOrder item = getItem(pos);
			mCallBack.nextOrderItem(item);
		}
	}

	/**
	 * Each method receives the order whose button was tapped.
	 */
	public interface OnOrderItemButtonClickListener {
		/**
		 * 取消订单
		 */
		void cancelItem(ItemGymOrder item);

		/**
		 * 支付订单
		 */
		void payItem(ItemGymOrder item);

		/**
		 * 评论订单
		 */
		void commentItem(ItemGymOrder item);

		/**
		 * 再次预定（重复订单）
		 */
		void nextOrderItem(ItemGymOrder item);
	}
}
