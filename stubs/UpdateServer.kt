// Stand-in for the update server at maps.app.example, which can't be had here: a small HTTPS file
// server. It serves the files under root on port and answers 404 for anything else. Its key is
// stubs/keystore.p12 (self-signed, for maps.app.example), which the test JVM takes as its key and
// trust store; stubs/hosts maps maps.app.example to 127.0.0.1.
package live.varyag.maps

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

class UpdateServer(root: File, port: Int) {

    private val server = HttpsServer.create(InetSocketAddress(port), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/") { ex ->
            val f = File(root, ex.requestURI.path)
            if (f.isFile && f.canonicalPath.startsWith(root.canonicalPath + File.separator)) {
                val body = f.readBytes()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
