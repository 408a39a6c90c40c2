// Stand-in for the host's IJent TCP deploy types.
package com.intellij.platform.ijent.tcp

import com.intellij.platform.ijent.spi.IjentConnectionContext

data class TcpDeployInfo(val host: String, val port: Int) {
  companion object {
    fun localRandom() = TcpDeployInfo("localhost", 0)
    fun localFixedPort(port: Int) = TcpDeployInfo("localhost", port)
  }
}

abstract class IjentIsolatedTcpDeployingStrategy {
  abstract suspend fun deploy(): IjentConnectionContext
}
