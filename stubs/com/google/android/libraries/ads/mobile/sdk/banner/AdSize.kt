// Stand-in for the ads SDK's banner size.
package com.google.android.libraries.ads.mobile.sdk.banner

class AdSize(val width: Int, val height: Int)
