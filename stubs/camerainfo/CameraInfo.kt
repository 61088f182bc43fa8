// Stand-ins for CameraX's camera info and stream use case support, renamed; PermissionChecker's
// camera branch reads them. No job reaches them.
package camerainfo

import cameracompat.CharacteristicsCompat
import cameraconfig.ConfigOption

class CameraCapabilities(@JvmField val characteristicsCompat: CharacteristicsCompat)

object StreamUseCaseSupport {
    @JvmField val streamUseCaseOption = ConfigOption("camera2.cameraCaptureSession.streamUseCase")
}
