/*
 * Checked exception that carries only a message.
 */
package app.api;

public final class PlatformException extends Exception {
    public PlatformException(String str) {
        super(str);
    }
}
