/*
 * Supplies a Spinner with string items and shows them with separate layouts for the closed spinner
 * and for its drop-down rows. Drop-down rows read the spinner's current selection to colour the
 * chosen row darker than the rest.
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

import java.util.List;

public class AdapterActionBodyPartSpinner extends ArrayAdapter<String>{
    private Spinner spinner;

    public AdapterActionBodyPartSpinner(Context context, Spinner spinner, List<String> list) {
        // Layout resource 0 is passed because both view methods inflate their own layouts.
        super(context, 0, list);
        this.spinner = spinner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_spinner_action_unit, null);
        }

        TextView tvSpinner = (TextView) convertView.findViewById(R.id.tv_spinner);
        tvSpinner.setText(getItem(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.view_spinner_action_unit_item, null);
        }

        TextView tvSpinner = (TextView) convertView.findViewById(R.id.tv_spinner);
        tvSpinner.setText(getItem(position));

        // The spinner is asked at bind time, so the highlight follows the selection each time the
        // drop-down is redrawn.
        if (spinner.getSelectedItemPosition() == position) {
            tvSpinner.setTextColor(Color.parseColor("#333333"));
        } else {
            tvSpinner.setTextColor(Color.parseColor("#b3b3b3"));
        }

        return convertView;
    }
}
