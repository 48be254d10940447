/*
 * Feeds a ListView that shows one plan day as a flat list of four row kinds: stage headers,
 * actions, an add-action row and an add-stage row, each with its own layout. The rows come from a
 * private copy of the caller's list, and notifyDataSetChanged(List) swaps that copy's contents.
 * Action rows show the name, a gray difficulty icon, an icon loaded through ImageUtils, a repeat
 * count, a number with its unit, and a rest time. Stage and action rows carry a delete button.
 * After a confirm dialog, that button reports the row's stage and action indices to the
 * IMakePlanDayDeleteRow callback, which does the removal.
 */
package cn.privatra.app.plan.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.widget.roundedimageview.RoundedImageView;
import cn.privatra.app.plan.model.ItemMakePlanDayRow;

import java.util.ArrayList;
import java.util.List;

public class AdapterMakePlanDay extends BaseAdapter {
    private Activity mActivity;
    private List<ItemMakePlanDayRow> mItems;
    /**
     * One listener per row kind is shared by all rows; it finds its row through the position
     * stored in the delete view's tag.
     */
    private View.OnClickListener mOnDeleteStageBtnClick;
    private View.OnClickListener mOnDeleteActionBtnClick;
    private IMakePlanDayDeleteRow mOnDelete;

    public AdapterMakePlanDay(Activity activity, List<ItemMakePlanDayRow> list, IMakePlanDayDeleteRow onDelete) {
        mActivity = activity;
        // Copying the list keeps later edits to the caller's list out of the adapter until they
        // arrive through notifyDataSetChanged(List).
        mItems = new ArrayList<>(list);
        mOnDeleteActionBtnClick = new OnDeleteActionBtnClickListener();
        mOnDeleteStageBtnClick = new OnDeleteStageBtnClickListener();
        mOnDelete = onDelete;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's type field chooses the layout and must stay between 0 and getViewTypeCount() -
        // 1 for ListView's recycling to work.
        return getItem(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // There is one type per row kind. ListView therefore only recycles a view into a row of
        // the same type, so each tag cast below finds the holder class it expects.
        return 4;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ItemMakePlanDayRow getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the model's actionId instead of the position, unlike the week/day adapter.
        return getItem(position).actionId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        HolderStage holderStage = null;
        HolderAction holderAction = null;
        // View types: 0 = stage, 1 = action, 2 = add action, 3 = add stage
        if (convertView == null) {
            switch (getItemViewType(position)) {
                case ItemMakePlanDayRow.TYPE_STAGE:
                    holderStage = new HolderStage();
                    view = View.inflate(mActivity, R.layout.item_make_plan_day_row_stage, null);
                    holderStage.tvStage = (TextView) view.findViewById(R.id.tv_make_plan_day_row_stage);
                    holderStage.layDeleteStage = view.findViewById(R.id.lay_make_plan_day_row_stage_delete);
                    view.setTag(holderStage);
                    break;
                case ItemMakePlanDayRow.TYPE_ACTION:
                    holderAction = new HolderAction();
                    view = View.inflate(mActivity, R.layout.item_make_plan_day_row_action, null);
                    holderAction.ivAction = (RoundedImageView) view.findViewById(R.id.iv_make_plan_day_row);
                    holderAction.tvAction = (TextView) view.findViewById(R.id.tv_make_plan_day_row_title);
                    holderAction.ivDifficulty = (ImageView) view.findViewById(R.id.iv_make_plan_day_row_difficulty);
                    holderAction.tvRepeat = (TextView) view.findViewById(R.id.tv_make_plan_day_row_repeat);
                    holderAction.tvNumber = (TextView) view.findViewById(R.id.tv_make_plan_day_row_number);
                    holderAction.tvUnit = (TextView) view.findViewById(R.id.tv_make_plan_day_row_unit);
                    holderAction.tvRestTime = (TextView) view.findViewById(R.id.tv_make_plan_day_row_rest_time);
                    holderAction.layDeleteAction = view.findViewById(R.id.lay_make_plan_day_row_action_delete);
                    view.setTag(holderAction);
                    break;
                case ItemMakePlanDayRow.TYPE_ADD_STAGE:
                    view = View.inflate(mActivity, R.layout.item_make_plan_day_row_add_stage, null);
                    break;
                case ItemMakePlanDayRow.TYPE_ADD_ACTION:
                    view = View.inflate(mActivity, R.layout.item_make_plan_day_row_add_action, null);
                    break;
            }
        } else {
            // Add rows reuse their view as it is; their holders stay null, and the bind switch
            // below skips them.
            view = convertView;
            switch (getItemViewType(position)) {
                case ItemMakePlanDayRow.TYPE_STAGE:
                    holderStage = (HolderStage) view.getTag();
                    break;
                case ItemMakePlanDayRow.TYPE_ACTION:
                    holderAction = (HolderAction) view.getTag();
                    break;
                case ItemMakePlanDayRow.TYPE_ADD_STAGE:
                    break;
                case ItemMakePlanDayRow.TYPE_ADD_ACTION:
                    break;
            }
        }
        ItemMakePlanDayRow item = getItem(position);
        switch (getItemViewType(position)) {
            case ItemMakePlanDayRow.TYPE_STAGE:
                holderStage.tvStage.setText(item.stageTitle);
                // The position is stored again on each bind because the recycled view may have
                // shown another row before.
                holderStage.layDeleteStage.setTag(position);
                holderStage.layDeleteStage.setOnClickListener(mOnDeleteStageBtnClick);
                break;
            case ItemMakePlanDayRow.TYPE_ACTION:
                holderAction.tvAction.setText(item.actionName);
                holderAction.ivDifficulty.setImageResource(item.getDifficultyGrayRes());
                // R.drawable.default_action is passed to ImageUtils as the fallback image for the
                // action icon.
                ImageUtils.loadImage(mActivity, item.actionIcon, holderAction.ivAction, R.drawable.default_action);
                // A repeat of 3 shows "3X". A repeat of 1 or less hides the label with GONE, so it
                // takes no space.
                if (item.repeat > 1) {
                    holderAction.tvRepeat.setVisibility(View.VISIBLE);
                    holderAction.tvRepeat.setText(String.format("%sX", item.repeat));
                } else {
                    holderAction.tvRepeat.setVisibility(View.GONE);
                }
                holderAction.tvNumber.setText(String.valueOf(item.number));
                holderAction.tvUnit.setText(item.getUnitName());
                // A restTime of 30 shows as "30'".
                holderAction.tvRestTime.setText(String.format("%s'", item.restTime));
                holderAction.layDeleteAction.setTag(position);
                holderAction.layDeleteAction.setOnClickListener(mOnDeleteActionBtnClick);
                break;
        }
        return view;
    }

    /**
     * Clears and refills the existing list, then calls the base notifyDataSetChanged() so the
     * visible rows are rebound.
     */
    public void notifyDataSetChanged(List<ItemMakePlanDayRow> list) {
        mItems.clear();
        mItems.addAll(list);
        super.notifyDataSetChanged();
    }

    static class HolderStage {
        TextView tvStage;
        View layDeleteStage;
    }

    static class HolderAction {
        RoundedImageView ivAction;
        TextView tvAction;
        ImageView ivDifficulty;
        TextView tvRepeat;
        TextView tvNumber;
        TextView tvUnit;
        TextView tvRestTime;
        View layDeleteAction;
    }

    class OnDeleteStageBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reads the position stored on the delete view by the last getView bind.
            final int position = (Integer) view.getTag();
            DialogUtils.createConfirmDialogWithTitle(mActivity, mActivity.getString(R.string.txt_make_plan_day_delete_stage_title), mActivity.getString(R.string.txt_make_plan_day_delete_stage_content), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onCancel() {
                    // Do nothing
                }

                @Override
                public void onConfirm() {
                    // The row is fetched again only when the user confirms, and its stageIndex,
                    // not its list position, goes to the callback.
                    mOnDelete.deleteStage(getItem(position).stageIndex);
                }
            }).show();
        }
    }

    class OnDeleteActionBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reads the position that getView last stored on this action's delete view.
            final int position = (Integer) view.getTag();
            DialogUtils.createConfirmDialogWithTitle(mActivity, mActivity.getString(R.string.txt_make_plan_day_delete_action_title), mActivity.getString(R.string.txt_make_plan_day_delete_action_content), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onCancel() {
                    // Do nothing
                }

                @Override
                public void onConfirm() {
                    // The action is identified by its stage and its index within that stage, both
                    // taken from the row model.
                    mOnDelete.deleteAction(getItem(position).stageIndex, getItem(position).actionIndex);
                }
            }).show();
        }
    }

    /**
     * Implemented by the owner of the day's data. The adapter calls it only after the user
     * confirms, and makes no change to its rows itself.
     */
    public interface IMakePlanDayDeleteRow {
        void deleteStage(int stageIndex);

        void deleteAction(int stageIndex, int actionIndex);
    }
}
