/*
 * Bridges Flutter platform calls to Android file, permission and notification-intent handling for
 * the main screen. File saves and Base64 reads run on a worker thread through runBackground and
 * pass through PermissionChecker. Stored files are located with localSourceFile, and encrypted
 * ones are first decrypted by withReadableFile into a temporary cache copy. The file picker and
 * the microphone request each keep one pending MethodResult, which the matching Android callback
 * or onDestroy answers and clears. When its engine is configured, the activity registers itself as
 * the application's activityBridge and forwards chatId extras from launch or new intents, either
 * to openChatSink or into notificationRoute.
 */
package com.oblelia.oblelia

import channel.ArgumentMap
import channel.CallResult as MethodResult
import app.api.PlatformException
import app.api.PermissionChecker
import app.api.PlatformFileHandler
import engine.Engine
import enginecache.EngineCache
import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import chat.simplex.common.platform.SimplexNative
import chat.simplex.common.platform.chatDecryptFile
import io.flutter.embedding.android.FlutterActivity
import java.io.File
import java.util.regex.Pattern
import org.json.JSONObject

class MainActivity: FlutterActivity(), PlatformFileHandler {
  companion object {
    /**
     * 20971520 bytes is 20 × 1024 × 1024, so 20 MiB; larger files are refused before being read
     * into memory and Base64-encoded.
     */
    const val CHAT_IMAGE_PREVIEW_MAX_BYTES = 20971520L

    @JvmStatic
    fun readBase64Checked(expectedSize: Long?, sourceFile: File): String {
      if (expectedSize != null && sourceFile.length() < expectedSize) throw PlatformException("图片尚未下载完成")
      return sourceFile
        .also { file ->
          if (file.length() > CHAT_IMAGE_PREVIEW_MAX_BYTES) throw PlatformException("图片过大，无法预览")
        }
        .let { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
    }

    // The saveFile work: copies the file, decrypted when a key and nonce are given, to Downloads.
    @JvmStatic
    fun processCall(call: ArgumentMap, activity: MainActivity): String? = with(activity) {
      // Only path is required. A missing name falls back to a default label, and expectedSize
      // accepts any Number, so both Int and Long arguments work.
      val path = call.argument("path") as String? ?: throw PlatformException("文件路径不能为空")
      val displayName = call.argument("name") as String? ?: "ObleLia 文件"
      val expectedSize = (call.argument("expectedSize") as Number?)?.toLong()
      val cryptoKey = call.argument("cryptoKey") as String?
      val cryptoNonce = call.argument("cryptoNonce") as String?
      SimplexNative.load()
      // The native library is loaded first so that chatDecryptFile is usable if a key and nonce
      // make withReadableFile decrypt.
      saveFileToDownloads(path, displayName, expectedSize, cryptoKey, cryptoNonce)
      // Returning null makes runBackground answer success with no payload.
      null
    }

    // The readFileBase64 work: the file, decrypted when a key and nonce are given, as Base64.
    @JvmStatic
    fun resolveCall(call: ArgumentMap, activity: MainActivity): String = with(activity) {
      val path = call.argument("path") as String? ?: throw PlatformException("图片路径不能为空")
      val sourceFile = localSourceFile(path)
      // Existence is checked on the stored file before any decryption, so a missing download is
      // reported as such rather than as a decrypt failure.
      if (!sourceFile.exists()) throw PlatformException("图片尚未下载完成")
      val expectedSize = (call.argument("expectedSize") as Number?)?.toLong()
      val cryptoKey = call.argument("cryptoKey") as String?
      val cryptoNonce = call.argument("cryptoNonce") as String?
      SimplexNative.load()
      // The Base64 string is built inside the block because a decrypted temporary copy is deleted
      // as soon as the block returns.
      withReadableFile(path, cryptoKey, cryptoNonce) { readableFile ->
        readBase64Checked(expectedSize, readableFile)
      }
    }

    private fun replySuccess(result: MethodResult, payload: String?) {
      result.success(payload)
    }

    /**
     * Errors other than PlatformException use the CORE_ERROR code, and a null message falls back
     * to a generic text.
     */
    private fun replyCoreError(result: MethodResult, error: Throwable) {
      result.error("CORE_ERROR", error.message ?: "文件操作失败", null)
    }

    private fun replyBridgeError(result: MethodResult, error: PlatformException) {
      result.error("BRIDGE_ERROR", error.message, null)
    }
  }

  private fun getApp(): ObleLiaApplication = application as ObleLiaApplication
  /**
   * At most one picker request is outstanding; this holds its result until onActivityResult or
   * onDestroy answers it.
   */
  private var pendingFilePickerResult: MethodResult? = null
  /**
   * Request codes 4201 and 4202 differ so the two result callbacks can each recognise their own
   * request.
   */
  private val filePickerRequestCode = 4201
  private var pendingCallPermissionResult: MethodResult? = null
  private val callPermissionRequestCode = 4202

  override fun provideFlutterEngine(context: Context): Engine? {
    // A cached engine under this id takes priority; otherwise the application supplies its engine.
    return EngineCache.getInstance().engines.get("oblelia_main_engine") ?: getApp().getFlutterEngine()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent in step with the newest intent before its chatId is handled.
    setIntent(intent)
    handleIntent(intent)
  }

  override fun configureFlutterEngine(flutterEngine: Engine) {
    super.configureFlutterEngine(flutterEngine)
    // The bridge is set first, then the intent that launched the activity is checked for a chatId.
    getApp().activityBridge = this
    handleIntent(intent)
  }

  override fun cleanUpFlutterEngine(flutterEngine: Engine) {
    // Cleared only if it still refers to this instance, so a newer activity that already
    // registered itself stays registered.
    if (getApp().activityBridge === this) {
      getApp().activityBridge = null
    }
  }

  override fun handleSaveFile(call: ArgumentMap, result: MethodResult) {
    // Runs on a worker thread; whatever PermissionChecker returns, cast to String?, becomes the
    // success payload.
    runBackground(result) { PermissionChecker(0, call, this).invoke() as String? }
  }

  override fun handleReadFileBase64(call: ArgumentMap, result: MethodResult) {
    // Same path as handleSaveFile, with 1 instead of 0 as the first argument.
    runBackground(result) { PermissionChecker(1, call, this).invoke() as String? }
  }

  private fun localSourceFile(path: String): File = getApp().resolveAppFile(path)

  @Suppress("DEPRECATION")
  private fun saveFileToDownloads(
    path: String,
    displayName: String,
    expectedSize: Long?,
    cryptoKey: String?,
    cryptoNonce: String?
  ) {
    val sourceFile = localSourceFile(path)
    if (!sourceFile.exists()) throw PlatformException("文件尚未下载完成")

    withReadableFile(path, cryptoKey, cryptoNonce) { readableFile ->
      if (expectedSize != null && readableFile.length() < expectedSize) throw PlatformException("文件尚未下载完成")

      val values = ContentValues().apply {
        // A blank display name falls back to the stored file's name. The MIME type comes from the
        // stored file's extension, because a decrypted temp copy's name has none, and defaults to
        // application/octet-stream.
        put(MediaStore.Downloads.DISPLAY_NAME, displayName.takeIf { it.isNotBlank() } ?: sourceFile.name)
        put(MediaStore.Downloads.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(sourceFile.extension) ?: "application/octet-stream")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          put(MediaStore.Downloads.RELATIVE_PATH, "Download/ObleLia")
          // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes and the
          // flag is set back to 0.
          put(MediaStore.Downloads.IS_PENDING, 1)
        } else {
          // Before Q there is no Downloads collection: the entry names its file in the public
          // Downloads folder, with the time before the name when that name is taken.
          val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ObleLia").apply { mkdirs() }
          val name = getAsString(MediaStore.Downloads.DISPLAY_NAME)
          // If Download/ObleLia/report.pdf already exists, the entry points at <millis>-report.pdf
          // in the same folder instead.
          put(MediaStore.MediaColumns.DATA, File(folder, name).takeIf { !it.exists() }?.path ?: File(folder, "${System.currentTimeMillis()}-$name").path)
        }
      }
      val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Downloads.EXTERNAL_CONTENT_URI else MediaStore.Files.getContentUri("external")

      // A null Uri from insert means no entry was created, so there is nothing to clean up.
      val uri = contentResolver.insert(collection, values)
        ?: throw PlatformException("无法保存文件到下载目录")

      // completed becomes true only after both the copy and the publish step. Any exception before
      // that leaves it false, and the finally block deletes the half-written entry.
      var completed = false
      try {
        contentResolver.openOutputStream(uri)?.use { output ->
          readableFile.inputStream().use { input -> input.copyTo(output) }
        } ?: throw PlatformException("无法写入下载文件")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          val publishedValues = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
          contentResolver.update(uri, publishedValues, null, null)
        }
        completed = true
      } finally {
        if (!completed) contentResolver.delete(uri, null, null)
      }
    }
  }

  private fun <T> withReadableFile(
    path: String,
    cryptoKey: String?,
    cryptoNonce: String?,
    block: (File) -> T
  ): T {
    val sourceFile = localSourceFile(path)
    // Without both a key and a nonce, the stored file is passed in directly and nothing is created
    // or deleted.
    if (cryptoKey.isNullOrBlank() || cryptoNonce.isNullOrBlank()) return block(sourceFile)

    // nanoTime gives each decryption its own file name in cacheDir.
    val outputFile = File(cacheDir, "oblelia-decrypted-${System.nanoTime()}")
    return try {
      val error = chatDecryptFile(sourceFile.absolutePath, cryptoKey, cryptoNonce, outputFile.absolutePath)
      // A non-empty return from chatDecryptFile is treated as failure, and its text is appended to
      // the error message.
      if (error.isNotEmpty()) throw PlatformException("文件解密失败：$error")
      block(outputFile)
    } finally {
      // The temp copy is deleted whether the block succeeds or throws, so the block must finish
      // using the file before it returns.
      outputFile.delete()
    }
  }

  // Runs the task on a worker thread and replies on the UI thread
  private fun runBackground(result: MethodResult, block: () -> String?) {
    Thread {
      try {
        val payload = block()
        runOnUiThread { replySuccess(result, payload) }
      } catch (error: PlatformException) {
        runOnUiThread { replyBridgeError(result, error) }
      } catch (error: Throwable) {
        runOnUiThread { replyCoreError(result, error) }
      }
    }.start()
  }

  override fun handlePickFile(result: MethodResult) {
    // A second pick while one is pending is rejected at once rather than replacing the stored
    // result.
    if (pendingFilePickerResult != null) {
      result.error("FILE_PICKER_BUSY", "文件选择器正在使用", null)
      return
    }
    pendingFilePickerResult = result
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
    }
    try {
      // filePickerOpen is set before launching, and it is reset both when the launch fails and in
      // onActivityResult.
      getApp().filePickerOpen = true
      startActivityForResult(intent, filePickerRequestCode)
    } catch (error: Throwable) {
      getApp().filePickerOpen = false
      pendingFilePickerResult = null
      result.error("FILE_PICKER_FAILED", error.message, null)
    }
  }

  @Suppress("DEPRECATION")
  override fun handleRequestCallPermissions(result: MethodResult) {
    val permission = Manifest.permission.RECORD_AUDIO
    // If the permission is already granted, the call succeeds at once, even while another request
    // is pending.
    if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      result.success(null)
      return
    }
    if (pendingCallPermissionResult != null) {
      result.error("PERMISSION_BUSY", "正在请求麦克风权限", null)
      return
    }
    pendingCallPermissionResult = result
    requestPermissions(arrayOf(permission), callPermissionRequestCode)
  }

  @Suppress("DEPRECATION")
  override fun handleRequestNotificationPermission(result: MethodResult) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      // The notification request is not awaited: the call succeeds immediately, and
      // onRequestPermissionsResult ignores code 4101.
      requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 4101)
    }
    result.success(null)
  }

  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == filePickerRequestCode) {
      getApp().filePickerOpen = false
      // Without a stored result, for example after onDestroy answered it, nothing further happens.
      val result = pendingFilePickerResult ?: return
      pendingFilePickerResult = null
      val uri = data?.data
      // Cancelling the picker or getting no Uri answers success with null, not an error.
      if (resultCode != RESULT_OK || uri == null) {
        result.success(null)
        return
      }
      try {
        val bridgeFile = importPickedFile(uri)
        // The success payload is the JSON text with path, name and size built by importPickedFile.
        result.success(bridgeFile.toString())
      } catch (error: PlatformException) {
        result.error("FILE_IMPORT_FAILED", error.message, null)
      } catch (error: Throwable) {
        result.error("FILE_IMPORT_FAILED", error.message, null)
      }
    }
  }

  override fun onDestroy() {
    // Pending calls are answered before destruction: a pick as cancelled with null, and a
    // permission request as ACTIVITY_CLOSED.
    pendingFilePickerResult?.success(null)
    pendingFilePickerResult = null
    pendingCallPermissionResult?.error("ACTIVITY_CLOSED", "页面已关闭", null)
    pendingCallPermissionResult = null
    super.onDestroy()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != callPermissionRequestCode) return
    val result = pendingCallPermissionResult ?: return
    pendingCallPermissionResult = null
    // An empty grantResults, as when the request is interrupted, counts as denied.
    if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      result.error("MIC_PERMISSION_DENIED", "需要麦克风权限才能通话", null)
      return
    }
    result.success(null)
  }

  private fun importPickedFile(uri: Uri): JSONObject {
    val name = queryDisplayName(uri) ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    // Every character outside letters, digits, dot, underscore, space and hyphen becomes an
    // underscore, so "My photo (1).jpg" becomes "My photo _1_.jpg". A name left blank after
    // trimming becomes "file".
    val safeBase = Pattern.compile("[^A-Za-z0-9._ -]").matcher(name).replaceAll("_").trim().ifBlank { "file" }
    val importDir = File(filesDir, "oblelia_files").apply { mkdirs() }
    // A taken name gets a timestamp before its extension, so report.pdf becomes
    // report-<millis>.pdf. When the only dot is at index 0, as in .env, the whole name is the
    // stem.
    val target = File(importDir, safeBase).let { file ->
      if (!file.exists()) return@let file
      val dotIndex = safeBase.lastIndexOf('.')
      val stem = if (dotIndex > 0) safeBase.substring(0, dotIndex) else safeBase
      val ext = if (dotIndex > 0) safeBase.substring(dotIndex) else ""
      File(importDir, "$stem-${System.currentTimeMillis()}$ext")
    }
    contentResolver.openInputStream(uri)?.use { input ->
      target.outputStream().use { output -> input.copyTo(output) }
    } ?: throw PlatformException("无法读取所选文件")
    return JSONObject().apply {
      // Only the bare name is returned, and localSourceFile later resolves it inside
      // oblelia_files.
      put("path", target.name)
      // name is the original display name, while path is the sanitised and possibly renamed file.
      put("name", name)
      put("size", target.length())
    }
  }

  private fun queryDisplayName(uri: Uri): String? {
    val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
    // Returns null when the query yields no cursor, no rows, or no DISPLAY_NAME column.
    contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0) return cursor.getString(index)
      }
    }
    return null
  }

  private fun handleIntent(intent: Intent?) {
    val chatId = intent?.getStringExtra("chatId") ?: return
    // The extra is removed so that handling the same Intent object again finds no chat to route.
    intent.removeExtra("chatId")
    val channel = getApp().openChatSink
    if (channel != null) {
      // Emission is posted to the application's main handler.
      getApp().mainHandler.post {
        channel.emit(chatId)
      }
    } else {
      // Channel not ready yet: keep the chat id for later
      getApp().notificationRoute = chatId
    }
  }
}
