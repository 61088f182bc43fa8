/*
 * Stream listener that keeps or clears the open-chat and voice sinks on the application.
 */
package app.api;

import channel.EventEmitter;
import channel.StreamListener;

import com.oblelia.oblelia.ObleLiaApplication;

/**
 * Kind 0 keeps the sink as openChatSink and replays a pending notification route. Other kinds
 * keep it as voiceSink.
 */
public final class SecondaryListenerRegistrar implements StreamListener {
    public final int kind;
    public final ObleLiaApplication application;

    public SecondaryListenerRegistrar(ObleLiaApplication application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override
    public final void onListen(EventEmitter sink) {
        switch (kind) {
            case 0:
                ObleLiaApplication application = this.application;
                application.openChatSink = sink;
                // A route saved before anyone listened is emitted once and then cleared, so it is
                // delivered a single time.
                String str = application.notificationRoute;
                if (str == null) {
                    break;
                } else {
                    sink.emit(str);
                    application.notificationRoute = null;
                    break;
                }
            default:
                this.application.voiceSink = sink;
                break;
        }
    }

    @Override
    public final void onCancel() {
        switch (kind) {
            case 0:
                // Clearing the sink leaves later routes to be stored until a listener subscribes
                // again.
                this.application.openChatSink = null;
                break;
            default:
                this.application.voiceSink = null;
                break;
        }
    }
}
