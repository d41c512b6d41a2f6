/*
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter, which no package registry serves: the app
 * only names this class, as the key of the network extras it adds to an ad request.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
