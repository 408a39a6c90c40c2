/*
 * Helpers for running the IJent agent over SSH. deployIjentToRemoteMachine uploads the platform's
 * agent binary over SFTP on the IO dispatcher and returns its remote path, and toEel maps the OS
 * the shell reports to an eel platform. The two process helpers end a running agent. closeProcess
 * is the full teardown: it closes the agent's streams first and the executor last.
 */
package com.intellij.gateway.eel

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.IjentBinary
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.gateway.ssh.deploy.impl.SshSftpFileAccessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deployIjentToRemoteMachine(
  executor: SshCommandExecutor, accessor: SshSftpFileAccessor, platform: EelPlatform,
): String = withContext(Dispatchers.IO) {
  // Parsing "755" in base 8 gives 493, the mode rwxr-xr-x, so the uploaded agent can be run; the
  // remote path that upload returns becomes the result.
  accessor.upload(IjentBinary.forPlatform(platform), ".gateway-ijent", "755".toInt(8))
}

/**
 * Only Windows maps to EelPlatform.Windows; Linux, Darwin and any other OS value become Posix.
 */
fun ShellFacade.Os.toEel(): EelPlatform = if (this == ShellFacade.Os.Windows) EelPlatform.Windows else EelPlatform.Posix

// OpenSSH ignores signals on root's sessions; closing the channel ends the agent's stdin.
fun destroyProcessAsync(process: CommandExecutionResultWithRawStreams, executor: SshCommandExecutor) {
  process.destroy()
}

// The executor's session must not outlive the agent.
fun closeProcess(process: CommandExecutionResultWithRawStreams, executor: SshCommandExecutor) {
  // extractStreams gives a pair, and toList turns it into both streams, so stdout and stderr are
  // each closed before the session is.
  process.extractStreams().toList().forEach { it.close() }
  executor.close()
}
