/*
 * Stores a lockdown pair record as a Properties file, with the three identifiers as text and the
 * six PEM blobs as lowercase hex. save writes a sibling .tmp file and then moves it over the
 * target. load returns null when the file is missing or any step fails.
 */
package com.torvanor.server

import com.shilapi.xcertplay.transport.LockdownPairRecord
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

internal class PairRecordStore(private val file: Path) {
    fun load(): LockdownPairRecord? = runCatching {
        // Being inside an inline lambda, this return leaves load directly.
        if (!Files.exists(file)) return null
        val p = Properties(); Files.newInputStream(file).use(p::load)
        // Two hex digits make one byte, so "ff" becomes 255 and then -1. A missing key throws
        // here, and runCatching turns that into a null result.
        fun bytes(name: String): ByteArray = p.getProperty(name).chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        LockdownPairRecord.restore(p.getProperty("hostId"), p.getProperty("systemBuid"), p.getProperty("wifiMacAddress"),
            bytes("devicePublicKey"), bytes("deviceCertificate"), bytes("hostPrivateKey"), bytes("hostCertificate"), bytes("rootPrivateKey"), bytes("rootCertificate"))
    }.getOrNull()

    fun save(record: LockdownPairRecord) {
        val p = Properties()
        p.setProperty("hostId", record.hostId); p.setProperty("systemBuid", record.systemBuid); p.setProperty("wifiMacAddress", record.wifiMacAddress)
        p.setProperty("devicePublicKey", record.devicePublicKeyPem.hex()); p.setProperty("deviceCertificate", record.deviceCertificatePem.hex())
        p.setProperty("hostPrivateKey", record.hostPrivateKeyPem.hex()); p.setProperty("hostCertificate", record.hostCertificatePem.hex())
        p.setProperty("rootPrivateKey", record.rootPrivateKeyPem.hex()); p.setProperty("rootCertificate", record.rootCertificatePem.hex())
        // pair.properties becomes pair.properties.tmp in the same directory, which the atomic move
        // relies on.
        val temporary = file.resolveSibling("${file.fileName}.tmp")
        // The file is owner-only before the keys go in: created so where POSIX attributes exist,
        // else given an access list that holds its owner alone.
        Files.deleteIfExists(temporary)
        // createFile fails when the file already exists, hence the deleteIfExists just before.
        try {
            Files.createFile(temporary, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } catch (_: UnsupportedOperationException) {
            Files.createFile(temporary)
            // The list holds one ALLOW entry for the file's owner with every permission.
            Files.getFileAttributeView(temporary, AclFileAttributeView::class.java)?.let { view ->
                view.acl = listOf(AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(view.owner)
                    .setPermissions(AclEntryPermission.entries.toSet()).build())
            }
        }
        Files.newOutputStream(temporary).use { p.store(it, "Lockdown pair record for wired CarPlay") }
        // If the file system cannot move atomically, this throws and the .tmp file stays behind.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
    /**
     * Formatting a Byte with %02x gives its unsigned value, so -1 becomes "ff", which bytes() in
     * load reverses.
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
}
