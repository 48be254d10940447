/*
 * Shows a horizontally scrolling row of member avatars, with each row child tagged with its user
 * id. setData builds the row. refreshItem queues single-item updates through a Handler, and
 * handleItem then either inserts a new member or rebuilds and moves an existing one. Inserts and
 * moves place online members at index 1 and offline members at the start of the offline group,
 * which mFirstOfflinePosition tracks and every insert or move adjusts. Avatar load results and
 * clicks are passed on to the OnMembershipsChangeListener.
 */
package cn.privatra.app.crm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.widget.roundedimageview.CircularWithShadowImageView;
import cn.privatra.app.crm.model.ItemMembershipLocation;

import java.util.List;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
public class ViewMembershipLocationList extends HorizontalScrollView implements View.OnClickListener {

    // Set by setData; refreshItem drops every update until then.
    private boolean mIsInited;
    // Child index in layMemberships of the first offline item, or -1 when there is none; offline
    // inserts are placed relative to it.
    private int mFirstOfflinePosition;
    private OnMembershipsChangeListener mListener;
    private Context mContext;
    private LinearLayout layMemberships;
    private OnLoadAvatarListener mLoadAvatarListener;
    // Items keyed by userId and filled by makeItemView; handleItem compares updates against these,
    // and onClick and the avatar callbacks look items up here.
    private SparseArray<ItemMembershipLocation> mItems;
    // Avatar views keyed by userId, filled alongside mItems.
    private SparseArray<ImageView> mAvatars;

    public ViewMembershipLocationList(Context context) {
        this(context, null);
    }

    public ViewMembershipLocationList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMembershipLocationList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mContext = getContext();
        mLoadAvatarListener = new OnLoadAvatarListener();
        mItems = new SparseArray<>();
        mAvatars = new SparseArray<>();

        layMemberships = new LinearLayout(mContext);
        // The row is wrap-content wide so the scroll view can scroll it, and it is fixed at 78dp
        // tall.
        addView(layMemberships, LayoutParams.WRAP_CONTENT, ScreenUtils.dip2px(mContext, 78));
        layMemberships.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setOnMembershipsChangeListener(OnMembershipsChangeListener l) {
        mListener = l;
    }

