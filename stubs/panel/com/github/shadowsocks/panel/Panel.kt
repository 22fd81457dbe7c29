// Stand-in for the web panel at https://panel.example, which is not here: an HTTPS server on this
// machine (127.0.0.1:443; the JVM's hosts file, stubs/panel/hosts, maps panel.example here, and
// stubs/panel/panel.p12 is both its key and the JVM's trust store). It answers the app's requests
// from the data below, which tests may change. start() starts it once per JVM.
package com.github.shadowsocks.panel

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object Panel {
    class Account(val password: String, val expireAt: String)

    val accounts = mapOf(
        "alice" to Account("alice123", "2099-12-31 23:59:59"),
        "bob" to Account("bob123", "2020-01-01 00:00:00"),
        "carol" to Account("carol123", "长期"),
    )

    /** Issued tokens and the account each belongs to. */
    val tokens = mutableMapOf<String, String>()

    /** Nodes by region, all on this machine: port 443 (this panel) accepts connections, port 1 refuses. */
    val regions = linkedMapOf<String, List<JSONObject>>()

    /** The key servers.php encrypts node data with; the app holds the same. */
    lateinit var key: ByteArray

    lateinit var announcement: JSONObject

    /** The latest release of each platform; a platform with none gets the PC client's. */
    val releases = mutableMapOf<String, JSONObject>()

    private fun node(name: String, port: Int): JSONObject = JSONObject().put("name", name).put("host", "127.0.0.1")
        .put("port", port).put("password", "secret").put("method", "aes-256-gcm")

    fun release(platform: String, version: String): JSONObject = JSONObject().put("platform", platform)
        .put("version", version).put("download_url", "https://panel.example/download/$platform-$version")
        .put("changelog", "$version 更新说明")

    private val server: HttpsServer by lazy {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val params = parse(exchange.requestURI.rawQuery) + parse(form)
                val answer = synchronized(this@Panel) { answer(exchange.requestURI.path, params) }
                val body = (answer?.toString() ?: "Not Found").toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /** Starts the server once per JVM and puts the data above back to its defaults. */
    fun start() {
        server
        regions.clear()
        regions["香港"] = listOf(node("香港 01", 1), node("香港 02", 443))
        regions["日本"] = listOf(node("日本 01", 1))
        key = "vpn-panel-servers-data-key-32byt".toByteArray()
        announcement = JSONObject().put("enabled", true).put("title", "公告").put("content", "新节点已上线，欢迎使用")
        releases.clear()
        releases["android"] = release("android", "2.0.10")
        releases["pc"] = release("pc", "3.1.0")
    }

    private fun parse(params: String?): Map<String, String> = params.orEmpty().split("&")
        .filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun answer(path: String, params: Map<String, String>): JSONObject? = when (path) {
        "/api/vpn/login.php" -> {
            val name = params["username"].orEmpty()
            if (accounts[name]?.password == params["password"]) {
                val token = UUID.randomUUID().toString()
                tokens[token] = name
                JSONObject().put("code", 0).put("token", token)
            } else {
                JSONObject().put("code", 1).put("msg", "用户名或密码错误")
            }
        }
        "/api/vpn/servers.php" -> servers(tokens[params["token"]])
        "/api/vpn/announcement.php" -> JSONObject(announcement.toString()).put("code", 0)
        "/api/vpn/version.php" -> (releases[params["platform"]] ?: releases["pc"])
            ?.let { JSONObject(it.toString()).put("code", 0) }
            ?: JSONObject().put("code", 1).put("msg", "暂无版本")
        else -> null
    }

    private fun servers(name: String?): JSONObject {
        val account = accounts[name] ?: return JSONObject().put("code", 401).put("msg", "登录已失效，请重新登录")
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        val nodes = regions.values.flatten()
        // An account with no nodes to use gets no data.
        val data = if (nodes.isEmpty()) "" else encrypt(
            JSONObject().put("regions", JSONObject(regions as Map<*, *>)).put("servers", JSONArray(nodes)).toString()
        )
        return JSONObject().put("code", 0)
            .put("expired", account.expireAt != "长期" && account.expireAt < now)
            .put("user", JSONObject().put("name", name).put("expire_at", account.expireAt))
            .put("data", data)
    }

    /** Base64 of a random 12-byte nonce followed by the AES-GCM ciphertext. */
    private fun encrypt(plain: String): String {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(plain.toByteArray()))
    }
}
