/*
 * Undoes a one-character shift on Base64 text and decodes it, and also offers plain Base64
 * encoding. Every method logs its failures and returns the input as text instead of throwing.
 */
package com.example.nmh_app

import android.util.Log
import java.util.Base64

object MHDecoder {
    private const val TAG = "MHDecoder"

    // 解密：把最後一個非 '=' 字元移回開頭，再進行 Base64 解碼
    fun decrypt(src: ByteArray): String {
        return try {
            val decoded = String(src, Charsets.UTF_8)
            // Every '=' in the text is counted, not only trailing ones. For example, "bcda==" has
            // 6 characters and 2 '=', so index is 3. The 'a' at that index moves to the front, and
            // "abcd==" is what gets decoded.
            var equalNum = 0
            for (c in decoded) if (c == '=') equalNum++

            val index = decoded.length - 1 - equalNum
            // An empty input or one made only of '=' makes index negative, so the text is returned
            // unchanged.
            if (index < 0 || index >= decoded.length) return decoded
            val shift = decoded[index]
            val encodedSrc = StringBuilder(decoded)
                .deleteCharAt(index)
                .insert(0, shift)
                .toString()

            // 转换为字节数组，再进行 Base64 解码
            val bytes = Base64.getDecoder().decode(encodedSrc.toByteArray(Charsets.UTF_8))
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            // A decode failure, such as an illegal Base64 character, returns the original bytes as
            // text.
            Log.e(TAG, "Base64 解密失敗", e)
            String(src, Charsets.UTF_8)
        }
    }
    fun decrypt(src: String): String = decrypt(src.toByteArray(Charsets.UTF_8))
    fun encode(src: String): String {
        return try {
            val bytes = Base64.getEncoder().encode(src.toByteArray(Charsets.UTF_8))
            String(bytes, Charsets.UTF_8)
        }catch (e:Exception){
            Log.e(TAG,"Base64 編碼失敗",e)
            src
        }
    }
    fun encode(src: ByteArray): String{
        return try {
            val bytes = Base64.getEncoder().encode(src)
            String(bytes, Charsets.UTF_8)
        }catch (e:Exception){
            Log.e(TAG,"Base64 編碼失敗",e)
            String(src, Charsets.UTF_8)
        }
    }
}
