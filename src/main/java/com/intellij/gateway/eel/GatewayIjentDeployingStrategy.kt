/*
 * Deploys an IJent binary to a remote machine over SSH, starts it there in TCP mode and forwards
 * its port so a session mediator can connect. deploy detects the remote OS through a shell, gets a
 * remote path from deployIjentToRemoteMachine, then createDeploymentResult launches the process,
 * starts stderr logging, exit-awaiting and finalizer coroutines, reads the port from stdout and
 * forwards it. Process-bound jobs live in ijentProcessScope, while stderr logging and cleanup run
 * in a global scope. Instances come only from create, which builds credentials from an SshConfig
 * off the caller's dispatcher.
 */
package com.intellij.gateway.eel

import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.createLifetime
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.IjentProcessUtil
import com.intellij.platform.ijent.spi.IjentConnectionContext
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils.createProcessScope
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils.ijentProcessExitAwaiter
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils.ijentProcessFinalizer
import com.intellij.platform.ijent.spi.IjentSessionMediatorUtils.ijentProcessStderrLogger
import com.intellij.platform.ijent.spi.IjentTcpSessionMediator
import com.intellij.platform.ijent.spi.IjentThreadPool
import com.intellij.platform.ijent.tcp.IjentIsolatedTcpDeployingStrategy
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.asDisposable
import com.jetbrains.gateway.ssh.deploy.CommandExecutionResultWithRawStreams
import com.jetbrains.gateway.ssh.deploy.ShellArgument
import com.jetbrains.gateway.ssh.deploy.ShellFacade
import com.jetbrains.gateway.ssh.deploy.impl.SshCommandExecutor
import com.jetbrains.gateway.ssh.deploy.impl.SshSftpFileAccessor
import com.jetbrains.gateway.ssh.forwardPort
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.DataInputStream
import java.io.InputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

