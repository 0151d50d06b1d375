// Stand-in for the mobile ads service's AdMob adapter: only names the network an extras bundle is for.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
