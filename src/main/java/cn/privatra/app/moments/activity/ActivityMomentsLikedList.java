package cn.privatra.app.moments.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.privatra.app.ActivitiesContainer;
import cn.privatra.app.R;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.view.TitleView;
import cn.privatra.app.moments.fragment.FragmentMomentsLikedList;

/**
 * Shows the liked list in a fragment and clears the liked push notification on open.
 */
public class ActivityMomentsLikedList extends BaseActivity implements View.OnClickListener {
    public static final String INTENT_UNREAD_COUNT = "intent_unread_count";
    /**
     * Notification id shared with whatever posts the liked push; cancel targets only this id.
     */
    public static final int NOTIFY_ID_PUSH_LIKED = 9011;

    private TitleView layTitle;
    private View ivBack;

    private Activity mActivity;
    private int mUnreadCount;

    public static void redirectToActivity(Context context, int unreadCount) {
        // Any open instance of this screen is finished first, so only one copy stays in the stack.
        ActivitiesContainer.getInstance().finishSpecialActivities(ActivityMomentsLikedList.class);
        Intent intent = new Intent(context, ActivityMomentsLikedList.class);
        intent.putExtra(INTENT_UNREAD_COUNT, unreadCount);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments_liked_list);
        initVariable();
        initView();
        initListener();
        bindData();
    }

    private void initVariable() {
        mActivity = this;
        // Defaults to 0 when the extra is absent, which gives the plain title.
        mUnreadCount = getIntent().getIntExtra(INTENT_UNREAD_COUNT, 0);
    }

    private void initView() {
        layTitle = (TitleView) findViewById(R.id.lay_title);
        ivBack = layTitle.getBackButton();
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
    }

    private void bindData() {
        clearLikedNotification(mActivity);

        if (mUnreadCount == 0) {
            layTitle.setTitle(R.string.txt_moments_liked_list_title);
        } else {
            // The count is passed as a string argument to the formatted title resource.
            layTitle.setTitle(getString(R.string.txt_moments_liked_list_title_unread, String.valueOf(mUnreadCount)));
        }

        // commitAllowingStateLoss lets the fragment be added even if state was already saved; that
        // fragment state may then be lost.
        if (getSupportFragmentManager().findFragmentById(R.id.lay_moments_liked_list) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lay_moments_liked_list, new FragmentMomentsLikedList())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == ivBack) {
            finish();
        }
    }

    public static void clearLikedNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFY_ID_PUSH_LIKED);
    }

}
