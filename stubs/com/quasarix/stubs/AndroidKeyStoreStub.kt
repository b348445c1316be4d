// Stand-in for the phone's Android key store, for running under Robolectric; not part of the app.
package com.quasarix.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * JCA provider named `AndroidKeyStore` serving the `KeyStore` and the AES `KeyGenerator`
 * that `MasterKey` and Tink use. Keys are real JDK AES keys (`SecretKeySpec`), kept in a
 * process-wide map, so they outlive app restarts within one test run, as on a device.
 */
class AndroidKeyStoreStub : Provider(NAME, "1.0", "Stand-in for the Android key store") {

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Keys by alias, for the life of the JVM. */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Registers the provider unless one named `AndroidKeyStore` is already there. */
        @JvmStatic
        @Synchronized
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }

    init {
        putService(object : Service(this, "KeyStore", NAME, KeyStoreImpl::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyStoreImpl()
        })
        putService(object : Service(this, "KeyGenerator", "AES", KeyGeneratorImpl::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyGeneratorImpl()
        })
    }

    /** The key store: secret key entries of [keys]; loading and storing do nothing. */
    private class KeyStoreImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    /**
     * AES key generator taking an `android.security.keystore.KeyGenParameterSpec`: makes a JDK
     * AES key of the spec's size and keeps it under the spec's alias. The spec is read by
     * reflection, as each Robolectric sandbox loads its own copy of the class.
     */
    private class KeyGeneratorImpl : KeyGeneratorSpi() {
        private var alias: String? = null
        private var keySize = 256

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            val size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
            if (size > 0) keySize = size
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val generator = KeyGenerator.getInstance("AES", "SunJCE")
            generator.init(keySize)
            val key = SecretKeySpec(generator.generateKey().encoded, "AES")
            keys[alias ?: throw IllegalStateException("not initialised")] = key
            return key
        }
    }
}
