// Stand-in for the ads SDK's base ad request.
package com.google.android.libraries.ads.mobile.sdk.common

open class BaseRequest(val adUnitId: String, val skipUninitializedAdapters: Boolean = false)
