/*
 * Keeps a list of child views, each at full width with a fixed height and placed vertically by its
 * top margin. An item is added once and then only moved. Removal drops it from the list at once
 * but detaches the view in a posted runnable.
 */
package cn.privatra.app.order.view.schedulescrollview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class DraggableRelativeLayout extends RelativeLayout {
    protected List<View> mItemViews;
    private int mMainHeight;

    public DraggableRelativeLayout(Context context) {
        super(context);
        initContainer();
    }

    protected void initContainer() {
        mItemViews = new ArrayList<View>();
    }

    /**
     * Requests layout only when the height changes, so a first call with 0 does nothing. The
     * layout must already have a parent, or getLayoutParams has nothing to return.
     */
    protected void changeContainerHeight(int mainHeight) {
        if (mMainHeight != mainHeight) {
            mMainHeight = mainHeight;
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = mainHeight;
            setLayoutParams(params);
        }
    }

    public void addOrMoveItem(final View view, int topMargin, int height) {
        if (!mItemViews.contains(view)) {
            addItem(view, height);
        }
        // The cast works because addView here gave the child RelativeLayout params. For an
        // existing item, the height argument is not applied.
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.topMargin = topMargin;
        view.setLayoutParams(params);
    }

    protected void addItem(final View view, int height) {
        mItemViews.add(view);
        addView(view, LayoutParams.MATCH_PARENT, height);
    }

    public void removeItem(final View view) {
        if (mItemViews.contains(view)) {
            mItemViews.remove(view);
            post(new Runnable() {
                @Override
                public void run() {
                    removeView(view);
                }
            });
        }
    }

    public void clearItems() {
        if(mItemViews == null){
            return;
        }
        // Walks backwards because each removeItem shrinks the list.
        for (int i = mItemViews.size() - 1; i >= 0; --i) {
            removeItem(mItemViews.get(i));
        }
    }
}
