package com.github.shadowsocks

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 解密 servers.php 返回的 data：Base64( 12 字节随机 nonce + AES-256-GCM 密文 )，密钥与面板相同。
 */
object ServerDecryptor {

    private val key = SecretKeySpec("vpn-panel-servers-data-key-32byt".toByteArray(), "AES")

    /** Returns null when data is not Base64, too short, or fails authentication with the key. */
    fun decrypt(data: String): String? = try {
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
        String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }
}
