/*
 * Shared strings for certificate pinning: keystore and cipher names, preference file and key
 * names, logging tags, the pin prefix and storage keys.
 */
package com.zomato.commons.network.certificatePinning

object PinningConstants {
    //Crypto Constants
    const val ANDROID_KEYSTORE = "AndroidKeyStore"
    /**
     * RSA, BLOCKING_MODE and PADDING_TYPE fit the algorithm, mode and padding slots of a JCA
     * cipher transformation string.
     */
    const val PADDING_TYPE = "PKCS1Padding"
    const val BLOCKING_MODE = "NONE"
    const val AES = "AES"
    const val SHA256 = "SHA-256"
    const val RSA = "RSA"
    const val ENCRYPTED_HASH_KEY = "EncryptedHashKey"
    const val SHARED_PREF_FILE_NAME = "SSL_Preferences"
    const val SHARED_PREF_RSA_KEY_ALIAS = "SharedPrefRSAKeyAlias"

    //Logging Constants
    const val SSL_LOGGER_TAG = "SSL_Logger"
    const val CERT_API_FAIL = "CERT_API_FAIL"
    const val FORCE_APP_UPDATE = "FORCE_APP_UPDATE"
    const val SSL_EXCEPTION = "SSL_EXCEPTION"
    const val KEYS_TAMPERING = "KEYS_TAMPERING"
    const val SSL_COROUTINE_EXCEPTION_HANDLER = "SSL_COROUTINE_EXCEPTION_HANDLER"
    const val ENCRIPTED_SP_EXCEPTION = "ENCRIPTED_SP_EXCEPTION"

    //Network Constants
    const val SHA_256 = "sha256/"

    //Other Constants
    const val SSL_RESPONSE_FILE = "ssl_response.json"
    const val SSL_SP_KEY_V2 = "ssl_response_data_v2" //KEEP THIS CONSTANT AS IT IS
    const val CERTIFICATE_PINNER = "certificatePinner"
    const val CERTIFICATE_CHAIN_CLEANER = "certificateChainCleaner"
    /**
     * The quotes make T and Z literal characters, so this pattern neither writes nor reads a zone,
     * and the formatter's own time zone decides what the time means.
     */
    const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
}
