/*
 * Function that reads a file and returns its bytes as a Base64 string, choosing one of two checks
 * by kind.
 */
package app.api;

import android.util.Base64;

import com.oblelia.oblelia.MainActivity;

import kotlin.jvm.functions.Function1;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * Kind 0 returns the file as Base64; any other kind passes maxSize and the file to
 * MainActivity.readBase64Checked.
 */
public final class ImageLoader implements Function1 {
    public final int kind;
    public final Long maxSize;

    public ImageLoader(Long l, int i) {
        this.kind = i;
        this.maxSize = l;
    }

    @Override
    public final Object invoke(Object obj) {
        Object readBase64;
        try {
            Long l = this.maxSize;
            File file = (File) obj;
            switch (kind) {
                case 0:
                    // maxSize serves as the expected full size here. For example, with an expected
                    // 5000 bytes and a 3000-byte file, the download counts as incomplete. A null
                    // value skips this check.
                    if (l != null && file.length() < l.longValue()) {
                        throw new CoreException("图片尚未下载完成", 0);
                    }
                    // Files over the preview cap are refused before any bytes are read into
                    // memory.
                    if (file.length() > MainActivity.CHAT_IMAGE_PREVIEW_MAX_BYTES) {
                        throw new CoreException("图片过大，无法预览", 0);
                    }
                    // NO_WRAP yields a single line with no line breaks inserted.
                    readBase64 = Base64.encodeToString(FilesKt.readBytes(file), Base64.NO_WRAP);
                    break;
                default:
                    readBase64 = MainActivity.readBase64Checked(l, file);
                    break;
            }
            return readBase64;
        } catch (Throwable th) {
            // Rethrows the original throwable unchanged, without wrapping it.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
