/*
 * Routes many unrelated callback interfaces through one class. Each override casts target to the
 * type it needs, and where one interface serves several behaviours it picks a branch by kind. Both
 * values are fixed at construction, so a caller must pair each kind with a target of the matching
 * type, or the cast in the chosen branch fails. The largest path, onMethodCall, treats target as
 * the application. It turns each method name into direct work on the calling thread, a call into
 * the current activity bridge, or a task handed with result to runAppTask or runChatTask.
 */
package app.bridge

import B1.O6
import B1.h5
import B1.u5
import B1.w0_2

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebStorage

import com.oblelia.oblelia.ObleLiaApplication
import com.oblelia.oblelia.MainActivity

import java.io.File
import java.util.concurrent.Executor

import org.json.JSONObject

import p.v0_2

import channel.ArgumentMap
import channel.CallResult
import channel.MethodCallHandler

import app.api.ApiCompat
import app.api.ApiRequestTask
import app.api.ObleLiaCommand as BridgeCommandTask
import app.api.CoreException
import app.api.ChatCommandTask
import app.api.ChatCommandTask2

/**
 * kind is read only by b, c, e, i and m. The other overrides ignore it and depend only on the type
 * of target.
 */
class BridgeHandler(
    val kind: Int,
    val target: Any?,
) : MethodCallHandler, E2.b_2, N2.c, F.a_2,
    E2.n_2, T.j_2, C.k0_2, G1.e_2,
    G1.d_2, G1.c, w.E_2 {

    // ── 判断 view 是否属于给定类型之一 ──

    override fun a(view: View): Boolean {
        // target must be an array of classes. A view matches if it is an instance of any of them,
        // subclasses included, so an empty array always gives false.
        val types = target as Array<Class<*>>
        for (type in types) {
            if (type.isInstance(view)) return true
        }
        return false
    }

    /**
     * Passes o to the g of D.g_2, like the default branch of i, and casts the returned value to
     * I1.a_2 for the caller.
     */
    override fun apply(o: Any?): I1.a_2 =
        (target as D.g_2).g(o) as I1.a_2

    // ── Dart 端消息：登记实例，回复结果或错误 ──

    override fun b(o: Any?, u: u5) {
        // Both branches pass an object and the identifier from Dart to a of M2.c. Kind 2 passes
        // the WebStorage singleton. Every other kind passes a new M2.j0_2 built with the api.
        when (kind) {
            2 -> {
                val api = target as M2.i_2
                // Dart must send a list whose first element is a Long. This cast runs before the
                // try, so a mismatch propagates instead of becoming an error reply.
                val identifier = (o as List<*>)[0] as Long
                val list: List<Any?> = try {
                    (api.a.S as M2.c).a(identifier, WebStorage.getInstance())
                    // On success the reply is a one-element list holding null.
                    listOf(null)
                } catch (e: Throwable) {
                    // Failures always reply with three elements. For M2.a_2 these are its R, S and
                    // T fields. For any other throwable they are its simple name, its toString
                    // text and a cause-plus-stack-trace string. For example, an
                    // IllegalArgumentException gives "IllegalArgumentException", then
                    // "java.lang.IllegalArgumentException: …", then "Cause: null, Stacktrace: …".
                    if (e is M2.a_2) {
                        listOf(e.R, e.S, e.T)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                }
                u.e(list)
            }
            else -> {
                // Same reply format as kind 2; only the object passed with the identifier differs.
                val api = target as M2.n_2
                val identifier = (o as List<*>)[0] as Long
                val list: List<Any?> = try {
                    (api.a.S as M2.c).a(identifier, M2.j0_2(api))
                    listOf(null)
                } catch (e: Throwable) {
                    if (e is M2.a_2) {
                        listOf(e.R, e.S, e.T)
                    } else {
                        listOf(e.javaClass.simpleName, e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e))
                    }
                }
                u.e(list)
            }
        }
    }

    // ── 有新图像可取时回调 ──

    override fun c(l: C.l0_2) {
        // For kind 15, a null from acquireLatestImage means nothing is forwarded to v.c.C.
        when (kind) {
            15 -> {
                val v = target as v0_2
                try {
                    l.acquireLatestImage()?.let {
                        v.c.C(it)
                    }
                } catch (e: IllegalStateException) {
                    O6.c("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
                }
            }
            else -> {
                // d.T is incremented while holding d.R, and this always happens before d.d runs
                // with l.
                val d = target as w.d0_2
                synchronized(d.R) { d.T++ }
                d.d(l)
            }
        }
    }

    // ── ObleLia 的 MethodChannel 调用分发 ──

    override fun onMethodCall(call: ArgumentMap, result: CallResult) {
        // A null method name is answered before target is cast. It is the only path that does not
        // need target to be the application.
        val method = call.method
        if (method == null) {
            result.notImplemented()
            return
        }
        val application = target as ObleLiaApplication
        // Task entries hand result to runAppTask or runChatTask and never answer it here. The same
        // task class appears under both runners. Argument order, call first or application first,
        // must match a constructor of that class, and the numeric selector differs per entry.
        when (method) {
            "saveFile" -> {
                // Saving, reading, picking and permission calls need a live activity bridge.
                // Without one, result gets NO_ACTIVITY and nothing else runs.
                val activity = application.activityBridge
                if (activity == null) result.error("NO_ACTIVITY", "请先打开 ObleLia", null)
                else activity.handleSaveFile(call, result)
            }
            "readFileBase64" -> {
                val activity = application.activityBridge
                if (activity == null) result.error("NO_ACTIVITY", "请先打开 ObleLia", null)
                else activity.handleReadFileBase64(call, result)
            }
            "encryptAuditMessage" -> application.runAppTask(result, ApiRequestTask(call, application, 8))
            "groupInviteLink" -> application.runChatTask(result, BridgeCommandTask(application, call, 7))
            "sendContactDeleteSignal" -> application.runChatTask(result, ChatCommandTask2(application, call, 7))
            "simplexReceive" -> application.runChatTask(result, BridgeCommandTask(application, call, 27))
            "stopVoiceMessage" -> application.runAppTask(result, ChatCommandTask(application, 2))
            "removeGroupMember" -> application.runChatTask(result, BridgeCommandTask(application, call, 8))
            "endCall" -> application.runChatTask(result, BridgeCommandTask(application, call, 21))
            "updateProfileConfig" -> application.runChatTask(result, ChatCommandTask2(call, application, 3))
            "profileConfig" -> application.runChatTask(result, ChatCommandTask(application, 8))
            "sendAccountHeartbeat" -> application.runAppTask(result, ApiRequestTask(call, application, 7))
            "conversationHistory" -> application.runChatTask(result, BridgeCommandTask(call, application, 24))
            "receiveFileMessage" -> application.runChatTask(result, BridgeCommandTask(call, application, 26))
            "updateAccountProfile" -> application.runChatTask(result, ChatCommandTask2(call, application, 4))
            "changePasswords" -> application.runChatTask(result, ChatCommandTask2(call, application, 8))
            "getOrCreateContactAddress" -> application.runChatTask(result, BridgeCommandTask(application, call, 2))
            "requestCallPermissions" -> {
                // Same activity check as saveFile. Answering result is left to the activity.
                val activity = application.activityBridge
                if (activity == null) result.error("NO_ACTIVITY", "请先打开 ObleLia", null)
                else activity.handleRequestCallPermissions(result)
            }
            "sendCallAnswer" -> application.runChatTask(result, BridgeCommandTask(application, call, 16))
            "downloadAppUpdate" -> application.runAppTask(result, ChatCommandTask2(call, application, 1))
            "setContactAddressSettings" -> application.runChatTask(result, BridgeCommandTask(application, call, 3))
            "checkAccountActive" -> application.runAppTask(result, ChatCommandTask2(call, application, 2))
            "sendCallOffer" -> application.runChatTask(result, BridgeCommandTask(application, call, 15))
            "unlock" -> application.runChatTask(result, ChatCommandTask2(call, application, 6))
            "requestNotificationPermission" -> {
                val activity = application.activityBridge
                if (activity == null) result.error("NO_ACTIVITY", "请先打开 ObleLia", null)
                else activity.handleRequestNotificationPermission(result)
            }
            "clearConversation" -> application.runChatTask(result, BridgeCommandTask(call, application, 0))
            "appInfo" -> {
                // Replies with the JSON text as a String rather than a map. Both values are
                // literals, not read from the package.
                val info = JSONObject()
                info.put("version", "1.0.29")
                info.put("buildNumber", "166")
                result.success(info.toString())
            }
            "showNotification" -> {
                // A missing title or body falls back to a default. A missing chatId only leaves
                // the extra out of the launch intent.
                val title = call.argument<String>("title") ?: "ObleLia"
                val body = call.argument<String>("body") ?: "有新的消息"
                val chatId = call.argument<String>("chatId")
                val channelId = application.notificationChannelId
                // Notification channels exist only from Android O (API 26). Older versions skip
                // channel setup and use the plain builder below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val manager = application.getSystemService(NotificationManager::class.java)
                    // 先删除旧的通知渠道，再创建当前渠道
                    for (staleId in application.staleChannelIds) {
                        manager.deleteNotificationChannel(staleId)
                    }
                    ApiCompat.noop()
                    // The channel is created on every call. The platform treats re-creating an
                    // existing id as an update, not a duplicate.
                    manager.createNotificationChannel(ApiCompat.createNotificationChannel(channelId))
                }
                val intent = Intent(application, MainActivity::class.java)
                // NEW_TASK is needed because the activity is started from the application context.
                // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the intent
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                if (chatId != null) intent.putExtra("chatId", chatId)
                // Request code 4102 is fixed, and FLAG_UPDATE_CURRENT replaces the extras of the
                // earlier pending intent. As a result, the chatId from the latest call wins.
                // FLAG_IMMUTABLE is needed on recent Android versions, which reject pending
                // intents without a mutability flag.
                val pendingIntent = PendingIntent.getActivity(application, 4102, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // Picks the channel-aware builder from O onward. Auto-cancel removes the
                // notification when it is tapped.
                val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ApiCompat.createNotificationBuilder(application, channelId)
                        else Notification.Builder(application)).setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title).setContentText(body).setContentIntent(pendingIntent).setAutoCancel(true)
                    .build()
                // Fixed id 4103 means each call replaces the previous notification instead of
                // adding another.
                application.getSystemService(NotificationManager::class.java).notify(4103, notification)
                result.success(null)
            }
            "pickFile" -> {
                val activity = application.activityBridge
                if (activity == null) result.error("NO_ACTIVITY", "请先打开 ObleLia", null)
                else activity.handlePickFile(result)
            }
            "rejectCall" -> application.runChatTask(result, BridgeCommandTask(application, call, 20))
            "sendCallRecord" -> application.runChatTask(result, BridgeCommandTask(application, call, 22))
            "deleteConversation" -> application.runChatTask(result, BridgeCommandTask(call, application, 29))
            "joinGroup" -> application.runChatTask(result, ChatCommandTask2(call, application, 11))
            "createGroup" -> application.runChatTask(result, BridgeCommandTask(call, application, 4))
            "leaveGroup" -> application.runChatTask(result, BridgeCommandTask(application, call, 9))
            "contactList" -> application.runChatTask(result, BridgeCommandTask(call, application, 19))
            "sendFileMessage" -> application.runChatTask(result, BridgeCommandTask(call, application, 11))
            "sendCallIce" -> application.runChatTask(result, BridgeCommandTask(application, call, 17))
            "extractCallInvitation" -> application.runChatTask(result, ApiRequestTask(call, application, 1))
            "extractCallEnded" -> application.runChatTask(result, ApiRequestTask(call, application, 5))
            "stopVoiceRecording" -> application.runAppTask(result, ChatCommandTask(application, 4))
            "extractCallOffer" -> application.runChatTask(result, ApiRequestTask(call, application, 2))
            "activateAccount" -> application.runAppTask(result, ApiRequestTask(call, application, 6))
            "receiveMessageEvent" -> application.runChatTask(result, BridgeCommandTask(application, call, 28))
            "getPendingCallInvitations" -> application.runChatTask(result, ChatCommandTask(application, 1))
            "reportCallConnected" -> application.runChatTask(result, BridgeCommandTask(application, call, 18))
            "groupMembers" -> application.runChatTask(result, BridgeCommandTask(application, call, 5))
            "clearNotifications" -> {
                // Cancels only id 4103, the one id showNotification posts; other notifications
                // stay.
                application.getSystemService(NotificationManager::class.java).cancel(4103)
                result.success(null)
            }
            "cancelVoiceRecording" -> application.runAppTask(result, ChatCommandTask(application, 5))
            "closeSimplex" -> application.runChatTask(result, ChatCommandTask(application, 6))
            "deleteMessage" -> application.runChatTask(result, ChatCommandTask2(call, application, 12))
            "playVoiceMessage" -> application.runChatTask(result, BridgeCommandTask(call, application, 23))
            "extractCallIce" -> application.runChatTask(result, ApiRequestTask(call, application, 4))
            "clearUnreadCount" -> application.runChatTask(result, ChatCommandTask2(call, application, 0))
            "installApk" -> {
                // A null, empty or whitespace-only path is rejected with BRIDGE_ERROR before
                // installApk is tried.
                val path = call.argument<String>("path")
                if (path != null && !path.isBlank()) {
                    try {
                        application.installApk(path)
                        result.success(null)
                    } catch (e: CoreException) {
                        result.error("BRIDGE_ERROR", e.message, null)
                    } catch (e: Throwable) {
                        result.error("INSTALL_FAILED", e.message, null)
                    }
                } else {
                    result.error("BRIDGE_ERROR", "安装包路径不能为空", null)
                }
            }
            "normalizeContactQrCode" -> application.runChatTask(result, ApiRequestTask(call, application, 0))
            "unreadCounts" -> application.runChatTask(result, ChatCommandTask(application, 7))
            "sendVoiceMessage" -> application.runChatTask(result, BridgeCommandTask(call, application, 13))
            "addGroupMember" -> application.runChatTask(result, BridgeCommandTask(application, call, 6))
            "readImageBase64" -> application.runAppTask(result, BridgeCommandTask(call, application, 25))
            "startVoiceRecording" -> application.runAppTask(result, ChatCommandTask(application, 3))
            "sendConversationWipeSignal" -> application.runChatTask(result, ChatCommandTask2(application, call, 9))
            "sendTextMessage" -> application.runChatTask(result, BridgeCommandTask(call, application, 10))
            "extractCallAnswer" -> application.runChatTask(result, ApiRequestTask(call, application, 3))
            "hasProfile" -> result.success(File(application.filesDir, application.vaultFileName).exists())
            "sendImageMessage" -> application.runChatTask(result, BridgeCommandTask(call, application, 12))
            "sendCallInvitation" -> application.runChatTask(result, BridgeCommandTask(application, call, 14))
            "connectContact" -> application.runChatTask(result, BridgeCommandTask(application, call, 1))
            "createProfile" -> application.runChatTask(result, ChatCommandTask2(call, application, 5))
            "currentUserInfo" -> application.runChatTask(result, ChatCommandTask(application, 0))
            "acceptContactRequest" -> application.runChatTask(result, ChatCommandTask2(call, application, 10))

            else -> result.notImplemented()
        }
    }

    // ── pigeon_newInstance 的回复：出错时上报错误 ──

    override fun e(o: Any?) {
        // Each kind handles the reply to one class's pigeon_newInstance call. Kinds 0, 1, 3, 4 and
        // 6 map to WebSettings, WebStorage, WebView, WebViewClient and WebViewPoint. Any other
        // kind maps to X509Certificate.
        when (kind) {
            0 -> {
                val plugin = (target as M2.f).S
                // A reply that is not a list is reported as channel-error. A list of zero or one
                // element is not reported at all.
                val a = o as? List<*>
                if (a != null) {
                    // With more than one element, indexes 0 to 2 are read as code, message and
                    // details. They are wrapped in M2.a_2 and passed to B.m_2.r with the class
                    // label and plugin.
                    if (a.size > 1) B.m_2.r(M2.a_2(a[0] as String, a[1] as String, a[2] as String?), "WebSettings", plugin)
                } else {
                    // The channel name embeds the class name, so a new kind must keep this string
                    // and its label argument in step.
                    B.m_2.u("channel-error", "Unable to establish connection on channel: " + "'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'.", "", "WebSettings", plugin)
                }
            }
            1 -> {
                val plugin = (target as M2.f).S
                val a = o as? List<*>
                if (a != null) {
                    if (a.size > 1) B.m_2.r(M2.a_2(a[0] as String, a[1] as String, a[2] as String?), "WebStorage", plugin)
                } else {
                    B.m_2.u("channel-error", "Unable to establish connection on channel: " + "'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'.", "", "WebStorage", plugin)
                }
            }
            3 -> {
                val plugin = (target as M2.f).S
                val a = o as? List<*>
                if (a != null) {
                    if (a.size > 1) B.m_2.r(M2.a_2(a[0] as String, a[1] as String, a[2] as String?), "WebView", plugin)
                } else {
                    B.m_2.u("channel-error", "Unable to establish connection on channel: " + "'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.", "", "WebView", plugin)
                }
            }
            4 -> { // WebViewClient
                val plugin = (target as M2.f).S
                val a = o as? List<*>
                if (a != null) {
                    if (a.size > 1) B.m_2.r(M2.a_2(a[0] as String, a[1] as String, a[2] as String?), "WebViewClient", plugin)
                } else {
                    B.m_2.u("channel-error", "Unable to establish connection on channel: " + "'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.", "", "WebViewClient", plugin)
                }
            }
            6 -> { // WebViewPoint
                val plugin = (target as M2.f).S
                val a = o as? List<*>
                if (a != null) {
                    if (a.size > 1) B.m_2.r(M2.a_2(a[0] as String, a[1] as String, a[2] as String?), "WebViewPoint", plugin)
                } else {
                    B.m_2.u("channel-error", "Unable to establish connection on channel: " + "'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.", "", "WebViewPoint", plugin)
                }
            }
            else -> { // X509Certificate
                val plugin = (target as M2.f).S
                val a = o as? List<*>
                if (a != null) {
                    if (a.size > 1) B.m_2.r(M2.a_2(a[0] as String, a[1] as String, a[2] as String?), "X509Certificate", plugin)
                } else {
                    B.m_2.u("channel-error", "Unable to establish connection on channel: " + "'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.", "", "X509Certificate", plugin)
                }
            }
        }
    }

    // ── 转交给 target ──

    override fun f(value: w.k0_2) {
        (target as q2.f).f(value)
    }

    /**
     * Kind 16 passes o to the g of f2.b_2. Every other kind uses the g of D.g_2, as apply does.
     */
    override fun i(o: Any?) {
        when (kind) { 16 -> (target as f2.b_2).g(o)
            else -> (target as D.g_2).g(o) }
    }

    override fun k(e: Exception) {
        // The localized message is used when present, with toString as the fallback, so the g of
        // target always receives a non-null string.
        val message = e.localizedMessage
        (target as q2.l_2).g(if (message != null) message else e.toString())
    }

    // ── 绑定 completer，返回调试标签 ──

    override fun m(completer: T.i_2): Any? {
        // Kinds 12, 20 and 14 return from inside the when with their own label. Any other kind
        // falls through to the shutdown path below.
        when (kind) { 12 -> { val p = target as p.l_2
            // The completer is not completed here. It is given to a C.F_2 queued on the executor
            // in p.c.
            p.c.execute(C.F_2(28, p, completer)); return "updateSessionConfigAsync" }
            20 -> { val j = target as p.j_2
                // Kind 20 only stores completer in j.c and returns at once.
                j.c = completer; return "RequestCompleteListener[$j]" }
            14 -> { val fetcher = target as A0.b_2
                (fetcher.b as Executor).execute(p.p_2(3, fetcher, completer)); return "FetchData for CameraAvailability" } }
        // Default path: e is called on cameraX.n first. Then, under the lock i.a, a future is
        // chosen.
        val cameraX = target as w.v_2
        cameraX.n.e()
        val i = cameraX.a
        val sync = i.a
        val n: I1.a_2
        synchronized(sync) {
            // With i.b empty, the cached i.d is returned if set, else F.k_2.T.
            if (i.b.isEmpty()) {
                n = i.d ?: F.k_2.T
            } else {
                var shutdownFuture = i.d
                // The future is built once and cached in i.d, which is never reset here. Every
                // later call, even after i.b is cleared, returns the same i.d.
                if (shutdownFuture == null) { shutdownFuture = h5.a(B.f(1, i)); i.d = shutdownFuture }
                // Each entry of i.b is moved to i.c and released, with C.F_2(i, camera) attached
                // using w0_2.a(). i.b is cleared in the same locked block, so no other holder of
                // i.a sees a half-moved map.
                i.c.addAll(i.b.values); for (camera in i.b.values) camera.release().a(C.F_2(i, camera), w0_2.a()); i.b.clear(); n = shutdownFuture
            }
        }
        // The completer is attached outside the lock, with cameraX.d, so the callback never runs
        // while i.a is held here.
        n.a(p.p_2(12, cameraX, completer), cameraX.d)
        return "CameraX shutdownInternal"
    }

    // ── 任务完成后关闭 target ──

    override fun r(it: G1.j_2) {
        (target as a2.c).close()
    }
}
