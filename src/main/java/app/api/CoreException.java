/*
 * Checked exception whose message is shown to the user. The one-argument form also asserts that
 * the message is non-null.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

public final class CoreException extends Exception {
    public CoreException(String str) {
        super(str);
        Intrinsics.checkNotNullParameter(str, "message");
    }

    public CoreException(String str, int marker) {
        super(str);
    }
}
