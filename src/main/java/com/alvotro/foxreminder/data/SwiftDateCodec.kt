package com.alvotro.foxreminder.data

/**
 * Dates in the payloads are Swift's default Date encoding, read by the account's other clients:
 * seconds since 2001-01-01T00:00:00Z, as a number.
 */
object SwiftDateCodec {
    private const val REFERENCE_EPOCH_MILLISECONDS = 978_307_200_000L

    fun encodeEpochMilliseconds(value: Long): Double = (value - REFERENCE_EPOCH_MILLISECONDS) / 1000.0

    fun decodeEpochMilliseconds(value: Double): Long = Math.round(value * 1000.0) + REFERENCE_EPOCH_MILLISECONDS
}
