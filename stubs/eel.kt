// Stand-in for the host's eel platform types.
package com.intellij.platform.eel

enum class EelOsFamily { Posix, Windows }

sealed interface EelPlatform {
  data object Posix : EelPlatform
  data object Windows : EelPlatform
}
