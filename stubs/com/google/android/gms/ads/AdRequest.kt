// Stand-in for the ad service's AdRequest: an empty request that MainActivity builds and hands to
// AdView. No ad is fetched.
package com.google.android.gms.ads

class AdRequest private constructor() {
    /**
     * Offers only build, without the SDK builder's setters.
     */
    class Builder {
        fun build() = AdRequest()
    }
}
