/*
 * Shows goods in a two-column grid inside a RecyclerView adapter whose superclass receives the
 * load-more listener. Each real item is view type 0 and is sized from the screen width, with
 * image, name and price. notifyData replaces the list, notifyDataSetChangedMore appends to it, and
 * tapping an item opens its detail page using the store id given at construction.
 */
package cn.privatra.app.mall.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.recyvlerview.AdapterFooterRecyclerView;
import cn.privatra.app.mall.activity.ActivityMallGoodsDetail;
import cn.privatra.app.mall.model.ItemGoods;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表Adapter
 */
public class AdapterMallGoodsList extends AdapterFooterRecyclerView {
	private Context mContext;
	private OnGoodsListItemListener mItemListener;
	private List<ItemGoods> mItems;
	private int mStoreId;

	public AdapterMallGoodsList(Context context, OnLoadMoreListener onLoadMoreListener, int storeId) {
		super(context, onLoadMoreListener);
		mContext = context;
		this.mStoreId = storeId;
		this.mItems = new ArrayList<>();
		mItemListener = new OnGoodsListItemListener();
	}

	/**
	 * Every real item is type 0, which lets the create and bind methods tell it apart from any
	 * other type the superclass produces.
	 */
	@Override
	public int getRealItemViewType(int position) {
		return 0;
	}

	@Override
	public int getRealItemCount() {
		return mItems.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			return new GoodsListGridHolder(View.inflate(mContext, R.layout.item_mall_goods_list, null));
		} else {
			return super.onCreateViewHolder(parent, viewType);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only type 0 rows are filled here, while super.onBindViewHolder runs for every position.
		if (getItemViewType(position) == 0) {
			ItemGoods data = mItems.get(position);
			GoodsListGridHolder holder2 = (GoodsListGridHolder) holder;
			ImageUtils.loadImage(mContext, data.goodsImgUrl, holder2.ivGoodsListOne, R.drawable.default_img);
			holder2.tvGoodsListOneName.setText(data.goodsName);
			holder2.tvGoodsListOnePrice.setText(
					String.format("¥%s", new DecimalFormat("#.##").format(data.goodsPrice)));
			holder2.lyGoodsListItem.setTag(position);
			holder2.lyGoodsListItem.setOnClickListener(mItemListener);

			LinearLayout.LayoutParams allItemlayoutParams = (LinearLayout.LayoutParams) holder2.lyAllItem.getLayoutParams();
			// Each cell is half the screen wide and 1.22 times as tall as it is wide, e.g. 1080 px
			// gives 540 × 658.
			allItemlayoutParams.width = ScreenUtils.getScreenWidth(mContext) / 2;
			allItemlayoutParams.height = (int) (allItemlayoutParams.width * 1.22f);
			holder2.lyAllItem.setLayoutParams(allItemlayoutParams);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder2.lyGoodsListItem.getLayoutParams();
			int leftMargin = ScreenUtils.dip2px(mContext, 3f);
			// Even positions form the left column and odd positions the right column. The outer
			// edge gets the full margin and the inner edge gets half, so the two halves meet in
			// one full gap. Positions 0 and 1 form the first row and get no top margin. Integer
			// division rounds an odd margin's half down.
			if (position % 2 == 0) {
				if (position == 0) {
					params.setMargins(leftMargin, 0, leftMargin / 2, leftMargin / 2);
				} else {
					params.setMargins(leftMargin, leftMargin / 2, leftMargin / 2, leftMargin / 2);
				}
			} else {
				if (position == 1) {
					params.setMargins(leftMargin / 2, 0, leftMargin, leftMargin / 2);
				} else {
					params.setMargins(leftMargin / 2, leftMargin / 2, leftMargin, leftMargin / 2);
				}
			}
			holder2.lyGoodsListItem.setLayoutParams(params);

			LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) holder2.ivGoodsListOne.getLayoutParams();
			// The image is 0.5 × 0.82 of the screen width, and its height, width * 2 / 2, equals
			// that width, e.g. 1080 px gives 442 × 442.
			params1.width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.5f * 0.82f);
			params1.height = params1.width * 2 / 2;
			holder2.ivGoodsListOne.setLayoutParams(params1);
		}
		super.onBindViewHolder(holder, position);
	}

	private class GoodsListGridHolder extends RecyclerView.ViewHolder {
		LinearLayout lyAllItem;

		LinearLayout lyGoodsListItem;
		ImageView ivGoodsListOne;
		TextView tvGoodsListOneName;
		TextView tvGoodsListOnePrice;

		GoodsListGridHolder(View view) {
			super(view);
			lyAllItem = (LinearLayout) view.findViewById(R.id.ly_all_item);
			lyGoodsListItem = (LinearLayout) view.findViewById(R.id.ly_goods_list_item);
			ivGoodsListOne = (ImageView) view.findViewById(R.id.iv_goods_list_one);
			tvGoodsListOneName = (TextView) view.findViewById(R.id.tv_goods_list_one_name);
			tvGoodsListOnePrice = (TextView) view.findViewById(R.id.tv_goods_list_one_price);
		}
	}

	private class OnGoodsListItemListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reads the position stored as the item view's tag at bind time.
			int position = (int) v.getTag();
			ItemGoods data = mItems.get(position);
			ActivityMallGoodsDetail.redirectToActivity(mContext, mStoreId, data.goodsId);
		}
	}

	/**
	 * Clears the adapter's own list and copies the new items into it, so the caller's list is not
	 * kept.
	 */
	public void notifyData(List<ItemGoods> items) {
		mItems.clear();
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * Appends a further page after the current items and refreshes the whole list.
	 */
	public void notifyDataSetChangedMore(List<ItemGoods> items) {
		mItems.addAll(items);
		notifyDataSetChanged();
	}
}
