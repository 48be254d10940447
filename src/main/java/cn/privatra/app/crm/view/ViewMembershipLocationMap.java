/*
 * Shows members' locations as markers on a Baidu map inside a RelativeLayout, keeping one marker
 * per user id in mMarkers and the member's data in each marker's extra-info Bundle. Callers feed
 * data through setMarker, which adds or updates markers; once the expected count from setInitData
 * is reached, the map fits every marker once and selects the current user's marker. A marker tap
 * or selectItem moves the selection, recenters the map and queues MSG_SHOW_INFO_WINDOW on
 * mHandler. The handler redraws the selected member's info window and then re-queues itself every
 * 10 seconds. The map centre is saved to preferences whenever the map stops moving, and it is the
 * fallback start position next time.
 */
package cn.privatra.app.crm.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.privatra.app.R;
import cn.privatra.app.club.model.ItemClubRole;
import cn.privatra.app.common.activity.BaseActivity;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.util.DateUtils;
import cn.privatra.app.common.util.DialogUtils;
import cn.privatra.app.common.util.SPUtils;
import cn.privatra.app.common.util.ScreenUtils;
import cn.privatra.app.common.util.ToastUtils;
import cn.privatra.app.common.util.location.LocationUtils;
import cn.privatra.app.crm.activity.ActivityMembershipLocation;
import cn.privatra.app.crm.model.ItemMembershipLocation;
import cn.privatra.app.crm.service.ServiceMembershipLocation;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.io.Serializable;

/**
 * Must be hosted by an ActivityMembershipLocation, because the constructor casts the context to
 * that class. Also listens for its own button clicks and for map movement.
 */
public class ViewMembershipLocationMap extends RelativeLayout implements View.OnClickListener, BaiduMap.OnMapStatusChangeListener {

    private OnMarkerClickListener mOnMarkerClickListener;

    private ActivityMembershipLocation mActivity;
    private BaiduMap mBaiduMap;
    private SparseArray<Marker> mMarkers;
    private Marker mSelectedMarker;
    /**
     * Number of markers expected before the first fit-all zoom. It stays 0 unless setInitData is
     * called, and because the marker count is at least 1 after an add, that case never triggers
     * the zoom.
     */
    private int mInitCount;
    private int mUserId;

    /**
     * 43dp converted to pixels, passed negated as the vertical offset of every info window.
     */
    private int mInfoWindowOffY;
    /**
     * Both info-window layouts are inflated once and reused, and each show refills their text and
     * icons.
     */
    private View layMine;
    private View layOthers;
    private TextView tvMineName;
    private TextView tvMineStatus;
    private ImageView ivMineSwitch;
    private TextView tvOthersName;
    private TextView tvOthersStatus;
    private TextView tvOthersTime;
    private ImageView ivOthersCall;

    /**
     * These keys hold the last map centre, stored as the raw bits of each double.
     */
    private static final String SP_KEY_LATITUDE = "membership_location_latitude";
    private static final String SP_KEY_LONGITUDE = "membership_location_longitude";

