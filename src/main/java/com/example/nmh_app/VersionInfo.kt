package com.example.nmh_app

/**
 * 遠端版本資訊（WebView 資源與 APK 共用）
 */
data class VersionInfo(
    val version: String,
    val downloadUrl: String
)
