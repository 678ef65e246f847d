package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * A UDP socket that hands received packets to the handler of their sender, or else to the remaining-packets handlers.
 */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)

  fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  fun send(buffer: ByteArray, address: InetSocketAddress)
}
