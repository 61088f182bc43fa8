// Stand-ins for CameraX's stream use case and surface spec, renamed; PermissionChecker's camera
// branch reads them. No job reaches them.
package cameraconfig

class StreamUseCase(private val id: Long) {
    fun value(): Long = id
}

class SurfaceSpec(@JvmField val useCase: StreamUseCase)
