// Stand-in for the host's SSH config.
package com.intellij.ssh.config.unified

import com.intellij.remote.RemoteCredentials

class SshConfig(val id: String, private val credentials: RemoteCredentials) {
  fun copyToCredentials() = credentials.copy()
}
