package app.api;

import channel.EventEmitter;
import channel.StreamListener;

import com.oblelia.oblelia.ObleLiaApplication;

/**
 * Kind 0 keeps the sink as pendingChannelResult. Other kinds keep it as eventSink and replay a
 * buffered session id.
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
                this.application.pendingChannelResult = sink;
                break;
            default:
                ObleLiaApplication application = this.application;
                application.eventSink = sink;
                String str = application.activeSessionId;
                // The buffered id is sent once, then cleared so a later subscriber does not get it
                // again.
                if (str != null) {
                    sink.emit(str);
                    application.activeSessionId = null;
                    break;
                }
                break;
        }
    }

    @Override
    public final void onCancel() {
        switch (kind) {
            case 0:
                this.application.pendingChannelResult = null;
                break;
            default:
                // With eventSink null, ChatEventTask buffers states in activeSessionId instead.
                this.application.eventSink = null;
                break;
        }
    }
}
