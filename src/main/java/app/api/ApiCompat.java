/*
 * Static wrappers around platform constructors and calls that exist only on newer API levels, so
 * the calling code can reach them behind its own SDK checks. ChatCommandTask, for example, calls
 * createMediaRecorder only when SDK_INT is at least S. shapeSpace and getGlyphFont work as a pair:
 * shaping a single space with a paint and then reading the font of its first glyph gives the font
 * that the paint resolves for that character.
 */
package app.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.media.MediaRecorder;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class ApiCompat {
    public static MediaRecorder createMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }

    public static void noop() {
    }

    public static NotificationChannel createNotificationChannel(String channelId) {
        // The caller supplies the channel id, while the display name is fixed and the importance
        // is always high.
        return new NotificationChannel(channelId, "ObleLia", NotificationManager.IMPORTANCE_HIGH);
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static PositionedGlyphs shapeSpace(Paint paint) {
        // Shapes the one-character range 0..1, using the same range as context, starting at x=0
        // and y=0, left to right.
        return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    public static Font.Builder newFontBuilder(Font font) {
        return new Font.Builder(font);
    }

    public static Font getGlyphFont(PositionedGlyphs glyphs) {
        // Index 0 is the only glyph when the input comes from shapeSpace.
        return glyphs.getFont(0);
    }

    public static void applyTransactionOnDraw(AttachedSurfaceControl control, SurfaceControl.Transaction transaction) {
        // The transaction is applied together with the next frame this control draws, not
        // immediately.
        control.applyTransactionOnDraw(transaction);
    }

    public static RoundedCorner getTopLeftCorner(WindowInsets insets) {
        // Each corner getter returns null when the insets report no rounded corner at that
        // position.
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }

    public static RoundedCorner getBottomLeftCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }
}
