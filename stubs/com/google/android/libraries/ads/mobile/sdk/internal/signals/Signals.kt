// Stand-in for the ads SDK's signals and the session-info provider that hands them to the log service.
package com.google.android.libraries.ads.mobile.sdk.internal.signals

import ads_mobile_sdk.q63

class Signals(val values: Map<String, String>)

class a_2 {
    fun a(logService: q63, signals: Signals) = logService.a(signals)
}
