/*
 * Binds moments posts into ListView rows and handles taps on their parts. Each row view is reused
 * through a Holder kept in its tag. The image grid and comment lines reuse existing child views,
 * add new ones and trim leftovers. The click listeners are single shared instances that read the
 * row position back from view tags set in getView. Each row has a like/comment menu that slides
 * open by animating its width. Only one menu is open at a time, tracked by mExpandedPosition,
 * mExpandedView and the item's isExpanded flag. Like and comment taps go to IMomentsItemListener,
 * then the menu closes.
 */
package cn.privatra.app.moments.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.activity.ActivityCoachDetail;
import cn.privatra.app.common.activity.ActivityImageViewer;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.home.activity.ActivityDiary;
import cn.privatra.app.im.utils.IMEmojUtils;
import cn.privatra.app.moments.model.ItemMoments;
import cn.privatra.app.moments.model.ItemMomentsUrl;
import cn.privatra.app.moments.view.CollapsableTextView;

import java.util.ArrayList;
import java.util.List;

public class AdapterMomentsList extends BaseAdapter {

    private Activity mActivity;
    private List<ItemMoments> mItems;
    private ListView mListView;
    private OnOverSizeChangedListener mTextOversizeChangedListener;
    private OnExpandClickListener mExpandBtnListener;
    private OnImageClickListener mOnImageClick;
    private OnAvatarClickListener mOnAvatarClick;
    private OnUrlClickListener mOnUrlClick;
    private OnMenuClickListener mOnMenuClick;
    private OnMenuLeftClickListener mOnMenuLeftClick;
    private OnMenuRightClickListener mOnMenuRightClick;

    /**
     * Receives like and comment taps as adapter positions; the like/unlike state change itself is
     * left to it.
     */
    private IMomentsItemListener mMenuListener;
    /**
     * Set when a toggle begins and cleared when its animation ends; while it is true, menu taps
     * are ignored.
     */
    private boolean mIsExpanding;
    /**
     * Row view captured when its menu was opened; shrinkAllMenu animates this view closed.
     */
    private View mExpandedView;
    /**
     * Adapter position of the open menu, or -1 when no menu is open.
     */
    private int mExpandedPosition = -1;

    /**
     * Every listener is created once and shared by all rows, because each one finds its row from a
     * position tag instead of holding it.
     */
    public AdapterMomentsList(Activity activity, IMomentsItemListener menuListener) {
        mActivity = activity;
        mTextOversizeChangedListener = new OnOverSizeChangedListener();
        mExpandBtnListener = new OnExpandClickListener();
        mOnImageClick = new OnImageClickListener();
        mOnAvatarClick = new OnAvatarClickListener();
        mOnUrlClick = new OnUrlClickListener();
        mOnMenuClick = new OnMenuClickListener();
        mOnMenuLeftClick = new OnMenuLeftClickListener();
        mOnMenuRightClick = new OnMenuRightClickListener();
        mMenuListener = menuListener;
        mItems = new ArrayList<>();
    }

