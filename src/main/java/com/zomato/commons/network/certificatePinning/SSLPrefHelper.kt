/*
 * getFromPref and saveToPref both take their AES key from aesKey. aesKey unwraps the stored key
 * with the private key from rsaKeys or, on first use, makes a key and stores it wrapped with the
 * public key. rsaKeys creates the RSA pair only when its alias is missing. The preference file and
 * keys are fixed, so helpers for every tag share one stored response and one key; tag only picks
 * the Gson.
 */
package com.zomato.commons.network.certificatePinning

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.zomato.commons.network.BaseGsonParser
import java.security.KeyPairGenerator
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Keeps the SSL pinning response in the preferences named by PinningConstants, encrypted with an
 * AES key. That key is stored there too, wrapped by an RSA key pair kept in the AndroidKeyStore.
 */
class SSLPrefHelper(context: Context, private val tag: String) {

    private val prefs = context.getSharedPreferences(PinningConstants.SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Null when nothing is stored. A store that cannot be decrypted throws.
     */
    fun getFromPref(): SSLPinningResponse? {
        // Returns before any key is touched, so reading an empty store creates no key.
        val stored = prefs.getString(PinningConstants.SSL_SP_KEY_V2, null) ?: return null
        val cipher = Cipher.getInstance(PinningConstants.AES)
        cipher.init(Cipher.DECRYPT_MODE, aesKey())
        val json = String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), Charsets.UTF_8)
        return BaseGsonParser.getGson(tag).fromJson(json, SSLPinningResponse::class.java)
    }

    fun saveToPref(response: SSLPinningResponse?) {
        // A null response becomes the JSON text null, which getFromPref later reads back as null.
        val json = BaseGsonParser.getGson(tag).toJson(response)
        val cipher = Cipher.getInstance(PinningConstants.AES)
        cipher.init(Cipher.ENCRYPT_MODE, aesKey())
        val encrypted = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        prefs.edit().putString(PinningConstants.SSL_SP_KEY_V2, Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply()
    }

    /**
     * The stored AES key, or a new one that is stored wrapped on first use.
     */
    private fun aesKey(): SecretKey {
        val rsa = Cipher.getInstance(RSA_TRANSFORMATION)
        val wrapped = prefs.getString(PinningConstants.ENCRYPTED_HASH_KEY, null)
        if (wrapped != null) {
            rsa.init(Cipher.DECRYPT_MODE, rsaKeys().privateKey)
            return SecretKeySpec(rsa.doFinal(Base64.decode(wrapped, Base64.NO_WRAP)), PinningConstants.AES)
        }
        // A 256-bit key, made only when no wrapped key is stored.
        val key = KeyGenerator.getInstance(PinningConstants.AES).apply { init(256) }.generateKey()
        rsa.init(Cipher.ENCRYPT_MODE, rsaKeys().certificate.publicKey)
        // The wrapped key is stored before returning, so the next call unwraps this same key and
        // data encrypted now stays readable.
        prefs.edit().putString(PinningConstants.ENCRYPTED_HASH_KEY, Base64.encodeToString(rsa.doFinal(key.encoded), Base64.NO_WRAP)).apply()
        return key
    }

    private fun rsaKeys(): KeyStore.PrivateKeyEntry {
        val alias = PinningConstants.SHARED_PREF_RSA_KEY_ALIAS
        val keyStore = KeyStore.getInstance(PinningConstants.ANDROID_KEYSTORE)
        keyStore.load(null)
        // The pair is generated once per alias and reused from the keystore afterwards.
        if (!keyStore.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(PinningConstants.RSA, PinningConstants.ANDROID_KEYSTORE)
            // The keystore lets the key be used only with the paddings listed here, so
            // RSA_TRANSFORMATION's padding has to be among them.
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build()
            )
            generator.generateKeyPair()
        }
        return keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }

    private companion object {
        const val RSA_TRANSFORMATION =
            "${PinningConstants.RSA}/${PinningConstants.BLOCKING_MODE}/${PinningConstants.PADDING_TYPE}"
    }
}
