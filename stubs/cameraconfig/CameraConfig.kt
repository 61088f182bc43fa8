// Stand-ins for CameraX's config option, stream use case and surface spec, renamed;
// PermissionChecker's camera branch reads them. No job reaches them.
package cameraconfig

class ConfigOption(val id: String)

class StreamUseCase(private val id: Long) {
    fun value(): Long = id
}

class SurfaceSpec(@JvmField val useCase: StreamUseCase)
