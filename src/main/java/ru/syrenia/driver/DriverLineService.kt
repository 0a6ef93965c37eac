/*
 * Keeps a driver on the line as a foreground location service. It reports GPS fixes and polls a
 * server every five seconds for the driver's profile, ride issues and rides, and turns what
 * changed into notifications and an optional floating panel. onStartCommand checks the stored
 * enabled flag and token, enters the foreground and takes a wake lock. On its first call it also
 * registers location updates and schedules poll on a single background thread. poll runs off the
 * main thread and posts all notification and panel work to the main-thread handler, so alerted and
 * the overlay fields are touched only there. Per-ride fingerprints saved under "seen" let each
 * poll spot changes; a rejected token or a non-driver or offline profile ends the session.
 */
package ru.syrenia.driver

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class DriverLineService : Service(), LocationListener {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread means polls never overlap. With a fixed delay, the next poll starts five
     * seconds after the previous one finishes, including any backoff sleep inside it.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private val nm by lazy { getSystemService(NotificationManager::class.java) }
    private val locations by lazy { getSystemService(LocationManager::class.java) }
    /**
     * Maps a ride id to the notification id of its alert, for alerts still shown, so later polls
     * and onDestroy can cancel them; the "test" alert is never stored here.
     */
    private val alerted = LinkedHashMap<String, Int>()

    /**
     * Counts polls that failed in a row and sets the backoff sleep; it is reset after a poll gets
     * through the ride list.
     */
    private var failures = 0
    /**
     * Both timestamps use elapsedRealtime; 0 means the action has not happened yet.
     */
    private var lastSentLocation = 0L
    private var lastWakeRenewal = 0L
    /**
     * onStartCommand can run many times, and this keeps location registration and poll scheduling
     * to once per instance.
     */
    private var started = false
    /**
     * Written on the main thread and read on the executor thread, hence volatile.
     */
    @Volatile private var destroyed = false
    /**
     * Set by onLocationChanged on the main looper and read by poll on the executor thread.
     */
    @Volatile private var lastLocation: Location? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var overlay: LinearLayout? = null
    /**
     * Ride id of the panel now shown, so cancelling that ride's alert can also remove its panel.
     */
    private var overlayId: String? = null
    /**
     * Kept as one instance so hideOverlay can remove its pending auto-hide with removeCallbacks.
     */
    private val removeOverlay = Runnable { hideOverlay() }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Creates the partial wake lock once without reference counting, so repeated acquire calls do
     * not stack. It reacquires with a ten-minute timeout when more than five minutes have passed
     * or the lock is not held. With polls about every five seconds the lock is renewed long before
     * it expires, and it lapses by itself at most ten minutes after polling stops.
     */
    private fun renewWakeLock() {
        val now = SystemClock.elapsedRealtime()
        if (wakeLock == null) {
            val powerManager = getSystemService(PowerManager::class.java)
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyreNia:DriverLine").apply {
                setReferenceCounted(false)
            }
        }
        if (now - lastWakeRenewal > 5 * 60_000L || wakeLock?.isHeld != true) {
            wakeLock?.acquire(10 * 60_000L)
            lastWakeRenewal = now
        }
    }

    /**
     * Below Android O the channel argument is ignored.
     */
    private fun builder(channel: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channel) else Notification.Builder(this)

    /**
     * The `!!` throws if the package has no launch activity. All notifications share request code
     * 0, so they reuse one PendingIntent.
     */
    private fun launch(): PendingIntent {
        val app = packageManager.getLaunchIntentForPackage(packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(this, 0, app, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Creating a channel whose id already exists does not reset its importance, so this runs on
     * every status update. Notification id 4100 is the foreground notification that poll later
     * rewrites.
     */
    private fun ongoing(text: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(
                "taxi_line_v3",
                "Работа на линии",
                NotificationManager.IMPORTANCE_LOW
            ))
        }
        return builder("taxi_line_v3")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Шахты · Вы на линии")
            .setContentText(text)
            .setContentIntent(launch())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Without the enabled flag and a token, the service stops and returns START_NOT_STICKY so it
     * is not restarted. Otherwise it returns START_STICKY, and a restart runs this same check
     * again with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = LineState.prefs(this)
        if (!prefs.getBoolean("enabled", false) || prefs.getString("token", "").isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the location service type is passed with the foreground
                // notification.
                startForeground(4100, ongoing("Подключаемся к серверу…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(4100, ongoing("Подключаемся к серверу…"))
            }
            renewWakeLock()
            LineState.running = true
            if (!started) {
                started = true
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                    if (locations.isProviderEnabled(provider)) {
                        // Each provider enabled right now gets updates every 15 s at the least,
                        // with no distance threshold, delivered on the main looper.
                        locations.requestLocationUpdates(provider, 15_000L, 0f, this, Looper.getMainLooper())
                    }
                }
                // The first poll runs at once.
                executor.scheduleWithFixedDelay({ poll() }, 0L, 5L, TimeUnit.SECONDS)
            }
            // The "test" action shows a sample alert after 8 s if the line is still running;
            // onDestroy cancels it by its own id.
            if (intent?.action == "test") {
                handler.postDelayed({
                    if (LineState.running) {
                        alert("test", "Проверка сигнала", "Тестовый сигнал. Это не заказ.", true)
                    }
                }, 8_000L)
            }
        } catch (ex: Exception) {
            // Any failure while starting, such as a SecurityException from location registration,
            // turns the line off and drops the stored credentials.
            prefs.edit().putBoolean("enabled", false).remove("token").remove("base").apply()
            stopSelf()
        }
        return START_STICKY
    }

    /**
     * Keeps only the latest fix from whichever provider reported last.
     */
    override fun onLocationChanged(location: Location) {
        lastLocation = location
    }
    @Deprecated("Android legacy callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    /**
     * Reads base and token on every call, so once endSession clears them, the require throws
     * IllegalArgumentException. Sends a POST with a JSON body when body is given and a GET
     * otherwise, and returns the response text.
     */
    private fun request(path: String, body: JSONObject? = null): String {
        val prefs = LineState.prefs(this)
        val base = prefs.getString("base", "").orEmpty()
        val token = prefs.getString("token", "").orEmpty()
        require(base.startsWith("https://") && token.isNotEmpty())
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status falls outside 200..299 and throws.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 7_000
            connection.readTimeout = 7_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // Only 401 and 403 raise AuthExpired, which poll turns into endSession; other failures
            // count toward backoff.
            if (status == 401 || status == 403) throw AuthExpired()
            if (status !in 200..299) throw IllegalStateException("HTTP $status")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    // Уведомляет о свежих (не старше суток) отменах и заменах машины,
    // сделанных не водителем; не больше трёх за один опрос.
    private fun pollIssues(me: JSONObject) {
        val prefs = LineState.prefs(this)
        try {
            // A snapshot of the token; a notification is posted only if the stored token still
            // matches, so none appears after the session ended or changed during this call.
            val token = prefs.getString("token", "")
            val issues = JSONArray(request("/ride-issues"))
            // The seen set is kept per driver id.
            val key = "issues_seen_${me.getString("id")}"
            val seen = JSONObject(prefs.getString(key, "{}") ?: "{}")
            // Holds only the issue ids in this response, so the saved set is trimmed to the
            // current list; an id that drops out and comes back alerts again.
            val next = JSONObject()
            var alerts = 0
            for (i in 0 until issues.length()) {
                val issue = issues.getJSONObject(i)
                val issueId = issue.getString("id")
                next.put(issueId, true)
                // Parses the first 19 characters as UTC, dropping fractions and offset. A value
                // that fails to parse throws, and the outer catch abandons the call without
                // saving.
                val createdAtMs = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(issue.optString("created_at").take(19))?.time ?: 0L
                // Fresh means 0 to 86,400,000 ms old; a timestamp in the future gives a negative
                // age and does not count.
                val isFresh = System.currentTimeMillis() - createdAtMs in 0..86_400_000L
                // alerts rises even when the notification itself is held back. Past three matches,
                // more issues are still put in next, so they are marked seen and never alerted
                // later.
                if (!seen.has(issueId) && issue.optString("actor_role") != "driver" && isFresh && alerts < 3) {
                    val title = "Заказ №${issue.getJSONObject("snapshot").optString("order_number")} · " +
                        if (issue.optString("kind") == "replace") "Замена машины" else "Отмена"
                    val reason = issue.optString("reason_label") +
                        if (issue.optString("reason_text").isNotEmpty()) ": ${issue.optString("reason_text")}" else ""
                    if (!destroyed && LineState.running &&
                        prefs.getBoolean("enabled", false) && token == prefs.getString("token", "")
                    ) {
                        val n = builder(LineState.channel(this))
                            .setSmallIcon(android.R.drawable.ic_dialog_info)
                            .setContentTitle(title)
                            .setContentText(reason)
                            .setStyle(Notification.BigTextStyle().bigText(reason))
                            .setContentIntent(launch())
                            .setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .build()
                        // The mask clears the top bits, so the hash part is non-negative and the
                        // id is at least 6000.
                        nm.notify(6000 + (issueId.hashCode() and 0x0FFFFFFF), n)
                    }
                    alerts++
                }
            }
            prefs.edit().putString(key, next.toString()).apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Order: wake lock, /me, role check, issues, online check, heartbeat, rides, diff against
     * "seen", then location upload.
     */
    private fun poll() {
        if (destroyed || !LineState.prefs(this).getBoolean("enabled", false)) return
        try {
            renewWakeLock()
            val me = JSONObject(request("/me"))
            if (me.optString("role") != "driver") return endSession()
            pollIssues(me)
            if (!me.optBoolean("online")) return endSession()
            // A POST with an empty JSON object.
            request("/driver/heartbeat", JSONObject())
            // Taken right after the heartbeat; offer countdowns subtract the time passed since
            // this point.
            val serverTickElapsed = SystemClock.elapsedRealtime()
            val rides = JSONArray(request("/rides"))
            // Checked again because the requests may have taken seconds, during which the service
            // may have stopped.
            if (destroyed || !LineState.running || !LineState.prefs(this).getBoolean("enabled", false)) return
            val prefs = LineState.prefs(this)
            val seen = JSONObject(prefs.getString("seen", "{}") ?: "{}")
            val next = JSONObject()
            val activeOwned = HashSet<String>()

            for (i in 0 until rides.length()) {
                val ride = rides.getJSONObject(i)
                val id = ride.getString("id")
                val status = ride.getString("status")
                val confirmed = ride.optBoolean("price_confirmed")
                val finalPrice = ride.opt("price_kopecks")
                // For example, accepted, confirmed, price 25000 and driver d1 give
                // "accepted:true:25000:d1". Any change to one of these parts makes the ride look
                // changed.
                val fingerprint = "$status:$confirmed:$finalPrice:${ride.optString("driver_id")}"
                next.put(id, fingerprint)
                val owned = ride.optString("driver_id") == me.getString("id")
                // Alerts for rides outside this set are cancelled at the end of the poll: any
                // searching ride, plus own rides in progress.
                if (status == "searching" || (owned && status in listOf("accepted", "arrived", "riding"))) {
                    activeOwned.add(id)
                }
                // Свой заказ только что отменён — его сигнал не снимаем.
                val cancelledJustNow =
                    owned && status == "cancelled" && seen.has(id) && seen.optString(id) != fingerprint
                if (cancelledJustNow) activeOwned.add(id)
                // New rides have no saved fingerprint, so they also land here. Prices are whole
                // rubles: 15050 kopecks shows as "150 ₽"; 2340 m shows as "2.3 км".
                if (status == "searching" && seen.optString(id) != fingerprint) {
                    val price = if (ride.has("price_kopecks") && !ride.isNull("price_kopecks"))
                        "${ride.getInt("price_kopecks") / 100} ₽" else "По согласованию"
                    val distance = if (ride.has("distance_meters") && !ride.isNull("distance_meters"))
                        " · ${String.format(Locale.US, "%.1f", ride.getInt("distance_meters") / 1000.0)} км" else ""
                    // A JSON null or empty string means there is no personal offer deadline.
                    val offerExpiresAt = if (ride.isNull("offer_expires_at")) null
                        else ride.optString("offer_expires_at").takeIf { it.isNotEmpty() }
                    var timeLeft = 0L
                    var deadlineLabel = ""
                    // If expiry is 40 s after server_time and 2 s have passed since the heartbeat,
                    // timeLeft is 38 000 ms. A parse failure leaves timeLeft at 0, so the offer is
                    // treated as expired.
                    if (offerExpiresAt != null) {
                        try {
                            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                            val expiresAt = iso.parse(offerExpiresAt)!!.time
                            val serverTick = iso.parse(ride.getString("server_time"))!!.time
                            val elapsed = SystemClock.elapsedRealtime() - serverTickElapsed
                            timeLeft = expiresAt - serverTick - elapsed
                            // Only the label uses Moscow time; the countdown uses the parsed
                            // instants.
                            deadlineLabel = SimpleDateFormat("HH:mm:ss", Locale.US)
                                .apply { timeZone = TimeZone.getTimeZone("Europe/Moscow") }
                                .format(Date(expiresAt))
                        } catch (_: Exception) {
                        }
                        if (timeLeft <= 0L) {
                            // Предложение уже истекло по серверному времени с учётом
                            // прошедшего с опроса времени — не сигналим и не запоминаем его.
                            activeOwned.remove(id)
                            // With no saved fingerprint, a ride still searching on the next poll
                            // counts as new and is checked again.
                            next.remove(id)
                            continue
                        }
                    }
                    val orderNumber = ride.optString("order_number", "—")
                    val pickup = ride.optString("pickup")
                    val destination = ride.optString("destination")
                    val deadlineLine = if (offerExpiresAt != null)
                        "\nОтветить до $deadlineLabel МСК · актуальный срок в приложении" else ""
                    val details =
                        "Заказ №$orderNumber\n$pickup → $destination\n💰 $price$distance$deadlineLine"
                    val headline = if (offerExpiresAt != null) "⚡ Персонально вам: $price" else "⚡ Новый заказ: $price"
                    // alert touches alerted and the panel, so it runs on the main thread.
                    handler.post { alert(id, headline, details, true) }
                    if (offerExpiresAt != null) {
                        // Если к истечению срока заказ всё ещё в поиске, снимаем сигнал.
                        handler.postDelayed({
                            // Reads the fingerprints that later polls saved, not this poll's, so a
                            // ride accepted in the meantime keeps its alert.
                            val still = JSONObject(prefs.getString("seen", "{}") ?: "{}")
                                .optString(id)
                            if (still.startsWith("searching:")) {
                                alerted.remove(id)?.let { nm.cancel(it) }
                                if (overlayId == id) hideOverlay()
                            }
                        }, timeLeft)
                    }
                } else if (owned && seen.has(id) && seen.optString(id) != fingerprint &&
                    status != "completed" &&
                    (status != "cancelled" || ride.isNull("cancellation_reason_code"))
                ) {
                    // Reached for an own ride already seen whose fingerprint changed, except
                    // completed rides and cancellations that carry a reason code. For example,
                    // "accepted:false:…" becoming "accepted:true:…" gives the price-confirmed
                    // title. The alert is not urgent, so it gets no insistent sound and no panel.
                    val title = when {
                        status == "cancelled" -> "Заказ отменён"
                        confirmed && !seen.optString(id).contains(":true:") -> "Пассажир подтвердил цену"
                        else -> "Заказ обновлён"
                    }
                    handler.post {
                        alert(
                            id,
                            title,
                            "Заказ №${ride.optString("order_number", "—")}. ${ride.optString("cancellation_reason_label", "")} ${ride.optString("cancellation_reason_text", "")}. Откройте приложение для проверки статуса.",
                            false
                        )
                    }
                }
            }
            // Replaces the whole map, so rides missing from this response are forgotten.
            prefs.edit().putString("seen", next.toString()).apply()

            val location = lastLocation
            // A fix counts as fresh when it is under 90 s (90,000,000,000 ns) old.
            val isFresh = location?.let { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos < 90_000_000_000L } == true
            handler.post {
                if (destroyed || !LineState.running) return@post
                // For example, a searching ride taken by another driver is no longer in
                // activeOwned, so its alert and panel are removed.
                alerted.keys.filterNot { it in activeOwned }.forEach { ride ->
                    alerted.remove(ride)?.let { nm.cancel(it) }
                    if (overlayId == ride) hideOverlay()
                }
                nm.notify(4100, ongoing(if (isFresh) "На связи · GPS актуален" else "На связи · нет свежего GPS"))
            }
            // Reset before the location upload, so a failed upload still counts as one failure.
            failures = 0
            val fixed = lastLocation
            val now = SystemClock.elapsedRealtime()
            // Sends at most once per 15 s, and only a fix under 90 s old; fixAt carries the fix's
            // wall-clock time.
            if (fixed != null && now - lastSentLocation > 15_000L &&
                SystemClock.elapsedRealtimeNanos() - fixed.elapsedRealtimeNanos < 90_000_000_000L
            ) {
                request("/driver/location", JSONObject().put("latitude", fixed.latitude).put("longitude", fixed.longitude).put("fixAt", fixed.time))
                lastSentLocation = SystemClock.elapsedRealtime()
            }
        } catch (_: AuthExpired) {
            endSession()
        } catch (_: Exception) {
            // Backoff sleeps on the poll thread: the first failure sleeps 0, the second 5 s, the
            // third 10 s, and the sixth or later 25 s. Each sleep adds to the fixed five-second
            // delay, and shutdownNow interrupts it.
            failures++
            handler.post {
                if (destroyed || !LineState.running) return@post
                nm.notify(4100, ongoing("Нет связи · повторяем подключение"))
            }
            if (failures > 1) {
                try { Thread.sleep(min(25_000L, (failures - 1) * 5_000L)) } catch (_: InterruptedException) {}
            }
        }
    }

    /**
     * Sets paused, clears credentials and the ride fingerprints, and posts stopSelf to the main
     * thread because poll runs on the executor. A poll already scheduled then sees enabled false
     * and returns.
     */
    private fun endSession() {
        if (destroyed) return
        LineState.prefs(this).edit()
            .putBoolean("enabled", false).putBoolean("paused", true)
            .remove("token").remove("base").remove("seen").apply()
        handler.post { stopSelf() }
    }

    /**
     * Marks a 401 or 403 response so callers can tell it from other failures.
     */
    private class AuthExpired : Exception()

    /**
     * The notification id comes from the ride id, so a new alert for the same ride replaces the
     * old one. It is cancelled after 30 s on every version; from Android O a system timeout is set
     * as well, and below O it gets high priority and the default sound, vibration and light.
     */
    private fun alert(id: String, title: String, body: String, urgent: Boolean) {
        if (destroyed || !LineState.running) return
        val notificationId = 5000 + (id.hashCode() and 0x0FFFFFFF)
        val notification = builder(LineState.channel(this)).setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(launch()).setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_EVENT)
            .apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setTimeoutAfter(30_000L)
                else setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL)
            }.build()
        // Снимаем уведомление сами, не полагаясь только на системный таймаут.
        handler.postDelayed({ nm.cancel(notificationId) }, 30_000L)
        /**
         * An insistent notification repeats its sound until it is cancelled.
         */
        if (urgent) notification.flags = notification.flags or Notification.FLAG_INSISTENT
        nm.notify(notificationId, notification)
        if (id != "test") alerted[id] = notificationId
        /**
         * The panel appears only for urgent alerts while the app is not visible and overlay
         * permission is granted.
         */
        if (urgent && !LineState.visible && Settings.canDrawOverlays(this)) showOverlay(id, title, body)
    }

    /**
     * Shows one panel at a time and none while the keyguard is locked. The panel takes no focus
     * and is not touch-modal, so touches outside it go to other windows. It hides itself after 25
     * s; if addView throws, no panel state is recorded.
     */
    private fun showOverlay(id: String, title: String, body: String) {
        hideOverlay()
        val locked = getSystemService(KeyguardManager::class.java).isKeyguardLocked
        if (locked) return
        val manager = getSystemService(WindowManager::class.java)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(32, 26, 32, 26)
            setBackgroundColor(Color.rgb(245, 243, 233))
        }
        panel.addView(TextView(this).apply { text = title; textSize = 22f; setTextColor(Color.rgb(18, 43, 34)) })
        panel.addView(TextView(this).apply {
            text = body; textSize = 18f; setPadding(0, 18, 0, 16); setTextColor(Color.BLACK)
        })
        panel.addView(Button(this).apply {
            text = "Открыть заказ"; setOnClickListener {
                // Uses the same id formula as alert, which stops that ride's insistent sound.
                nm.cancel(5000 + (id.hashCode() and 0x0FFFFFFF))
                hideOverlay()
                try { launch().send() } catch (_: Exception) {}
            }
        })
        panel.addView(Button(this).apply {
            text = "Скрыть · выключить сигнал"; setOnClickListener {
                nm.cancel(5000 + (id.hashCode() and 0x0FFFFFFF))
                hideOverlay()
            }
        })
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val parameters = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = 80 }
        try {
            manager.addView(panel, parameters)
            overlay = panel
            overlayId = id
            handler.postDelayed(removeOverlay, 25_000L)
        } catch (_: Exception) {}
    }

    /**
     * Can be called when no panel is shown; it also drops the pending auto-hide.
     */
    private fun hideOverlay() {
        handler.removeCallbacks(removeOverlay)
        overlay?.let { view -> try { getSystemService(WindowManager::class.java).removeView(view) } catch (_: Exception) {} }
        overlay = null
        overlayId = null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {}
    override fun onDestroy() {
        // Set first so the poll thread and any work already posted stop early.
        destroyed = true
        LineState.running = false
        // Pending delayed cancels go too, so tracked alerts and the test alert are cancelled
        // explicitly below.
        handler.removeCallbacksAndMessages(null)
        // shutdownNow interrupts a poll that is sleeping or blocked.
        executor.shutdownNow()
        wakeLock?.let { if (it.isHeld) it.release() }
        try { locations.removeUpdates(this) } catch (_: Exception) {}
        hideOverlay()
        alerted.values.forEach { nm.cancel(it) }
        nm.cancel(5000 + ("test".hashCode() and 0x0FFFFFFF))
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
