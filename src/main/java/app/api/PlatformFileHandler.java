/*
 * Operations that file, permission and save requests are dispatched to; each one reports its
 * outcome through the given CallResult.
 */
package app.api;

import channel.ArgumentMap;
import channel.CallResult;

public interface PlatformFileHandler {
    void handlePickFile(CallResult result);

    void handleReadFileBase64(ArgumentMap args, CallResult result);

    void handleRequestCallPermissions(CallResult result);

    void handleRequestNotificationPermission(CallResult result);

    void handleSaveFile(ArgumentMap args, CallResult result);
}
