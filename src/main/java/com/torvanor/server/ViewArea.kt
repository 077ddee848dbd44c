/*
 * Serializable pair of integer width and height values.
 */
package com.torvanor.server

import kotlinx.serialization.Serializable

@Serializable
data class ViewArea(
    val width: Int,
    val height: Int,
)
