/*
 * Checks that purchase data was signed with the matching private key. verifyPurchase rejects empty
 * inputs, decodes the Base64 X.509 RSA public key and checks the Base64 signature over the data
 * with SHA1withRSA. A signature that fails to decode or verify gives false. A bad key spec throws
 * IllegalArgumentException out of decodePublicKey, and a missing algorithm throws
 * RuntimeException.
 */
package billing.security

import android.util.Base64
import app.main.AppLogger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object PurchaseVerifier {

    fun verifyPurchase(publicKey: String, signedData: String, signature: String): Boolean {
        // Any empty argument returns false without decoding anything.
        if (signedData.isEmpty() || publicKey.isEmpty() || signature.isEmpty()) {
            AppLogger.getInstance().logInfo("IABUtil/Security", "Purchase verification failed: missing data.")
            return false
        }
        // Exceptions from decodePublicKey are not caught here, so a malformed key reaches the
        // caller.
        val key = decodePublicKey(publicKey)
        return verifySignature(key, signedData, signature)
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     */
    fun decodePublicKey(encodedKey: String): PublicKey {
        try {
            // An invalid Base64 key makes Base64.decode throw IllegalArgumentException, which is
            // not caught in this method.
            val decodedKey = Base64.decode(encodedKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            // The decoded bytes must be a DER SubjectPublicKeyInfo structure, as
            // X509EncodedKeySpec expects.
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            AppLogger.getInstance().logInfoArgs("IABUtil/Security", "Invalid key specification: ", e)
            throw IllegalArgumentException(e)
        }
    }

    /**
     * Verifies that the given signature matches the computed signature
     * on the data. Returns true if the data is correctly signed.
     *
     * @param publicKey public key used for verification
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray
        try {
            // A signature that is not valid Base64 returns false.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            AppLogger.getInstance().logInfo("IABUtil/Security", "Base64 decoding failed.")
            return false
        }

        try {
            val signatureAlgorithm = Signature.getInstance("SHA1withRSA")
            signatureAlgorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so the signature must have been made over the
            // UTF-8 bytes of this string.
            signatureAlgorithm.update(signedData.toByteArray())
            if (!signatureAlgorithm.verify(signatureBytes)) {
                AppLogger.getInstance().logInfo("IABUtil/Security", "Signature verification failed.")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            // An invalid key or a signature error is only logged, then falls through to return
            // false.
            AppLogger.getInstance().logStatus("IABUtil/Security", "Invalid key specification.")
        } catch (e: SignatureException) {
            AppLogger.getInstance().logStatus("IABUtil/Security", "Signature exception.")
        }

        return false
    }
}
