// Stand-in for the host's IJent SPI: connection context, mediator, thread pool, process-scope utilities.
package com.intellij.platform.ijent.spi

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.tcp.TcpDeployInfo
import java.io.InputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.job

class IjentConnectionContext(
  val mediator: IjentTcpSessionMediator, val platform: EelPlatform, val remotePathToBinary: String, val strategy: IjentConnectionStrategy,
)

sealed interface IjentConnectionStrategy {
  data class Tcp(val deployInfo: TcpDeployInfo) : IjentConnectionStrategy
}

class IjentTcpSessionMediator(val processScope: CoroutineScope, val processExit: CompletableDeferred<Unit>)

object IjentThreadPool {
  val coroutineContext = Dispatchers.IO
}

object IjentSessionMediatorUtils {
  fun createProcessScope(parentScope: CoroutineScope, label: String, log: Logger): CoroutineScope =
    CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext.job))

  suspend fun ijentProcessStderrLogger(stderr: InputStream, label: String, lastMessages: MutableSharedFlow<String>, log: Logger) {
    for (line in stderr.bufferedReader().lineSequence()) {
      log.info("$label stderr: $line")
      lastMessages.emit(line)
    }
  }

  suspend fun ijentProcessExitAwaiter(label: String, lastMessages: MutableSharedFlow<String>, log: Logger, awaitExit: suspend () -> Int) {
    val exitCode = awaitExit()
    log.info("$label exited with code $exitCode; last stderr:\n" + lastMessages.replayCache.joinToString("\n"))
  }

  suspend fun ijentProcessFinalizer(label: String, block: () -> Unit) {
    try {
      awaitCancellation()
    }
    finally {
      block()
    }
  }
}
