package com.telvonex.app.tools.video

import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Starts stubs/VideoSiteServer.java once for the test JVM (ended with it) and trusts its certificate for this
 * run as HttpsURLConnection's default. The site names reach it through the pom's -Djdk.net.hosts.file.
 */
object VideoSites {
    val port: Int by lazy {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/VideoSiteServer.java", "target/video-sites").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val line = generateSequence { out.readLine() }.first { it.startsWith("VideoSiteServer ") }
        val f = line.split(' ').drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
        val ks = KeyStore.getInstance("PKCS12").apply { File(f["keystore"]!!).inputStream().use { load(it, f["storepass"]!!.toCharArray()) } }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        f["port"]!!.toInt()
    }
}
