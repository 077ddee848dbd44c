// Stand-in for the library com.shilapi.xcertplay, which no registry serves: the values a
// phone's pairing leaves behind, as PairRecordStore saves and restores them.
package com.shilapi.xcertplay.transport

class LockdownPairRecord(
    val hostId: String,
    val systemBuid: String,
    val wifiMacAddress: String,
    val devicePublicKeyPem: ByteArray,
    val deviceCertificatePem: ByteArray,
    val hostPrivateKeyPem: ByteArray,
    val hostCertificatePem: ByteArray,
    val rootPrivateKeyPem: ByteArray,
    val rootCertificatePem: ByteArray,
) {
    companion object {
        fun restore(
            hostId: String,
            systemBuid: String,
            wifiMacAddress: String,
            devicePublicKeyPem: ByteArray,
            deviceCertificatePem: ByteArray,
            hostPrivateKeyPem: ByteArray,
            hostCertificatePem: ByteArray,
            rootPrivateKeyPem: ByteArray,
            rootCertificatePem: ByteArray,
        ) = LockdownPairRecord(hostId, systemBuid, wifiMacAddress, devicePublicKeyPem, deviceCertificatePem,
            hostPrivateKeyPem, hostCertificatePem, rootPrivateKeyPem, rootCertificatePem)
    }
}
