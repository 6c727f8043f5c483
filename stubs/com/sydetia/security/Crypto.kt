// Stand-in for the maker's com.sydetia.security.Crypto library (not served anywhere): a small
// working AES replacement with its own key. The app encrypts its API requests and decrypts the
// replies with it, and the API stand-in (com.sydetia.idvpn.stub.ApiServer) does the reverse.
// AES-256-CBC, a random IV in front of the ciphertext, standard base64 (so "+" occurs).
package com.sydetia.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("idvpn api stand-in key".toByteArray()), "AES"
    )

    fun encryptAes(text: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    /** Anything that is not a ciphertext of encryptAes gives "". */
    fun decryptAes(text: String): String {
        return try {
            val data = Base64.getDecoder().decode(text.trim())
            if (data.size < 32) return ""
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(data.copyOfRange(0, 16)))
            String(cipher.doFinal(data.copyOfRange(16, data.size)))
        } catch (_: Exception) {
            ""
        }
    }
}
