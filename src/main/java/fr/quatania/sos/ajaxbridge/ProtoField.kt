/*
 * Holds one decoded protobuf field: number, wire type, raw bytes and numeric value.
 */
package fr.quatania.sos.ajaxbridge

data class ProtoField(val number: Int, val wireType: Int, val bytes: ByteArray, val longValue: Long = 0)
