/*
 * Shows a nearby club's logo, name and description in a modal dialog, and on confirm posts a join
 * request for that club. The constructor inflates and sizes the layout and wires the two buttons;
 * setData must be called before the user can confirm, because both bindData and joinClub read
 * mItem. A successful join stores the returned club id in shared preferences, shows a success
 * toast, asks an ActivityHome host to refresh, and closes the dialog. A network error, a non-zero
 * status code, a zero club id or a JSON parse error each show the failure toast and leave the
 * dialog open.
 */
package cn.privatra.app.home.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.Constant;
import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemLocationSearchClub;
import cn.privatra.app.common.model.ItemResponseBase;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.ImageUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.network.VolleyUtils;
import cn.privatra.app.home.activity.ActivityHome;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;

/**
 * 就近加入俱乐部 提示对话框
 */
public class DialogJoinNearestClub extends Dialog implements View.OnClickListener {

    //视图
    //顶部标题图片
    private ImageView ivClub;
    //俱乐部名字
    private TextView tvClubName;
    //俱乐部介绍
    private TextView tvClubDes;
    //确认
    private View layConfirm;
    //取消
    private View layCancel;

    //就近加入俱乐部数据
    private ItemLocationSearchClub mItem;

    /**
     * Context passed to the constructor; it is used for inflation and image loading, and is
     * checked against ActivityHome after a successful join.
     */
    private Context mContext;
    /**
     * Volley queue that the join request is posted on; it is supplied by the caller.
     */
    private RequestQueue mQueue;

    ////////////////////////////////////////////////////////////////////////////
    //内部变量区
    ////////////////////////////////////////////////////////////////////////////
    private Dialog dialogWait;

    ////////////////////////////////////////////////////////////////////////////
    //方法区
    ////////////////////////////////////////////////////////////////////////////

    /**
     * 构造方法
     *
     * @param context 上下文
     * @param queue   网络请求队列
     */
    public DialogJoinNearestClub(@NonNull Context context, RequestQueue queue) {
        // Applies the CustomDialog theme before any content is set.
        super(context, R.style.CustomDialog);
        this.mQueue = queue;
        this.mContext = context;

        // initView must run first, because initListener attaches clicks to layConfirm and
        // layCancel, which initView looks up.
        initView();
        initListener();
    }

    private void initView() {
        View rootView = View.inflate(mContext, R.layout.dialog_join_nearest_club, null);

        ivClub = (ImageView) rootView.findViewById(R.id.iv_join_nearest_club_dialog_title);
        tvClubName = (TextView) rootView.findViewById(R.id.tv_join_nearest_club_dialog_title);
        tvClubDes = (TextView) rootView.findViewById(R.id.tv_join_nearest_club_dialog_content);
        layConfirm = rootView.findViewById(R.id.tv_join_nearest_club_dialog_confirm);
        layCancel = rootView.findViewById(R.id.tv_join_nearest_club_dialog_cancel);

        setContentView(rootView);

        //位置
        View layDialog = rootView.findViewById(R.id.lay_dialog);
        // The cast requires the parent of lay_dialog in the layout to be a LinearLayout; it throws
        // ClassCastException otherwise.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layDialog.getLayoutParams();
        // Width is 80% of the screen width and height is 1.2 times that width; for example, a 1080
        // px screen gives 864 px by 1036 px, since 864 * 1.2 = 1036.8 is truncated.
        layoutParams.width = (int) (ScreenUtils.getScreenWidth(mContext) * 0.8d);
        layoutParams.height = (int) (layoutParams.width * 1.2d);
        layDialog.setLayoutParams(layoutParams);

        //动画
        Window dialogWindow = this.getWindow();
        // getWindow can return null, so the animation is only set when a window exists.
        if (dialogWindow != null) {
            dialogWindow.setWindowAnimations(R.style.dialogJoinNearestClubInOutAnim); //添加动画
        }

        // Touches outside the dialog do not close it; the cancel button or a successful join does.
        setCanceledOnTouchOutside(false);
    }

    private void initListener() {
        layConfirm.setOnClickListener(this);
        layCancel.setOnClickListener(this);
    }

    /**
     * Requires mItem to be non-null; the default club drawable is shown while the logo loads or if
     * it fails.
     */
    private void bindData() {
        //标题图片
        ImageUtils.loadImage(mContext, mItem.logo, ivClub, R.drawable.ic_dialog_join_nearest_club_default);
        //标题旁边的名字
        tvClubName.setText(mItem.name);
        //俱乐部介绍信息
        tvClubDes.setText(mItem.desc);
    }

    /**
     * Stores the item first, because bindData reads the field rather than taking a parameter.
     */
    public void setData(ItemLocationSearchClub item) {
        //数据
        mItem = item;
        //设置数据到视图上
        bindData();
    }

    private void joinClub() {
        // The wait dialog is created on the first join attempt and reused on later ones.
        if (dialogWait == null) {
            dialogWait = DialogUtils.createWaitProgressDialog(mContext, null);
        }
        dialogWait.show();
        //系统需要的参数
        HashMap<String, String> params = VolleyUtils.getBaseHttpParams();

        //请求参数
        params.put("realname", SPUtils.getInstance().getString("user_name", ""));  //真实姓名
        // The auth code comes from the club item; the real name is read from preferences under
        // "user_name" and defaults to an empty string.
        params.put("authCode", mItem.authCode);  //授权码


        VolleyUtils.post(mQueue,
                Constant.ROOT_URL + "app/clubs/join-club",
                params,
                new VolleyUtils.OnResponseListener() {
                    @Override
                    public void onSuccess(String result) {
                        // The wait dialog is dismissed first so that it closes on every outcome.
                        dialogWait.dismiss();
                        try {
                            ItemResponseBase base = ItemResponseBase.parse(result);
                            // A status code of 0 is treated as success, and a clubId of 0 in the
                            // data is treated as failure.
                            if (base.cn == 0) {
                                int clubId = JsonParserBase.getInt(base.data,
                                        "clubId");
                                if (clubId != 0) {
                                    //存储俱乐部id
                                    SPUtils.getInstance().putInt("user_club_id", clubId);
                                    ToastUtils.show(R.string.toast_club_authentication_authenticate_success);
                                    // The home screen is refreshed only when this dialog was
                                    // opened with an ActivityHome context.
                                    if (mContext instanceof ActivityHome) {
                                        ((ActivityHome) mContext).checkDataChanged();
                                    }
                                    dismiss();
                                    // Returning here skips the failure toast at the end of the
                                    // method.
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Reached when the status code is non-zero, when clubId is 0, or when
                        // parsing throws.
                        ToastUtils.show(R.string.toast_club_authentication_authenticate_fail);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dialogWait.dismiss();
                        ToastUtils.show(R.string.toast_club_authentication_authenticate_fail);
                    }
                });

    }

    ////////////////////////////////////////////////////////////////////////////
    // 监听相应区
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // The clicked view is matched by reference against the two stored button views.
        if (v == layConfirm) {
            //加入俱乐部
            joinClub();
        } else if (v == layCancel) {
            //取消加入
            dismiss();
        }
    }
}
