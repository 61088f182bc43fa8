/*
 * Runs one of several application-level actions, chosen by kind, and returns its result to the
 * caller. Kinds 0 and 1 send text commands to the chat core and log the responses. Kinds 3, 4 and
 * 5 start, stop and cancel a voice recording. These three share the application's voiceRecorder
 * and recordingFile fields: kind 3 sets both, and kinds 4 and 5 clear both, so a stop or cancel
 * only acts after a start has succeeded. The other kinds stop playback, close the store, serialize
 * unread counts, or read the profile config. Every throwable, including the checked CoreException,
 * leaves through rethrow, so invoke needs no throws clause.
 */
package app.api;

import android.media.MediaRecorder;
import android.os.Build;

import chat.simplex.common.platform.CoreKt;

import com.oblelia.oblelia.ObleLiaApplication;

import kotlin.jvm.functions.Function0;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public final class ChatCommandTask implements Function0 {
    /**
     * Values 0 to 7 select specific branches, and any other value falls through to the
     * profile-config read.
     */
    public final int kind;
    public final ObleLiaApplication application;

    public ChatCommandTask(ObleLiaApplication application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final Object invoke() {
        try {
            ObleLiaApplication application = this.application;
            switch (kind) {
                case 0:
                    // A handle of zero means the store has not been opened. Only kind 0 checks
                    // this; kind 1 passes the handle on unchecked.
                    long handle = application.chatStoreHandle;
                    if (handle == 0L) {
                        throw new CoreException("ObleLia 数据库尚未解锁", 0);
                    }
                    String currentUser = CoreKt.chatSendCmdRetry(handle, "/u", 2);
                    ObleLiaApplication.logCommandResponse("currentUser", currentUser);
                    return currentUser;
                case 1:
                    String pendingCalls = CoreKt.chatSendCmdRetry(application.chatStoreHandle, "/_call get", 2);
                    ObleLiaApplication.logCommandResponse("getPendingCallInvitations", pendingCalls);
                    return pendingCalls;
                case 2: {
                    application.stopPlayback("stopped", true);
                    return null;
                }
                case 3:
                    // Only one recording can run at a time, and a second start fails while the
                    // recorder field is still set.
                    if (application.voiceRecorder != null) {
                        throw new CoreException("已经在录音中", 0);
                    }
                    File filesDir = application.getFilesDir();
                    File file = new File(filesDir, "oblelia_outgoing");
                    // The mkdirs result is ignored. If the directory is missing, prepare fails and
                    // the catch block below cleans up.
                    file.mkdirs();
                    // The millisecond timestamp makes each start write a separate file, named like
                    // oblelia_voice_<millis>.m4a.
                    File voiceFile = new File(file, "oblelia_voice_" + System.currentTimeMillis() + ".m4a");
                    // On S and later, the context-taking constructor is used through ApiCompat;
                    // older levels use the no-argument constructor.
                    MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ApiCompat.createMediaRecorder(application) : new MediaRecorder();
                    try {
                        // These must be set before prepare().
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        // These settings give AAC at 24 kbit/s, 16 kHz, mono.
                        recorder.setAudioEncodingBitRate(24000);
                        recorder.setAudioSamplingRate(16000);
                        recorder.setAudioChannels(1);
                        recorder.setOutputFile(voiceFile.getAbsolutePath());
                        recorder.prepare();
                        recorder.start();
                        // Both fields are set only after start succeeds, so a failed start leaves
                        // the application with no recorder recorded.
                        application.voiceRecorder = recorder;
                        application.recordingFile = voiceFile;
                        String absolutePath = voiceFile.getAbsolutePath();
                        return absolutePath;
                    } catch (Throwable error) {
                        try {
                            recorder.reset();
                        } catch (Throwable cleanupError) {
                        }
                        try {
                            recorder.release();
                        } catch (Throwable cleanupError) {
                        }
                        voiceFile.delete();
                        // A SecurityException gets the microphone-permission message. Any other
                        // error carries its own message, or a device-unsupported fallback when
                        // that message is null.
                        if (!(error instanceof SecurityException)) {
                            String message = error.getMessage();
                            if (message == null) {
                                message = "设备不支持";
                            }
                            throw new CoreException("无法开始录音：" + message);
                        }
                        throw new CoreException("需要麦克风权限才能录音", 0);
                    }
                case 4:
                    MediaRecorder activeRecorder = application.voiceRecorder;
                    if (activeRecorder == null) {
                        throw new CoreException("当前没有录音", 0);
                    }
                    File recordedFile = application.recordingFile;
                    if (recordedFile == null) {
                        throw new CoreException("录音文件路径丢失", 0);
                    }
                    // The fields are cleared before stop, so even when stop fails the application
                    // drops this recorder and a new recording may start.
                    application.voiceRecorder = null;
                    application.recordingFile = null;
                    String recordedPath;
                    try {
                        // MediaRecorder.stop throws a RuntimeException when no valid data was
                        // captured, which is why the fallback message refers to a recording that
                        // is too short.
                        activeRecorder.stop();
                        recordedPath = recordedFile.getAbsolutePath();
                    } catch (Throwable error) {
                        try {
                            recordedFile.delete();
                            String saveMessage = error.getMessage();
                            if (saveMessage == null) {
                                saveMessage = "录音时间过短";
                            }
                            throw new CoreException("录音保存失败：" + saveMessage);
                        } finally {
                            try {
                                activeRecorder.reset();
                            } catch (Throwable cleanupError) {
                            }
                            try {
                                activeRecorder.release();
                            } catch (Throwable cleanupError) {
                            }
                        }
                    }
                    // On the success path the recorder is likewise reset and released before the
                    // saved file's path is returned.
                    try {
                        activeRecorder.reset();
                    } catch (Throwable cleanupError) {
                    }
                    try {
                        activeRecorder.release();
                    } catch (Throwable cleanupError) {
                    }
                    return recordedPath;
                case 5:
                    // Cancelling with no active recording is a no-op. Stop errors are ignored here
                    // because the file is deleted anyway.
                    MediaRecorder pendingRecorder = application.voiceRecorder;
                    if (pendingRecorder != null) {
                        File discardedFile = application.recordingFile;
                        application.voiceRecorder = null;
                        application.recordingFile = null;
                        try {
                            pendingRecorder.stop();
                        } catch (Throwable cleanupError) {
                        }
                        try {
                            pendingRecorder.reset();
                        } catch (Throwable cleanupError) {
                        }
                        try {
                            pendingRecorder.release();
                        } catch (Throwable cleanupError) {
                        }
                        if (discardedFile != null) {
                            discardedFile.delete();
                        }
                    }
                    return null;
                case 6: {
                    application.closeStore();
                    return null;
                }
                case 7: {
                    JSONObject jsonObject = new JSONObject();
                    // Produces an object keyed by chat id, for example {"chatA":3}, with each
                    // count written as an int.
                    for (Map.Entry<String, Integer> entry : application.unreadByChat.entrySet()) {
                        jsonObject.put(entry.getKey(), entry.getValue().intValue());
                    }
                    return jsonObject.toString();
                }
                default: {
                    return application.readProfileConfig(application);
                }
            }
        } catch (Throwable th2) {
            // Rethrows the original throwable unchanged, without wrapping it.
            throw rethrow(th2);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
