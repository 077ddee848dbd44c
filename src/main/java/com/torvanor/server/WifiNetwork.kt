package com.torvanor.server

/** A Wi-Fi network: its SSID and channel. */
internal data class WifiNetwork(val ssid: String, val channel: Int)
