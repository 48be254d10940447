/*
 * Full-screen viewer for one text passed in the launching intent. The static launcher packs the
 * text into an extra, onCreate reads it back, and bindData picks one of two text views: scrollable
 * small text for long content, or large text for short content. A tap on any of the four
 * registered views closes the screen, with a fade transition on both entry and exit.
 */
package cn.privatra.app.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.privatra.app.R;

public class ActivityTextViewer extends BaseActivity implements View.OnClickListener {
    private static final String INTENT_CONTENT = "intent_content";

    private String mContent;
    private TextView tvContentSmall, tvContentBig;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as the
     * application.
     */
    public static void redirectToActivity(Context context, String content) {
        Intent intent = new Intent(context, ActivityTextViewer.class);
        intent.putExtra(INTENT_CONTENT, content);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_text_viewer);
        mContent = getIntent().getStringExtra(INTENT_CONTENT);
        initView();
        initListener();
        bindData();
    }

    private void initView() {
        tvContentSmall = (TextView) findViewById(R.id.tv_text_viewer_small);
        tvContentBig = (TextView) findViewById(R.id.tv_text_viewer_big);
    }

    private void initListener() {
        findViewById(R.id.lay_text_viewer).setOnClickListener(this);
        findViewById(R.id.sv_text_viewer).setOnClickListener(this);
        tvContentSmall.setOnClickListener(this);
        tvContentBig.setOnClickListener(this);
    }

    private void bindData() {
        if (mContent == null) {
            return;
        }

        // Counts newline characters, starting each new search two positions past the last match;
        // for "a\nb\nc" the matches at 1 and 3 give lineCount 2.
        int lineCount = 0, i = 0;
        
        while ((i = mContent.indexOf("\n", i)) != -1){ 
            i += 2; 
            lineCount++; 
        }
        
        // Long content goes into the small text inside the visible scroll view; otherwise the
        // scroll view is hidden and the big text is used. The unused view is cleared, so only one
        // view shows the content.
        if (mContent.length() > 140 || lineCount > 5) {
            findViewById(R.id.sv_text_viewer).setVisibility(View.VISIBLE);
            tvContentSmall.setText(mContent);
            tvContentBig.setText("");
        } else {
            findViewById(R.id.sv_text_viewer).setVisibility(View.GONE);
            tvContentBig.setText(mContent);
            tvContentSmall.setText("");
            // Text of 13 or more characters is aligned to the start; text of 12 or fewer keeps the
            // gravity set in the layout.
            if (mContent.length() > 12) {
                tvContentBig.setGravity(Gravity.START);
            }
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * Overridden so the fade transition also plays when closing, whichever path calls finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
