// Stand-in for the centre's TLS certificate: the real backend has a certificate the phone already
// trusts; here a self-signed one is made at start and the JVM (the device's side) is told to trust it.
package fr.quatania.sos.stubs.backend

import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object BackendTls {
    /**
     * One certificate per JVM, valid for localhost and 127.0.0.1. When the system property
     * sos.backend.certificate names a file, the certificate and its key are read from it (or
     * written there first), so that a stand-in process and the app's JVM share one certificate.
     */
    val certificate: HeldCertificate by lazy {
        val file = System.getProperty("sos.backend.certificate")?.let(::File)
        if (file != null && file.exists()) return@lazy HeldCertificate.decode(file.readText())
        HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build()
            .also { held -> file?.writeText(held.certificatePem() + held.privateKeyPkcs8Pem()) }
    }

    val serverCertificates: HandshakeCertificates by lazy {
        HandshakeCertificates.Builder().heldCertificate(certificate).build()
    }

    private var trusted = false

    /**
     * Adds the certificate to the JVM's trust settings: a PKCS12 trust store holding the system's
     * roots plus this certificate becomes javax.net.ssl.trustStore, and the default SSLContext
     * trusts the same set. Clients built afterwards (OkHttp reads the trust store when a client is
     * built) accept the stand-in's https address.
     */
    @Synchronized
    fun trustInJvm() {
        if (trusted) return
        val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509TrustManager>().first()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        system.acceptedIssuers.forEachIndexed { index, cert -> store.setCertificateEntry("root-$index", cert) }
        store.setCertificateEntry("sos-backend-stand-in", certificate.certificate as X509Certificate)
        val password = "stand-in"
        val file = File.createTempFile("sos-backend-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) })
        trusted = true
    }
}
