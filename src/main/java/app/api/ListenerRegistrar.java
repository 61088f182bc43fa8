/*
 * Stream listener that stores or clears an event sink on the application as listeners subscribe
 * and cancel.
 */
package app.api;

import channel.EventEmitter;
import channel.StreamListener;

import com.oblelia.oblelia.ObleLiaApplication;

/**
 * Kind 0 keeps the sink as downloadSink. Other kinds keep it as lifecycleSink and replay a
 * buffered lifecycle state.
 */
public final class ListenerRegistrar implements StreamListener {
    public final int kind;
    public final ObleLiaApplication application;

    public ListenerRegistrar(ObleLiaApplication application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final void onListen(EventEmitter sink) {
        switch (kind) {
            case 0:
                this.application.downloadSink = sink;
                break;
            default:
                ObleLiaApplication application = this.application;
                application.lifecycleSink = sink;
                // A buffered state is emitted once and then cleared, so a later subscription does
                // not see it again.
                String str = application.pendingLifecycleState;
                if (str != null) {
                    sink.emit(str);
                    application.pendingLifecycleState = null;
                    break;
                }
                break;
        }
    }

    @Override
    public final void onCancel() {
        switch (kind) {
            case 0:
                // With downloadSink null, the application has nowhere to emit download events.
                this.application.downloadSink = null;
                break;
            default:
                // With lifecycleSink null, ChatEventTask buffers states in pendingLifecycleState
                // instead.
                this.application.lifecycleSink = null;
                break;
        }
    }
}
