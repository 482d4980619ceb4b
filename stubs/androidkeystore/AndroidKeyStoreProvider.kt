/*
 * Stand-in for the device's AndroidKeyStore security provider, which Robolectric lacks. It keeps
 * its keys in memory for the life of the process: a KeyStore named "AndroidKeyStore" and an RSA
 * KeyPairGenerator that stores each pair it makes under the alias of the KeyGenParameterSpec it
 * is given. Like the device, the platform registers it, before any app code runs: java.security
 * beside this file adds it to the JVM's providers, and the test JVMs load that file.
 */
package androidkeystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore") {

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    /** A key pair's public half, standing where the device keeps a self-signed certificate. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw SignatureException("not signed")
        override fun verify(key: PublicKey, sigProvider: String) = throw SignatureException("not signed")
        override fun toString() = "KeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.let { arrayOf(KeyCertificate(it.public)) }
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.first()
        /**
         * The creation date is the time of the query, whereas the device's AndroidKeyStore returns
         * when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            entries[alias] = KeyPair(chain!!.first().publicKey, key as PrivateKey)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not kept")
        /**
         * Certificate entries are refused here, while the device's AndroidKeyStore stores trusted
         * certificates.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not kept")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        /**
         * Storing does nothing here, where the device's AndroidKeyStore throws
         * UnsupportedOperationException. Loading ignores its stream, where the device rejects any
         * stream that is not null.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}

        // Like the device, a key entry is handed out without a password.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            entries[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(KeyCertificate(it.public))) }
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 2048

        override fun initialize(keysize: Int, random: SecureRandom?) {
            keySize = keysize
        }

        /** Reads the alias and key size of a KeyGenParameterSpec. */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) keySize = size
        }

        override fun generateKeyPair(): KeyPair {
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(keySize) }.generateKeyPair()
            entries[alias ?: throw IllegalStateException("a KeyGenParameterSpec names the alias")] = pair
            return pair
        }
    }

    private companion object {
        val entries = ConcurrentHashMap<String, KeyPair>()
    }
}
