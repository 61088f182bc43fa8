/*
 * Function whose kind picks the work to run. Kinds 0 and 1 delegate to MainActivity's processCall
 * and resolveCall with the given arguments and activity. Any other kind decides whether a camera
 * supports the stream use case of every requested surface.
 */
package app.api;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import cameracompat.CharacteristicsCompat;

import cameraconfig.SurfaceSpec;

import camerainfo.CameraCapabilities;

import channel.ArgumentMap;

import com.oblelia.oblelia.MainActivity;

import kotlin.jvm.functions.Function0;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class PermissionChecker implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public PermissionChecker(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke() {
        // Set to false on every path except the one where all surfaces match.
        boolean supported = true;
        switch (this.kind) {
            case 0:
                return MainActivity.processCall((ArgumentMap) this.first, (MainActivity) this.second);
            case 1:
                return MainActivity.resolveCall((ArgumentMap) this.first, (MainActivity) this.second);
            default:
                CameraCapabilities cameraInfo = (CameraCapabilities) this.first;
                CharacteristicsCompat characteristics = cameraInfo.characteristicsCompat;
                List list = (List) this.second;
                // Stream use cases exist only from TIRAMISU onward; on older levels the result is
                // false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // A missing or empty use-case array also leads to false.
                    long[] useCases = (long[]) characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_STREAM_USE_CASES);
                    if (!(useCases == null || useCases.length == 0)) {
                        // The set gives constant-time membership checks for each surface.
                        HashSet hashSet = new HashSet();
                        for (long useCase : useCases) {
                            hashSet.add(Long.valueOf(useCase));
                        }
                        Iterator it = list.iterator();
                        // The first surface whose use case is absent ends the loop with false. An
                        // empty surface list returns true. For example, with use cases {0,1},
                        // surfaces using 1 and 3 give false.
                        while (true) {
                            if (!it.hasNext()) {
                                return Boolean.valueOf(supported);
                            } else if (!hashSet.contains(Long.valueOf(((SurfaceSpec) it.next()).useCase.value()))) {
                                break;
                            }
                        }
                    }
                }
                supported = false;
                return Boolean.valueOf(supported);
        }
    }
}
