// Stand-in for the host's IJent argv and IJent binary (setting "ijent.binary", or stubs/ijent.py).
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.nio.file.Path

object IjentProcessUtil {
  fun getIjentGrpcArgv(remotePathToIjent: String, isTcp: Boolean, deployInfo: TcpDeployInfo): List<String> =
    if (isTcp) listOf(remotePathToIjent, "grpc-tcp", deployInfo.host, "${deployInfo.port}") else listOf(remotePathToIjent, "grpc-stdio")
}

object IjentBinary {
  fun forPlatform(platform: EelPlatform): Path = Path.of(System.getProperty("ijent.binary", "stubs/ijent.py"))
}
