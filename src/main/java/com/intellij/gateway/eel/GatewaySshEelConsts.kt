/*
 * Maps an SSH config id to and from an eel machine's internal name ("ssh-" plus the id) and its
 * path: the TCP eel prefix, then that name, then "@windows" for Windows.
 */
package com.intellij.gateway.eel

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.tcp.TcpEelConstants
import java.nio.file.Path

// A machine's path segment: its internal name, then "@windows" for Windows.
object GatewaySshEelConsts {
  private const val INTERNAL_NAME_PREFIX = "ssh-"
  private const val WINDOWS_SUFFIX = "@windows"

  fun internalName(sshConfigId: String): String = INTERNAL_NAME_PREFIX + sshConfigId

  /**
   * A name without the prefix gives null; "ssh-" alone gives an empty id.
   */
  fun extractSshConfigId(internalName: String): String? =
    if (internalName.startsWith(INTERNAL_NAME_PREFIX)) internalName.removePrefix(INTERNAL_NAME_PREFIX) else null

  fun internalNameFromPathSegment(segment: String): String = segment.removeSuffix(WINDOWS_SUFFIX)

  fun osFamilyFromPathSegment(segment: String): EelOsFamily =
    if (segment.endsWith(WINDOWS_SUFFIX)) EelOsFamily.Windows else EelOsFamily.Posix

  /**
   * For id "id" on Windows this is TCP_PATH_PREFIX + "ssh-id@windows"; Posix paths carry no
   * suffix, which osFamilyFromPathSegment reads back as Posix.
   */
  fun pathFromSshId(sshConfigId: String, osFamily: EelOsFamily): Path =
    Path.of(TcpEelConstants.TCP_PATH_PREFIX + internalName(sshConfigId) + if (osFamily == EelOsFamily.Windows) WINDOWS_SUFFIX else "")
}
