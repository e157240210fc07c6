/*
 * Decrypts API payloads. decryptResponseData pulls the Base64 "data" string out of a JSON response
 * and decodes it. It passes the bytes to decrypt for AES in CBC mode with PKCS5 padding and
 * returns the result as UTF-8 text. Each method wraps every failure in a new exception, so callers
 * always get an exception with the original cause attached.
 */
package com.example.nmh_app

import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * 加密工具類
 * 用於解密 API 返回的加密數據
 */
object EncryptionUtils {
    
    private const val TAG = "EncryptionUtils"
    /**
     * Its UTF-8 bytes are used directly as the AES key, so their length must be 16, 24 or 32 or
     * cipher init fails.
     */
    private const val ENCRYPTION_KEY = "YOUR_AES_KEY_16B"
    private const val ALGORITHM = "AES/CBC/PKCS5Padding"
    
    /**
     * 解密數據
     * @param encryptedData 加密的數據（Base64 解碼後的原始字節）
     * @return 解密後的數據
     */
    fun decrypt(encryptedData: ByteArray): ByteArray {
        return try {
            val keyBytes = ENCRYPTION_KEY.toByteArray(Charsets.UTF_8)
            val secretKey = SecretKeySpec(keyBytes, "AES")
            
            // IV 為 16 個零字節
            val iv = ByteArray(16)
            // The IV is fixed rather than read from the data, so it must equal the one used to
            // encrypt.
            val ivParameterSpec = IvParameterSpec(iv)
            
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec)
            
            // doFinal throws on a wrong input length or bad padding, and the catch turns that into
            // a RuntimeException.
            cipher.doFinal(encryptedData)
        } catch (e: Exception) {
            Log.e(TAG, "解密失敗", e)
            throw RuntimeException("解密失敗", e)
        }
    }
    
    /**
     * 從 API 響應中解密數據
     * @param responseContent API 響應內容（JSON 字符串）
     * @return 解密後的數據（字符串）
     */
    @Throws(Exception::class)
    fun decryptResponseData(responseContent: String): String {
        try {
            val json = JSONObject(responseContent)
            // optString returns "" for a missing key, so a missing and an empty "data" both hit
            // the same exception below.
            val encryptedData = json.optString("data", "")
            
            if (encryptedData.isEmpty()) {
                throw Exception("響應中沒有 data 字段")
            }
            
            // Base64 解碼
            val encryptedBytes = Base64.decode(encryptedData, Base64.DEFAULT)
            
            // 解密
            val decryptedBytes = decrypt(encryptedBytes)
            val decryptedString = String(decryptedBytes, Charsets.UTF_8)
            
            Log.d(TAG, "解密成功，內容長度: ${decryptedString.length}, 解密後的內容: $decryptedString")
            return decryptedString
        } catch (e: Exception) {
            Log.e(TAG, "解密響應數據失敗", e)
            // The "no data" exception above is rewrapped too, so callers find it as the cause.
            throw Exception("解密響應數據失敗", e)
        }
    }
}
