/*
 * Fills a Spinner with four unit labels loaded from string resources and attaches itself to that
 * spinner in the constructor, so callers need no separate setAdapter. The closed view and the
 * drop-down rows both set their text from the unitNames resource ids by position, so the order of
 * unitNames defines the order of the items. The drop-down colours the selected unit darker.
 */
package cn.privatra.app.plan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cn.privatra.app.R;

public class AdapterActionUnitSpinner extends ArrayAdapter<String>{
    private Spinner spinner;
    private final int[] unitNames = { R.string.txt_action_to_plan_unit_times1,
            R.string.txt_action_to_plan_unit_second,
            R.string.txt_action_to_plan_unit_rm,
            R.string.txt_action_to_plan_unit_times2 };

    public AdapterActionUnitSpinner(Context context, Spinner spinner) {
        super(context, 0);
        this.spinner = spinner;
        for (int unit : unitNames) {
            // Items are added in unitNames order, which keeps item positions aligned with the
            // resource ids used in getView.
            add(context.getString(unit));
        }

        spinner.setAdapter(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_spinner_action_unit, null);
        }

        TextView tvSpinner = (TextView) convertView.findViewById(R.id.tv_spinner);
        // setText with an int resolves a string resource id; the position has to stay within the
        // four entries of unitNames.
        tvSpinner.setText(unitNames[position]);

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_spinner_action_unit_item, null);
        }

        TextView tvSpinner = (TextView) convertView.findViewById(R.id.tv_spinner);
        tvSpinner.setText(unitNames[position]);

        // The current selection is read on every bind, so only the chosen unit is drawn in the
        // darker colour.
        if (spinner.getSelectedItemPosition() == position) {
            tvSpinner.setTextColor(Color.parseColor("#333333"));
        } else {
            tvSpinner.setTextColor(Color.parseColor("#808080"));
        }

        return convertView;
    }
}
