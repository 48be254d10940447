/*
 * Spinner adapter over three difficulty levels, where each item is the drawable id of a colored
 * difficulty icon. The closed spinner shows the colored icon for its current position. The
 * drop-down list shows the colored icon only for the spinner's selected row and gray icons for the
 * others, reading the selection from the Spinner passed to the constructor.
 */
package cn.privatra.app.plan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import cn.privatra.app.R;

import java.util.Arrays;

public class AdapterPlanDifficultySpinner extends ArrayAdapter<Integer> {

    /**
     * The two arrays run in parallel by position, so both must keep three entries in the same
     * difficulty order.
     */
    private static final Integer[] ivSelectedRes = {R.drawable.ic_make_plan_difficulty1,
            R.drawable.ic_make_plan_difficulty2,
            R.drawable.ic_make_plan_difficulty3};

    private static final Integer[] ivNotSelectedRes = {R.drawable.ic_make_plan_gray_difficulty1,
            R.drawable.ic_make_plan_gray_difficulty2,
            R.drawable.ic_make_plan_gray_difficulty3};

    private Spinner spinner;

    public AdapterPlanDifficultySpinner(Context context, Spinner spinner) {
        // The layout resource is 0 because both view methods below inflate their own layouts and
        // never use ArrayAdapter's default row.
        super(context, 0, Arrays.asList(ivSelectedRes));
        this.spinner = spinner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_spinner_plan_difficulty, null);
        }

        ImageView ivSpinner = (ImageView) convertView.findViewById(R.id.iv_spinner_plan_difficulty);
        ivSpinner.setImageResource(ivSelectedRes[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_spinner_plan_difficulty_item, null);
        }

        ImageView ivSpinner = (ImageView) convertView.findViewById(R.id.iv_spinner_plan_difficulty);

        // For example, with position 1 selected, row 1 gets its colored icon and rows 0 and 2 get
        // their gray ones.
        if (spinner.getSelectedItemPosition() == position) {
            ivSpinner.setImageResource(ivSelectedRes[position]);
        } else {
            ivSpinner.setImageResource(ivNotSelectedRes[position]);
        }

        return convertView;
    }
}
