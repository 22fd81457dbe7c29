/*
 * Checks sign-in against the Panel server. A wrong password keeps LoginActivity open with the
 * panel's error toast. The right one saves a token and starts HomeActivity. That screen then loads
 * the account from the panel and shows the expiry as past.
 */
package com.github.shadowsocks

import android.widget.EditText
import android.widget.TextView
import com.github.shadowsocks.panel.Panel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in at the panel stand-in, and the home screen that follows it. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun loginStoresTokenAndReturnsHomeWhichLoadsTheAccount() {
        Panel.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        submit(login, "bob", "wrong")
        // The toast is posted from OkHttp's thread through runOnUiThread, so the looper runs until
        // it appears.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)

        submit(login, "bob", "bob123")
        // finish is called only after the token is saved and HomeActivity is started.
        waitUntil { login.isFinishing }
        // Builds HomeActivity from the intent LoginActivity started.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // The name comes from the panel's answer, so seeing it shows the saved token was accepted.
        waitUntil { home.findViewById<TextView>(R.id.tv_username).text.toString() == "bob" }
        assertEquals("已过期: 2020-01-01 00:00:00", home.findViewById<TextView>(R.id.tv_expire).text.toString())
    }

    private fun submit(login: LoginActivity, name: String, password: String) {
        login.findViewById<EditText>(R.id.et_username).setText(name)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        login.findViewById<TextView>(R.id.btn_login).performClick()
    }
}
