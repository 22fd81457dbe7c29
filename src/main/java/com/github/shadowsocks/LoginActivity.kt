/*
 * Signs a user in at the panel. The login button passes the trimmed username and the password as
 * typed to login, which posts them as a form; OkHttp runs the call on its own thread. A JSON
 * answer with code 0 has its token saved in UserSession, then HomeActivity starts and this screen
 * finishes. Any other code shows the panel's msg, and network or parse errors show their own
 * toast. OkHttp calls back off the main thread, so every UI step goes through runOnUiThread.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * 登录页面：向面板提交账号密码，成功后保存 token 并进入主页面。
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Each activity instance owns its own client. Connecting may take up to 15 s and each read up
     * to 30 s before onFailure is called.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val etUsername = findViewById<EditText>(R.id.et_username)
        val etPassword = findViewById<EditText>(R.id.et_password)
        findViewById<MaterialButton>(R.id.btn_login).setOnClickListener {
            // Only the username is trimmed, so spaces typed into the password are sent as part of
            // it.
            login(etUsername.text.toString().trim(), etPassword.text.toString())
        }
    }

    private fun login(username: String, password: String) {
        val form = FormBody.Builder()
            .add("username", username)
            .add("password", password)
            .build()
        val request = Request.Builder().url("https://panel.example/api/vpn/login.php").post(form).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@LoginActivity, "登录失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val body = it.body?.string() ?: return
                    try {
                        val json = JSONObject(body)
                        // getInt and getString throw when code or token is missing or not
                        // convertible. The catch below turns that into the parse-error toast
                        // rather than an exception on OkHttp's thread.
                        if (json.getInt("code") == 0) {
                            // The token is written before HomeActivity is started, so the new
                            // screen can read it from UserSession.
                            UserSession.saveToken(this@LoginActivity, json.getString("token"))
                            runOnUiThread {
                                startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                                finish()
                            }
                        } else {
                            // optString returns the given fallback text when the answer has no
                            // msg.
                            val msg = json.optString("msg", "登录失败")
                            runOnUiThread { Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_SHORT).show() }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this@LoginActivity, "解析登录结果失败", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        })
    }
}