    /**
     * Must be called before any menu tap, because OnMenuClickListener passes mListView on to read
     * its visible range, headers and children.
     */
    public void setListView(ListView listView) {
        mListView = listView;
        mListView.setAdapter(this);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMoments getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever items are removed or replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A row is inflated and its views looked up only when ListView has no recycled view to
        // offer; otherwise the Holder stored in the tag is reused.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_moments, null);
            holder = new Holder();

            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_moments_item_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_moments_item_name);
            holder.ivCoach = (ImageView) convertView.findViewById(R.id.iv_moments_item_coach);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_moments_item_time);
            holder.tvContent = (CollapsableTextView) convertView.findViewById(R.id.tv_moments_item_content);
            holder.tvExpand = (TextView) convertView.findViewById(R.id.tv_moments_item_text_expand_btn);
            holder.layImageDivide = convertView.findViewById(R.id.lay_moments_item_image_divide);
            holder.layImages = (FlowLayout) convertView.findViewById(R.id.lay_moments_item_images);
            holder.layUrlDivide = convertView.findViewById(R.id.lay_moments_item_url_divide);
            holder.layUrl = convertView.findViewById(R.id.lay_moments_item_url);
            holder.ivUrl = (ImageView) convertView.findViewById(R.id.iv_moments_item_url);
            holder.tvUrl = (TextView) convertView.findViewById(R.id.tv_moments_item_url);
            holder.tvUpCount = (TextView) convertView.findViewById(R.id.tv_moments_item_like);
            holder.tvCommentCount = (TextView) convertView.findViewById(R.id.tv_moments_item_comment);
            holder.ivMenu = convertView.findViewById(R.id.iv_moments_item_menu);
            holder.layMenu = convertView.findViewById(R.id.lay_moments_item_menu);
            holder.layMenuLeft = convertView.findViewById(R.id.lay_moments_item_menu_left);
            holder.ivMenuLeft = (ImageView) convertView.findViewById(R.id.iv_moments_item_menu_left);
            holder.tvMenuLeft = (TextView) convertView.findViewById(R.id.tv_moments_item_menu_left);
            holder.layMenuRight = convertView.findViewById(R.id.lay_moments_item_menu_right);
            holder.layComment = convertView.findViewById(R.id.lay_moments_item_comments);
            holder.layCommentItems = (LinearLayout) convertView.findViewById(R.id.lay_moments_item_comments_items);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ItemMoments itemData = getItem(position);

        //头像、名字
        ImageUtils.loadImage(mActivity, itemData.user.avatar, holder.ivAvatar, R.drawable.default_avatar);
        // Position tags are rewritten on every bind, so a recycled view always reports the row it
        // currently shows.
        holder.ivAvatar.setTag(R.id.id_view_position_tag, position);
        holder.ivAvatar.setOnClickListener(mOnAvatarClick);
        holder.tvName.setText(itemData.user.name);
        holder.tvName.setTag(R.id.id_view_position_tag, position);
        holder.tvName.setOnClickListener(mOnAvatarClick);
        // Role 1 shows the coach badge and any other value hides it; both branches are needed
        // because a recycled row may still show the badge.
        if (itemData.user.role == 1) {
            holder.ivCoach.setVisibility(View.VISIBLE);
        } else {
            holder.ivCoach.setVisibility(View.GONE);
        }

        //发布时间
        holder.tvTime.setText(ItemMoments.formatDateForMoments(mActivity, itemData.publishTime));

        //设置文本内容
        if (TextUtils.isEmpty(itemData.content)) {
            holder.tvContent.setOnOverLineChangedListener(null);
            holder.tvContent.setVisibility(View.GONE);
            holder.tvExpand.setVisibility(View.GONE);
        } else {
            holder.tvContent.setVisibility(View.VISIBLE);
            // The listener is attached before setCheckText, which gets a 6-line limit, the
            // position and the expand button as sender. OnOverSizeChangedListener casts that
            // sender back to a TextView.
            holder.tvContent.setOnOverLineChangedListener(mTextOversizeChangedListener);
            holder.tvContent.setCheckText(itemData.content, 6, position, holder.tvExpand);
            holder.tvExpand.setTag(R.id.id_view_position_tag, position);
            // The expand button carries two tags: the keyed one with the position and the plain
            // one with the content view. OnExpandClickListener reads both.
            holder.tvExpand.setTag(holder.tvContent);
            holder.tvExpand.setOnClickListener(mExpandBtnListener);
        }

        //设置图片
        if (itemData.images.size() == 0) {
            // With no images, the children are removed and both the grid and its divider are
            // hidden.
            holder.layImages.removeAllViews();
            holder.layImages.setVisibility(View.GONE);
            holder.layImageDivide.setVisibility(View.GONE);
        } else {
            // The divider above the images shows only when there is text above them.
            if (TextUtils.isEmpty(itemData.content)) {
                holder.layImageDivide.setVisibility(View.GONE);
            } else {
                holder.layImageDivide.setVisibility(View.VISIBLE);
            }
            holder.layImages.setVisibility(View.VISIBLE);
            int margin = ScreenUtils.dip2px(mActivity, 5f);
            for (int i = 0; i < itemData.images.size(); i++) {
                // On the last pass, children left over from a recycled row with more images are
                // removed from the end. For example, 3 images with 5 children gives removeViews(3,
                // 2).
                if (i == itemData.images.size() - 1 && itemData.images.size() < holder.layImages.getChildCount()) {
                    holder.layImages.removeViews(itemData.images.size(), holder.layImages.getChildCount() - itemData.images.size());
                }
                ImageView view;
                // Existing children are reused in order; a new ImageView with center crop is added
                // only when the grid runs short.
                if (i < holder.layImages.getChildCount()) {
                    view = (ImageView) holder.layImages.getChildAt(i);
                } else {
                    view = new ImageView(mActivity);
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.layImages.addView(view);
                }
                FlowLayout.LayoutParams params = (FlowLayout.LayoutParams) view.getLayoutParams();
                // A single image is sized from its stored dimensions. If either dimension is 0, it
                // becomes a square a fifth of the screen wide: on a 1080px screen, 216x216.
                if (itemData.images.size() == 1) {
                    int screenWidth = ScreenUtils.getScreenWidth(mActivity);
                    if (itemData.imageWidth * itemData.imageHeight == 0) {
                        itemData.imageWidth = screenWidth / 5;
                        itemData.imageHeight = itemData.imageWidth;
                    }
                    // A system image is scaled so its shorter side is a fifth of the screen width.
                    // For 1080px and 400x800, the height becomes 216*800/400=432 and the width
                    // 216. The result is written back into itemData, and a later bind yields the
                    // same 216x432.
                    if (itemData.isSystemImage) {
                        if (itemData.imageHeight > itemData.imageWidth) {
                            itemData.imageHeight = (screenWidth / 5) * itemData.imageHeight / itemData.imageWidth;
                            itemData.imageWidth = screenWidth / 5;
                        } else {
                            itemData.imageWidth = (screenWidth / 5) * itemData.imageWidth / itemData.imageHeight;
                            itemData.imageHeight = screenWidth / 5;
                        }
                    }
                    // The size is passed to ImageUtils.resizeView with four limits built from half
                    // and a fifth of the screen width, in the order that helper takes them.
                    ImageUtils.resizeView(view, itemData.imageWidth, itemData.imageHeight, new int[]{screenWidth / 2, screenWidth / 5, screenWidth / 2, screenWidth / 5});
                } else {
                    // With several images, each tile is a square 20% of the screen width, e.g.
                    // 216x216 on a 1080px screen.
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    params.height = (int) (ScreenUtils.getScreenWidth(mActivity) * 0.2);
                    params.width = (int) (params.height * 1.0);
                }
                // Tiles at index 0–2 get only a right margin; from index 3 on they also get a 5dp
                // top margin.
                if (i < 3) {
                    params.setMargins(0, 0, margin, 0);
                } else {
                    params.setMargins(0, margin, margin, 0);
                }
                ImageUtils.loadImage(mActivity, itemData.images.get(i), view, R.drawable.default_img);
                // The tag is a String such as "4split2" (row 4, image 2), split apart again by
                // OnImageClickListener.
                view.setTag(R.id.id_view_position_tag, position + "split" + i);
                view.setOnClickListener(mOnImageClick);
            }
        }

        //设置URL
        if (itemData.urlData == null) {
            holder.layUrl.setVisibility(View.GONE);
            holder.layUrlDivide.setVisibility(View.GONE);
        } else {
            // The divider above the link card shows only if text or images sit above it.
            if (TextUtils.isEmpty(itemData.content) && itemData.images.size() == 0) {
                holder.layUrlDivide.setVisibility(View.GONE);
            } else {
                holder.layUrlDivide.setVisibility(View.VISIBLE);
            }
            holder.layUrl.setVisibility(View.VISIBLE);
            holder.tvUrl.setText(itemData.urlData.title);
            ImageUtils.loadImage(mActivity, itemData.urlData.cover, holder.ivUrl, R.drawable.default_img);
            holder.layUrl.setTag(R.id.id_view_position_tag, position);
            holder.layUrl.setOnClickListener(mOnUrlClick);
        }

        //设置评论、点赞数
        holder.tvCommentCount.setText(String.format("%s %s", itemData.commentCount, mActivity.getString(R.string.txt_moments_item_comment)));
        holder.tvUpCount.setText(String.format("%s %s", itemData.upCount, mActivity.getString(R.string.txt_moments_item_like)));

        //评论内容
        if (itemData.comments.size() == 0) {
            holder.layComment.setVisibility(View.GONE);
            holder.layCommentItems.removeAllViews();
        } else {
            holder.layComment.setVisibility(View.VISIBLE);
            for (int i = 0; i < itemData.comments.size(); i++) {
                // The same trimming as for images drops leftover comment lines from a recycled
                // row.
                if (i == itemData.comments.size() - 1 && itemData.comments.size() < holder.layCommentItems.getChildCount()) {
                    holder.layCommentItems.removeViews(itemData.comments.size(), holder.layCommentItems.getChildCount() - itemData.comments.size());
                }
                View view;
                if (i < holder.layCommentItems.getChildCount()) {
                    view = holder.layCommentItems.getChildAt(i);
                } else {
                    view = View.inflate(mActivity, R.layout.item_moments_item_comment, null);
                    holder.layCommentItems.addView(view);
                }
                ((TextView) view.findViewById(R.id.tv_moments_item_comment_name)).setText(String.format("%s: ", itemData.comments.get(i).user.name));
                ((TextView) view.findViewById(R.id.tv_moments_item_comment_content)).setText(IMEmojUtils.getSmiledText(itemData.comments.get(i).content));
            }
        }
        holder.ivMenu.setTag(R.id.id_view_position_tag, position);
        holder.ivMenu.setOnClickListener(mOnMenuClick);
        // The menu width is restored from the item's isExpanded flag because rows are recycled.
        // Open is 180.5dp, matching the animator's full width, and closed is 0.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.layMenu.getLayoutParams();
        if (itemData.isExpanded) //Need to expand
        {
            params.width = ScreenUtils.dip2px(mActivity, 180.5f);
        } else {
            params.width = 0;
        }
        holder.layMenu.setLayoutParams(params);
        // hasUp 1 shows the liked icon and label; any other value shows the plain like state.
        if (itemData.hasUp == 1) {
            holder.ivMenuLeft.setImageResource(R.drawable.ic_moments_item_menu_like_press);
            holder.tvMenuLeft.setText(R.string.txt_moments_item_liked);
        } else {
            holder.ivMenuLeft.setImageResource(R.drawable.ic_moments_item_menu_like_normal);
            holder.tvMenuLeft.setText(R.string.txt_moments_item_like);
        }
        holder.layMenuLeft.setTag(R.id.id_view_position_tag, position);
        holder.layMenuRight.setTag(R.id.id_view_position_tag, position);
        holder.layMenuLeft.setOnClickListener(mOnMenuLeftClick);
        holder.layMenuRight.setOnClickListener(mOnMenuRightClick);

        return convertView;
    }

    /**
     * Toggles one row's menu. Stale positions and taps during a running animation are ignored.
     * Tapping the open row closes it. Otherwise any open menu is closed and the tapped one opened,
     * so at most one stays open.
     */
    private void changeItemMenuStatus(ListView parent, View view, int positionClicked) {
        if (positionClicked >= getCount()) {
            return;
        }
        if (mIsExpanding) {
            return;
        }
        // Set before any animator starts, so a second tap arriving before onAnimationStart is
        // already rejected.
        mIsExpanding = true;
        if (positionClicked == mExpandedPosition) {
            //需要收缩
            changeItemMenuStatus(view, false);
            mExpandedView = null;
            getItem(positionClicked).isExpanded = false;
            mExpandedPosition = -1;
        } else {
            //需要展开
            if (mExpandedPosition != -1) {
                // List positions include headers, so they are converted to adapter positions. With
                // 1 header, first visible 3 and expanded 4, the check is 2 <= 4 and the child
                // index is 4+1-3=2. An offscreen row is not animated.
                if (parent.getFirstVisiblePosition() - parent.getHeaderViewsCount() <= mExpandedPosition && mExpandedPosition <= parent.getLastVisiblePosition() - parent.getHeaderViewsCount()) {
                    changeItemMenuStatus(parent.getChildAt(mExpandedPosition + parent.getHeaderViewsCount() - parent.getFirstVisiblePosition()), false);
                }
                // The flag is cleared even for an offscreen row, so its next getView binds it
                // closed.
                getItem(mExpandedPosition).isExpanded = false;
            }
            changeItemMenuStatus(view, true);
            mExpandedPosition = positionClicked;
            mExpandedView = view;
            getItem(positionClicked).isExpanded = true;
        }
    }

    /**
     * Animates the open menu closed and clears the tracking state; it does nothing when no menu is
     * open.
     */
    public void shrinkAllMenu() {
        if (mExpandedView != null) {
            changeItemMenuStatus(mExpandedView, false);
            mExpandedView = null;
            getItem(mExpandedPosition).isExpanded = false;
            mExpandedPosition = -1;
        }
    }

    /**
     * Animates the menu layout in the given view between 0 and 180.5dp over 200ms, setting its
     * width on each frame. At value 0.5 the width is half of dip2px(180.5).
     */
    private void changeItemMenuStatus(View view, boolean isExpand) {
        final View layMenu = view.findViewById(R.id.lay_moments_item_menu);
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(200);
        if (isExpand) { //展开
            animator.setFloatValues(0f, 1f);
        } else { //收缩
            animator.setFloatValues(1f, 0f);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mIsExpanding = true;
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the flag here is the only place new menu toggles are allowed again.
                mIsExpanding = false;
                super.onAnimationEnd(animation);
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = layMenu.getLayoutParams();
                params.width = (int) (ScreenUtils.dip2px(mActivity, 180.5f) * value);
                layMenu.setLayoutParams(params);
            }
        });
        animator.start();
    }

    //2 检测是否超出最大可显示文本长度
    private class OnOverSizeChangedListener implements CollapsableTextView.OnOverSizeChangedListener {

        /**
         * The first report for an item decides isTextExpandable and caches it in the item. Later
         * reports for that item, after it is rebound, use the cached value and ignore isOverSize.
         * A position past the end, from a callback after the data shrank, is ignored.
         */
        @Override
        public void onChanged(boolean isOverSize, int position, Object sender) {
            if (sender != null) {
                if (position >= getCount()) {
                    return;
                }
                TextView tvExpand = (TextView) sender;
                ItemMoments itemData = getItem(position);
                if (itemData.isCheckedTextLength) {
                    if (itemData.isTextExpandable) {
                        tvExpand.setVisibility(View.VISIBLE);
                    } else {
                        tvExpand.setVisibility(View.GONE);
                    }
                } else {
                    itemData.isCheckedTextLength = true;
                    if (isOverSize) {
                        itemData.isTextExpandable = true;
                        tvExpand.setVisibility(View.VISIBLE);
                    } else {
                        itemData.isTextExpandable = false;
                        tvExpand.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    //3 展开、收缩文本
    private class OnExpandClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The plain tag holds the CollapsableTextView set in getView; the keyed tag holds the
            // row position.
            CollapsableTextView tvContent = (CollapsableTextView) view.getTag();
            int position = (int) view.getTag(R.id.id_view_position_tag);
            ItemMoments itemData = getItem(position);
            // The expanded state lives on the item; the button label switches to the opposite
            // action.
            if (itemData.isTextExpanded) {
                tvContent.collapse();
                ((TextView) view).setText(R.string.txt_moments_item_expand);
                itemData.isTextExpanded = false;
            } else {
                //展开
                tvContent.expand();
                ((TextView) view).setText(R.string.txt_moments_item_collapse);
                itemData.isTextExpanded = true;
            }
        }
    }

    private class OnImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A tag like "4split2" gives row 4 and image 2, so the viewer opens on the third image
            // of row 4's list.
            String idInnerPosition = (String) view.getTag(R.id.id_view_position_tag);
            int outterPosition = Integer.parseInt(idInnerPosition.split("split")[0]);
            int innerPosition = Integer.parseInt(idInnerPosition.split("split")[1]);
            ActivityImageViewer.redirectToActivity(mActivity, getItem(outterPosition).images, innerPosition);
        }
    }

    private class OnAvatarClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag(R.id.id_view_position_tag);
            ItemMoments itemData = getItem(position);
            // A user id of 0 means no user data, so only a toast is shown. A nonzero coachId opens
            // the coach card; otherwise the user's diary opens.
            if (itemData.user.id == 0) {
                ToastUtils.show(R.string.toast_moments_item_cannot_get_user_data);
                return;
            }
            if (itemData.user.coachId != 0)//教练卡片
            {
                ActivityCoachDetail.redirectToActivity(mActivity, itemData.user.coachId);
            } else {
                ActivityDiary.redirectToActivity(mActivity, getItem(position).user.id);
            }
        }
    }

    private class OnUrlClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag(R.id.id_view_position_tag);
            // The link is opened with its title and cover, and only if the item still has URL
            // data.
            ItemMomentsUrl urlData = getItem(position).urlData;
            if (urlData != null) {
                ActivityWeb.redirectToActivityWithShareImage(mActivity, urlData.url, urlData.title, urlData.cover);
            }
        }
    }

    private class OnMenuClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            // The button's parent is treated as the row view; changeItemMenuStatus looks up
            // lay_moments_item_menu inside it, so the button and the menu must share that parent.
            View view = (View) v.getParent();
            changeItemMenuStatus(mListView, view, position);
        }
    }

    private class OnMenuLeftClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag(R.id.id_view_position_tag);
            // The button is flipped at once from the current hasUp, but hasUp itself is not
            // changed here.
            if (getItem(position).hasUp == 0) { //进行点赞
                ((ImageView) view.findViewById(R.id.iv_moments_item_menu_left)).setImageResource(R.drawable.ic_moments_item_menu_like_press);
                ((TextView) view.findViewById(R.id.tv_moments_item_menu_left)).setText(R.string.txt_moments_item_liked);
            } else { //取消点赞
                ((ImageView) view.findViewById(R.id.iv_moments_item_menu_left)).setImageResource(R.drawable.ic_moments_item_menu_like_normal);
                ((TextView) view.findViewById(R.id.tv_moments_item_menu_left)).setText(R.string.txt_moments_item_like);
            }
            // The listener is told first, then the menu closes with an animation.
            mMenuListener.onClickLikeBtn(position);
            shrinkAllMenu();
        }
    }

    private class OnMenuRightClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag(R.id.id_view_position_tag);
            mMenuListener.onClickCommentBtn(position);
            shrinkAllMenu();
        }
    }

    /**
     * The open-menu state is reset while the old list is still in place, so the flag is cleared on
     * the old item. The given items then replace the current ones.
     */
    public void notifyDataSetChanged(List<ItemMoments> list) {
        resetExpandedMenu();
        mItems.clear();
        mItems.addAll(list);
        this.notifyDataSetChanged();
    }

    /**
     * A null or empty page is ignored. Appending leaves existing positions unchanged, so an open
     * menu stays tracked.
     */
    public void notifyDataSetChangedLoadMore(List<ItemMoments> list) {
        if (list != null && list.size() > 0) {
            mItems.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Searches from the end for an item with this id and removes only the first match found. The
     * menu state is reset because later positions shift.
     */
    public void remove(int id) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).id == id) {
                resetExpandedMenu();
                mItems.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Clears the open-menu state without animating. The bounds check skips the flag when the
     * position is past the end of the list.
     */
    private void resetExpandedMenu() {
        if (mExpandedPosition != -1 && mExpandedPosition < mItems.size()) {
            mItems.get(mExpandedPosition).isExpanded = false;
        }
        mExpandedPosition = -1;
        mExpandedView = null;
    }

    /**
     * View references looked up once per inflated row and reused on every rebind.
     */
    public static class Holder {
        ImageView ivAvatar;
        TextView tvName;
        ImageView ivCoach;
        TextView tvTime;
        CollapsableTextView tvContent;
        TextView tvExpand;
        View layImageDivide;
        FlowLayout layImages;
        View layUrlDivide;
        View layUrl;
        ImageView ivUrl;
        TextView tvUrl;
        TextView tvUpCount;
        TextView tvCommentCount;
        View ivMenu;
        View layMenu;
        View layMenuLeft;
        ImageView ivMenuLeft;
        TextView tvMenuLeft;
        View layMenuRight;
        View layComment;
        LinearLayout layCommentItems;
    }

    /**
     * Callbacks for the row menu's like and comment buttons, given the adapter position.
     */
    public interface IMomentsItemListener {
        void onClickLikeBtn(int position);

        void onClickCommentBtn(int position);
    }
}