    public void setData(List<ItemMembershipLocation> list) {
        mFirstOfflinePosition = -1;
        // Children are rebuilt in the given list order; only the first offline index is recorded,
        // not enforced.
        layMemberships.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            ItemMembershipLocation item = list.get(i);
            layMemberships.addView(makeItemView(item));

            // 记录第一个 offline 的item的位置
            if (mFirstOfflinePosition == -1 && item.status == ItemMembershipLocation.Status.Offline) {
                mFirstOfflinePosition = i;
            }
        }
        mIsInited = true;
    }

    private final int MSG_REFRESH_ITEM = 1;
    // The no-argument Handler binds to the looper of the thread that creates this view, so
    // handleItem runs on that thread.
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_ITEM) {
                handleItem((ItemMembershipLocation) msg.obj);
            }
        }
    };

    // Queues the update instead of applying it, so updates are handled one by one, in arrival
    // order, on the handler's thread.
    public void refreshItem(ItemMembershipLocation item) {
        if (!mIsInited) return;

        Message msg = new Message();
        msg.what = MSG_REFRESH_ITEM;
        msg.obj = item;
        mHandler.sendMessage(msg);
    }

    private void handleItem(ItemMembershipLocation item) {
        ItemMembershipLocation oldItem = mItems.get(item.userId);
        if (oldItem == null) {
            addItem(item);
        } else {
            // Stale or equal updates are skipped unless the times tie and the status differs.
            // Example: old time 100 Online and new time 100 Offline passes, while a new time of 90
            // returns.
            if (oldItem.updateTime >= item.updateTime && !(oldItem.status != item.status && oldItem.updateTime == item.updateTime))
                return;
            // 数据不一样，则更新之
            for (int i = 0; i < layMemberships.getChildCount(); i++) {
                View view = layMemberships.getChildAt(i);
                int id = (int) view.getTag(R.id.id_view_position_tag);
                if (id == item.userId) {
                    changeItem(i, oldItem, item);
                    break;
                }
            }
        }
    }

    private void addItem(ItemMembershipLocation item) {
        // An online item goes right after the first child, which pushes the offline group one slot
        // to the right.
        if (item.status == ItemMembershipLocation.Status.Online) {
            // 插入到 layMemberships 的下标 1 处
            layMemberships.addView(makeItemView(item), 1);
            if (mFirstOfflinePosition != -1)
                mFirstOfflinePosition++;
        } else if (item.status == ItemMembershipLocation.Status.Offline) {
            // 如果 layMemberships 中没有 offline 数据，则直接 addView
            if (mFirstOfflinePosition == -1) {
                layMemberships.addView(makeItemView(item));
                // mItems already holds the new item here, because makeItemView appended it first.
                mFirstOfflinePosition = mItems.size() - 1;
            } else {
                // Inserting at the offline start makes the new item the first offline one, so the
                // index stays the same.
                layMemberships.addView(makeItemView(item), mFirstOfflinePosition);
            }
        }
    }

    private void changeItem(int i, ItemMembershipLocation oldItem, ItemMembershipLocation newItem) {
        layMemberships.removeViewAt(i);
        if (oldItem.status == ItemMembershipLocation.Status.Offline && newItem.status == ItemMembershipLocation.Status.Online) {
            layMemberships.addView(makeItemView(newItem), 1); // 插入到 layMemberships 的下标 1 处
            // Example: children [X, A online, B offline] with first offline 2. When B goes online,
            // it is removed at 2 and inserted at 1. The index then becomes 3, equal to the 3
            // children, so no offline item remains and it resets to -1.
            if (++mFirstOfflinePosition >= layMemberships.getChildCount())
                mFirstOfflinePosition = -1;
        } else if (oldItem.status == ItemMembershipLocation.Status.Online && newItem.status == ItemMembershipLocation.Status.Offline) {
            // 如果 layMemberships 中没有 offline 数据，则直接 addView
            if (mFirstOfflinePosition == -1) {
                layMemberships.addView(makeItemView(newItem));
                mFirstOfflinePosition = layMemberships.getChildCount() - 1;
            } else {
                // Removing an online child that sits before the offline group shifts that group
                // left by one, hence the pre-decrement. Example: [X, A on, B on, C off] with first
                // offline 3. When A goes offline, removal leaves C at 2, A is inserted at 2, and 2
                // becomes the first offline index.
                layMemberships.addView(makeItemView(newItem), --mFirstOfflinePosition);
            }
        } else {
            // With the status unchanged, the fresh view goes back into its old slot.
            layMemberships.addView(makeItemView(newItem), i);
        }
    }

    private View makeItemView(ItemMembershipLocation item) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_membership_location_avatar, null);
        ViewHolder holder = new ViewHolder(view);

        holder.tvName.setText(item.name);
        setAvatarStatus(holder.ivAvatar, item.status);
        // append replaces an existing entry for the same userId, so an updated item overwrites the
        // old one.
        mItems.append(item.userId, item);
        mAvatars.append(item.userId, holder.ivAvatar);
        view.setTag(R.id.id_view_position_tag, item.userId);
        view.setOnClickListener(this);


        holder.ivAvatar.setTag(R.id.id_view_position_tag, item.userId);
        // With no avatar URL the listener gets the view at once. Otherwise OnLoadAvatarListener
        // hands it over when loading ends, whether it succeeds or fails.
        if (!TextUtils.isEmpty(item.avatar)) {
            ImageUtils.loadImage(mContext, item.avatar, holder.ivAvatar, R.drawable.default_avatar, false, mLoadAvatarListener);
        } else {
            if (mListener != null) mListener.addItem(item, holder.ivAvatar);
        }

        return view;
    }

    // Sets border and shadow colour by status. Offline uses a zero-alpha shadow colour, so no
    // shadow shows, and statuses not listed leave the view unchanged.
    public static void setAvatarStatus(CircularWithShadowImageView ivAvatar, ItemMembershipLocation.Status status) {
        switch (status) {
            case Mine:
                ivAvatar.setBorderColor(Color.parseColor("#1984e8"));
                ivAvatar.setShadowColor(Color.parseColor("#1984e8"));
                ivAvatar.setShadowRadius(10.0F);
                break;
            case Online:
                ivAvatar.setBorderColor(Color.parseColor("#5fab2c"));
                ivAvatar.setShadowColor(Color.parseColor("#5fab2c"));
                ivAvatar.setShadowRadius(10.0F);
                break;
            case Offline:
                ivAvatar.setBorderColor(Color.parseColor("#a2a2a2"));
                ivAvatar.setShadowColor(Color.parseColor("#00a2a2a2"));
                ivAvatar.setShadowRadius(10.0F);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The tag holds the userId set in makeItemView.
        int id = (int) v.getTag(R.id.id_view_position_tag);
        ItemMembershipLocation item = mItems.get(id);
        if (mListener != null) mListener.onItemClick(item);
    }


    // 头像列表项的视图持有者
    class ViewHolder {
        CircularWithShadowImageView ivAvatar;
        TextView tvName;

        /**
         * Looks up the avatar and name views in the inflated item layout.
         */
        public ViewHolder(View view) {
            ivAvatar = (CircularWithShadowImageView) view.findViewById(R.id.iv_membership_location_item_avatar);
            tvName = (TextView) view.findViewById(R.id.tv_membership_location_mine_info_window_name);
        }
    }

    // Both callbacks hand the avatar view to the listener, using its userId tag to find the item;
    // views with no matching item are ignored.
    private class OnLoadAvatarListener implements ImageUtils.OnLoadImageListener {

        @Override
        public void onSuccess(ImageView imageView, String urls) {
            int id = (int) imageView.getTag(R.id.id_view_position_tag);
            ItemMembershipLocation item = mItems.get(id);
            if (item != null && mListener != null)
                mListener.addItem(item, imageView);
        }

        @Override
        public void onError(ImageView imageView, String urls, int error_type) {
            int id = (int) imageView.getTag(R.id.id_view_position_tag);
            ItemMembershipLocation item = mItems.get(id);
            if (item != null && mListener != null)
                mListener.addItem(item, imageView);
        }
    }

    // Receives avatar views after loading ends or when there is no URL, and receives each tapped
    // item.
    public interface OnMembershipsChangeListener {
        void addItem(ItemMembershipLocation item, ImageView imageView);

        void onItemClick(ItemMembershipLocation item);
    }
}
