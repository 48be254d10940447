/*
 * Opens a map location in an external app. openMap checks three installed-package names in a fixed
 * order and launches the first match with an app-specific URI; if none is installed, it falls back
 * to a web marker page. Coordinates pass unchanged to the first app and the web page, while the
 * second and third apps get them converted by bd09ToGcj02. Each availability check scans the full
 * installed-package list.
 */
package cn.privatra.app.common.util.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import cn.privatra.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开第三方地图
 */
public class OpenMapUtils {

    /**
     * Preference order is fixed: openBaiduMap, then openAMap, then openQQMap, then the browser.
     * Only one intent is started.
     */
    public static void openMap(Context context, double latitude, double longitude, String title, String addr) {
        if (isBaiduMapAvailable(context)) {
            openBaiduMap(context, latitude, longitude, title, addr);
        } else if (isAMapAvailable(context)) {
            openAMap(context, latitude, longitude, title);
        } else if (isQQMapAvailable(context)) {
            openQQMap(context, latitude, longitude, title, addr);
        } else {
            // web使用百度地图
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Title and address are concatenated into the query exactly as given.
            intent.setData(Uri.parse("http://api.map.baidu.com/marker?location=" + latitude + "," + longitude +
                        "&title=" + title + "&content=" + addr + "&output=html&src=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
    /**
     * 开启百度地图
     */
    public static void openBaiduMap(Context context, double latitude, double longitude, String title, String addr) {
        Intent intent = new Intent();
        // Public, and unlike the other launchers it sets no intent action, only the URI data.
        intent.setData(Uri.parse("baidumap://map/marker?location=" + latitude + "," + longitude +
                "&title=" + title + "&content=" + addr + "&traffic=on"));
        context.startActivity(intent);
    }

    /**
     * 开启高德地图
     */
    private static void openAMap(Context context, double latitude, double longitude, String title) {
        // Index 0 is latitude and index 1 is longitude, matching the lat and lon parameters below.
        // The address given to openMap is not passed to this launcher.
        double[] latLngGcj02 = bd09ToGcj02(latitude, longitude);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        StringBuilder buffer = new StringBuilder("androidamap://viewMap?");
        // sourceApplication carries this app's display name, read from resources.
        buffer.append("sourceApplication=").append(context.getString(R.string.app_name))
                .append("&poiname=").append(title).append("&lat=").append(latLngGcj02[0])
                .append("&lon=").append(latLngGcj02[1]).append("&dev=0");
        intent.setData(Uri.parse(buffer.toString()));
        context.startActivity(intent);
    }

    /**
     * 开启腾讯地图
     */
    private static void openQQMap(Context context, double latitude, double longitude, String title, String addr) {
        double[] LatLngGcj02 = bd09ToGcj02(latitude, longitude);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        StringBuilder buffer = new StringBuilder("qqmap://map/marker?");
        // The marker value packs the converted coordinates (latitude first), the title and the
        // address into one parameter, separated by semicolons.
        buffer.append("marker=coord:").append(LatLngGcj02[0]).append(",").append(LatLngGcj02[1])
                .append(";title:").append(title).append(";addr:").append(addr)
                .append("&referer=YOUR_QQMAP_KEY");
        intent.setData(Uri.parse(buffer.toString()));
        context.startActivity(intent);
    }

    /**
     * bd09 转换 gcj-02
     */
    private static double[] bd09ToGcj02(double bdLat, double bdLng) {
        // Shifts both inputs by fixed offsets and moves to polar form. It then applies small sine
        // and cosine corrections to the radius and angle and converts back. The result keeps the
        // parameter order: {latitude, longitude}.
        double x = bdLng - 0.0065;
        double y = bdLat - 0.006;
        //参数option ： Math.PI * 3000.0 / 180.0
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * (Math.PI * 3000.0 / 180.0));
        //参数option ： Math.PI * 3000.0 / 180.0
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * (Math.PI * 3000.0 / 180.0));
        double ggLng = z * Math.cos(theta);
        double ggLat = z * Math.sin(theta);
        return new double[]{ggLat, ggLng};
    }

    public static boolean isBaiduMapAvailable(Context context) {
        String PACKAGE_NAME_BAIDU = "com.baidu.BaiduMap"; // 百度地图包名
        return isAvailable(context, PACKAGE_NAME_BAIDU);
    }

    public static boolean isAMapAvailable(Context context) {
        String PACKAGE_NAME_AUTO = "com.autonavi.minimap"; // 高德地图包名
        return isAvailable(context, PACKAGE_NAME_AUTO);
    }

    public static boolean isQQMapAvailable(Context context) {
        String PACKAGE_NAME_TENCENT = "com.tencent.map"; // 腾讯地图包名
        return isAvailable(context, PACKAGE_NAME_TENCENT);
    }

    /**
     * Compares the exact package name against every installed package; a null list counts as
     * nothing installed and gives false.
     */
    private static boolean isAvailable(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();

        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String pName = packageInfos.get(i).packageName;
                packageNames.add(pName);
            }
        }
        return packageNames.contains(packageName);
    }

}
