/*
 * Receives UDP packets on a daemon thread and sends each one, by sender address, either to the one
 * handler registered for that address or else to the remaining-packets subscribers. Handlers stay
 * registered only while the lifetime they were given is alive. Terminating the wrapper's own
 * lifetime closes the socket, and closing the socket is what ends the receive loop.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * A UDP socket bound to an ephemeral port; a daemon thread receives packets until [lifetime] terminates and closes it.
 */
class DatagramSocketWrapper(val lifetime: Lifetime) : IDatagramSocketWrapper {

  companion object {
    private val logger = Logger.getInstance(DatagramSocketWrapper::class.java)
    /**
     * 65535 bytes hold any UDP datagram, so receive never cuts a packet short.
     */
    private const val MAX_PACKET_SIZE = 65535
  }

  private val socket = DatagramSocket()
  /**
   * Holds one handler per address; registering again for the same address replaces the earlier
   * handler.
   */
  private val advisesByAddress = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remainingPacketsAdvise = Signal<TurnPacketEvent>()

  init {
    // Closing the socket makes the blocked receive call throw, which lets the thread stop.
    lifetime.onTermination { socket.close() }
    // The thread is a daemon, so it does not keep the JVM alive.
    thread(isDaemon = true, name = "DatagramSocketWrapper ${socket.localPort}") { receiveLoop() }
  }

  override val localAddress: InetSocketAddress?
    get() = socket.localSocketAddress as? InetSocketAddress

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPacketsAdvise.advise(adviseLifetime) { handler(it.address, it.data) }
  }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // remove(address, handler) removes the entry only while it still maps to this handler, so a
    // replaced handler's ending lifetime does not remove its successor.
    adviseLifetime.bracketIfAlive({ advisesByAddress[address] = handler }, { advisesByAddress.remove(address, handler) })
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(buffer, buffer.size, address))
  }

  private fun receiveLoop() {
    val buffer = ByteArray(MAX_PACKET_SIZE)
    while (lifetime.isAlive) {
      // The buffer is shared between packets; a new DatagramPacket each time restores the full
      // buffer length.
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: SocketException) {
        // After termination the exception comes from close and is expected, so it is not logged.
        if (lifetime.isAlive) logger.warn("UDP socket receive failed", e)
        return
      }
      val address = packet.socketAddress as InetSocketAddress
      // The bytes are copied because the next receive overwrites the shared buffer.
      val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      try {
        val handler = advisesByAddress[address]
        // Handlers run on the receive thread, so a slow handler delays every packet after it.
        if (handler == null) remainingPacketsAdvise.fire(TurnPacketEvent(address, data)) else handler(data)
      }
      catch (e: Exception) {
        // Catching the failure keeps the loop running after a handler throws.
        logger.error("Failed to handle a UDP packet from $address", e)
      }
    }
  }
}
