/*
 * Robolectric tests that drive MainActivity through its views and check what each action leaves in
 * the "AlarmPrefs" shared preferences, in the OneSignal tags and on the status line. Each test
 * gets a fresh AlarmServer over HTTPS, started in setUp and stopped in tearDown, and tags are
 * cleared beforehand. Tests that seed preferences before launch exercise the restore paths at
 * start-up, and stopping the server partway through exercises connection failures. The private
 * helpers wrap view lookup, typing, clicking, waiting on background work and checking the locked
 * or unlocked layout.
 */
package com.lorvirio.myapp

import alarmhub.AlarmServer
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.onesignal.OneSignal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test constructs its own server.
     * tearDown's stop frees the port before the next instance binds it.
     */
    private val server = AlarmServer()
    /**
     * A getter rather than a stored value, so each read uses the application Robolectric built for
     * the running test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("AlarmPrefs", MODE_PRIVATE)
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        server.start()
        // OneSignal is a singleton object, so tags written by one test would otherwise still be
        // there in the next.
        OneSignal.tags.clear()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.view(id: Int) = findViewById<View>(id)

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    private fun MainActivity.type(sirenNo: String) = findViewById<EditText>(R.id.buildingNameInput).setText(sirenNo)

    private fun MainActivity.click(id: Int) = view(id).performClick()

    /** Waits for the app's background thread to change the status shown now. */
    private fun MainActivity.awaitNewStatus(): String {
        val before = status()
        repeat(200) {
            looper.idle()
            if (status() != before) return status()
            Thread.sleep(50)
        }
        return status()
    }

    /**
     * Active means the number field and the on button are locked, the off button is enabled, and
     * the three action buttons are shown. Inactive is the reverse, with those buttons GONE rather
     * than INVISIBLE.
     */
    private fun MainActivity.assertActive(active: Boolean) {
        assertEquals(!active, view(R.id.buildingNameInput).isEnabled)
        assertEquals(!active, view(R.id.btnSirenOn).isEnabled)
        assertEquals(active, view(R.id.btnSirenOff).isEnabled)
        for (id in listOf(R.id.btnReport, R.id.btnContact, R.id.btnPanicRoom)) {
            assertEquals(if (active) View.VISIBLE else View.GONE, view(id).visibility)
        }
    }

    @Test
    fun startShowsScreenInitialisesPushAndAsksNotificationPermission() {
        val launcher = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("com.lorvirio.myapp")
        assertEquals(MainActivity::class.java.name, launcher!!.component!!.className)
        val activity = launch()
        assertNotNull(activity.supportActionBar)
        assertEquals("www.alarmhub.example", (activity.view(R.id.footerText) as TextView).text.toString())
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The grant and the denial are fed in with the same request code, and each result replaces
        // the status line.
        activity.onRequestPermissionsResult(1, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_GRANTED))
        assertEquals("Siren izni verildi", activity.status())
        activity.onRequestPermissionsResult(1, arrayOf(POST_NOTIFICATIONS), intArrayOf(PERMISSION_DENIED))
        assertEquals("Siren izni reddedildi", activity.status())
        // With no saved number, a fresh start is in the inactive layout.
        activity.assertActive(false)
    }

    @Test
    fun sirenOnWithConfirmedNumberTagsSavesAndLocks() {
        val activity = launch()
        activity.type("1001")
        activity.click(R.id.btnSirenOn)
        assertEquals("Siren aktif haldedir. (1001)", activity.awaitNewStatus())
        assertEquals("1001", OneSignal.tags["building"])
        // The typed number is saved only after the server confirms it.
        assertEquals("1001", prefs.getString("buildingName", null))
        activity.assertActive(true)
    }

    @Test
    fun sirenOnRefusedLeavesSirenOff() {
        val activity = launch()
        activity.click(R.id.btnSirenOn)
        assertEquals("Lütfen siren no giriniz", activity.status())
        activity.type("1002")
        activity.click(R.id.btnSirenOn)
        // 1002 is known to the server, but its paid-until day has already passed, so the check
        // answers expired; 9999 is unknown and answers invalid.
        assertEquals("Siren süresi geçmiş", activity.awaitNewStatus())
        activity.type("9999")
        activity.click(R.id.btnSirenOn)
        assertEquals("Siren No bulunamadı", activity.awaitNewStatus())
        server.stop()
        activity.type("1001")
        activity.click(R.id.btnSirenOn)
        assertEquals("Sunucuya bağlanılamadı", activity.awaitNewStatus())
        assertNull(prefs.getString("buildingName", null))
        assertTrue(OneSignal.tags.isEmpty())
        activity.assertActive(false)
    }

    @Test
    fun restartWithSavedSirenRestoresItWithoutServer() {
        server.stop()
        // commit() writes synchronously, so the value is stored before the activity reads it in
        // onCreate.
        prefs.edit().putString("buildingName", "1001").commit()
        val activity = launch()
        // The server is stopped, so the restore works from the saved number alone.
        assertEquals("Siren aktif duruma geçti. (1001)", activity.status())
        assertEquals("1001", (activity.view(R.id.buildingNameInput) as EditText).text.toString())
        activity.assertActive(true)
    }

    @Test
    fun sirenOffDeletesTagAndSavedNumber() {
        prefs.edit().putString("buildingName", "1001").commit()
        OneSignal.sendTag("building", "1001")
        val activity = launch()
        activity.click(R.id.btnSirenOff)
        assertEquals("Siren pasif haldedir. (1001)", activity.status())
        assertNull(OneSignal.tags["building"])
        assertNull(prefs.getString("buildingName", null))
        activity.assertActive(false)
    }

    @Test
    fun reportAndContactOpenBrowserWithEncodedNumber() {
        prefs.edit().putString("buildingName", "A 1&2").commit()
        val activity = launch()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        activity.click(R.id.btnReport)
        // Form encoding turns the space into + and & into %26, so "A 1&2" becomes A+1%262.
        assertEquals("https://alarmhub.example/send.html?sirenno=A+1%262", app.nextStartedActivity.dataString)
        activity.click(R.id.btnContact)
        assertEquals("https://alarmhub.example/test.php?sirenno=A+1%262", app.nextStartedActivity.dataString)
        // From here Robolectric fails startActivity when no activity resolves the intent, and that
        // failure is what makes the app show its browser error.
        app.checkActivities(true)
        activity.click(R.id.btnReport)
        assertEquals("Tarayıcı açılamadı", activity.status())
        // Clearing the field shows that the contact button reads the input box, not the saved
        // preference.
        activity.type("")
        activity.click(R.id.btnContact)
        assertEquals("Lütfen siren no giriniz", activity.status())
    }

    @Test
    fun panicRoomSendsRequestThenWaitsThirtyMinutes() {
        prefs.edit().putString("buildingName", "1001").commit()
        val activity = launch()
        val panic = activity.view(R.id.btnPanicRoom)
        activity.click(R.id.btnPanicRoom)
        assertFalse(panic.isEnabled)
        assertTrue(prefs.getLong("lastPanicClick", 0L) > 0L)
        assertEquals("Butona basıldı, 30 dakika boyunca tekrar basılamaz.", activity.status())
        // This is the body the server sends after accepting the nonce it issued for this siren.
        assertEquals("Panik odası isteği alındı.", activity.awaitNewStatus())
        looper.idleFor(Duration.ofMinutes(30))
        assertTrue(panic.isEnabled)
        assertEquals("Buton tekrar aktif hale geldi.", activity.status())
        server.stop()
        activity.click(R.id.btnPanicRoom)
        assertEquals("Panik Odası isteği başarısız", activity.awaitNewStatus())
    }

    @Test
    fun restartWithinCooldownKeepsPanicDisabled() {
        // 630 seconds have passed out of the 1800-second window, so 1170 seconds remain. 1170 / 60
        // is 19.5, and the expected "19" shows the minutes are truncated.
        prefs.edit().putLong("lastPanicClick", System.currentTimeMillis() - Duration.ofSeconds(630).toMillis()).commit()
        val activity = launch()
        assertFalse(activity.view(R.id.btnPanicRoom).isEnabled)
        assertEquals("Buton 19 dakika sonra tekrar aktif olacak.", activity.status())
        // Idling exactly the remaining 1170 seconds is enough for the re-enable to fire.
        looper.idleFor(Duration.ofSeconds(1170))
        assertTrue(activity.view(R.id.btnPanicRoom).isEnabled)
        assertEquals("Buton tekrar aktif hale geldi.", activity.status())
    }

    @Test
    fun openedPushNotificationIsShown() {
        val activity = launch()
        OneSignal.notificationOpened("Blok C yangın tatbikatı")
        // Runs anything the opened-notification handler posted to the main thread before the
        // status is read.
        looper.idle()
        assertEquals("Siren aktif edildi: Blok C yangın tatbikatı", activity.status())
    }
}
