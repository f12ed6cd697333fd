package com.torsatro.hjyfx.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher

object RSAEncrypt {

    /**
     * Encrypts data with the X.509 public key (Base64) in RSA/PKCS#1 blocks as long as the key
     * allows, and returns the blocks joined, in Base64.
     */
    fun encryptPublicKey(data: String, publicKey: String, charset: String): String {
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))) as RSAPublicKey
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val bytes = data.toByteArray(charset(charset))
        // PKCS#1 padding takes 11 bytes per block. A 1024-bit key gives 128 - 11 = 117 data bytes
        // per block, each encrypting to 128 bytes.
        val blockSize = key.modulus.bitLength() / 8 - 11
        val output = ByteArrayOutputStream()
        var offset = 0
        // Empty data gives no blocks, so the result is empty.
        while (offset < bytes.size) {
            output.write(cipher.doFinal(bytes, offset, minOf(blockSize, bytes.size - offset)))
            offset += blockSize
        }
        // NO_WRAP keeps the result on one line.
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }
}
