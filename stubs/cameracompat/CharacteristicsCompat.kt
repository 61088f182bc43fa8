// Stand-in for CameraX's camera characteristics wrapper, renamed; PermissionChecker's camera branch
// reads it. No job reaches it.
package cameracompat

import android.hardware.camera2.CameraCharacteristics

class CharacteristicsCompat(private val characteristics: CameraCharacteristics) {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}
