/*
 * Builds a Send indication through ice4j's MessageFactory each time create is called, through the
 * TurnMessage interface.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn.message.indication

import com.jetbrains.rd.platform.codeWithMe.network.turn.message.TurnMessage
import org.ice4j.TransportAddress
import org.ice4j.message.Indication
import org.ice4j.message.MessageFactory
import org.ice4j.stack.TransactionID

/** A Send indication (RFC 5766 §10) carrying [data] to [peerAddress] through the TURN server. */
class SendIndication(private val peerAddress: TransportAddress, private val data: ByteArray) : TurnMessage<Indication> {
  /**
   * A fixed label for the message kind.
   */
  override val name: String = "SendIndication"

  /**
   * Each call creates a new transaction id, so two messages built from one instance count as
   * separate transactions.
   */
  override fun create(): Indication =
    MessageFactory.createSendIndication(peerAddress, data, TransactionID.createNewTransactionID().bytes)
}
