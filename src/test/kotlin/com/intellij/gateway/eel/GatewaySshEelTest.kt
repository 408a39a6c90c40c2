/*
 * Tests the SSH eel path round trip and the agent deploy against the loopback server that
 * loopbackCredentials names. The deploy tests run createStrategy().deploy() on a machine bound to
 * the test's own SupervisorJob scope. They then cancel or watch that scope to check that the agent
 * process, the scope's children and the SSH sessions all end.
 */
package com.intellij.gateway.eel

import com.intellij.gateway.eel.descriptors.GatewaySshEelDescriptor
import com.intellij.gateway.eel.descriptors.GatewaySshEelMachine
import com.intellij.gateway.eel.descriptors.GatewaySshTcpEelPathParser
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.ssh.config.unified.SshConfig
import java.io.EOFException
import java.io.File
import java.net.Socket
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import loopbackCredentials
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class GatewaySshEelTest {
  private val parser = GatewaySshTcpEelPathParser()
  /**
   * JUnit 5 makes a new instance for each test method by default, so the scope cancelled in one
   * test does not reach the others.
   */
  private val scope = CoroutineScope(SupervisorJob())
  private val machine = GatewaySshEelMachine(SshConfig("id", loopbackCredentials()), scope)

  @Test
  fun `a path under a machine's root parses back to that machine`() {
    val root = GatewaySshEelDescriptor(machine.sshConfigId, EelOsFamily.Posix).rootPathString
    val (internalName, osFamily) = parser.extractInternalMachineId("$root/home/")!!
    assertEquals(machine.internalName to EelOsFamily.Posix, internalName to osFamily)
    val descriptor = parser.toDescriptor(internalName, osFamily) as GatewaySshEelDescriptor
    assertEquals("id" to root, descriptor.sshConfigId to descriptor.rootPathString)
  }

  @Test
  fun `paths and names that are not ours are refused`() {
    val windowsRoot = GatewaySshEelDescriptor("id", EelOsFamily.Windows).rootPathString
    assertNull(parser.extractInternalMachineId("/home"))
    assertNull(parser.extractInternalMachineId(windowsRoot))
    // A lone "@" after the Windows root is refused, while a drive segment such as "C:" yields the
    // machine with the Windows family.
    assertNull(parser.extractInternalMachineId("$windowsRoot/@"))
    assertEquals(machine.internalName to EelOsFamily.Windows, parser.extractInternalMachineId("$windowsRoot/C:"))
    // A name without the "ssh-" prefix does not belong to this parser.
    assertNull(parser.toDescriptor("wsl-id", EelOsFamily.Posix))
  }

  @Test
  fun `deploy forwards the agent's port, and cancelling the scope ends the agent`() = runBlocking {
    val context = machine.createStrategy().deploy()
    assertEquals(EelPlatform.Posix, context.platform)
    assertTrue(File(context.remotePathToBinary).canExecute())
    Socket("localhost", (context.strategy as IjentConnectionStrategy.Tcp).deployInfo.port).use {
      it.getOutputStream().write("ping\n".toByteArray())
      assertEquals("ping", it.getInputStream().bufferedReader().readLine())
    }
    scope.cancel()
    withTimeout(10.seconds) {
      context.mediator.processExit.await()
      // Awaiting processExit is not enough: the loop also waits until no OS process has the
      // agent's path in its command line.
      while (ProcessHandle.allProcesses().anyMatch { it.info().commandLine().orElse("").contains(context.remotePathToBinary) }) delay(100)
    }
  }

  @Test
  fun `an agent that exits without its port fails the deploy and leaves no process scope or session`() = runBlocking {
    // The agent is replaced by a script that holds only a shebang, so it exits without reporting a
    // port and deploy ends in EOFException.
    System.setProperty("ijent.binary", File.createTempFile("agent", "").apply { writeText("#!/bin/sh\n"); deleteOnExit() }.path)
    try {
      assertInstanceOf(EOFException::class.java, runCatching { machine.createStrategy().deploy() }.exceptionOrNull())
      withTimeout(10.seconds) {
        scope.coroutineContext.job.children.forEach { it.join() }
        // JSch names its session threads "Connect thread ...", so polling until none is left shows
        // that every SSH session was closed.
        while (Thread.getAllStackTraces().keys.any { it.name.startsWith("Connect thread") }) delay(100)
      }
    }
    finally {
      // This runs in finally so that the other tests get the default agent binary even if an
      // assertion fails.
      System.clearProperty("ijent.binary")
    }
  }
}
