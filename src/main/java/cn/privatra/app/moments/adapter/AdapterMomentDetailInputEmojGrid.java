package cn.privatra.app.moments.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.privatra.app.common.util.ScreenUtils;

import java.util.List;

public class AdapterMomentDetailInputEmojGrid extends ArrayAdapter<String> {

    /**
     * The resource id goes to the superclass, but getView builds its own TextView, so that layout
     * is never inflated by this adapter.
     */
    public AdapterMomentDetailInputEmojGrid(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // A new TextView is set up only when no view can be reused; recycled views keep this
        // styling, so only the text is set below.
        if (convertView == null) {
            textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            // Padding is converted from dp so the spacing is the same on every screen density; the
            // top gets more room than the bottom.
            int top = ScreenUtils.dip2px(getContext(), 10);
            int bottom = ScreenUtils.dip2px(getContext(), 5);
            textView.setPadding(0, top, 0, bottom);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(20);
            // Font padding is turned off so the padding set above fully controls the vertical
            // spacing.
            textView.setIncludeFontPadding(false);
        } else {
            textView = (TextView) convertView;
        }
        textView.setText(getItem(position));
        return textView;
    }
}
