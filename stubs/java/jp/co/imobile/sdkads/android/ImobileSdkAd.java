// Stand-in for the i-mobile SDK's ImobileSdkAd: there is no ad network here, so registering and
// starting a spot succeed and showing an ad leaves the caller's container empty (no fill).
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.view.ViewGroup;

public final class ImobileSdkAd {
    private ImobileSdkAd() {}

    public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {}

    public static void start(String spotId) {}

    public static void showAd(Activity activity, String spotId, ViewGroup container, boolean flag) {}
}
