package com.vo2.devicesync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncProtocolTest {
  @Test
  fun frameRoundTripsThroughTheAssemblerAndABadCrcIsRefused() {
    val frame = SyncProtocol.encodeFrame(3, 300)
    val header = frame.copyOf(20)
    val payload = frame.copyOfRange(20, frame.size)
    val assembler = SyncProtocol.FrameAssembler()
    // The payload may come before its header.
    assertTrue(assembler.feed(2, payload).isEmpty())
    val decoded = assembler.feed(1, header).single() as SyncProtocol.Frame
    val fields = SyncProtocol.parseFields(decoded.payload, false)
    assertEquals(3L, SyncProtocol.findField(fields, 2).varintValue)
    assertEquals(300L, SyncProtocol.findField(SyncProtocol.parseFields(SyncProtocol.findField(fields, 3).bytesValue, false), 1).varintValue)
    assertTrue(assembler.feed(1, decoded.toAckHeader()).isEmpty())

    val badHeader = header.clone().also { it[4] = 9 }
    assertEquals("IGP_HEADER_CRC", assertThrows(IllegalArgumentException::class.java) { SyncProtocol.FrameAssembler().feed(1, badHeader) }.message)
    val fresh = SyncProtocol.FrameAssembler().apply { feed(1, header) }
    val badPayload = payload.clone().also { it[it.size - 1] = 0x7F }
    assertEquals("IGP_PAYLOAD_CRC", assertThrows(IllegalArgumentException::class.java) { fresh.feed(2, badPayload) }.message)
  }
}
