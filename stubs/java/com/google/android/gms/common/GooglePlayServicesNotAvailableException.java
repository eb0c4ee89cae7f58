// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: thrown because there
// are no Play services here.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException() {
        super("Google Play services are not available here");
    }
}
