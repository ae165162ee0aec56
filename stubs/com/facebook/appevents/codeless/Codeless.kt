// Stand-in for the Facebook SDK's codeless manager and its shake trigger: on a shake, an app whose
// settings enable codeless events gets its codeless session checked.
package com.facebook.appevents.codeless

import com.facebook.internal.FetchedAppSettings

object CodelessManager {
    val checkedApps = ArrayList<String>()

    fun b(settings: FetchedAppSettings, appId: String) {
        if (settings.codelessEventsEnabled) {
            checkedApps.add(appId)
        }
    }
}

class ViewIndexingTrigger {
    fun interface OnShakeListener {
        fun onShake()
    }
}
