/*
 * Acts out what the Android system would do around MainActivity, using Robolectric's shadows. boot
 * starts the manifest's content providers by hand, and catchUp moves the paused main looper's
 * clock along with wall time. pick and permission find the pending startActivityForResult request
 * and deliver its result, and tap follows the last posted notification's content intent.
 * Microphone replaces MediaRecorder's shadow: it refuses to record without RECORD_AUDIO and writes
 * a zero-filled file sized by the recording time.
 */
package launcher

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import com.oblelia.oblelia.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.Shadows.shadowOf

/**
 * The device's part, played on Robolectric's shadows: what Android does at start, the document
 * picker, the permission dialog, the notification shade, the media player and the microphone.
 */
object Device {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Wall-clock time up to which the looper clock has been moved; it starts at class load, so the
     * first catchUp covers everything since then.
     */
    private var clockSynced = System.currentTimeMillis()

    /**
     * Android starts the manifest's content providers (androidx.startup's, which starts
     * ProcessLifecycleOwner) as the application starts; Robolectric leaves that to its user. The
     * media player plays any file, for a second.
     */
    @Suppress("UNCHECKED_CAST")
    fun boot() {
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach { info ->
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /** Moves the device's clock on by the time that really passed, running what was due. */
    fun catchUp() {
        val now = System.currentTimeMillis()
        // Example: if 350 ms passed since the last call, the main looper's clock advances 350 ms
        // and every message due in that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockSynced))
        clockSynced = now
    }

    /** Takes the activity's open request for a result with this action; null when there is none. */
    private fun takeRequest(activity: ActivityController<MainActivity>, action: String): Intent? {
        // Requests with another action are taken off the queue and dropped, so a later call cannot
        // see them.
        while (true) {
            val request = shadowOf(activity.get()).nextStartedActivityForResult ?: return null
            if (request.intent.action == action) return request.intent
        }
    }

    /** Answers the open document picker with the file, or cancels it when [path] is null; false when none is open. */
    fun pick(activity: ActivityController<MainActivity>, path: String?): Boolean {
        val request = takeRequest(activity, Intent.ACTION_OPEN_DOCUMENT) ?: return false
        // The picker covered the activity while it was open.
        activity.pause().stop()
        // While the activity is stopped, a second of looper time passes, so work delayed by up to
        // a second runs before the result arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.restart()
        val data = path?.let { Intent().setData(Uri.fromFile(File(it))) }
        // A null path gives RESULT_CANCELED with no data; a path gives RESULT_OK with a file Uri.
        shadowOf(activity.get()).receiveResult(request, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        activity.resume()
        return true
    }

    /** Answers the open permission dialog; false when none is open. */
    fun permission(activity: ActivityController<MainActivity>, granted: Boolean): Boolean {
        val request = takeRequest(activity, PackageManager.ACTION_REQUEST_PERMISSIONS) ?: return false
        // The names are read back from the request itself, so the result answers exactly the
        // permissions that were asked for.
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(app).grantPermissions(*names)
        // There is one result per name, so two names with granted false give two PERMISSION_DENIED
        // entries. Granting also records the names in the shadow application, so later
        // checkSelfPermission calls agree.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity.get()).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        return true
    }

    /** Opens the last notification; the activity it shows in, or null when there is none. */
    fun tap(activity: ActivityController<MainActivity>): ActivityController<MainActivity>? {
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = manager.activeNotifications.lastOrNull() ?: return null
        // Only a notification with FLAG_AUTO_CANCEL leaves the shade when tapped.
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
        val intent = shadowOf(posted.notification.contentIntent).savedIntent
        // A destroyed activity cannot take a new intent, so a fresh MainActivity starts with it;
        // the caller must switch to the returned controller.
        if (activity.get().isDestroyed) return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity.newIntent(intent)
        return activity
    }
}

/** The microphone: refused without RECORD_AUDIO; a recording holds a second of silence per second. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    /**
     * Uptime at start, which stop measures the recording against.
     */
    private var startedAt = 0L

    @Implementation
    override fun setAudioSource(audioSource: Int) {
        // The check runs before the shadow records the source, so a missing permission reaches the
        // caller as SecurityException.
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("RECORD_AUDIO is not granted")
        }
        super.setAudioSource(audioSource)
    }

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        // The file gets 3000 bytes per started second: 2500 ms of recording gives 1 + 2 = 3
        // seconds, so 9000 zero bytes, and even 0 ms gives 3000.
        File(outputPath).writeBytes(ByteArray(3000 * (1 + ((SystemClock.uptimeMillis() - startedAt) / 1000).toInt())))
    }
}
