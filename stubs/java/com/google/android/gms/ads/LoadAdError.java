// Stand-in for Google Mobile Ads' LoadAdError (the stand-in loader never fails).
package com.google.android.gms.ads;

public class LoadAdError {
}
