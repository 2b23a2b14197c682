// Stand-in for the push notification service's Android SDK (com.onesignal), which no registry here serves.
// It keeps the context, the app id, the device's tags and the opened-notification handler; notificationOpened
// plays the service's part when a person opens a pushed notification.
package com.onesignal

import android.content.Context

object OneSignal {
    class Notification(val body: String)
    class OpenedResult(val notification: Notification)

    var context: Context? = null
    var appId: String? = null
        private set
    val tags = mutableMapOf<String, String>()
    private var openedHandler: ((OpenedResult) -> Unit)? = null

    fun initWithContext(context: Context) {
        this.context = context
    }

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun sendTag(key: String, value: String) {
        tags[key] = value
    }

    fun deleteTag(key: String) {
        tags.remove(key)
    }

    fun setNotificationOpenedHandler(handler: (OpenedResult) -> Unit) {
        openedHandler = handler
    }

    /** A person opened a pushed notification with this body. */
    fun notificationOpened(body: String) {
        openedHandler?.invoke(OpenedResult(Notification(body)))
    }
}
