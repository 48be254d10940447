/*
 * Shows one of two scrollable text views, chosen by the "viewType" extra: 1 shows the user
 * agreement view and 2 shows the privacy policy view.
 */
package cn.privatra.app.entry.activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;

public class ActivityShowAgreement  extends BaseActivity {
    private Button mybtn = null;
    private TextView mytv = null;
    private TextView privacytv = null;
    private CheckBox mycheckBox = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_agree);
        // 1 = user agreement, 2 = privacy policy
        int viewType = getIntent().getIntExtra("viewType", 1);

        // Both text views scroll inside themselves, so long text can be read without a surrounding
        // scroll container.
        mytv = (TextView) findViewById(R.id.tv_user);
        mytv.setMovementMethod(ScrollingMovementMethod.getInstance());
        privacytv = (TextView) findViewById(R.id.tv_privacy);
        privacytv.setMovementMethod(ScrollingMovementMethod.getInstance());

        // With no extra, viewType defaults to 1. Any value other than 1 or 2 changes neither view,
        // so both keep the visibility set in the layout.
        if (viewType == 1) {
            mytv.setVisibility(View.VISIBLE);
            privacytv.setVisibility(View.GONE);
        } else if (viewType == 2) {
            mytv.setVisibility(View.GONE);
            privacytv.setVisibility(View.VISIBLE);
        }
    }
}
