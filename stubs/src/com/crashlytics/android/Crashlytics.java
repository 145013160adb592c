/*
 * Stand-in for the Crashlytics crash reporter (not served by any registry here): it reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
