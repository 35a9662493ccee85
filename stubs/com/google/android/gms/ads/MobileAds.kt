// Stand-in for the ad service's MobileAds: initialize is called at start and does nothing.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    /**
     * Neither argument is read or kept.
     */
    fun initialize(context: Context, applicationId: String) {}
}
