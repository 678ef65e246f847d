package com.jetbrains.rd.platform.codeWithMe.portForwarding

import java.net.InetSocketAddress
import java.time.Duration

enum class PortType {
  TCP,
}

/** A port that a watched process listens on. */
data class ListeningPort(val address: InetSocketAddress, val type: PortType, val pid: Long)

/** Told when a watched process starts or stops listening on a port. */
interface ListeningPortHandler {
  fun portOpened(port: ListeningPort)

  fun portClosed(port: ListeningPort)
}

/** How often the watched processes' ports are read. */
data class PortListeningOptions(val pollInterval: Duration = Duration.ofSeconds(1))
