// Stand-in for CameraX's camera info, renamed; PermissionChecker's camera branch reads it. No job
// reaches it.
package camerainfo

import cameracompat.CharacteristicsCompat

class CameraCapabilities(@JvmField val characteristicsCompat: CharacteristicsCompat)
