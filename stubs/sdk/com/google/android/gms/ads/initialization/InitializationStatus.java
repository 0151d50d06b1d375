// Stand-in for the mobile ads service's initialisation result.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
