/*
 * Holds one touch contact's id, x/y position and down flag.
 */
package com.torvanor.server

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates this class's serializer.
 */
@Serializable
data class TouchContactMessage(
    val id: Int,
    val x: Double,
    val y: Double,
    val down: Boolean
)
