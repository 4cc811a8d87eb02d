/*
 * Cancels every notification the app has posted through the application's NotificationManager, so
 * NciApp.instance() must already be set.
 */
package com.talratia.activities

import android.app.NotificationManager
import android.content.Context
import com.talratia.NciApp

/** The app's push messages; only clearing their notifications is called. */
class NciFirebaseMessagingService {
    companion object {
        fun clearNotifications() {
            (NciApp.instance().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        }
    }
}
