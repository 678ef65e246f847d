/*
 * Checks the TurnAttributeCollector getters on ice4j messages that went through a full encode and
 * decode, and checks how TurnRequest.handleResponse routes a response by its message type.
 * Responses are built with ice4j's MessageFactory and given the allocate request's transaction id
 * before encoding. The last test drives an anonymous TurnRequest whose success and error callbacks
 * log the order in which they run.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.ErrorDetails
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getData
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getErrorDetails
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getLifetime
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getMappedAddress
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getNonce
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getPeerAddress
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getRealm
import com.jetbrains.rd.platform.codeWithMe.network.turn.attribute.TurnAttributeCollector.getRelayedAddress
import com.jetbrains.rd.platform.codeWithMe.network.turn.message.request.TurnRequest
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.attribute.AttributeFactory
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.TransactionID
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.Duration

class TurnMessagesTest {
  /**
   * One transaction id is shared by the allocate request and the responses built from it.
   */
  private val transactionId = TransactionID.createNewTransactionID().bytes
  private val mapped = TransportAddress("192.0.2.10", 40000, Transport.UDP)
  private val relayed = TransportAddress("192.0.2.20", 50000, Transport.UDP)

  private val allocate = MessageFactory.createAllocateRequest().apply { setTransactionID(transactionId) }

  /**
   * Encodes the message to bytes and decodes them from offset 0 over the full length, so the
   * getters read attributes parsed from the wire rather than the objects that were put in.
   */
  private fun roundTrip(message: Message): Message = message.encode(null).let { Message.decode(it, 0, it.size) }

  @Test
  fun `addresses and lifetime of an allocate response`() {
    val response = MessageFactory.createAllocationResponse(allocate, mapped, relayed, 600).apply { setTransactionID(transactionId) }
    val decoded = roundTrip(response)
    assertEquals(mapped, decoded.getMappedAddress())
    assertEquals(relayed, decoded.getRelayedAddress())
    assertEquals(600, decoded.getLifetime())
  }

  @Test
  fun `error details, realm and nonce of an error response`() {
    val response = MessageFactory.createAllocationErrorResponse(401.toChar(), "Unauthorized").apply {
      setTransactionID(transactionId)
      putAttribute(AttributeFactory.createRealmAttribute("realm".toByteArray()))
      putAttribute(AttributeFactory.createNonceAttribute("nonce".toByteArray()))
    }
    val decoded = roundTrip(response)
    // The 4 and 1 are the hundreds and the remainder of 401 (401 = 4 × 100 + 1), the class and
    // number in which a STUN error code is carried.
    assertEquals(ErrorDetails(401.toChar(), 1, 4, "Unauthorized"), decoded.getErrorDetails())
    assertArrayEquals("realm".toByteArray(), decoded.getRealm())
    assertArrayEquals("nonce".toByteArray(), decoded.getNonce())
  }

  @Test
  fun `peer address and data of a data indication`() {
    val indication = MessageFactory.createDataIndication(mapped, byteArrayOf(1, 2, 3), transactionId).apply { setTransactionID(transactionId) }
    val decoded = roundTrip(indication)
    assertEquals(mapped, decoded.getPeerAddress())
    assertArrayEquals(byteArrayOf(1, 2, 3), decoded.getData())
  }

  @Test
  fun `handleResponse dispatches success and error types and rejects any other`() = runBlocking {
    // For this request only ALLOCATE_RESPONSE counts as success and only ALLOCATE_ERROR_RESPONSE
    // as error.
    val request = object : TurnRequest("Allocate", Duration.ofSeconds(1), arrayOf(Message.ALLOCATE_RESPONSE),
                                       arrayOf(Message.ALLOCATE_ERROR_RESPONSE), null) {
      override fun create(): Request = MessageFactory.createAllocateRequest()
    }
    val success = MessageFactory.createAllocationResponse(allocate, mapped, relayed, 600)
    val error = MessageFactory.createAllocationErrorResponse(401.toChar())
    val handled = mutableListOf<String>()
    // Each callback logs its kind and returns the message it got, so assertSame checks that
    // handleResponse hands back that message.
    request.onSuccessResponse = { handled.add("success"); it }
    request.onErrorResponse = { handled.add("error"); it }

    assertSame(success, request.handleResponse(success))
    assertSame(error, request.handleResponse(error))
    assertEquals(listOf("success", "error"), handled)
    // A binding error response is in neither list, so handleResponse throws TurnError; the inner
    // runBlocking gives the call a coroutine inside assertThrows's plain lambda.
    assertThrows<TurnError> { runBlocking { request.handleResponse(MessageFactory.createBindingErrorResponse(400.toChar())) } }
    // Makes runBlocking, and so the test function, return Unit rather than the result of
    // assertThrows; JUnit Jupiter does not run a test method that returns a value.
    Unit
  }
}
