// Stand-in for the SSH deploy library's command executor and SFTP file accessor, over JSch.
package com.jetbrains.gateway.ssh.deploy.impl

import com.intellij.remote.RemoteCredentials
import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.openSession
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Path

private fun quote(argument: String) = "'" + argument.replace("'", "'\\''") + "'"

class SshCommandExecutor(credentials: RemoteCredentials) {
  internal val session by lazy { credentials.openSession() }

  fun executeCommand(
    lifetime: Lifetime,
    vararg arguments: ShellArgument,
    needsLogin: Boolean,
    redirectStderr: Boolean,
    stringifier: (List<String>) -> String = { it.joinToString(" ", transform = ::quote) },
  ): CommandExecutionResultWithRawStreams {
    var command = stringifier(arguments.map { it.text }) + if (redirectStderr) " 2>&1" else ""
    if (needsLogin) command = "sh -lc " + quote(command)
    val channel = session.openChannel("exec") as ChannelExec
    channel.setCommand(command)
    val result = CommandExecutionResultWithRawStreams(channel)
    channel.connect()
    lifetime.onTermination { channel.disconnect() }
    return result
  }

  fun close() = session.disconnect()
}

class SshSftpFileAccessor(private val executor: SshCommandExecutor) {
  fun upload(localFile: Path, remotePath: String, permissions: Int): String {
    val sftp = executor.session.openChannel("sftp") as ChannelSftp
    sftp.connect()
    val absolutePath = "${sftp.home}/$remotePath"
    sftp.put(localFile.toString(), absolutePath)
    sftp.chmod(permissions, absolutePath)
    sftp.disconnect()
    return absolutePath
  }
}
