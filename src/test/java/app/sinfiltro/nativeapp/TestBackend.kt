/*
 * Test helper: one stand-in backend (stubs/server) for the whole run, pointed at by the app's
 * origin setting before each use, plus a stand-in for the device's Android Keystore, which a JVM
 * lacks. `signedOut` leaves the app with no session and no saved login.
 */
package app.sinfiltro.nativeapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.sinfiltro.nativeapp.data.ApiClient
import app.sinfiltro.stubs.server.StubServer
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object TestBackend {
    private var running: StubServer? = null

    fun use(): StubServer {
        // The first call starts the server and keeps it in `running`; every later call in the same
        // JVM gets that same instance back. Anything earlier tests put on it is therefore still
        // there.
        val server = running ?: StubServer().start().also { running = it }
        // The property is rewritten on every call, so anything that reads `sinfiltro.origin` after
        // `use()` sees this server's origin.
        System.setProperty("sinfiltro.origin", server.origin)
        FakeAndroidKeyStore.install()
        return server
    }

    fun signedOut(): StubServer {
        // Server setup and the origin come first, then the client is initialized with the
        // application context. The session and saved login are cleared last, so each caller starts
        // signed out whatever an earlier test left.
        val server = use()
        val context = ApplicationProvider.getApplicationContext<Context>()
        ApiClient.initialize(context)
        ApiClient.clearSession()
        ApiClient.clearSavedLoginCredentials()
        return server
    }
}

/** Keeps AES keys in memory under their alias, as the Keystore would keep them in hardware. */
object FakeAndroidKeyStore {
    /**
     * The map is shared by every `Store` and `Generator` instance and lasts for the whole run. A
     * generated key stays until `engineDeleteEntry` removes it.
     */
    private val keys = HashMap<String, SecretKey>()

    fun install() {
        // The provider is added only when none named AndroidKeyStore is registered, so repeated
        // `install()` calls add no duplicates. `addProvider` appends it last, and lookups that
        // name "AndroidKeyStore" still reach it.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeystoreProvider())
    }

    /**
     * Each `put` maps a JCA service ("type.algorithm") to an SPI class name. The framework
     * instantiates that class reflectively, through its no-argument constructor.
     */
    class KeystoreProvider : Provider("AndroidKeyStore", "1.0", "test stand-in for the Android Keystore") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    /**
     * Entries only ever come from `Generator`. Loading and storing touch no stream, and there are
     * no certificates.
     */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineAliases() = java.util.Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCertificateChain(alias: String) = null
        override fun engineGetCertificate(alias: String) = null
        override fun engineGetCreationDate(alias: String) = null
        /**
         * Storing keys or certificates through the KeyStore throws.
         */
        override fun engineSetKeyEntry(alias: String, key: java.security.Key, password: CharArray?, chain: Array<out java.security.cert.Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out java.security.cert.Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: java.security.cert.Certificate) = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: java.security.cert.Certificate) = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * This alias is used by `engineGenerateKey`. Only the spec form of `engineInit` changes
         * it.
         */
        private var alias = ""
        /**
         * Inits without a spec are ignored, so a requested key size has no effect.
         */
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * A spec with no `getKeystoreAlias` method makes `getMethod` throw
         * `NoSuchMethodException`.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Read by reflection: the spec's class may come from another Robolectric sandbox.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        /**
         * The key is 32 random bytes, which is 256-bit AES. It replaces any key already kept under
         * the same alias, so anything encrypted with the old key can no longer be decrypted.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}
