/*
 * Drives HomeActivity under Robolectric against the Panel HTTPS server and the in-process Core. It
 * checks what the screen shows and what it starts or stops. setUp resets the panel data and Core
 * before each test. signIn, loaded and connected build up the state a test starts from. Panel
 * answers arrive on OkHttp threads and reach the screen only through the main looper, so tests
 * call settle or waitUntil before asserting, and idle to run posted work.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.panel.Panel
import com.github.shadowsocks.preference.DataStore
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** What the home screen does, with the panel stand-in answering over HTTPS and the core stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * A getter, so each use returns the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Built once per test instance; signIn and the binding test use this controller, so pause,
     * stop and start act on that same activity.
     */
    private val controller = Robolectric.buildActivity(HomeActivity::class.java)

    @Before
    fun setUp() {
        // Resets regions, key, announcement and releases to their defaults, so one test's changes
        // do not reach the next.
        Panel.start()
        // Core is a process-wide object, so callbacks left by earlier activities would otherwise
        // still receive state changes.
        Core.state = State.Idle
        Core.callbacks.clear()
    }

    @Test
    fun headerShowsNameAvatarAndExpiryColouredByFormatExpire() {
        // The colour expected for any expiry not yet passed or not parseable as a date; a passed
        // date expects the second colour below.
        val grey = 0xFF8A8F99.toInt()
        // Each case is a saved name and expiry, then the expected name, avatar letter, expiry text
        // and colour. The avatar keeps the name's case, and an expiry that is not a date is shown
        // as it stands.
        for ((name, expireAt, expected) in listOf(
            Triple("", "", listOf("未登录", "U", "到期: 长期", grey)),
            Triple("alice", "2099-12-31 23:59:59", listOf("alice", "a", "到期: 2099-12-31 23:59:59", grey)),
            Triple("bob", "2020-01-01 00:00:00", listOf("bob", "b", "已过期: 2020-01-01 00:00:00", 0xFFFF4D4D.toInt())),
            Triple("dave", "下个月", listOf("dave", "d", "到期: 下个月", grey)),
        )) {
            UserSession.saveUser(context, name, expireAt)
            // A new activity for each case, because the header is filled from UserSession when the
            // activity is set up.
            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            val expire = home.findViewById<TextView>(R.id.tv_expire)
            assertEquals(expected, listOf(home.text(R.id.tv_username), home.text(R.id.tv_avatar), home.text(R.id.tv_expire), expire.currentTextColor))
            // Lets this activity's panel requests finish before the next case, so a late answer
            // cannot change what the next case sees.
            settle(home)
        }
    }

    @Test
    fun nodeListComesFromPanelAndIsCached() {
        val home = loaded()
        // After the panel answers, the name comes from its user object and the avatar letter is
        // upper case. The header test expects a lower-case letter for the same name read from
        // saved data.
        assertEquals("alice A", "${home.text(R.id.tv_username)} ${home.text(R.id.tv_avatar)}")
        assertEquals(listOf("香港", "日本"), home.items(R.id.spinner_region))
        // The node spinner starts with the auto entry, followed by the nodes of the first region
        // in the panel's order.
        assertEquals(listOf("自动匹配", "香港 01", "香港 02"), home.items(R.id.spinner_node))
        // The cache holds the decrypted JSON, so node names can be found in it.
        assertTrue(UserSession.getServersJson(context).contains("香港 02"))
    }

    @Test
    fun cachedNodeListSkipsThePanel() {
        loaded()
        // The panel never issued this token, so a servers.php call would be answered 401 and open
        // the logout dialog; no dialog shows the cache was used.
        UserSession.saveToken(context, "no-longer-valid")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle(home)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(listOf("香港", "日本"), home.items(R.id.spinner_region))
    }

    @Test
    fun emptyOrUndecryptableNodeDataShowsItsToast() {
        // With no regions, servers.php answers code 0 with empty data.
        Panel.regions.clear()
        settle(signIn())
        assertEquals("服务端未返回节点数据", ShadowToast.getTextOfLatestToast())
        Panel.start()
        // The panel now encrypts with a key the app does not hold, so ServerDecryptor's GCM check
        // fails and decrypt returns null.
        Panel.key = "another-key-that-the-app-lacks!!".toByteArray()
        settle(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        assertEquals("解密失败", ShadowToast.getTextOfLatestToast())
        // Neither failure leaves anything in the node cache.
        assertEquals("", UserSession.getServersJson(context))
    }

    @Test
    fun rejectedTokenForcesOneLogout() {
        // A saved name but no token, so the panel answers servers.php with 401.
        UserSession.saveUser(context, "alice", "长期")
        val home = controller.setup().get()
        settle(home)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(false, shadowOf(dialog).isCancelable)
        assertEquals("登录已失效，请重新登录", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The session is already cleared while the dialog is still open, before anything is
        // pressed.
        assertEquals("", UserSession.getUserName(context))
        press(dialog)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun regionChoiceReloadsNodesAndNodeChoiceIsShown() {
        val home = loaded()
        // The user picks 香港 01 while a new latency test runs; its result must not replace the pick.
        home.findViewById<Spinner>(R.id.spinner_node).onItemSelectedListener!!.run {
            onItemSelected(null, null, 0, 0)
            onItemSelected(null, null, 1, 1)
        }
        // Gives the latency test time to finish and post its result; the status must still show
        // the manual pick.
        Thread.sleep(500)
        idle()
        assertEquals("已选：香港 01", home.status)
        select(home, R.id.spinner_region, 1)
        // The second region has one node, so its list is the auto entry plus that node.
        assertEquals(listOf("自动匹配", "日本 01"), home.items(R.id.spinner_node))
        select(home, R.id.spinner_node, 1)
        assertEquals("已选：日本 01", home.status)
    }

    @Test
    fun autoChoicePicksTheReachableNodeAndFallsBackToTheFirst() {
        val home = loaded()
        // Of the first region's nodes only the one on port 443 accepts a connection, since Panel
        // listens there, so auto picks it with a measured delay.
        assertTrue(home.status, Regex("自动匹配：香港 02 \\(\\d+ms\\)").matches(home.status))
        select(home, R.id.spinner_region, 1)
        waitUntil { home.status.startsWith("自动匹配") }
        // Every node in the second region refuses, so auto falls back to the first node and shows
        // -1 ms.
        assertEquals("自动匹配：日本 01 (-1ms)", home.status)
    }

    @Test
    fun connectStartsTheServiceWithTheChosenNode() {
        val home = loaded()
        click(home, R.id.btn_connect)
        // Without VPN permission the contract asks for it; answering RESULT_OK makes parseResult
        // start Core, which reports Connecting at once and posts Connected.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("连接中... 连接中...", "${home.text(R.id.btn_connect)} ${home.status}")
        // Runs the posted Connected state.
        idle()
        assertEquals("断开连接 已连接：香港 02", "${home.text(R.id.btn_connect)} ${home.status}")
        // Core starts with the profile that DataStore.profileId names, so its host and port show
        // which node was handed over.
        val profile = ProfileManager.profiles.getValue(DataStore.profileId)
        assertEquals("127.0.0.1:443", "${profile.host}:${profile.remotePort}")
    }

    @Test
    fun connectRefusesWithoutNodeAndReportsDeniedPermission() {
        val home = signIn()
        // Clicked before the latency test has chosen a node, so connect is refused.
        click(home, R.id.btn_connect)
        assertEquals("正在测速或未选节点，请稍候", ShadowToast.getTextOfLatestToast())
        waitUntil { home.status.startsWith("自动匹配") }
        click(home, R.id.btn_connect)
        // RESULT_CANCELED makes the contract report a denial, and Core is never started.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN 权限被拒绝", ShadowToast.getTextOfLatestToast())
        assertEquals(State.Idle, Core.state)
    }

    @Test
    fun tappingWhileConnectedDisconnects() {
        val home = connected()
        // No idle yet, so only Stopping has been reported; Stopped is still queued on the looper.
        home.findViewById<View>(R.id.btn_connect).performClick()
        assertEquals("断开中...", home.status)
        idle()
        assertEquals(State.Stopped, Core.state)
        assertEquals("连接 已选：香港 02", "${home.text(R.id.btn_connect)} ${home.status}")
    }

    @Test
    fun bindingFollowsStartAndStopAndRebindsAfterBinderDeath() {
        val home = loaded()
        // Once stopped, the activity must drop its Core callback, so the start below must not
        // change the button.
        controller.pause().stop()
        startCore()
        assertEquals("连接", home.text(R.id.btn_connect))
        // On reconnect, onServiceConnected reads Core's current state, so the status catches up
        // without any new state change.
        controller.start()
        assertEquals("已连接：香港 02", home.status)
        // After binder death the activity must bind again, or the Stopping report below would not
        // reach it.
        home.onBinderDied()
        Core.stopService()
        assertEquals("断开中...", home.status)
    }

    @Test
    fun announcementBarShowsOnlyWhenEnabled() {
        val home = controller.setup().get()
        settle(home)
        val content = home.findViewById<TextView>(R.id.tv_announcement_content)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.announcement_bar).visibility)
        assertEquals("公告 新节点已上线，欢迎使用", "${home.text(R.id.tv_announcement_title)} ${content.text}")
        // A marquee scrolls only while its view is selected.
        assertTrue(content.isSelected && content.ellipsize == TextUtils.TruncateAt.MARQUEE)

        // servers.php copies the announcement for each request, so this change applies to the next
        // activity.
        Panel.announcement.put("enabled", false)
        val hidden = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        settle(hidden)
        assertEquals(View.GONE, hidden.findViewById<View>(R.id.announcement_bar).visibility)
    }

    @Test
    fun renewDevicesAndSupportOpenPanelPagesWithToken() {
        val home = signIn()
        click(home, R.id.btn_renew)
        assertEquals("https://panel.example/user/renew.php?token=token-alice", opened(home))
        // Menu positions 2 to 4 open panel pages; the tests below use 5 for the update check and 6
        // for logout.
        for ((item, page) in listOf(2 to "renew", 3 to "devices", 4 to "support")) {
            menu(home, item)
            assertEquals("https://panel.example/user/$page.php?token=token-alice", opened(home))
        }
    }

    @Test
    fun updateCheckComparesVersionsNumerically() {
        val home = signIn()
        // As text, 10.0.0 sorts before 2.0.10, so only a numeric compare reports it as newer.
        Panel.releases["android"] = Panel.release("android", "10.0.0")
        menu(home, 5)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("发现新版本 10.0.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        press(dialog)
        assertEquals("https://panel.example/download/android-10.0.0", opened(home))

        Panel.releases["android"] = Panel.release("android", "2.0")
        menu(home, 5)
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())

        // With no android release, the panel answers with the PC release. The only new dialog is
        // the menu, so that answer shows neither a toast nor an update dialog.
        Panel.releases.remove("android")
        val shown = shadowOf(context).shownToasts.size to ShadowDialog.getShownDialogs().size
        menu(home, 5)
        assertEquals(shown.first to shown.second + 1, shadowOf(context).shownToasts.size to ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun logoutStopsVpnClearsSessionAndOpensLogin() {
        val home = connected()
        menu(home, 6)
        press(ShadowDialog.getLatestDialog() as AlertDialog)
        assertEquals(State.Stopped, Core.state)
        // Both values must be empty, so their concatenation is empty.
        assertEquals("", UserSession.getToken(context) + UserSession.getServersJson(context))
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    private fun signIn(): HomeActivity {
        // Registers the token with the panel directly, skipping LoginActivity.
        Panel.tokens["token-alice"] = "alice"
        UserSession.saveToken(context, "token-alice")
        return controller.setup().get()
    }

    /** Signed in as alice, with the node list loaded and the latency test done. */
    private fun loaded() = signIn().also { home -> waitUntil { home.status.startsWith("自动匹配") } }

    /**
     * idle runs Core's posted Connected state.
     */
    private fun connected() = loaded().also { startCore() }

    private fun startCore() {
        Core.startService()
        idle()
    }

    private fun select(home: HomeActivity, id: Int, position: Int) {
        home.findViewById<Spinner>(id).setSelection(position)
        idle()
    }

    private fun click(home: HomeActivity, id: Int) {
        home.findViewById<View>(id).performClick()
        idle()
    }

    /** Opens the menu, taps an entry and waits for any panel request it makes. */
    private fun menu(home: HomeActivity, item: Int) {
        click(home, R.id.btn_menu)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, item, item.toLong()) }
        idle()
        settle(home)
    }

    private fun press(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun opened(home: HomeActivity): String {
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    /** Runs the main looper until the activity's panel requests have all been answered and shown. */
    private fun settle(home: HomeActivity) {
        // Reads the activity's private OkHttp client by reflection, to watch its dispatcher.
        val client = HomeActivity::class.java.getDeclaredField("client").apply { isAccessible = true }
        val dispatcher = (client.get(home) as OkHttpClient).dispatcher
        // Zero means no call is still in flight on OkHttp's threads.
        waitUntil { dispatcher.runningCallsCount() == 0 }
        // A call counts as finished only after its callback has posted to the main thread.
        idle()
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val HomeActivity.status get() = text(R.id.tv_status)
    private fun HomeActivity.items(id: Int) =
        findViewById<Spinner>(id).adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
}

/**
 * Runs every task already queued on the main looper.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds, for at most ten seconds. */
internal fun waitUntil(condition: () -> Boolean) {
    // A condition still false after this deadline makes check throw "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep lets OkHttp threads progress; idle then delivers anything they posted.
        Thread.sleep(10)
        idle()
    }
}