    /**
     * Key under which each marker's extra-info Bundle holds its ItemMembershipLocation.
     */
    private final String BUNDLE_ITEM = "bundle_item";
    private final int MSG_SHOW_INFO_WINDOW = 54;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_INFO_WINDOW:
                    showInfoWindow();
                    break;
                default:
                    break;
            }
        }
    };

    public ViewMembershipLocationMap(Context context) {
        this(context, null);
    }

    public ViewMembershipLocationMap(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewMembershipLocationMap(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Order matters: initView needs mActivity from initVariable, and initListener needs the
        // buttons that initView inflates.
        initVariable();
        initView();
        initListener();
    }

    private void initVariable() {
        mActivity = (ActivityMembershipLocation) getContext();
        mOnMarkerClickListener = new OnMarkerClickListener();
        // The current user id decides which marker gets the higher z-index and which marker is
        // selected first.
        mUserId = SPUtils.getInstance().getCurrentUserId();
        mMarkers = new SparseArray<>();
        mInfoWindowOffY = ScreenUtils.dip2px(mActivity, 43);
    }

    private void initView() {
        MapView mapView = new MapView(mActivity);
        addView(mapView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mBaiduMap = mapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        UiSettings uiSettings = mBaiduMap.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setOverlookingGesturesEnabled(false);
        mapView.showZoomControls(true);
        // Start target: the last known location, then the saved map centre, and if neither exists
        // the map keeps its own default target. The zoom is 17 either way.
        MapStatus.Builder mapStatus = new MapStatus.Builder();
        mapStatus.zoom(17);
        LatLng location = SPUtils.getInstance().getLastLocation();
        if (location == null) {
            location = getDefaultLocation();
        }
        if (location != null) {
            mapStatus.target(location);
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(mapStatus.build()));

        initInfoWindow();
    }

    @SuppressLint("InflateParams")
    private void initInfoWindow() {
        // Inflated without a parent because the views are handed to InfoWindow and never added to
        // this layout.
        layMine = LayoutInflater.from(mActivity).inflate(R.layout.view_membership_location_mine_info_window, null);
        tvMineName = (TextView) layMine.findViewById(R.id.tv_membership_location_mine_info_window_name);
        tvMineStatus = (TextView) layMine.findViewById(R.id.tv_membership_location_mine_info_window_status);
        ivMineSwitch = (ImageView) layMine.findViewById(R.id.iv_membership_location_mine_info_window_switch);
        layOthers = LayoutInflater.from(mActivity).inflate(R.layout.view_membership_location_other_info_window, null);
        tvOthersName = (TextView) layOthers.findViewById(R.id.tv_membership_location_other_info_window_name);
        tvOthersStatus = (TextView) layOthers.findViewById(R.id.tv_membership_location_other_info_window_status);
        tvOthersTime = (TextView) layOthers.findViewById(R.id.tv_membership_location_other_info_window_time);
        ivOthersCall = (ImageView) layOthers.findViewById(R.id.iv_membership_location_other_info_window_call);
    }

    private void initListener() {
        mBaiduMap.setOnMarkerClickListener(mOnMarkerClickListener);
        mBaiduMap.setOnMapStatusChangeListener(this);
        ivMineSwitch.setOnClickListener(this);
        ivOthersCall.setOnClickListener(this);
    }

    /**
     * Call this before the markers arrive. If more distinct users than count have already been
     * added, the size check in setMarker never matches and the fit-all step is skipped.
     */
    public void setInitData(int count) {
        mInitCount = count;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops pending redraws so showInfoWindow does not run after the view leaves the window,
        // including the 10-second loop.
        mHandler.removeMessages(MSG_SHOW_INFO_WINDOW);
        super.onDetachedFromWindow();
    }

    /**
     * New user: snapshots imageView into an icon and adds a marker. The own marker gets z-index 1
     * and others 0, so the own marker draws above other members. If the snapshot fails nothing is
     * stored, so a later call for that user tries again. Known user: rebuilds the icon only when
     * avatar or status changed, moves the marker only when a coordinate changed, always replaces
     * the stored item, and refreshes the info window if this user is selected.
     */
    public void setMarker(ItemMembershipLocation item, ImageView imageView) {
        Marker marker = mMarkers.get(item.userId);
        // A fresh Bundle each call, so the marker always carries the latest item.
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_ITEM, item);
        if (marker == null) {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(imageView);
            if (descriptor == null) {
                return;
            }
            MarkerOptions options = new MarkerOptions()
                    .extraInfo(bundle)
                    .zIndex(item.userId == mUserId ? 1 : 0)
                    .position(item.location)
                    .icon(descriptor);

            marker = (Marker) mBaiduMap.addOverlay(options);
            mMarkers.append(item.userId, marker);
            // The size grows by one per new user, so it equals mInitCount exactly once. With count
            // 3, the third distinct user triggers the fit. Setting MAX_VALUE afterwards stops the
            // fit from running again.
            if (mMarkers.size() == mInitCount) {
                mInitCount = Integer.MAX_VALUE;
                zoomToShowAllMarkers();
                // Selects the own marker without raising its z-index. If the own location is not
                // among the markers, nothing is selected and no window appears.
                mSelectedMarker = mMarkers.get(mUserId);
                if (mSelectedMarker != null) {
                    mHandler.sendEmptyMessage(MSG_SHOW_INFO_WINDOW);
                }
            }
        } else {
            ItemMembershipLocation markerItem = getItemFromMarker(marker);
            // TextUtils.equals treats two null avatars as equal, so a null avatar alone does not
            // force a new icon.
            if (!TextUtils.equals(markerItem.avatar, item.avatar) || markerItem.status != item.status) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromView(imageView);
                if (descriptor != null) {
                    marker.setIcon(descriptor);
                } else {
                    Log.e("jordan", "bitmap null");
                }
            }
            // Exact double comparison, so any coordinate change, however small, moves the marker.
            if (markerItem.location.latitude != item.location.latitude || markerItem.location.longitude != item.location.longitude) {
                marker.setPosition(item.location);
            }
            marker.setExtraInfo(bundle);
            checkInfoWindowChange(item);
        }
    }

    /**
     * Builds bounds covering every marker's position and lets newLatLngBounds choose the centre
     * and zoom that fit them.
     */
    private void zoomToShowAllMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < mMarkers.size(); i++) {
            builder.include(mMarkers.valueAt(i).getPosition());
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
    }

    private void checkInfoWindowChange(ItemMembershipLocation item) {
        if (mSelectedMarker != null) {
            ItemMembershipLocation markerItem = getItemFromMarker(mSelectedMarker);
            // Only an update to the selected member touches the info window, and it is redrawn at
            // once with the new item.
            if (markerItem.userId == item.userId) {
                mSelectedMarker.getExtraInfo().putSerializable(BUNDLE_ITEM, item);
                mHandler.sendEmptyMessage(MSG_SHOW_INFO_WINDOW);
            }
        }
    }

    /**
     * Restores the previously selected marker's normal z-index (1 for own, 0 for others) and gives
     * the new one 2, so the selection draws on top. A user with no marker is ignored.
     */
    public void selectItem(ItemMembershipLocation item) {
        Marker marker = mMarkers.get(item.userId);
        if (marker == null) {
            return;
        }
        if (mSelectedMarker != null) {
            ItemMembershipLocation markerItem = getItemFromMarker(mSelectedMarker);
            mSelectedMarker.setZIndex(markerItem.userId == mUserId ? 1 : 0);
        }
        mSelectedMarker = marker;
        mSelectedMarker.setZIndex(2);

        // Keeps the current zoom when it is 15 or more, otherwise uses 17. For example, zoom 12
        // becomes 17 and zoom 16 stays 16.
        float zoom = mBaiduMap.getMapStatus().zoom;
        if (zoom < 15) {
            zoom = 17;
        }
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(item.location, zoom));

        // Any earlier queued redraw is replaced by one 100 ms after the recenter request.
        mHandler.removeMessages(MSG_SHOW_INFO_WINDOW);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_INFO_WINDOW, 100);
    }

    /**
     * Stops without re-queueing when nothing is selected or the activity is finishing, which ends
     * the 10-second loop. When the map has no projection yet, it retries every 500 ms.
     */
    private void showInfoWindow() {
        ItemMembershipLocation item = getItemFromMarker(mSelectedMarker);
        if (item == null) {
            return;
        }
        if (mActivity.isFinishing()) {
            return;
        }
        if (mBaiduMap.getProjection() == null) {
            mHandler.sendEmptyMessageDelayed(MSG_SHOW_INFO_WINDOW, 500);
            return;
        }
        mBaiduMap.hideInfoWindow();
        // The own window appears only for users holding the Membership role. Other members'
        // windows are always shown.
        if (item.status == ItemMembershipLocation.Status.Mine) {
            if (ItemClubRole.checkCurrentUserHasRole(ItemUser.RoleType.Membership)) {
                showMineInfoWindow(item);
            }
        } else {
            showOthersInfoWindow(item);
        }
        // Re-queues itself so the window, including the relative update time, refreshes every 10
        // seconds.
        mHandler.removeMessages(MSG_SHOW_INFO_WINDOW);
        mHandler.sendEmptyMessageDelayed(MSG_SHOW_INFO_WINDOW, 10000);
    }

    private void showMineInfoWindow(ItemMembershipLocation item) {
        tvMineName.setText(item.name);
        // The sharing state is read from LocationUtils on every draw, so the switch follows the
        // start and stop actions in onClick.
        if (LocationUtils.getInstance().isShareLocation()) {
            ivMineSwitch.setImageResource(R.drawable.ic_membership_location_switch_on);
            tvMineStatus.setText(R.string.txt_membership_location_mine_switch_on);
            tvMineStatus.setTextColor(Color.parseColor("#3DAF00"));
        } else {
            ivMineSwitch.setImageResource(R.drawable.ic_membership_location_switch_off);
            tvMineStatus.setText(R.string.txt_membership_location_mine_switch_off);
            tvMineStatus.setTextColor(Color.parseColor("#D0021B"));
        }
        // The window is anchored at the member's location after a round trip through the screen
        // projection.
        Point point = mBaiduMap.getProjection().toScreenLocation(item.location);
        LatLng latLng = mBaiduMap.getProjection().fromScreenLocation(point);
        InfoWindow infoWindow = new InfoWindow(layMine, latLng, -mInfoWindowOffY);
        mBaiduMap.showInfoWindow(infoWindow);
    }

    private void showOthersInfoWindow(ItemMembershipLocation item) {
        tvOthersName.setText(item.name);
        if (item.status == ItemMembershipLocation.Status.Online) {
            tvOthersStatus.setText(R.string.txt_membership_location_others_online);
            tvOthersStatus.setTextColor(Color.parseColor("#3DAF00"));
        } else {
            tvOthersStatus.setText(R.string.txt_membership_location_others_offline);
            tvOthersStatus.setTextColor(Color.parseColor("#D0021B"));
        }
        tvOthersTime.setText(formatOnlineTime(item.updateTime));
        Point point = mBaiduMap.getProjection().toScreenLocation(item.location);
        LatLng latLng = mBaiduMap.getProjection().fromScreenLocation(point);
        InfoWindow infoWindow = new InfoWindow(layOthers, latLng, -mInfoWindowOffY);
        mBaiduMap.showInfoWindow(infoWindow);
    }

    /**
     * Picks the coarsest fitting form from the elapsed time. Under 1 minute gives seconds, under 1
     * hour gives whole minutes, the same day gives HH:mm, and anything older gives the localized
     * month-day pattern plus HH:mm. For example, 45000 ms gives 45 seconds and 150000 ms gives 2
     * minutes (integer division). An update time later than the clock gives a negative difference,
     * which lands in the seconds branch.
     */
    private String formatOnlineTime(long updateTime) {
        long currentTime = System.currentTimeMillis();
        long offTime = currentTime - updateTime;
        if (offTime < 60 * 1000) {
            return mActivity.getString(R.string.txt_membership_location_others_time_seconds, offTime / 1000);
        }
        if (offTime < 60 * 60 * 1000) {
            return mActivity.getString(R.string.txt_membership_location_others_time_minutes, offTime / (60 * 1000));
        }
        if (DateUtils.getOffsetDay(System.currentTimeMillis(), updateTime) == 0) {
            return DateUtils.formatDate(updateTime, "HH:mm");
        }
        String pattern = mActivity.getString(R.string.time_format_date_MM_dd) + " HH:mm";
        return DateUtils.formatDate(updateTime, pattern);
    }

    /**
     * Set only when a start or stop is actually issued, so a denied permission or a cancelled
     * dialog does not start the 2-second lockout.
     */
    private long mLastClickSwitchTime; //防止快速点击开关

    @Override
    public void onClick(View v) {
        // Switch taps within 2000 ms of the last real toggle only show a toast. Turning sharing
        // off takes effect at once, while turning it on first needs the fine-location permission
        // and then a confirmation dialog.
        if (v == ivMineSwitch) {
            if (System.currentTimeMillis() - mLastClickSwitchTime < 2000) {
                ToastUtils.show(R.string.toast_membership_location_switch_too_fast);
                return;
            }
            if (LocationUtils.getInstance().isShareLocation()) {
                mLastClickSwitchTime = System.currentTimeMillis();
                ServiceMembershipLocation.stopService(mActivity);
                // Redraws at once so the switch and status text show the sharing state read afresh
                // from LocationUtils.
                mHandler.sendEmptyMessage(MSG_SHOW_INFO_WINDOW);
            } else {
                mActivity.performCodeWithPermission(new BaseActivity.PermissionCallback() {
                    @Override
                    public void hasPermission() {
                        DialogUtils.createConfirmDialogWithTitle(mActivity,
                                mActivity.getString(R.string.txt_membership_location_start_dialog_title),
                                mActivity.getString(R.string.txt_membership_location_start_dialog_content),
                                mActivity.getString(R.string.cancel),
                                mActivity.getString(R.string.txt_membership_location_start_dialog_confirm),
                                new DialogUtils.OnDialogButtonClickListener() {
                                    @Override
                                    public void onConfirm() {
                                        mLastClickSwitchTime = System.currentTimeMillis();
                                        ServiceMembershipLocation.startService(mActivity);
                                        mHandler.sendEmptyMessage(MSG_SHOW_INFO_WINDOW);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                }).show();
                    }

                    @Override
                    public void noPermission() {
                        ToastUtils.show(R.string.toast_membership_location_no_permission);
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else if (v == ivOthersCall) {
            // Opens the dialer with the selected member's number filled in, and does nothing when
            // there is no selection or no phone.
            ItemMembershipLocation item = getItemFromMarker(mSelectedMarker);
            if (item != null && !TextUtils.isEmpty(item.phone)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + item.phone));
                mActivity.startActivity(intent);
            }
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {

    }

    /**
     * Fires after each pan or zoom, including the ones this class starts, so the saved centre
     * always follows the latest view.
     */
    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        saveLocation(mapStatus.target);
    }

    /**
     * Returns null when the marker, its Bundle or the stored item is missing. showInfoWindow and
     * the call button rely on this to bail out.
     */
    private ItemMembershipLocation getItemFromMarker(Marker marker) {
        if (marker == null) {
            return null;
        }

        Bundle bundle = marker.getExtraInfo();
        if (bundle == null) {
            return null;
        }

        Serializable serializable = bundle.getSerializable(BUNDLE_ITEM);
        if (serializable == null) {
            return null;
        }
        return (ItemMembershipLocation) serializable;
    }

    /**
     * Preferences hold longs here, so each double is stored as its exact bit pattern and restored
     * without loss.
     */
    private void saveLocation(LatLng location) {
        SPUtils.getInstance().putLong(SP_KEY_LATITUDE, Double.doubleToLongBits(location.latitude));
        SPUtils.getInstance().putLong(SP_KEY_LONGITUDE, Double.doubleToLongBits(location.longitude));
    }

    private LatLng getDefaultLocation() {
        long latitude = SPUtils.getInstance().getLong(SP_KEY_LATITUDE, 0);
        long longitude = SPUtils.getInstance().getLong(SP_KEY_LONGITUDE, 0);
        double lat = Double.longBitsToDouble(latitude);
        double lng = Double.longBitsToDouble(longitude);
        // Missing keys read as 0 bits, which decode to 0.0, so (0, 0) is treated as "nothing
        // saved".
        if (lat == 0 && lng == 0) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    /**
     * Routes a tapped marker through selectItem, and returning true reports the tap as handled.
     */
    private class OnMarkerClickListener implements BaiduMap.OnMarkerClickListener {
        @Override
        public boolean onMarkerClick(Marker marker) {
            selectItem(getItemFromMarker(marker));
            return true;
        }
    }
}
