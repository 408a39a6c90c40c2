/*
 * Identifies a TCP Eel environment by its SSH config id and OS family.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.gateway.eel.GatewaySshEelConsts
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.tcp.TcpEelDescriptor

class GatewaySshEelDescriptor(
  val sshConfigId: String,
  osFamily: EelOsFamily,
) : TcpEelDescriptor(osFamily) {
  /**
   * Computed once at construction, so the root path depends on both the id and the OS family.
   */
  override val rootPathString: String = GatewaySshEelConsts.pathFromSshId(sshConfigId, osFamily).toString()
  override val name: String = "Ssh Eel (id=$sshConfigId)"
}
