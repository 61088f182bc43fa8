/*
 * Runnable that carries one event into the application state. LifecycleObserver posts it on the
 * main handler, and CompletionListener runs it on the background executor. Kind 0 emits the state
 * when a lifecycle listener exists; otherwise it stores the state in pendingLifecycleState for
 * ListenerRegistrar to replay later.
 */
package app.api;

import channel.EventEmitter;

import com.oblelia.oblelia.ObleLiaApplication;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 delivers a lifecycle state string; other kinds handle a playback completion for the item id
 * in message.
 */
public final class ChatEventTask implements Runnable {
    public final int kind;
    public final ObleLiaApplication application;
    public final String message;

    public ChatEventTask(ObleLiaApplication application, String message, int kind) {
        this.kind = kind;
        this.application = application;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ObleLiaApplication application = this.application;
                String state = this.message;
                EventEmitter sink = application.lifecycleSink;
                if (sink != null) {
                    sink.emit(state);
                } else {
                    // Only the latest unsent state is kept. For example, paused followed by
                    // resumed with no listener results in only "resumed" being replayed.
                    application.pendingLifecycleState = state;
                }
                break;
            default:
                ObleLiaApplication application2 = this.application;
                // Playback stops only if the finished item is still the current one, so a late
                // completion from a replaced player leaves the new playback running.
                if (Intrinsics.areEqual(application2.playbackItemId, this.message)) {
                    application2.stopPlayback("completed", true);
                }
                break;
        }
    }
}