class GatewayIjentDeployingStrategy private constructor(
  private val parentScope: CoroutineScope,
  private val credentials: RemoteCredentials,
) : IjentIsolatedTcpDeployingStrategy() {

  /**
   * Shared by shell detection, the SFTP accessor, the process launch and the finalizer's destroy
   * and close calls.
   */
  private val executor = SshCommandExecutor(credentials)

  private val ijentLabel = "TCP ${credentials.host}"

  override suspend fun deploy(): IjentConnectionContext {
    // Shell detection talks over SSH, so it runs on Dispatchers.IO rather than the caller's
    // dispatcher.
    val shell = withContext(Dispatchers.IO) {
      ShellFacade.fromExecutor(executor)
    }
    val targetPlatform = shell.os.toEel()
    val accessor = SshSftpFileAccessor(executor)
    val ijentRemotePath = deployIjentToRemoteMachine(executor, accessor, targetPlatform)
    return createDeploymentResult(targetPlatform, ijentRemotePath)
  }

  private suspend fun createDeploymentResult(
    platform: EelPlatform,
    remoteIjentPath: String,
  ): IjentConnectionContext {
    // Any throw after this point reaches the catch below, which cancels this scope so no
    // half-started jobs remain.
    val ijentProcessScope = createProcessScope(parentScope, ijentLabel, mediatorLog)
    try {
      // The lifetime ends when ijentProcessScope ends, and it is handed to both the remote command
      // and the port forward.
      val lifetime = ijentProcessScope.asDisposable().createLifetime()

      // The port is not fixed in advance here; the real remote port is read back from stdout in
      // forwardRemotePort.
      val argv = IjentProcessUtil.getIjentGrpcArgv(remoteIjentPath, isTcp = true,
                                                   deployInfo = TcpDeployInfo.localRandom())
      val process: CommandExecutionResultWithRawStreams = withContext(Dispatchers.IO) {
        val command = argv.map { ShellArgument.PlainText(it) }.toTypedArray()
        when (platform) {
          is EelPlatform.Posix -> {
            executor.executeCommand(
              lifetime,
              *command,
              needsLogin = false,
              redirectStderr = false,
            )
          }
          is EelPlatform.Windows -> {
            // Windows needs its own command-line quoting.
            executor.executeCommand(
              lifetime,
              *command,
              needsLogin = false,
              redirectStderr = false) {
              ShellFacade.stringifyWindowsCommandLine(it)
            }
          }
        }
      }

      // Holds the latest 30 stderr lines, dropping the oldest, and is shared by the stderr logger
      // and the exit awaiter.
      val lastStderrMessages = MutableSharedFlow<String>(
        replay = 30,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
      )

      val (stdout, stderr) = process.extractStreams()

      // The stderr logger goes to this scope, not ijentProcessScope, so it keeps draining stderr
      // after the process scope is cancelled.
      val globalScope = serviceAsync<GatewayScopeHolder>().coroutineScope

      globalScope.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel stderr logger")) {
        ijentProcessStderrLogger(stderr, ijentLabel, lastStderrMessages, mediatorLog)
      }

      val awaiterJob = ijentProcessScope.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel exit awaiter")) {
        ijentProcessExitAwaiter(ijentLabel, lastStderrMessages, mediatorLog) {
          // Waits in 1-second slices so cancellation is checked between waits; once await returns
          // true, exitCode is expected to be set.
          while (!process.await(1.seconds.toJavaDuration())) {
            ensureActive()
          }
          process.exitCode!!
        }
      }

      val finalizer = ijentProcessScope.launch(IjentThreadPool.coroutineContext + CoroutineName("$ijentLabel finalizer")) {
        ijentProcessFinalizer(ijentLabel) {
          finalizerJob(globalScope, process)
        }
      }

      val exitPromise = CompletableDeferred<Unit>()
      // Runs on normal exit and on cancellation alike, so exitPromise always completes and the
      // finalizer is cancelled with the cause attached.
      awaiterJob.invokeOnCompletion { err ->
        exitPromise.complete(Unit)
        finalizer.cancel(err?.let { CancellationException(it.message, it) })
      }

      // Happens only after the watchers are running, so a process that dies before printing its
      // port still has its exit observed.
      val forwardedPort = forwardRemotePort(lifetime, stdout)

      return IjentConnectionContext(
        IjentTcpSessionMediator(ijentProcessScope, exitPromise),
        platform,
        remoteIjentPath,
        IjentConnectionStrategy.Tcp(TcpDeployInfo.localFixedPort(forwardedPort)),
      )
    }
    catch (e: Throwable) {
      // The scope is cancelled with the original error as cause, and the error is rethrown to
      // deploy's caller.
      ijentProcessScope.cancel("Failed to create IJent deployment", e)
      throw e
    }
  }

  private fun finalizerJob(
    scope: CoroutineScope, process: CommandExecutionResultWithRawStreams,
  ) {
    if (process.isAlive) {
      // Both jobs go to the scope passed in, so cleanup still runs after ijentProcessScope is
      // cancelled. Only destruction waits on the process being alive.
      scope.launch(Dispatchers.IO + CoroutineName("$ijentLabel destruction")) {
        destroyProcessAsync(process, executor)
      }
    }

    // Closing is launched whether or not the process is still alive.
    scope.launch(Dispatchers.IO) {
      closeProcess(process, executor)
    }
  }

  private suspend fun forwardRemotePort(lifetime: Lifetime, stdout: InputStream): Int =
    withContext(Dispatchers.IO) {
      // The blocking read is bounded to 30 seconds; runInterruptible lets the timeout interrupt
      // the thread stuck in it.
      val remotePort = withTimeout(30.seconds) {
        runInterruptible {
          stdout.readPort()
        }
      }
      // The Int returned by forwardPort becomes the port in TcpDeployInfo.localFixedPort.
      forwardPort(credentials, lifetime, remotePort, 0)
    }

  /**
   * Reads two big-endian bytes as an unsigned value, so bytes 0x1F 0x90 give 8080; a stream that
   * ends first makes DataInputStream throw.
   */
  private fun InputStream.readPort(): Int = DataInputStream(this).readUnsignedShort()

  companion object {
    // Logs under the IjentTcpSessionMediator class and is passed to the scope, logger and awaiter
    // helpers.
    private val mediatorLog = Logger.getInstance(IjentTcpSessionMediator::class.java)

    suspend fun create(parentScope: CoroutineScope, config: SshConfig): GatewayIjentDeployingStrategy {
      // copyToCredentials runs on Dispatchers.IO, and the constructor is private so this is the
      // only way to build the strategy.
      val credentials = withContext(Dispatchers.IO) { config.copyToCredentials() }
      return GatewayIjentDeployingStrategy(parentScope, credentials)
    }
  }
}
