/*
 * Maps TCP-prefixed path strings to an internal machine name and an OS family, both taken from the
 * first segment after the prefix. It also maps such a name back to an SSH descriptor.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.gateway.eel.GatewaySshEelConsts
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.tcp.TcpEelConstants
import com.intellij.platform.eel.tcp.TcpEelDescriptor
import com.intellij.platform.eel.tcp.TcpEelPathParser

class GatewaySshTcpEelPathParser : TcpEelPathParser {
  override fun isPathCompatible(path: String): Boolean =
    path.startsWith(TcpEelConstants.TCP_PATH_PREFIX)

  override fun extractInternalMachineId(path: String): Pair<String, EelOsFamily>? {
    if (!isPathCompatible(path)) {
      return null
    }
    // For the prefix followed by "seg/dir/", pathSegment is "seg" and pathRest becomes "/dir";
    // with no further slash, pathRest is empty.
    val pathSegment = path.substringAfter(TcpEelConstants.TCP_PATH_PREFIX).substringBefore("/")
    val pathRest = path.removePrefix(TcpEelConstants.TCP_PATH_PREFIX + pathSegment).removeSuffix("/")
    val osFamily = GatewaySshEelConsts.osFamilyFromPathSegment(pathSegment)
    // A Windows path with nothing (or only "/@") after the machine segment is not accepted.
    if (osFamily == EelOsFamily.Windows && (pathRest == "" || pathRest == "/@")) {
      return null
    }
    return GatewaySshEelConsts.internalNameFromPathSegment(pathSegment) to osFamily
  }

  override fun toDescriptor(internalName: String, osFamily: EelOsFamily): TcpEelDescriptor? {
    // A name with no extractable SSH config id yields no descriptor.
    val sshConfigId = GatewaySshEelConsts.extractSshConfigId(internalName) ?: return null
    return GatewaySshEelDescriptor(sshConfigId, osFamily)
  }
}
