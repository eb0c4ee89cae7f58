// Stand-in for the i-mobile SDK's ImobileSdkAdListener: the ad events a caller may override (names
// as the app's ImobileAdListener spells them), all doing nothing by default.
package jp.co.imobile.sdkads.android;

public abstract class ImobileSdkAdListener {
    public void onAdReadyCompleted() {}

    public void onAdShowCompleted() {}

    public void onAdCliclkCompleted() {}

    public void onAdCloseCompleted() {}

    public void onFailed(FailNotificationReason reason) {}
}
