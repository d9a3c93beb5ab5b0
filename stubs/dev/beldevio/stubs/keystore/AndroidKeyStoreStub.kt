/*
 * Stands in for Android's "AndroidKeyStore" JCA provider, which the JVM under Robolectric lacks:
 * an in-memory KeyStore of secret keys by alias, and an AES KeyGenerator that takes the app's
 * KeyGenParameterSpec (alias and key size) and files the new key under that alias. The keys are
 * plain AES keys, so the JDK's own Cipher does the AES-GCM work. install() registers it once.
 */
package dev.beldevio.stubs.keystore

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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private const val NAME = "AndroidKeyStore"

    /** alias → key, shared by every KeyStore instance of this provider (as on a device). */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Registers the provider. One left by another class loader (an earlier Robolectric sandbox)
     * is replaced, since its generator could not read this loader's KeyGenParameterSpec.
     */
    @Synchronized
    fun install() {
        val cur = Security.getProvider(NAME)
        if (cur != null && cur.javaClass.classLoader === AndroidKeyStoreStub::class.java.classLoader) return
        Security.removeProvider(NAME)
        Security.addProvider(object : Provider(NAME, "1.0", "in-memory AndroidKeyStore stand-in") {
            init {
                putService(object : Service(this, "KeyStore", NAME, Spi::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Spi()
                })
                putService(object : Service(this, "KeyGenerator", "AES", Gen::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Gen()
                })
            }
        })
    }

    class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Gen : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) { this.random = random }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            random?.let { this.random = it }
        }
        override fun engineInit(keysize: Int, random: SecureRandom) { bits = keysize; this.random = random }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }
}
