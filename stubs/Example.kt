// The start, standing in for the host: one path to its SSH machine on the loopback server of stubs/sshd.sh.
import com.intellij.gateway.eel.descriptors.GatewaySshEelDescriptor
import com.intellij.gateway.eel.descriptors.GatewaySshEelMachine
import com.intellij.gateway.eel.descriptors.GatewaySshTcpEelPathParser
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.remote.RemoteCredentials
import com.intellij.ssh.config.unified.SshConfig
import java.net.Socket
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

fun loopbackCredentials() = RemoteCredentials("localhost", System.getenv("SSH_PORT")?.toInt() ?: 2222,
                                              System.getProperty("user.name"), System.getenv("SSH_KEY") ?: ".sshd/id_ed25519")

fun main(args: Array<String>) = runBlocking {
  val path = args.joinToString(" ")
  val parser = GatewaySshTcpEelPathParser()
  val machineId = parser.extractInternalMachineId(path)
  val descriptor = machineId?.let { parser.toDescriptor(it.first, it.second) } as GatewaySshEelDescriptor?
  if (descriptor == null) {
    System.err.println("Not a path of an SSH machine: $path")
    exitProcess(1)
  }
  println("${machineId!!.first}, ${machineId.second}, ${descriptor.rootPathString}, ${descriptor.name}")
  val scope = CoroutineScope(SupervisorJob())
  val context = GatewaySshEelMachine(SshConfig(descriptor.sshConfigId, loopbackCredentials()), scope).createStrategy().deploy()
  val port = (context.strategy as IjentConnectionStrategy.Tcp).deployInfo.port
  println("${context.platform}, ${context.remotePathToBinary}, forwarded to port $port")
  Socket("localhost", port).use {
    it.getOutputStream().write("hello\n".toByteArray())
    println("echo: " + it.getInputStream().bufferedReader().readLine())
  }
  scope.cancel()
  context.mediator.processExit.await()
  println("agent ended")
}
