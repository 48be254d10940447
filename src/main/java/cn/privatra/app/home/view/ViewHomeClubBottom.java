/*
 * Shows a club's address, with the distance from the stored location, and its opening hours marked
 * open or closed. Tapping the address opens a map, and tapping the phone icon opens the dialer.
 * setData fills both rows from an ItemClub and must be called before any click, because onClick
 * reads mClub. checkIsOpen compares the device's current local time with the club's "HH:mm" open
 * and close times, including spans that cross midnight.
 */
package cn.privatra.app.home.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClub;
import cn.privatra.app.common.activity.ActivityWeb;
import cn.privatra.app.common.model.ItemLocation;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.common.util.location.OpenMapUtils;

import com.baidu.mapapi.model.LatLng;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * 首页 俱乐部对应底部控制栏
 */

public class ViewHomeClubBottom extends LinearLayout implements View.OnClickListener {

    ////////////////////////////////////////////////////////////////////////////
    //视图
    ////////////////////////////////////////////////////////////////////////////
    //位置
    private View layAddress;
    //位置信息
    private TextView tvAddress;
    //电话Icon
    private ImageView ivCall;

    //营业时间
    private View layTime;
    /**
     * Text for the status and hours, styled through HTML font tags.
     */
    private TextView tvTime;

    ////////////////////////////////////////////////////////////////////////////
    //公共变量区
    ////////////////////////////////////////////////////////////////////////////
    //俱乐部信息
    private ItemClub mClub;
    /**
     * Comes from getContext(); it is used to inflate the layout, load strings and start
     * activities.
     */
    private Context mContext;

    ////////////////////////////////////////////////////////////////////////////
    //方法区
    ////////////////////////////////////////////////////////////////////////////

    public ViewHomeClubBottom(Context context) {
        this(context, null);
    }

