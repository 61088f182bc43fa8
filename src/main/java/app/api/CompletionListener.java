/*
 * MediaPlayer completion callback that moves handling off the callback thread.
 */
package app.api;

import android.media.MediaPlayer;

import com.oblelia.oblelia.ObleLiaApplication;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final ObleLiaApplication application;
    public final String path;

    public CompletionListener(ObleLiaApplication application, String str) {
        this.application = application;
        this.path = str;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        ObleLiaApplication application = this.application;
        // Posts a kind-1 ChatEventTask carrying this path, which is compared with playbackItemId
        // before playback is stopped.
        application.backgroundExecutor.execute(new ChatEventTask(application, this.path, 1));
    }
}
