// Stand-in for the i-mobile SDK's FailNotificationReason: the type of ImobileSdkAdListener.onFailed's
// argument. Nothing here reports a failure through it, so it has no values.
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
}
