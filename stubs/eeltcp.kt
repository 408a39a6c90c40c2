// Stand-in for the host's TCP eel base classes.
package com.intellij.platform.eel.tcp

import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.ijent.tcp.IjentIsolatedTcpDeployingStrategy

object TcpEelConstants {
  const val TCP_PATH_PREFIX = "/tcp-eel/"
}

interface TcpEelPathParser {
  fun isPathCompatible(path: String): Boolean
  fun extractInternalMachineId(path: String): Pair<String, EelOsFamily>?
  fun toDescriptor(internalName: String, osFamily: EelOsFamily): TcpEelDescriptor?
}

abstract class TcpEelDescriptor(val osFamily: EelOsFamily) {
  abstract val rootPathString: String
  abstract val name: String
}

abstract class TcpEelMachine(val internalName: String) {
  abstract suspend fun createStrategy(): IjentIsolatedTcpDeployingStrategy
}
