// Stand-in for the ad service's banner view: activity_main inflates it and MainActivity calls
// loadAd. It fetches and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Only the inflation constructor exists, unlike the SDK's AdView, which can also be built from a
 * context alone.
 */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
