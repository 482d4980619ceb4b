/*
 * Holds a client certificate chain, its private key and aliases, and derives a short expiry string
 * from the first certificate.
 */
package com.zomato.commons.network

import java.security.PrivateKey
import java.security.cert.X509Certificate

class ZephyrSSLData {
    val certificates: Array<X509Certificate>
    val privateKey: PrivateKey

    val aliases: Array<String?>

    constructor(
        certificates: Array<X509Certificate>,
        privateKey: PrivateKey,
        aliases: Array<String?>
    ) {
        this.certificates = certificates
        this.privateKey = privateKey
        this.aliases = aliases
    }

    // date of expiry in the form 09 Mar,2026
    val certificateExpiry: String
        get() {
            // Date.toString() has the form dow mon dd hh:mm:ss zzz yyyy, so index 1 is the month,
            // 2 the day and 5 the year. An empty certificates array fails at index 0 before the
            // size check.
            val dateParts: Array<String> =
                certificates[0].notAfter.toString().split(" ").toTypedArray()
            if (dateParts.size > 5) {
                val day: String = dateParts[2]
                val month: String = dateParts[1]
                val year: String = dateParts[5]
                return "$day $month,$year"
            }
            throw RuntimeException("Certificate expiry exception")
        }
}
