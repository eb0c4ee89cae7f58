// Stand-in for the Amazon Publisher Services adapter class for AdMob mediation: the app only uses
// its Class object to key the extras bundle of an AdMob request, and no mediation runs here.
package com.amazon.admob_adapter;

public class APSAdMobCustomEvent {
}
