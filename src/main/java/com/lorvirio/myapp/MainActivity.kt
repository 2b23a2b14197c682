/*
 * Runs one screen that registers a device under a siren number, switches the panel between
 * registered and unregistered layouts, and sends panic requests with a cooldown. Registration
 * posts the trimmed number to a server on a background thread. Only an "ok" reply saves the number
 * in shared preferences and tags the OneSignal user, and onCreate restores that saved number so
 * the registered layout survives restarts. The report and contact buttons open browser pages for
 * the number, while the panic button fetches a nonce, calls the button endpoint and shows the raw
 * reply. The panic cooldown is stored as a timestamp in the same preferences and re-armed through
 * a main-looper handler whose callbacks are cleared in onDestroy.
 */
package com.lorvirio.myapp

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.onesignal.OneSignal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class MainActivity : AppCompatActivity() {

    private lateinit var buildingInput: EditText
    private lateinit var btnSirenOn: Button
    private lateinit var btnSirenOff: Button
    private lateinit var btnReport: Button
    private lateinit var btnContact: Button
    private lateinit var btnPanicRoom: Button
    private lateinit var statusText: TextView
    private lateinit var footerText: TextView

    /**
     * Preference file and key for the registered siren number; onCreate treats any non-empty
     * stored value as registered.
     */
    private val PREFS_NAME = "AlarmPrefs"
    private val KEY_BUILDING = "buildingName"
    /**
     * Request code that onRequestPermissionsResult matches to recognise the notification
     * permission reply.
     */
    private val REQUEST_NOTIFICATION_PERMISSION = 1

    private val KEY_LAST_PANIC_CLICK = "lastPanicClick"
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; the L suffix keeps the cooldown arithmetic in Long.
     */
    private val PANIC_COOLDOWN_MS = 30 * 60 * 1000L
    /**
     * Bound to the main looper so delayed callbacks can update views directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        OneSignal.initWithContext(this)
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID")

        buildingInput = findViewById(R.id.buildingNameInput)
        btnSirenOn = findViewById(R.id.btnSirenOn)
        btnSirenOff = findViewById(R.id.btnSirenOff)
        btnReport = findViewById(R.id.btnReport)
        btnContact = findViewById(R.id.btnContact)
        btnPanicRoom = findViewById(R.id.btnPanicRoom)
        statusText = findViewById(R.id.statusText)
        footerText = findViewById(R.id.footerText)

        footerText.text = "www.alarmhub.example"

        // Asked on every launch, but it only prompts when the permission is still missing.
        requestNotificationPermissionIfNeeded()

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val savedBuilding = prefs.getString(KEY_BUILDING, null)

        // Panic button stays disabled until the cooldown since the last press has passed
        val lastClick = prefs.getLong(KEY_LAST_PANIC_CLICK, 0L)
        // With the default 0L the elapsed time is the whole epoch, so the button stays enabled. If
        // the last press was 10 minutes ago, elapsed is 600,000 ms and remaining is 1,200,000 /
        // 60000 = 20 minutes; integer division drops partial minutes.
        if (System.currentTimeMillis() - lastClick < PANIC_COOLDOWN_MS) {
            btnPanicRoom.isEnabled = false
            val remaining = (PANIC_COOLDOWN_MS - (System.currentTimeMillis() - lastClick)) / 60000
            statusText.text = "Buton $remaining dakika sonra tekrar aktif olacak."
            // The delay is the remaining cooldown in ms, so the button re-enables when the stored
            // 30 minutes are up rather than 30 minutes after this launch.
            handler.postDelayed({
                btnPanicRoom.isEnabled = true
                statusText.text = "Buton tekrar aktif hale geldi."
            }, PANIC_COOLDOWN_MS - (System.currentTimeMillis() - lastClick))
        }

        // Restores the same layout that a successful registration sets below, without asking the
        // server again.
        if (!savedBuilding.isNullOrEmpty()) {
            buildingInput.setText(savedBuilding)
            buildingInput.isEnabled = false
            btnSirenOn.isEnabled = false
            btnSirenOff.isEnabled = true
            btnContact.visibility = View.VISIBLE
            btnReport.visibility = View.VISIBLE
            btnPanicRoom.visibility = View.VISIBLE
            statusText.text = "Siren aktif duruma geçti. ($savedBuilding)"
        } else {
            btnSirenOn.isEnabled = true
            btnSirenOff.isEnabled = false
            btnContact.visibility = View.GONE
            btnReport.visibility = View.GONE
            btnPanicRoom.visibility = View.GONE
        }

        btnSirenOn.setOnClickListener {
            val sirenNo = buildingInput.text.toString().trim()
            if (sirenNo.isEmpty()) {
                statusText.text = "Lütfen siren no giriniz"
                return@setOnClickListener
            }

            // Network calls must run off the main thread on Android, so the request runs on a
            // plain thread and posts results back with runOnUiThread.
            Thread {
                try {
                    val url = URL("https://alarmhub.example/check.php")
                    val postData = "siren_no=" + URLEncoder.encode(sirenNo, "UTF-8")

                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.outputStream.use { it.write(postData.toByteArray()) }

                    // HttpURLConnection throws when reading the body of a 4xx or 5xx response, so
                    // those replies reach the outer catch and show the connection-failure message.
                    val response = try {
                        conn.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }

                    runOnUiThread {
                        // The reply is matched by substring, not parsed as JSON, and the checks
                        // run in order, so a body that contains both "ok" and "invalid" counts as
                        // ok.
                        if (response.contains("\"ok\"")) {
                            OneSignal.sendTag("building", sirenNo)
                            statusText.text = "Siren aktif haldedir. ($sirenNo)"
                            buildingInput.isEnabled = false
                            btnSirenOn.isEnabled = false
                            btnSirenOff.isEnabled = true
                            // apply writes asynchronously; the stored number is what makes the
                            // next onCreate restore the registered layout.
                            prefs.edit().putString(KEY_BUILDING, sirenNo).apply()
                            btnContact.visibility = View.VISIBLE
                            btnReport.visibility = View.VISIBLE
                            btnPanicRoom.visibility = View.VISIBLE
                        } else if (response.contains("\"invalid\"")) {
                            statusText.text = "Siren No bulunamadı"
                        } else if (response.contains("\"expired\"")) {
                            statusText.text = "Siren süresi geçmiş"
                        } else {
                            statusText.text = "Sunucudan beklenmeyen cevap"
                        }
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        statusText.text = "Sunucuya bağlanılamadı"
                    }
                }
            }.start()
        }

        // Unregistering is local only: it removes the OneSignal tag and the stored number with no
        // server call.
        btnSirenOff.setOnClickListener {
            OneSignal.deleteTag("building")
            val buildingName = buildingInput.text.toString().trim()
            statusText.text = "Siren pasif haldedir. ($buildingName)"
            buildingInput.isEnabled = true
            btnSirenOn.isEnabled = true
            btnSirenOff.isEnabled = false
            prefs.edit().remove(KEY_BUILDING).apply()
            btnContact.visibility = View.GONE
            btnReport.visibility = View.GONE
            btnPanicRoom.visibility = View.GONE
        }

        btnReport.setOnClickListener {
            val buildingName = buildingInput.text.toString().trim()
            if (buildingName.isEmpty()) {
                statusText.text = "Lütfen siren no giriniz"
                return@setOnClickListener
            }
            // URLEncoder uses form encoding, so a space becomes "+" and non-ASCII text becomes
            // UTF-8 percent escapes.
            val encoded = URLEncoder.encode(buildingName, StandardCharsets.UTF_8.toString())
            val url = "https://alarmhub.example/send.html?sirenno=$encoded"
            try {
                // The catch covers devices with no app that can handle the view intent.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                statusText.text = "Tarayıcı açılamadı"
            }
        }

        // İletişim Test butonu
        btnContact.setOnClickListener {
            val sirenNo = buildingInput.text.toString().trim()
            if (sirenNo.isEmpty()) {
                statusText.text = "Lütfen siren no giriniz"
                return@setOnClickListener
            }
            val encoded = URLEncoder.encode(sirenNo, StandardCharsets.UTF_8.toString())
            val url = "https://alarmhub.example/test.php?sirenno=$encoded"
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            } catch (e: Exception) {
                statusText.text = "Tarayıcı açılamadı"
            }
        }

        btnPanicRoom.setOnClickListener {
            val sirenNo = buildingInput.text.toString().trim()
            if (sirenNo.isEmpty()) {
                statusText.text = "Lütfen siren no giriniz"
                return@setOnClickListener
            }

            // The button is disabled and the timestamp saved before the request starts, so the
            // cooldown applies even if the request fails.
            btnPanicRoom.isEnabled = false
            prefs.edit().putLong(KEY_LAST_PANIC_CLICK, System.currentTimeMillis()).apply()

            statusText.text = "Butona basıldı, 30 dakika boyunca tekrar basılamaz."

            Thread {
                try {
                    // A GET with no body; the nonce response is read in full and the connection
                    // closed before the second call.
                    val nonceUrl = URL("https://alarmhub.example/nonce.php?sirenno=${URLEncoder.encode(sirenNo, "UTF-8")}")
                    val nonceConn = nonceUrl.openConnection() as HttpURLConnection
                    val nonceResponse = try {
                        nonceConn.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        nonceConn.disconnect()
                    }
                    // For a reply {"nonce":"a1b2"} this yields a1b2. If the key is missing,
                    // substringAfter returns the whole reply, and substringBefore then cuts it at
                    // the first quote.
                    val nonce = nonceResponse.substringAfter("\"nonce\":\"").substringBefore("\"")

                    val buttonUrl = URL("https://alarmhub.example/button.php?sirenno=${URLEncoder.encode(sirenNo, "UTF-8")}&nonce=${URLEncoder.encode(nonce, "UTF-8")}")
                    val buttonConn = buttonUrl.openConnection() as HttpURLConnection
                    val response = try {
                        buttonConn.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        buttonConn.disconnect()
                    }

                    runOnUiThread {
                        // The server's raw body is shown as the status message.
                        statusText.text = response
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        statusText.text = "Panik Odası isteği başarısız"
                    }
                }
            }.start()

            // Posted on every press; onDestroy removes it if the activity goes away first, and the
            // stored timestamp lets onCreate schedule it again.
            handler.postDelayed({
                btnPanicRoom.isEnabled = true
                statusText.text = "Buton tekrar aktif hale geldi."
            }, PANIC_COOLDOWN_MS)
        }

        // The view update is wrapped in runOnUiThread so it runs on the main thread whichever
        // thread OneSignal calls this handler on.
        OneSignal.setNotificationOpenedHandler { result ->
            val body = result.notification.body
            runOnUiThread {
                statusText.text = "Siren aktif edildi: $body"
            }
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback, so no delayed re-enable touches the views
        // of a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions
        // notifications need no request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_NOTIFICATION_PERMISSION
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // grantResults can be empty when the request is cancelled, and that case is reported
            // as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            statusText.text = if (granted) "Siren izni verildi" else "Siren izni reddedildi"
        }
    }
}
