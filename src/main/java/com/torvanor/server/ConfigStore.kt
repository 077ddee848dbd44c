package com.torvanor.server

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import kotlinx.serialization.json.Json

/**
 * Persists the editable [PersistentConfig] as JSON in the state directory.
 * Writes atomically (temp file + move) and locks the file to the owner on POSIX
 * filesystems.
 */
class ConfigStore(private val stateDir: Path) {
    private val json = Json {
        prettyPrint = true
        // Defaults are written out so the saved file lists every setting.
        encodeDefaults = true
    }
    private val file get() = stateDir.resolve(FILE_NAME)

    /** Returns null if the file is missing or can't be parsed. */
    fun load(): PersistentConfig? {
        if (!Files.isRegularFile(file)) return null
        return runCatching { json.decodeFromString<PersistentConfig>(Files.readString(file)) }.getOrNull()
    }

    fun save(config: PersistentConfig) {
        // Any failure is swallowed, so a failed save leaves the previous config in place.
        runCatching {
            Files.createDirectories(stateDir)
            val tmp = stateDir.resolve("$FILE_NAME.tmp")
            FileChannel.open(
                tmp,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
            ).use { ch ->
                ch.write(ByteBuffer.wrap(json.encodeToString(config).toByteArray()))
                // Flushes the bytes to disk before the move, so the renamed file is never empty
                // after a crash.
                ch.force(true)
            }
            // Permissions are set before the move so the config never appears under its real name
            // readable by others.
            restrictToOwner(tmp)
            // The move replaces the file in one step, so a crash leaves either the old or the new
            // config, never a half-written one.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun restrictToOwner(path: Path) {
        try {
            Files.setPosixFilePermissions(
                path,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        } catch (_: UnsupportedOperationException) {
            // Non-POSIX filesystem; permissions are left unchanged.
        }
    }

    private companion object {
        const val FILE_NAME = "config.json"
    }
}
