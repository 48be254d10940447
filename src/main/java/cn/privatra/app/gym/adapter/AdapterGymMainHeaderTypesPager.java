/*
 * Splits a list of gym types into pages of at most eight and shows each page as a grid inside a
 * view pager. The constructor turns a null list into an empty one and builds every page view at
 * once through init, which slices the list and inflates one grid layout per slice. After that, the
 * pager callbacks only attach and detach these prebuilt views. Every grid shares the one item
 * click listener passed in.
 */
package cn.privatra.app.gym.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.privatra.app.R;
import cn.privatra.app.common.view.MeasuredGridView;
import cn.privatra.app.gym.model.ItemGymType;

import java.util.ArrayList;
import java.util.List;

public class AdapterGymMainHeaderTypesPager extends PagerAdapter {
	private Context mContext;
	private List<View> mViews;
	private AdapterView.OnItemClickListener mListener;

	public AdapterGymMainHeaderTypesPager(Context context, AdapterView.OnItemClickListener listener, List<ItemGymType> items) {
		this.mContext = context;
		this.mViews = new ArrayList<View>();
		this.mListener = listener;
		if (items == null) {
			items = new ArrayList<ItemGymType>();
		}
		init(items);
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(mViews.get(position));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This identity check works because instantiateItem returns the page view itself as its
		// key.
		return view == object;
	}

	public void init(List<ItemGymType> items) {
		int size = items.size();
		// For example, 19 items give the slices 0–8, 8–16 and 16–19, so three pages of 8, 8 and 3
		// items. An empty list gives no pages. Calling init again appends pages after the existing
		// ones.
		for (int i = 0; i < size; i += 8) {
			List<ItemGymType> tmp = items.subList(i, Math.min(i + 8, size));
			View v = getGridChildView(tmp);
			mViews.add(v);
		}
	}

	private View getGridChildView(List<ItemGymType> items) {
		View v = View.inflate(mContext, R.layout.view_gym_main_header_grid, null);
		MeasuredGridView gridView = (MeasuredGridView) v.findViewById(R.id.gv_gym_main_header_types);
		gridView.setAdapter(new AdapterGymMainHeaderTypes(mContext, items));
		gridView.setOnItemClickListener(mListener);
		return v;
	}
}
