/*
 * Stands in for the AndroidKeyStore security provider on the JVM. install registers a provider
 * that maps KeyStore.AndroidKeyStore to Store and KeyGenerator.AES to Generator. Generator takes
 * the alias from the KeyGenParameterSpec given to init and saves a JDK AES key under it. Store
 * then reads and deletes keys from that same map. install does not clear the map, so keys remain
 * from earlier installs.
 */
package com.example.media

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The device's "AndroidKeyStore" for tests, which Robolectric lacks: AES keys made by the JDK, held
 * in memory under the alias their KeyGenParameterSpec names.
 */
object TestKeyStore {
    /**
     * The map is shared by Store and Generator and is the only place keys live.
     */
    private val keys = ConcurrentHashMap<String, Key>()

    class Store : KeyStoreSpi() {
        // Nothing is read or written, but the call must succeed because a KeyStore cannot be used
        // until it has been loaded.
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        // The password is ignored, and an unknown alias gives null.
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        // There are no certificate entries, only keys.
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        // Raw byte key entries and certificates cannot be stored.
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec throws ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Only initialisation with a parameter spec is supported.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * The spec's key size and purposes are not applied, and the JDK's AES generator uses its
         * own defaults.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").generateKey().also { keys[alias] = it }
    }

    /** Registers the store afresh, so its classes come from the running test's class loader. */
    fun install() {
        // Removes any earlier provider of that name, so that lookups reach this one.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "Keystore for tests") {
            init {
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", Generator::class.java.name)
            }
        })
    }
}
