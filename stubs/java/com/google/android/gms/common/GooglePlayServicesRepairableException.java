// Stand-in for Google Play services' GooglePlayServicesRepairableException: callers catch it, but
// nothing here throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
