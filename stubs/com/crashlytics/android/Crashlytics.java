// Stand-in for Crashlytics (crash reporting service): a kit that Fabric.with takes; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