    public ViewHomeClubBottom(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewHomeClubBottom(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = getContext();
        initView();
        initListener();
    }

    private void initView() {
        // Passing this as the root attaches the layout's children to this view, so findViewById
        // below searches this view.
        inflate(mContext, R.layout.view_home_club_bottom, this);

        layAddress = findViewById(R.id.lay_home_club_bottom_address);
        tvAddress = (TextView) findViewById(R.id.tv_home_club_bottom_address);
        ivCall = (ImageView) findViewById(R.id.iv_home_club_bottom_call);

        layTime = findViewById(R.id.lay_home_club_bottom_time);
        tvTime = (TextView) findViewById(R.id.tv_home_club_bottom_time);

    }

    private void initListener() {
        layAddress.setOnClickListener(this);
        ivCall.setOnClickListener(this);
    }

    /**
     * mClub must be non-null; the address, coordinates and times are all read from it.
     */
    public void setData(ItemClub club) {
        mClub = club;

        //俱乐部详细地址
        if (TextUtils.isEmpty(mClub.clubAddress)) {
            // An empty address shows a placeholder string and skips the distance.
            tvAddress.setText(R.string.txt_home_club_bottom_address_empty);
        } else {
            StringBuilder stringBuilder = new StringBuilder(mClub.clubAddress);
            //如果经纬度都有值，则认为当前位置和俱乐部位置获取成功了，否则认为失败
            ItemLocation location = SPUtils.getInstance().getLocation();
            // The product is non-zero only if all four coordinates are non-zero. Any coordinate of
            // 0, including a real one exactly on the equator or prime meridian, drops the
            // distance.
            if (location.latitude * location.longitude * mClub.lat * mClub.lng != 0) {
                double distance = LocationUtils.getDistance(new LatLng(location.latitude, location.longitude),
                        new LatLng(mClub.lat, mClub.lng));
                String fDistance;
                // The distance is treated as metres. For example, 1534.7 becomes "1.5km", 850.9
                // becomes "850m", and exactly 1000 stays "1000m".
                if (distance > 1000) {
                    //超过1km 用km展示
                    fDistance = new DecimalFormat("#.#").format(distance / 1000) + "km";
                } else {
                    //小于1km 用m展示
                    fDistance = ((int) distance) + "m";
                }
                // The distance is appended in grey as HTML and rendered by Html.fromHtml below.
                stringBuilder.append("        <font color=\"#878787\">")
                        .append(mContext.getString(R.string.txt_home_club_bottom_address_distance, fDistance))
                        .append("</font>");
            }
            tvAddress.setText(Html.fromHtml(stringBuilder.toString()));
        }

        //俱乐部营业时间
        if (TextUtils.isEmpty(mClub.openTime)) {
            // The whole hours row is hidden when there is no open time.
            layTime.setVisibility(GONE);
        } else {
            layTime.setVisibility(VISIBLE);
            StringBuilder stringBuilder = new StringBuilder("<font color=\"#333333\">");
            // 判断是否营业
            boolean isOpen = checkIsOpen();
            // The closed label is the default and is replaced only when checkIsOpen returns true.
            int openTimeId = R.string.txt_home_club_bottom_close;
            if (isOpen) openTimeId = R.string.txt_home_club_bottom_open;
            // The text reads as the status label, a separator, then open time "-" close time.
            stringBuilder.append(mContext.getString(openTimeId))
                    .append("</font> 丨 ")
                    .append(mClub.openTime)
                    .append("-")
                    .append(mClub.closeTime);
            tvTime.setText(Html.fromHtml(stringBuilder.toString()));
        }
    }

    /**
     * 判断是否营业
     *
     * @return 营业中返回true，否则false
     */
    public boolean checkIsOpen() {
        //判断是否营业
        int openHour = Integer.parseInt(mClub.openTime.split(":")[0]);//获取开始时
        // The times must be "HH:mm". Text without a colon throws ArrayIndexOutOfBoundsException,
        // non-numeric parts throw NumberFormatException, and a null closeTime throws
        // NullPointerException.
        int openMinute = Integer.parseInt(mClub.openTime.split(":")[1]);//获取开始分
        int closeHour = Integer.parseInt(mClub.closeTime.split(":")[0]);//获取结束时
        int closeMinute = Integer.parseInt(mClub.closeTime.split(":")[1]);//获取结束分

        // The current time comes from the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMinute = calendar.get(Calendar.MINUTE);

        // Open from open time to close time with both ends inclusive, to the minute, e.g.
        // 09:00-22:00 is open at 22:00. A span past midnight such as 22:00-02:00 is open from
        // 22:00 until 02:00 the next day.
        int now = nowHour * 60 + nowMinute;
        // Converts to minutes since midnight; for example, 09:30 becomes 570.
        int open = openHour * 60 + openMinute;
        int close = closeHour * 60 + closeMinute;
        // When the open and close times are equal, for example 08:00-08:00, the club counts as
        // open only during the minute 08:00.
        if (open <= close) return now >= open && now <= close;
        // For 22:00-02:00, open is 1320 and close is 120. At 23:15, now is 1395, which is at least
        // 1320, so the club is open; at 03:00, now is 180, which matches neither side, so it is
        // closed.
        return now >= open || now <= close;
    }

    ////////////////////////////////////////////////////////////////////////////
    // 监听相应区
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {
        // The clicked view is matched by reference against the stored address row and phone icon.
        if (v == layAddress) {
            //外部地址链接
            if (TextUtils.isEmpty(mClub.googleMapUrl)) {
                // Without a map URL, the map opens only if both coordinates are non-zero;
                // otherwise the tap does nothing.
                if (mClub.lat != 0 && mClub.lng != 0) {
                    OpenMapUtils.openMap(mContext, mClub.lat, mClub.lng, mClub.name,
                            mClub.clubAddress);
                }
            } else {
                // The map URL opens in the in-app web screen with an empty title.
                ActivityWeb.redirectToActivity(mContext, mClub.googleMapUrl, "");
            }
        } else if (v == ivCall) {
            //电话，打开拨号盘
            if (TextUtils.isEmpty(mClub.phone)) {
                ToastUtils.show(R.string.toast_home_club_bottom_number_empty);
            } else {
                Intent intent = new Intent();
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + mClub.phone));
                mContext.startActivity(intent);
            }
        }
    }
}
