package com.jetbrains.rd.platform.codeWithMe.portForwarding.processWatcher

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ListeningPortHandler
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortListeningOptions
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.streams.asSequence

/**
 * Watches the ports that process [pid] and its descendants listen on, and tells [handler] of each port opened or closed.
 * Subclasses read the ports of given processes from the operating system.
 */
abstract class PortForwardingProcessWatcher(val pid: Long, private val handler: ListeningPortHandler, private val options: PortListeningOptions) {
  private var knownPorts: Set<ListeningPort> = emptySet()

  abstract fun getPortsOfPids(pids: Set<Long>): Set<ListeningPort>

  /** Reads the ports once and reports the difference to the last reading. */
  @Synchronized
  fun poll() {
    val pids = ProcessHandle.of(pid).map { process -> (sequenceOf(process) + process.descendants().asSequence()).map { it.pid() }.toSet() }
      .orElse(emptySet())
    val ports = if (pids.isEmpty()) emptySet() else getPortsOfPids(pids)
    (ports - knownPorts).forEach { handler.portOpened(it) }
    (knownPorts - ports).forEach { handler.portClosed(it) }
    knownPorts = ports
  }

  /** Polls every [PortListeningOptions.pollInterval] until [lifetime] terminates. */
  fun watch(lifetime: Lifetime) {
    val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "Port watcher of $pid").apply { isDaemon = true } }
    lifetime.onTermination { executor.shutdownNow() }
    val interval = options.pollInterval.toMillis()
    executor.scheduleWithFixedDelay({ runCatching { poll() }.onFailure { logger.warn("Reading ports of $pid failed", it) } },
                                    0, interval, TimeUnit.MILLISECONDS)
  }

  companion object {
    val logger: Logger = Logger.getInstance(PortForwardingProcessWatcher::class.java)
  }
}
