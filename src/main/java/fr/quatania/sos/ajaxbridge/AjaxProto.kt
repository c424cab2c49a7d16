/*
 * Encodes and decodes Protocol Buffers wire-format messages and wraps them in length-prefixed
 * frames. Outgoing data flows from the field helpers through message into frame. Replies flow the
 * other way: unframe splits a body into payloads, parse flattens each payload into fields, and
 * bytes, strings or string pick values out by field number.
 */
package fr.quatania.sos.ajaxbridge

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AjaxProto {
    fun message(vararg fields: ByteArray): ByteArray = ByteArrayOutputStream().apply { fields.forEach { write(it) } }.toByteArray()
    /**
     * Null or empty values emit no bytes, so the field is left out of the message entirely.
     */
    fun stringField(number: Int, value: String?): ByteArray = if (value.isNullOrEmpty()) ByteArray(0) else bytesField(number, value.toByteArray(Charsets.UTF_8))
    fun bytesField(number: Int, value: ByteArray): ByteArray = tag(number, 2) + varint(value.size.toLong()) + value
    /**
     * A negative Int is sign-extended to Long, giving ten varint bytes. Example: intField(1, 150)
     * yields 0x08, 0x96, 0x01.
     */
    fun intField(number: Int, value: Int): ByteArray = tag(number, 0) + varint(value.toLong())
    fun uint64Field(number: Int, value: Long): ByteArray = tag(number, 0) + varint(value)
    fun doubleField(number: Int, value: Double): ByteArray = tag(number, 1) + ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array()
    fun messageField(number: Int, payload: ByteArray): ByteArray = bytesField(number, payload)

    // Frame layout: one flag byte (0), a 4-byte big-endian length, then the payload.
    fun frame(payload: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        write(0)
        // ByteBuffer is big-endian by default, so a 3-byte payload gets the header 00 00 00 00 03.
        write(ByteBuffer.allocate(4).putInt(payload.size).array())
        write(payload)
    }.toByteArray()

    /**
     * The flag byte is skipped unread. Splitting stops at the first header shorter than 5 bytes or
     * with a negative or overrunning length, so a truncated tail is silently dropped.
     */
    fun unframe(body: ByteArray): List<ByteArray> {
        val frames = mutableListOf<ByteArray>()
        var offset = 0
        while (offset + 5 <= body.size) {
            val length = ByteBuffer.wrap(body, offset + 1, 4).int
            offset += 5
            if (length < 0 || offset + length > body.size) break
            frames += body.copyOfRange(offset, offset + length)
            offset += length
        }
        return frames
    }

    /**
     * Every occurrence is kept in order, so repeated fields and nested messages stay available as
     * raw bytes for later lookups or another parse. Varint values are stored with empty bytes. An
     * unknown wire type or an overrunning length ends parsing and returns the fields read so far.
     */
    fun parse(payload: ByteArray): List<ProtoField> {
        val fields = mutableListOf<ProtoField>()
        var offset = 0
        while (offset < payload.size) {
            val key = readVarint(payload, offset)
            offset = key.next
            // Key 0x12 splits into field 2 and wire type 2.
            val number = (key.value ushr 3).toInt()
            val wire = (key.value and 0x7).toInt()
            when (wire) {
                0 -> {
                    val value = readVarint(payload, offset)
                    offset = value.next
                    fields += ProtoField(number, wire, ByteArray(0), value.value)
                }
                1 -> {
                    if (offset + 8 > payload.size) break
                    fields += ProtoField(number, wire, payload.copyOfRange(offset, offset + 8))
                    offset += 8
                }
                2 -> {
                    val len = readVarint(payload, offset)
                    offset = len.next
                    val end = offset + len.value.toInt()
                    if (end > payload.size) break
                    fields += ProtoField(number, wire, payload.copyOfRange(offset, end))
                    offset = end
                }
                5 -> {
                    if (offset + 4 > payload.size) break
                    fields += ProtoField(number, wire, payload.copyOfRange(offset, offset + 4))
                    offset += 4
                }
                else -> break
            }
        }
        return fields
    }

    fun bytes(fields: List<ProtoField>, number: Int): ByteArray? = fields.firstOrNull { it.number == number && it.wireType == 2 }?.bytes
    fun strings(fields: List<ProtoField>, number: Int): List<String> = fields.filter { it.number == number && it.wireType == 2 }.map { it.bytes.toString(Charsets.UTF_8) }
    fun string(fields: List<ProtoField>, number: Int): String? = strings(fields, number).firstOrNull()

    private fun tag(number: Int, wireType: Int): ByteArray = varint(((number shl 3) or wireType).toLong())
    private fun varint(value: Long): ByteArray {
        var v = value
        val out = ByteArrayOutputStream()
        // Writes seven bits per byte, low group first, with the high bit set while more bits
        // remain. ushr shifts in zeros, so negative values also reach the end of the loop.
        while (v and 0x7FL.inv() != 0L) {
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
        return out.toByteArray()
    }

    // Returns the decoded value and the offset just past it.
    private fun readVarint(bytes: ByteArray, start: Int): Varint {
        var result = 0L
        var shift = 0
        var offset = start
        // Gives up at the end of the array or after 64 bits of shift and returns the bits gathered
        // so far.
        while (offset < bytes.size && shift < 64) {
            val b = bytes[offset].toInt() and 0xFF
            result = result or ((b and 0x7F).toLong() shl shift)
            offset++
            if (b and 0x80 == 0) return Varint(result, offset)
            shift += 7
        }
        return Varint(result, offset)
    }

    private data class Varint(val value: Long, val next: Int)
}
