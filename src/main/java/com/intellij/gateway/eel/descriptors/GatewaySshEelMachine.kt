/*
 * Represents a TCP Eel machine tied to one SSH config and named from that config's id. It keeps
 * the coroutine scope to pass on when the deploying strategy is created.
 */
package com.intellij.gateway.eel.descriptors

import com.intellij.gateway.eel.GatewayIjentDeployingStrategy
import com.intellij.gateway.eel.GatewaySshEelConsts
import com.intellij.platform.eel.tcp.TcpEelMachine
import com.intellij.platform.ijent.tcp.IjentIsolatedTcpDeployingStrategy
import com.intellij.ssh.config.unified.SshConfig
import kotlinx.coroutines.CoroutineScope

class GatewaySshEelMachine(
  private val config: SshConfig,
  private val coroutineScope: CoroutineScope,
) : TcpEelMachine(GatewaySshEelConsts.internalName(config.id)) {
  val sshConfigId: String get() = config.id
  /**
   * Delegates to the Gateway strategy factory with the stored scope and config.
   */
  override suspend fun createStrategy(): IjentIsolatedTcpDeployingStrategy =
    GatewayIjentDeployingStrategy.create(coroutineScope, config)
}
