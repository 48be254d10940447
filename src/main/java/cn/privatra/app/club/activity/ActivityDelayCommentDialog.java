/*
 * Rating screen for a finished class, shown as a fixed-size dialog window. The caller passes a
 * comment id and two JSON strings: one with the coach's avatar and realname, and one with a tags
 * array. Each tag becomes a toggle in the flow layout, and its text is kept in mCheckedTags while
 * it is checked. Confirm requires at least one star and then posts the id, the star count, the
 * checked tags and any comment text; the screen closes only on a cn of 0 or through the close
 * button.
 */
package cn.privatra.app.club.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.privatra.app.App;
import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.club.view.StarView;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.common.widget.flowlayout.FlowLayout;
import cn.privatra.app.common.widget.flowlayout.TagLayoutDelayComment;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课后评价对话框
 *
 */
public class ActivityDelayCommentDialog extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys read back in initVariable.
     */
    private static final String INTENT_COMMENT_ID = "intent_comment_id";
    private static final String INTENT_COACH_INFO = "intent_coach_info";
    private static final String INTENT_TAGS_DATA = "intent_tags_data";

    private Activity mActivity;
    private RequestQueue mQueue;

    private ImageView ivCoach;
    private View ivClose;
    private TextView tvCoach;
    private StarView svStars;
    private FlowLayout flTags;
    private EditText etComment;
    private TextView tvConfirm;
    private Dialog dialogWait;

    /**
     * Comment id from the intent; it is 0 when the extra is missing.
     */
    private int mId;
    private String mCoachAvatar;
    private String mCoachName;
    /**
     * Tag texts in the order the tags array lists them; each tag view's view tag is its index into
     * this list.
     */
    private List<String> mTags;
    /**
     * Texts of the tags currently checked, in the order they were checked; they are sent as a JSON
     * array.
     */
    private List<String> mCheckedTags;
    private OnTagsClickListener mOnTagClick;

    public static void redirectToActivity(Context context, int id, String coachInfo, String tagsData) {
        Intent intent = new Intent(context, ActivityDelayCommentDialog.class);
        intent.putExtra(INTENT_COMMENT_ID, id);
        intent.putExtra(INTENT_COACH_INFO, coachInfo);
        intent.putExtra(INTENT_TAGS_DATA, tagsData);
        // SINGLE_TOP reuses an instance already on top instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_comment_dialog);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    @Override
    protected void onDestroy() {
        mQueue.stop();
        super.onDestroy();
    }

    private void initVariable() {
        mActivity = this;
        mQueue = Volley.newRequestQueue(mActivity);
        mOnTagClick = new OnTagsClickListener();
        mTags = new ArrayList<>();
        mCheckedTags = new ArrayList<>();

        Intent intent = getIntent();
        mId = intent.getIntExtra(INTENT_COMMENT_ID, 0);
        // A JSON error stops parsing where it occurs, so the name and avatar may stay null and
        // mTags may hold only the tags read so far.
        try {
            JSONObject coachObject = new JSONObject(getIntent().getStringExtra(INTENT_COACH_INFO));
            mCoachAvatar = JsonParserBase.getString(coachObject, "avatar");
            mCoachName = JsonParserBase.getString(coachObject, "realname");
            JSONObject tagsObject = new JSONObject(getIntent().getStringExtra(INTENT_TAGS_DATA));
            JSONArray tagsArray = JsonParserBase.getJSONArray(tagsObject, "tags");
            for (int i = 0; i < tagsArray.length(); i++) {
                mTags.add(tagsArray.getString(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initView() {
        ivClose = findViewById(R.id.iv_delay_comment_close);
        ivCoach = (ImageView) findViewById(R.id.iv_delay_comment_coach_avatar);
        tvCoach = (TextView) findViewById(R.id.tv_delay_comment_coach_name);
        svStars = (StarView) findViewById(R.id.sv_delay_comment);
        flTags = (FlowLayout) findViewById(R.id.fl_delay_comment);
        etComment = (EditText) findViewById(R.id.et_delay_comment);
        tvConfirm = (TextView) findViewById(R.id.tv_delay_comment_confirm);
        dialogWait = DialogUtils.createWaitProgressDialog(mActivity, null);

        // 设置对话框窗口尺寸
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // 300 x 449 dp window. With setFinishOnTouchOutside(false), only the close button or a
        // successful submit ends the screen.
        layoutParams.width = ScreenUtils.dip2px(mActivity, 300f);
        layoutParams.height = ScreenUtils.dip2px(mActivity, 449f);
        window.setAttributes(layoutParams);
        setFinishOnTouchOutside(false);
    }

    private void initListener() {
        tvConfirm.setOnClickListener(this);
        ivClose.setOnClickListener(this);
    }

    private void bindData() {
        tvCoach.setText(mCoachName);
        ImageUtils.loadImage(App.getInstance(), mCoachAvatar, ivCoach, R.drawable.default_coach);
        // Clears old tag views, then adds one view per entry in mTags, each starting unchecked.
        flTags.removeAllViews();
        for (int i = 0; i < mTags.size(); ++i) {
            TagLayoutDelayComment itemTag = new TagLayoutDelayComment(mActivity);
            flTags.addView(itemTag);
            String str = mTags.get(i);
            itemTag.initTag(str);
            // OnTagsClickListener reads this index back to find the tag text.
            itemTag.setTag(i);
            itemTag.setOnClickListener(mOnTagClick);
            itemTag.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvConfirm) {
            // A zero-star rating is refused with a toast, so rank is at least 1 whenever it is
            // sent.
            if (svStars.getCurrentStarNum() > 0) {
                commitToServer();
            } else {
                ToastUtils.show(R.string.toast_delay_comment_star_empty);
            }
        } else if (v == ivClose) {
            finish();
        }
    }

    private void commitToServer() {
        dialogWait.show();
        HashMap<String, String> map = VolleyUtils.getBaseHttpParams();
        map.put("id", String.valueOf(mId));
        map.put("rank", String.valueOf(svStars.getCurrentStarNum()));
        // Example: checking two tags sends tag as a JSON array string of their two texts; with
        // none checked, the tag field is left out.
        JSONArray jsonArray = new JSONArray(mCheckedTags);
        if (jsonArray.length() > 0) {
            map.put("tag", jsonArray.toString());
        }
        // An empty comment is left out of the request.
        if (!TextUtils.isEmpty(etComment.getText().toString())) {
            map.put("comment", etComment.getText().toString());
        }

        VolleyUtils.post(mQueue, Constant.ROOT_URL + "app/DelayComemnt/comment", map, new VolleyUtils.OnResponseListener() {
            @Override
            public void onSuccess(String msg) {
                // The wait dialog is closed before the result is handled, on every path.
                dialogWait.dismiss();
                try {
                    ItemResponseBase response = ItemResponseBase.parse(msg);
                    if (response.cn == 0) {
                        finish();
                        ToastUtils.show(R.string.toast_delay_comment_commit_success);
                    } else {
                        // A non-zero cn shows the server's message and keeps the dialog open for
                        // another try.
                        ToastUtils.show(response.message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.toast_delay_comment_commit_fail);
                }
            }

            @Override
            public void onError(VolleyError error) {
                dialogWait.dismiss();
                ToastUtils.show(R.string.toast_delay_comment_commit_fail);
            }
        });
    }

    class OnTagsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Unboxes the Integer index that bindData stored with setTag.
            int index = (int) v.getTag();
            TagLayoutDelayComment tag = (TagLayoutDelayComment) v;
            String tagText = mTags.get(index);
            if (tag.isChecked()) {
                // Removes one entry equal to this text, then unchecks the view.
                for (int i = 0; i < mCheckedTags.size(); ++i) {
                    if (mCheckedTags.get(i).equals(tagText)) {
                        mCheckedTags.remove(i);
                        break;
                    }
                }
                tag.setChecked(false);
            } else {
                mCheckedTags.add(tagText);
                tag.setChecked(true);
            }
        }
    }
}
