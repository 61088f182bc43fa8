/*
 * Turns process lifecycle start and stop callbacks into "resumed" and "paused" states. Each state
 * is delivered by posting a kind-0 ChatEventTask to the main handler, which emits it or buffers
 * it.
 */
package app.api;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.oblelia.oblelia.ObleLiaApplication;

public final class LifecycleObserver implements DefaultLifecycleObserver {
    public final ObleLiaApplication application;

    public LifecycleObserver(ObleLiaApplication application) {
        this.application = application;
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
        ObleLiaApplication application = this.application;
        // Posting, rather than emitting directly, keeps lifecycleSink and pendingLifecycleState
        // accessed from the main thread.
        application.mainHandler.post(new ChatEventTask(application, "resumed", 0));
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
        ObleLiaApplication application = this.application;
        // While filePickerOpen is set, one stop sends no "paused" event and clears the flag.
        if (application.filePickerOpen) {
            application.filePickerOpen = false;
            return;
        }
        application.mainHandler.post(new ChatEventTask(application, "paused", 0));
    }
}
