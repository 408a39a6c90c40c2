// Stand-in for the SSH deploy library's command result, shell argument and shell facade, over JSch.
package com.jetbrains.gateway.ssh.deploy

import com.jcraft.jsch.ChannelExec
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.rd.util.lifetime.Lifetime
import java.time.Duration
import kotlinx.coroutines.Job

class CommandExecutionResultWithRawStreams(private val channel: ChannelExec) {
  private val streams = channel.inputStream to channel.extInputStream

  val isAlive get() = !channel.isClosed
  val exitCode get() = if (channel.isClosed) channel.exitStatus else null

  fun await(timeout: Duration): Boolean {
    val end = System.nanoTime() + timeout.toNanos()
    while (isAlive && System.nanoTime() < end) Thread.sleep(10)
    return !isAlive
  }

  fun extractStreams() = streams

  fun destroy() = channel.disconnect()
}

sealed class ShellArgument(val text: String) {
  class PlainText(text: String) : ShellArgument(text)
}

class ShellFacade private constructor(val os: Os) {
  enum class Os { Linux, Darwin, Windows }

  companion object {
    fun fromExecutor(executor: SshCommandExecutor): ShellFacade {
      val uname = executor.executeCommand(Lifetime(Job()), ShellArgument.PlainText("uname"), needsLogin = false, redirectStderr = false)
      val name = uname.extractStreams().first.readBytes().decodeToString().trim()
      return ShellFacade(if (name.isEmpty()) Os.Windows else Os.valueOf(name))
    }

    fun stringifyWindowsCommandLine(arguments: List<String>) =
      arguments.joinToString(" ") { "\"" + it.replace("\"", "\\\"") + "\"" }
  }
}
