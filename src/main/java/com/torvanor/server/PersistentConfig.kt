package com.torvanor.server

import java.util.UUID
import kotlinx.serialization.Serializable

/** The settings kept in the state directory's config.json by [ConfigStore]. */
@Serializable
data class PersistentConfig(
    val deviceName: String = "Torvanor",
    /** A fresh random token by default, so the first save records one. */
    val accessToken: String = UUID.randomUUID().toString().replace("-", ""),
    val display: DisplayPrefs = DisplayPrefs(),
    val port: Int = 8080,
    /** Where the built browser client lies. */
    val webRoot: String = "web/dist",
    /** The Python USB helper's path. */
    val usbHelper: String = "stubs/usb-helper.py",
)
