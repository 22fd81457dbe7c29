/*
 * Runs the home screen: it shows the signed-in account, lets the user pick a region and a node,
 * and starts or stops the VPN service. Server data comes either from a cached JSON string or from
 * an HTTP request whose encrypted payload is decrypted and reshaped into that same format.
 * parseServers then fills the region spinner, and choosing a region fills the node spinner and
 * starts a background latency probe. The service binding is opened in onStart and closed in
 * onStop, and every state report passes through stateChanged, which updates the cached state that
 * the connect button and the logout paths read. OkHttp callbacks run off the main thread and hand
 * UI work back through runOnUiThread.
 */
package com.github.shadowsocks

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.StartService
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 主页面
 *  - 显示用户信息
 *  - 分区选择 + 节点自动选择/手动指定
 *  - 连接按钮
 *  - 点击菜单按钮弹出菜单
 */
class HomeActivity : AppCompatActivity(), ShadowsocksConnection.Callback {

    private lateinit var tvUsername: TextView
    private lateinit var tvExpire: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnMenu: ImageView
    private lateinit var btnConnect: MaterialButton
    private lateinit var btnRenew: MaterialButton
    private lateinit var spinnerRegion: Spinner
    private lateinit var spinnerNode: Spinner
    /**
     * The announcement, update-check and server-list requests all use this one client. The 15 s
     * connect and 30 s read timeouts limit how long a stalled request waits before onFailure
     * fires.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Maps each region name to a JSON array of node objects. It stays empty until parseServers
     * runs, and each run replaces it whole.
     */
    private var regions: JSONObject = JSONObject()
    /**
     * Holds the nodes of the region shown in the node spinner. Each region load assigns a new list
     * instance, and autoSelectBestNode compares by reference to tell whether the region changed
     * while it was probing.
     */
    private var currentNodeList: List<JSONObject> = emptyList()
    private var currentRegion: String = ""
    /**
     * This is the node that connectVpn turns into a profile. It is null while a probe is running
     * and before any region has loaded, and in both cases connectVpn refuses to connect.
     */
    private var selectedNode: JSONObject? = null
    /**
     * Set from the "expired" flag of the servers response; it defaults to false.
     */
    private var isExpired = false
    /**
     * Keeps forceLogout to one run, even when several rejected responses arrive.
     */
    private var isForceLoggingOut = false

