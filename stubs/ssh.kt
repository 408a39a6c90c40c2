// Stand-in for the SSH deploy library's sessions and port forwarding, over JSch.
package com.jetbrains.gateway.ssh

import com.intellij.remote.RemoteCredentials
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import com.jetbrains.rd.util.lifetime.Lifetime

internal fun RemoteCredentials.openSession(): Session {
  val jsch = JSch()
  jsch.addIdentity(privateKeyFile)
  return jsch.getSession(userName, host, port).apply {
    setConfig("StrictHostKeyChecking", "no")
    setDaemonThread(true)
    connect()
  }
}

fun forwardPort(credentials: RemoteCredentials, lifetime: Lifetime, remotePort: Int, localPort: Int): Int {
  val session = credentials.openSession()
  lifetime.onTermination { session.disconnect() }
  return session.setPortForwardingL("localhost", localPort, "localhost", remotePort)
}
