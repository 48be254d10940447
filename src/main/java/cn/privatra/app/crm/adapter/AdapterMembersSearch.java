/*
 * Shows member search results as rows with an avatar, real name and latest course time, using the
 * ViewHolder pattern to reuse row views. notifyChangeData replaces the results and notifyMoreData
 * appends a further page of them.
 */
package cn.privatra.app.crm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.order.model.ItemScheduleVipUser;

import java.util.List;

public class AdapterMembersSearch extends BaseAdapter {

	private Context mContext;
	private List<ItemScheduleVipUser> mItems;

	public AdapterMembersSearch(Context context,
			List<ItemScheduleVipUser> itemScheduleVipUsers) {
		mContext = context;
		// The caller's list is stored as is, so clear and addAll in the notify methods change that
		// same list object.
		mItems = itemScheduleVipUsers;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ItemScheduleVipUser getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_members_search, null);
			viewHolder = new ViewHolder();
			viewHolder.ivMemberHead = (ImageView) convertView
					.findViewById(R.id.iv_member_head);
			viewHolder.tvMemberLatestCourseTime = (TextView) convertView
					.findViewById(R.id.tv_order_coach_add_member_latest_course);
			viewHolder.tvMemberRealName = (TextView) convertView
					.findViewById(R.id.tv_student_real_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ItemScheduleVipUser itemScheduleVipUser = getItem(position);
		ImageUtils.loadImage(mContext,
				itemScheduleVipUser.avatar, viewHolder.ivMemberHead,
				R.drawable.default_student);
		viewHolder.tvMemberRealName.setText(itemScheduleVipUser.realName);
		// A recentlyCourseTime of 0 means the member has no course yet, so a placeholder text is
		// shown instead of a date.
		if (itemScheduleVipUser.recentlyCourseTime == 0) {
			viewHolder.tvMemberLatestCourseTime
					.setText(mContext
							.getString(R.string.txt_coach_schedule_add_member_search_no_time));
		} else {
			viewHolder.tvMemberLatestCourseTime.setText(DateUtils.formatDate(
					itemScheduleVipUser.recentlyCourseTime,
					mContext.getString(R.string.time_format_date)));
		}

		return convertView;
	}

	public class ViewHolder {
		private ImageView ivMemberHead;
		private TextView tvMemberRealName;
		private TextView tvMemberLatestCourseTime;
	}

	/**
	 * Clears and refills the held list, then redraws.
	 */
	public void notifyChangeData(List<ItemScheduleVipUser> itemScheduleVipUsers) {
		mItems.clear();
		mItems.addAll(itemScheduleVipUsers);
		notifyDataSetChanged();
	}

	/**
	 * A null or empty page adds nothing, but the list is still told to redraw.
	 */
	public void notifyMoreData(List<ItemScheduleVipUser> members) {
		if (null != members && members.size() > 0) {
			mItems.addAll(members);
		}
		super.notifyDataSetChanged();
	}

}