    /**
     * Holds the last state delivered through stateChanged. It starts as Idle until the bound
     * service reports its real state.
     */
    private var state: State = State.Idle
    /**
     * Binding to the background service. This activity is passed as the callback receiver when the
     * binding opens in onStart.
     */
    private val connection = ShadowsocksConnection(true)
    /**
     * Launcher for the StartService contract. A true result is treated as the VPN permission
     * having been refused, and only that case shows a toast.
     */
    private val connect = registerForActivityResult(StartService()) { denied ->
        if (denied) {
            Toast.makeText(this, "VPN 权限被拒绝", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        tvUsername = findViewById(R.id.tv_username)
        tvExpire = findViewById(R.id.tv_expire)
        tvStatus = findViewById(R.id.tv_status)
        btnMenu = findViewById(R.id.btn_menu)
        btnConnect = findViewById(R.id.btn_connect)
        btnRenew = findViewById(R.id.btn_renew)
        spinnerRegion = findViewById(R.id.spinner_region)
        spinnerNode = findViewById(R.id.spinner_node)

        val userName = UserSession.getUserName(this)
        // An empty stored name falls back to a placeholder label, and the avatar then shows "U"
        // instead of a first character.
        tvUsername.text = userName.ifEmpty { "未登录" }
        findViewById<TextView>(R.id.tv_avatar).text =
            userName.take(1).ifEmpty { "U" }
        // formatExpire also recolors tvExpire, so it may only be called after tvExpire has been
        // bound above.
        tvExpire.text = formatExpire(UserSession.getExpireAt(this))

        btnMenu.setOnClickListener { showMenu() }
        btnRenew.setOnClickListener { openRenew() }

        // The button toggles: while Connected or Connecting, a tap stops the service; in Stopping,
        // Stopped or Idle, a tap tries to connect.
        btnConnect.setOnClickListener {
            if (state == State.Connected || state == State.Connecting) {
                Core.stopService()
            } else {
                connectVpn()
            }
        }

        // Paints the button for the initial Idle state before the service binding reports
        // anything.
        updateConnectButton()
        loadServers()
        loadAnnouncement()
    }

    override fun onStart() {
        super.onStart()
        // With binding in onStart and unbinding in onStop, callbacks arrive only while the
        // activity is visible. onServiceConnected then pushes the service's current state.
        connection.connect(this, this)
    }

    override fun onStop() {
        connection.disconnect(this)
        super.onStop()
    }

    /**
     * 拉取并显示服务器公告
     */
    private fun loadAnnouncement() {
        val url = "https://panel.example/api/vpn/announcement.php"
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            // On network failure the announcement bar simply stays hidden.
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A missing body ends the callback. Because use is inline, this return leaves
                    // onResponse, and the response is still closed.
                    val body = it.body?.string() ?: return
                    try {
                        val json = JSONObject(body)
                        // The bar is shown only when code is 0 and enabled is true. A missing code
                        // makes getInt throw, and the catch below handles that.
                        if (json.getInt("code") == 0 && json.optBoolean("enabled", false)) {
                            val title = json.optString("title", "公告")
                            val content = json.optString("content", "")
                            runOnUiThread {
                                findViewById<View>(R.id.announcement_bar).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tv_announcement_title).text = title
                                findViewById<TextView>(R.id.tv_announcement_content).apply {
                                    text = content
                                    // Selecting the TextView lets a marquee ellipsize, if the
                                    // layout sets one, scroll the content.
                                    isSelected = true
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun showMenu() {
        // The order of these entries must match the indices handled in the when block below.
        val items = arrayOf(
            "账号：${UserSession.getUserName(this)}",
            "到期：${UserSession.getExpireAt(this)}",
            "续费 / 购买套餐",
            "设备管理",
            "联系客服",
            "检查更新",
            "退出登录"
        )
        MaterialAlertDialogBuilder(this)
            .setTitle("菜单")
            .setItems(items) { _, which ->
                when (which) {
                    // Indices 0 and 1 only display account data and have no branch, so tapping
                    // them just closes the dialog.
                    2 -> openRenew()
                    // The session token goes in the query string so the opened page can identify
                    // the user.
                    3 -> openUrl("https://panel.example/user/devices.php?token=${UserSession.getToken(this)}")
                    4 -> openUrl("https://panel.example/user/support.php?token=${UserSession.getToken(this)}")
                    5 -> checkUpdate()
                    6 -> logout()
                }
            }
            .show()
    }

    private fun openRenew() {
        openUrl("https://panel.example/user/renew.php?token=${UserSession.getToken(this)}")
    }

    /**
     * Returns the expiry label and sets tvExpire's color as a side effect. An empty value or "长期"
     * gives the long-term label. A value that parses as a past time gets the "已过期" prefix and the
     * alert color. A future or unparseable value gets the "到期" prefix and the normal color.
     */
    private fun formatExpire(raw: String): String {
        if (raw.isEmpty() || raw == "长期") {
            tvExpire.setTextColor(0xFF8A8F99.toInt())
            return "到期: 长期"
        }
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // parse reads from the start of the string, so a value holding only a date without a
            // time throws here and ends up in the fallback branch.
            val expire = sdf.parse(raw)
            // The expiry is compared against the device's current clock.
            if (expire != null && expire.before(Date())) {
                // 已过期
                tvExpire.setTextColor(0xFFFF4D4D.toInt())
                "已过期: $raw"
            } else {
                tvExpire.setTextColor(0xFF8A8F99.toInt())
                "到期: $raw"
            }
        } catch (e: Exception) {
            tvExpire.setTextColor(0xFF8A8F99.toInt())
            "到期: $raw"
        }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * On confirmation, the VPN is stopped before the session is cleared. finish() after opening
     * the login screen keeps Back from returning here.
     */
    private fun logout() {
        MaterialAlertDialogBuilder(this)
            .setTitle("退出登录")
            .setMessage("确定要退出当前账号吗？")
            .setPositiveButton("退出") { _, _ ->
                stopVpnIfNeeded()
                UserSession.clear(this)
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Token 失效后停VPN、清缓存、强制回登录页。
     */
    private fun forceLogout(message: String) {
        // The flag is never reset, so later calls in this activity do nothing.
        if (isForceLoggingOut) return
        isForceLoggingOut = true
        // Callers run on OkHttp threads, so stopping the service and showing the dialog are posted
        // to the main thread.
        runOnUiThread {
            stopVpnIfNeeded()
            UserSession.clear(this)
            // The dialog cannot be cancelled, so its only exit is the re-login button; the session
            // has already been cleared above.
            MaterialAlertDialogBuilder(this)
                .setTitle("登录已失效")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("重新登录") { _, _ ->
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
                .show()
        }
    }

    /**
     * 停止VPN服务
     */
    private fun stopVpnIfNeeded() {
        // Idle and Stopped skip the call, while the three active states, Stopping included,
        // request a stop.
        if (state == State.Connected ||
            state == State.Connecting ||
            state == State.Stopping
        ) {
            Core.stopService()
        }
    }

    private fun checkUpdate() {
        val url = "https://panel.example/api/vpn/version.php?platform=android"
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@HomeActivity, "检查更新失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A missing body ends the check without any message.
                    val body = it.body?.string() ?: return
                    try {
                        val json = JSONObject(body)
                        if (json.getInt("code") == 0) {
                            // 检查平台是否为 android
                            val platform = json.optString("platform", "pc")
                            if (platform == "android") {
                                val version = json.getString("version")
                                val downloadUrl = json.getString("download_url")
                                val changelog = json.optString("changelog", "")
                                // 如果有更新的版本则提示
                                val currentVersion = "2.0.0" // 当前 Android 版本号
                                runOnUiThread {
                                    // For example, a server version of "2.1" against "2.0.0"
                                    // compares 1 > 0 in the second segment and offers the
                                    // download.
                                    if (isNewerVersion(version, currentVersion)) {
                                        MaterialAlertDialogBuilder(this@HomeActivity)
                                            .setTitle("发现新版本 $version")
                                            .setMessage(changelog)
                                            .setPositiveButton("去下载") { _, _ -> openUrl(downloadUrl) }
                                            .setNegativeButton("取消", null)
                                            .show()
                                    } else {
                                        Toast.makeText(this@HomeActivity, "已是最新版本", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this@HomeActivity, "解析更新信息失败", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }

    /**
     * 比较版本号，候选版本号大于当前版本号时返回 true。
     * 逐段按数字比较，无法解析的段按 0 处理。
     */
    private fun isNewerVersion(candidate: String, current: String): Boolean {
        // Worked example: "2.0.10" against "2.0.9" gives [2,0,10] and [2,0,9], and the third
        // segment returns true. "2.0" against "2.0.0" pads the missing segment with 0, so they are
        // equal. A segment like "a" counts as 0.
        val candParts = candidate.split(".").map { it.toIntOrNull() ?: 0 }
        val currParts = current.split(".").map { it.toIntOrNull() ?: 0 }
        val len = maxOf(candParts.size, currParts.size)
        for (i in 0 until len) {
            val c = candParts.getOrElse(i) { 0 }
            val v = currParts.getOrElse(i) { 0 }
            if (c > v) return true
            if (c < v) return false
        }
        // Equal versions return false, so the same version is reported as up to date.
        return false
    }

    // ================== shadowsocks callback ==================

    override fun stateChanged(state: State, profileName: String?, msg: String?) {
        // Service callbacks can arrive off the main thread, and onServiceConnected also calls this
        // method, so all view updates are posted to the UI thread.
        runOnUiThread {
            // The old state is captured before it is overwritten; the Stopped/Idle branch uses it
            // to tell whether it is coming back from a connection.
            val previous = this.state
            this.state = state
            updateConnectButton()
            when (state) {
                State.Connected -> {
                    // The name shown prefers the selected node, then the profile name sent by the
                    // service, then an empty string.
                    val nodeName = selectedNode?.optString("name") ?: profileName ?: ""
                    tvStatus.text = "已连接：$nodeName"
                    findViewById<View>(R.id.status_bar).setBackgroundResource(R.drawable.bg_status_connected)
                    findViewById<View>(R.id.status_dot).setBackgroundColor(0xFF00C48C.toInt())
                }
                State.Connecting -> {
                    tvStatus.text = "连接中..."
                    findViewById<View>(R.id.status_bar).setBackgroundResource(R.drawable.bg_pill)
                    findViewById<View>(R.id.status_dot).setBackgroundColor(0xFFFFA000.toInt())
                }
                State.Stopping -> {
                    tvStatus.text = "断开中..."
                    findViewById<View>(R.id.status_bar).setBackgroundResource(R.drawable.bg_pill)
                    findViewById<View>(R.id.status_dot).setBackgroundColor(0xFFFF4D4D.toInt())
                }
                State.Stopped, State.Idle -> {
                    // Stopped and Idle reset the status bar. With a node chosen, the text names it
                    // again after a connection state; otherwise the "已选" or auto-match text set
                    // earlier stays visible.
                    if (selectedNode == null) {
                        tvStatus.text = "未连接"
                    } else if (previous != State.Stopped && previous != State.Idle) {
                        tvStatus.text = "已选：${selectedNode?.optString("name")}"
                    }
                    findViewById<View>(R.id.status_bar).setBackgroundResource(R.drawable.bg_pill)
                    findViewById<View>(R.id.status_dot).setBackgroundColor(0xFF8A8F99.toInt())
                }
            }
        }
    }

    /**
     * Traffic statistics are not shown on this screen.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {}

    override fun trafficPersisted(profileId: Long) {}

    override fun onServiceConnected(service: IShadowsocksService) {
        val serviceState = try {
            // The service reports its state as an int, which is used as an index into
            // State.entries. A RemoteException falls back to Idle.
            State.entries[service.state]
        } catch (_: RemoteException) {
            State.Idle
        }
        stateChanged(serviceState, null, null)
    }

    override fun onServiceDisconnected() {
        // A lost binding is shown the same way as an idle service.
        stateChanged(State.Idle, null, null)
    }

    /**
     * After the binder dies, the connection is rebuilt by disconnecting and connecting again.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    /**
     * This method touches views, so it has to run on the main thread. loadServers calls it
     * directly for cached data and through runOnUiThread after a fetch.
     */
    private fun parseServers(body: String) {
        try {
            val json = JSONObject(body)
            // A non-zero code returns early, leaving the current spinners and labels unchanged.
            if (json.getInt("code") != 0) return
            isExpired = json.optBoolean("expired", false)
            val user = json.optJSONObject("user")
            if (user != null) {
                val name = user.optString("name", "")
                val expire = user.optString("expire_at", "长期")
                // An empty name keeps the stored user and the shown name, but the expiry label
                // below is still refreshed, with a missing expire_at read as "长期".
                if (name.isNotEmpty()) {
                    UserSession.saveUser(this, name, expire)
                    tvUsername.text = name
                    findViewById<TextView>(R.id.tv_avatar).text = name.take(1).uppercase()
                }
                tvExpire.text = formatExpire(expire)
            }

            regions = json.optJSONObject("regions") ?: JSONObject()
            val regionNames = mutableListOf<String>()
            // Region order follows the key iteration order of JSONObject. The listener relies on
            // spinner positions matching the indices of regionNames.
            regions.keys().forEach { regionNames.add(it) }

            spinnerRegion.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, regionNames).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            // A Spinner can report its initial selection after layout, so loadNodesForRegion may
            // run again for the first region. The new list instance that call makes causes any
            // earlier probe result to be dropped.
            spinnerRegion.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    currentRegion = regionNames[position]
                    loadNodesForRegion(currentRegion)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            // With no regions, the node spinner and selectedNode keep whatever they held before.
            if (regionNames.isNotEmpty()) {
                currentRegion = regionNames[0]
                loadNodesForRegion(currentRegion)
            }
        } catch (e: Exception) {
            // Malformed JSON, including a missing code, is reported in this toast.
            Toast.makeText(this, "解析节点失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 优先使用缓存的节点数据，否则从 servers.php 加载加密的节点数据。
     */
    private fun loadServers() {
        // Any non-empty cache skips the network. The fetch below runs only when nothing is cached,
        // and it fills the cache for the next time.
        val cached = UserSession.getServersJson(this)
        if (cached.isNotEmpty()) { parseServers(cached); return }

        val token = UserSession.getToken(this)
        // The token is sent as a query parameter.
        val authUrl = "https://panel.example/api/vpn/servers.php?token=$token"
        val request = Request.Builder().url(authUrl).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@HomeActivity, "加载节点失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string() ?: return@use
                    try {
                        val outer = JSONObject(body)
                        val code = outer.getInt("code")
                        // Every non-zero code is treated as an invalid session, and the server's
                        // msg is passed to the forced logout.
                        if (code != 0) {
                            val msg = outer.optString("msg", "登录已失效")
                            forceLogout(msg)
                            return
                        }
                        val expired = outer.optBoolean("expired", false)
                        val encryptedData = outer.optString("data", "")
                        if (encryptedData.isEmpty()) {
                            runOnUiThread { Toast.makeText(this@HomeActivity, "服务端未返回节点数据", Toast.LENGTH_SHORT).show() }
                            return
                        }
                        val decrypted = ServerDecryptor.decrypt(encryptedData)
                        // A null result from ServerDecryptor.decrypt is reported as a decryption
                        // failure and nothing is cached.
                        if (decrypted == null) {
                            runOnUiThread { Toast.makeText(this@HomeActivity, "解密失败", Toast.LENGTH_SHORT).show() }
                            return
                        }
                        // 组装成 parseServers 可解析的格式
                        val inner = JSONObject(decrypted)
                        // Builds the envelope that parseServers expects. code is fixed at 0,
                        // expired and user come from the outer response, and regions and servers
                        // come from the decrypted payload, so the cached and fetched paths share
                        // one format.
                        val fullResponse = JSONObject().apply {
                            put("code", 0)
                            put("expired", expired)
                            put("user", outer.optJSONObject("user") ?: JSONObject())
                            put("regions", inner.optJSONObject("regions") ?: JSONObject())
                            put("servers", inner.optJSONArray("servers") ?: JSONArray())
                        }
                        // Cached before parsing, so this string is what later launches read at the
                        // top of this method.
                        UserSession.saveServersJson(this@HomeActivity, fullResponse.toString())
                        runOnUiThread { parseServers(fullResponse.toString()) }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this@HomeActivity, "解析节点失败", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }

    private fun loadNodesForRegion(region: String) {
        // An unknown region returns early, leaving the previous node list and spinner in place.
        val nodes = regions.optJSONArray(region) ?: return
        currentNodeList = (0 until nodes.length()).map { nodes.getJSONObject(it) }

        // Position 0 means automatic choice, and spinner position p maps to currentNodeList[p -
        // 1].
        val options = mutableListOf("自动匹配")
        options.addAll(currentNodeList.map { it.getString("name") })

        spinnerNode.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, options).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spinnerNode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    autoSelectBestNode()
                } else {
                    // For example, position 3 selects currentNodeList[2]. An out-of-range position
                    // gives null.
                    selectedNode = currentNodeList.getOrNull(position - 1)
                    val name = selectedNode?.optString("name") ?: ""
                    tvStatus.text = "已选：$name"
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // The explicit call below starts a probe whether or not setSelection fires the listener.
        spinnerNode.setSelection(0)
        autoSelectBestNode()
    }

    /**
     * 自动测速，选择延迟最低的节点
     */
    private fun autoSelectBestNode() {
        // With no nodes, nothing is probed and the status text is left as it was.
        if (currentNodeList.isEmpty()) return
        tvStatus.text = "正在测速..."
        // Clearing the selection blocks connectVpn during the probe, and it marks that no manual
        // pick has been made yet, which the check before applying the result depends on.
        selectedNode = null

        // Keeps a snapshot of the list reference so the result can be matched to the region it was
        // probed for.
        val nodes = currentNodeList
        val probeThread = Thread {
            // Nodes are probed one after another, each bounded by the 2000 ms connect timeout in
            // pingHost, so the probe takes longer as more nodes fail to answer.
            val results = nodes.map { node ->
                val host = node.getString("host")
                val port = node.getInt("port")
                val latency = pingHost(host, port)
                node to latency
            }
            // A result of -1 marks a failure. For example, latencies 120, -1 and 45 give reachable
            // as [45, 120], and the 45 ms node wins.
            val reachable = results
                .filter { it.second >= 0 }
                .sortedBy { it.second }
            // When nothing answers, the first node is still chosen and ms stays -1, which then
            // appears in the status text.
            val best = reachable.firstOrNull()?.first ?: nodes.firstOrNull()
            val ms = reachable.firstOrNull()?.second ?: -1L

            runOnUiThread {
                // The result is dropped once the user has picked a node or the region has changed.
                if (selectedNode != null || currentNodeList !== nodes) return@runOnUiThread
                selectedNode = best
                tvStatus.text = if (best != null) "自动匹配：${best.getString("name")} (${ms}ms)" else "无可用节点"
            }
        }
        probeThread.start()
    }

    /**
     * Measures the TCP connect time to host and port in milliseconds. Building the
     * InetSocketAddress also resolves the name, so lookup time is included. Any exception yields
     * -1.
     */
    private fun pingHost(host: String, port: Int): Long {
        val start = System.currentTimeMillis()
        return try {
            val socket = Socket()
            socket.connect(InetSocketAddress(host, port), 2000)
            socket.close()
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1L // 不可达
        }
    }

    private fun connectVpn() {
        val node = selectedNode
        if (node == null) {
            Toast.makeText(this, "正在测速或未选节点，请稍候", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // A node missing name, host, port, password or method makes the JSON getters throw,
            // which the catch turns into a toast.
            val profile = Profile().apply {
                name = node.getString("name")
                host = node.getString("host")
                remotePort = node.getInt("port")
                password = node.getString("password")
                method = node.getString("method")
            }
            // Each connect attempt creates a new stored profile from the node and makes it the
            // current one through DataStore.profileId.
            val createdProfile = ProfileManager.createProfile(profile)
            // 设置新建 Profile 为当前选中
            DataStore.profileId = createdProfile.id
            // Starts the StartService contract; a refused permission comes back to the callback at
            // the top of the class.
            connect.launch(null)
        } catch (e: Exception) {
            Toast.makeText(this, "连接失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 更新连接按钮外观
     */
    private fun updateConnectButton() {
        // Connecting and Connected share the disconnect styling and differ only in the label,
        // matching the states where a tap stops the service.
        val isConnected = state == State.Connected
        val isConnecting = state == State.Connecting
        if (isConnected || isConnecting) {
            btnConnect.text = if (isConnecting) "连接中..." else "断开连接"
            btnConnect.setBackgroundResource(R.drawable.bg_btn_disconnect)
            btnConnect.setTextColor(0xFFFFFFFF.toInt())
        } else {
            btnConnect.text = "连接"
            btnConnect.setBackgroundResource(R.drawable.bg_btn_primary)
            btnConnect.setTextColor(0xFFFFFFFF.toInt())
        }
    }
}
