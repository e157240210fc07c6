/*
 * Runs the app's only screen: a WebView inside pull-to-refresh, with a white loading cover, a
 * floating back-to-home button and an optional draggable JS console overlay stacked above it.
 * onCreate builds the views and then starts a coroutine that refreshes the update URL list,
 * requires an API URL, may update the local webroot, checks that the webroot is not empty, checks
 * for an APK update and only then loads the home page. CustomWebViewClient answers requests for
 * the home host itself, with a local redirect, an API proxy call or a webroot file, and sends
 * other hosts to the network. The AndroidApiProxy JavaScript interface is kept only while the
 * target host is the home host. This is checked again on each main-frame navigation, back press
 * and home-button tap.
 */
package com.example.nmh_app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    
    private lateinit var webView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var loadingContainer: android.widget.FrameLayout
    private lateinit var statusText: TextView
    private lateinit var progressBar: android.widget.ProgressBar
    private lateinit var backToHomeButton: LinearLayout
    /**
     * Same directory is handed to LocalResourceService, the resource update service and the
     * non-empty check, so all three see one copy of the web files under the app's internal files
     * dir.
     */
    private lateinit var webrootDir: File
    private lateinit var localResourceService: LocalResourceService
    private lateinit var webViewApiProxyService: WebViewApiProxyService
    private lateinit var apiProxyBridge: ApiProxyBridge
    // Console 懸浮框相關
    private var consoleOverlay: android.widget.FrameLayout? = null
    /**
     * Initialized only inside createConsoleOverlay; any access must be guarded by consoleOverlay
     * being non-null.
     */
    private lateinit var consoleTextView: TextView
    private lateinit var consoleScrollView: ScrollView
    private var isConsoleExpanded = false
    /**
     * Offset between the finger and the console panel's top-left corner, recorded on ACTION_DOWN
     * so that dragging keeps the grab point under the finger.
     */
    private var consoleTouchStartX = 0f
    private var consoleTouchStartY = 0f
    private var consoleOverlayX = 0f
    private var consoleOverlayY = 0f
    /**
     * Every message since the last clear is kept, and the whole list is joined again on each
     * display update.
     */
    private val consoleMessages = mutableListOf<String>()
    /**
     * Produces console timestamps such as 14:03:07.125, in 24-hour form with milliseconds.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    
    companion object {
        private const val TAG = "MainActivity"
        private const val WEBROOT_DIR = "webroot"
        // While false the console overlay is never built, so consoleOverlay stays null and
        // updateConsoleDisplay returns at once.
        private const val DEBUG_MODE = false
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 設定主題（必須在 setContentView 之前）
        setTheme(R.style.Theme_Nmhapp)
        
        webrootDir = File(filesDir, WEBROOT_DIR)
        // Initialized here so that it is ready before downloadAndExtractWebroot calls
        // refreshUrlList in its coroutine.
        UpdateUrlService.initialize(this)
        localResourceService = LocalResourceService(webrootDir)
        webViewApiProxyService = WebViewApiProxyService()
        
        // 建立主容器
        val mainContainer = android.widget.FrameLayout(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
            // 確保主容器適應系統窗口（避開狀態列）
            fitsSystemWindows = true
        }
        
        // 建立 WebView
        webView = WebView(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
            
            // JavaScript and DOM storage are needed by the web app; file and content access are
            // also turned on for this WebView.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
            }
            
            // The two custom clients carry the request routing, page-start logic and console
            // capture defined at the bottom of this class.
            webViewClient = CustomWebViewClient()
            webChromeClient = CustomWebChromeClient()
        }
        
        // 初始化 API Proxy Bridge（必須在 WebView 和 localResourceService 初始化之後）
        apiProxyBridge = ApiProxyBridge(
            webView = webView,
            scope = lifecycleScope,
            localResourceService = localResourceService
        )
        // 添加 JavaScript 接口供注入腳本呼叫
        webView.addJavascriptInterface(apiProxyBridge, "AndroidApiProxy")
        
        // 建立 SwipeRefreshLayout 並將 WebView 包裝在其中
        swipeRefreshLayout = SwipeRefreshLayout(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
            
            // The WebView is the layout's only child, so a pull gesture at the top of the page
            // starts a refresh.
            addView(webView)
            
            setOnRefreshListener {
                // A reload goes through shouldInterceptRequest again, so webroot files are read
                // anew; the spinner is cleared only in onPageFinished.
                webView.reload()
            }
            
            setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
            )
        }
        
        // 建立 Loading 容器（顯示 logo 和進度條）
        loadingContainer = createLoadingView()
        
        // 建立返回 www.mydata.com 的懸浮按鈕（放在最上層）
        backToHomeButton = createBackToHomeButton()
        
        // 將所有元素添加到主容器
        mainContainer.addView(swipeRefreshLayout)
        // FrameLayout draws later children on top, so the white loading cover hides the WebView
        // until the load step sets it GONE, and the home button sits above both.
        mainContainer.addView(loadingContainer)
        mainContainer.addView(backToHomeButton)
        if (DEBUG_MODE) {
            consoleOverlay = createConsoleOverlay()
            mainContainer.addView(consoleOverlay)
        }
        setContentView(mainContainer)
        
        // 處理返回鍵：如果可以返回，就返回上一頁；否則執行預設行為（退出應用程式）
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    // 只有在可以返回時才返回上一頁
                    val history = webView.copyBackForwardList()
                    // canGoBack guarantees currentIndex is at least 1, so index minus one is the
                    // entry being returned to; the bridge is set for that entry's host before
                    // goBack, for example restored when going back from an external page to the
                    // home index.
                    updateApiProxyBridge(history.getItemAtIndex(history.currentIndex - 1)?.url)
                    webView.goBack()
                } else {
                    // 如果已經到了首頁或不能返回了，執行預設的返回行為（退出應用程式）
                    // 暫時禁用這個回調，以便系統處理返回
                    isEnabled = false
                    // The callback must be disabled first; while it is enabled the dispatcher
                    // would pick this same callback again and recurse instead of running the
                    // system default.
                    onBackPressedDispatcher.onBackPressed()
                    // 系統可能只把應用程式移到背景，回來後返回鍵仍要能返回上一頁
                    isEnabled = true
                }
            }
        })
        
        // 下載並解壓資源
        downloadAndExtractWebroot()
    }
    
    /**
     * As a side effect it assigns the progressBar and statusText fields, so it must run before any
     * updateStatus call.
     */
    private fun createLoadingView(): android.widget.FrameLayout {
        val container = android.widget.FrameLayout(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
            // 使用白色背景
            setBackgroundColor(Color.WHITE)
        }
        
        val loadingLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // These padding values are raw pixels, unlike the dpToPx-scaled sizes elsewhere.
            setPadding(40, 40, 40, 40)
        }
        
        // Logo - 設定固定尺寸
        val logoView = ImageView(this).apply {
            setImageResource(R.drawable.loading_icon)
            val logoSize = dpToPx(200)
            layoutParams = LinearLayout.LayoutParams(
                logoSize,
                logoSize
            ).apply {
                bottomMargin = dpToPx(20)
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        
        // 進度條
        progressBar = android.widget.ProgressBar(this).apply {
            isIndeterminate = true
        }
        
        // 狀態文字
        statusText = TextView(this).apply {
            text = "啟動中..."
            textSize = 16f
            setTextColor(Color.DKGRAY)
            gravity = Gravity.CENTER
            setPadding(0, 30, 0, 0)
        }
        
        loadingLayout.addView(logoView)
        loadingLayout.addView(progressBar)
        loadingLayout.addView(statusText)
        container.addView(loadingLayout)
        
        return container
    }
    
    private fun dpToPx(dp: Int): Int {
        // Scales by screen density and truncates; at density 2.75, 20 dp gives 55 px and 25 dp
        // gives 68 px (68.75 cut down).
        return (dp * resources.displayMetrics.density).toInt()
    }
    
    // 只有 www.mydata.com 的頁面才提供 AndroidApiProxy 接口
    private fun updateApiProxyBridge(url: String?) {
        // A null URL or a URL with no host gives a null host, which removes the interface;
        // lowercasing lets a mixed-case home host still match.
        val host = url?.let { Uri.parse(it).host?.lowercase() }
        if (host == "www.mydata.com") {
            webView.addJavascriptInterface(apiProxyBridge, "AndroidApiProxy")
        } else {
            webView.removeJavascriptInterface("AndroidApiProxy")
        }
    }
    
    /**
     * Builds a pill-shaped icon-plus-label button pinned to the top-left corner; onPageStarted
     * shows it on other hosts and hides it again on the home host.
     */
    private fun createBackToHomeButton(): LinearLayout {
        val button = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // 設定內邊距：左側較小，右側較大
            setPadding(dpToPx(15), dpToPx(8), dpToPx(20), dpToPx(8))
            gravity = Gravity.CENTER_VERTICAL
            
            // 設定背景為圓角矩形
            val background = android.graphics.drawable.GradientDrawable().apply {
                setColor(Color.parseColor("#FF6B35")) // 橙色
                cornerRadius = dpToPx(25).toFloat() // 圓角
            }
            setBackground(background)
            
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.START // 顯示在左上角
                topMargin = dpToPx(20) // 距離頂部留出空間
                leftMargin = dpToPx(20) // 距離左側留出空間
            }
            // Only onPageStarted changes this, based on the host of the page being loaded.
            visibility = View.GONE // 預設隱藏，只有在外部域名時才顯示
            elevation = dpToPx(8).toFloat() // 添加陰影效果
        }
        
        // Logo 圖標
        val iconView = ImageView(this).apply {
            setImageResource(R.drawable.splash_logo)
            layoutParams = LinearLayout.LayoutParams(
                dpToPx(32),
                dpToPx(32)
            ).apply {
                rightMargin = dpToPx(10)
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        
        // 文字
        val textView = TextView(this).apply {
            text = "返回香苞漫画"
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
        }
        
        button.addView(iconView)
        button.addView(textView)
        
        // 設定點擊事件
        button.setOnClickListener {
            // The bridge is updated by hand because the app's own loadUrl calls do not pass
            // through shouldOverrideUrlLoading.
            updateApiProxyBridge("http://www.mydata.com/index.html")
            webView.loadUrl("http://www.mydata.com/index.html")
        }
        
        return button
    }
    
    /**
     * The full-screen, transparent outer layout gives the drag code its bounds; the panel inside
     * starts 350 dp wide at the bottom-right and is collapsed to its title bar.
     */
    private fun createConsoleOverlay(): android.widget.FrameLayout {
        val overlay = android.widget.FrameLayout(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        
        // Console 容器
        val consoleContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#E0000000")) // 半透明黑色
            setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
            // 固定位置在右下方
            layoutParams = android.widget.FrameLayout.LayoutParams(
                dpToPx(350),
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END // 固定在右下方
                bottomMargin = dpToPx(20)
                rightMargin = dpToPx(20)
            }
        }
        
        // 標題列（可拖動）
        val titleBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5))
            setBackgroundColor(Color.parseColor("#FF333333"))
        }
        
        val titleText = TextView(this).apply {
            text = "JS Console"
            textSize = 14f
            setTextColor(Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        
        val clearButton = Button(this).apply {
            text = "清除"
            textSize = 12f
            setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
            setOnClickListener {
                // Clears the stored history as well as the view, so later messages start from an
                // empty list.
                consoleMessages.clear()
                updateConsoleDisplay()
            }
        }
        
        val toggleButton = Button(this).apply {
            text = if (isConsoleExpanded) "▼" else "▲"
            textSize = 12f
            setPadding(dpToPx(10), dpToPx(5), dpToPx(10), dpToPx(5))
            setOnClickListener {
                // Expanding fixes the panel at 400 dp tall with a 300 dp scroll area; collapsing
                // hides the scroll area and lets the panel wrap to its title bar.
                isConsoleExpanded = !isConsoleExpanded
                text = if (isConsoleExpanded) "▼" else "▲"
                consoleScrollView.visibility = if (isConsoleExpanded) View.VISIBLE else View.GONE
                val params = consoleContainer.layoutParams as android.widget.FrameLayout.LayoutParams
                params.height = if (isConsoleExpanded) dpToPx(400) else LinearLayout.LayoutParams.WRAP_CONTENT
                // The layout params must be set again for the new height to take effect.
                consoleContainer.layoutParams = params
            }
        }
        
        titleBar.addView(titleText)
        titleBar.addView(clearButton)
        titleBar.addView(toggleButton)
        
        // Console 文字顯示區域
        consoleScrollView = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(300)
            )
            visibility = if (isConsoleExpanded) View.VISIBLE else View.GONE
        }
        
        consoleTextView = TextView(this).apply {
            textSize = 11f
            setTextColor(Color.WHITE)
            typeface = Typeface.MONOSPACE
            setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5))
            text = "等待 console 訊息...\n"
        }
        
        consoleScrollView.addView(consoleTextView)
        
        consoleContainer.addView(titleBar)
        consoleContainer.addView(consoleScrollView)
        
        // 實現拖動功能
        titleBar.setOnTouchListener { _, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    // The offset is taken against the panel's current x/y, which already include
                    // any earlier drag.
                    consoleTouchStartX = event.rawX - consoleContainer.x
                    consoleTouchStartY = event.rawY - consoleContainer.y
                    true
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    // 計算新位置
                    var newX = event.rawX - consoleTouchStartX
                    var newY = event.rawY - consoleTouchStartY
                    
                    // 限制在螢幕內
                    val maxX = overlay.width - consoleContainer.width
                    val maxY = overlay.height - consoleContainer.height
                    // Clamped to the range from 0 to overlay width minus panel width, so the panel
                    // cannot be dragged past the left or right edge; y is clamped the same way.
                    newX = newX.coerceIn(0f, maxX.toFloat())
                    newY = newY.coerceIn(0f, maxY.toFloat())
                    
                    consoleContainer.x = newX
                    consoleContainer.y = newY
                    true
                }
                else -> false
            }
        }
        
        overlay.addView(consoleContainer)
        return overlay
    }
    
    // 記錄帶時間戳的 console 訊息並更新懸浮框
    private fun addConsoleMessage(level: String, message: String, source: String, lineNumber: Int) {
        // Entry example: 14:03:07.125 [ERROR] x is not defined (app.js:12).
        consoleMessages.add("${dateFormat.format(Date())} [$level] $message ($source:$lineNumber)")
        updateConsoleDisplay()
    }
    
    // 更新 Console 懸浮框的顯示（僅在 DEBUG_MODE 建立懸浮框後）
    private fun updateConsoleDisplay() {
        // Without the overlay the console views were never created, so touching them here would
        // throw.
        if (consoleOverlay == null) return
        runOnUiThread {
            consoleTextView.text = consoleMessages.joinToString("\n")
            // Posted so the scroll runs after the new text is laid out; scrolling at once would
            // stop short of the last line.
            consoleScrollView.post { consoleScrollView.fullScroll(View.FOCUS_DOWN) }
        }
    }
    
    /**
     * Runs on lifecycleScope, so it stops with the activity; any thrown exception leaves the white
     * cover up with a retry prompt, and a tap runs the whole sequence again.
     */
    private fun downloadAndExtractWebroot() {
        lifecycleScope.launch {
            try {
                updateStatus("檢查更新中...")
                
                // 1. 刷新 URL 列表
                UpdateUrlService.refreshUrlList(this@MainActivity)
                
                // 2. 初始化 API URL（必須成功，否則直接失敗）
                val apiUrlReady = ApiUrlService.refreshApiUrl()
                // Without an API URL the proxy cannot work, so startup stops here and shows the
                // retry prompt.
                if (!apiUrlReady) {
                    throw Exception("連線失敗，可能是網路波動或是其它不可控之因素，請嘗試刷掉APP並重啟")
                }
                
                // 3. 檢查版本並更新資源
                val updateInfo = WebViewResourceUpdateService.checkVersionAndUpdate(this@MainActivity, webrootDir)
                // A null result means no update is needed; a failed download is only logged, and
                // the existence check below decides whether the existing files can be used.
                if (updateInfo != null) {
                    try {
                        updateStatus("發現新版更新")
                        updateStatus("系統更新中，請稍候...")
                        WebViewResourceUpdateService.downloadAndInstall(this@MainActivity, updateInfo, webrootDir)
                        Log.d(TAG, "資源更新成功")
                    } catch (e: Exception) {
                        Log.e(TAG, "更新資源失敗，將使用本地資源", e)
                        // 更新失敗不阻止應用程式啟動
                    }
                }
                
                // 4. 確認 webroot 存在且不為空（必須成功，否則直接失敗）
                if (!webrootDir.exists()) {
                    throw Exception("系統載入失敗，請嘗試刷掉APP並重啟")
                }
                val filesList = webrootDir.listFiles()
                // A null listing passes this check; only a directory that exists and has no
                // entries fails.
                if (filesList != null && filesList.isEmpty()) {
                    throw Exception("系統載入失敗，請嘗試刷掉APP並重啟")
                }
                
                // 5. 檢查 APK 更新
                checkApkUpdate()
                
                // 6. 隱藏 Loading 並載入首頁
                updateStatus("載入完成")
                // Hiding the cover before loadUrl shows the WebView as it loads the page.
                loadingContainer.visibility = View.GONE
                
                // 使用域名載入，請求由 shouldInterceptRequest 攔截處理
                val appUrl = "http://www.mydata.com/index.html"
                updateApiProxyBridge(appUrl)
                webView.loadUrl(appUrl)
            } catch (e: Exception) {
                Log.e(TAG, "載入失敗", e)
                updateStatus("載入失敗\n點擊重試")
                // The listener removes itself first, so repeated taps during a retry cannot start
                // several load coroutines at once.
                loadingContainer.setOnClickListener {
                    // 重試時移除點擊監聽器
                    loadingContainer.setOnClickListener(null)
                    downloadAndExtractWebroot()
                }
            }
        }
    }
    
    /**
     * 檢查 APK 版本並更新
     */
    private suspend fun checkApkUpdate() {
        try {
            // A null result means the installed APK is current; otherwise the dialog is shown, and
            // startup goes on loading the home page behind it.
            val apkVersionInfo = APKUpdateService.checkVersionAndUpdate(this)
            if (apkVersionInfo != null) {
                // 有更新，顯示對話框詢問用戶
                withContext(Dispatchers.Main) {
                    showApkUpdateDialog(apkVersionInfo)
                }
            } else {
                Log.d(TAG, "APK 無需更新")
            }
        } catch (e: Exception) {
            Log.e(TAG, "APK 更新檢查失敗", e)
            // 更新失敗不阻斷應用程式的運行
        }
    }
    
    /**
     * 顯示 APK 更新對話框
     */
    private fun showApkUpdateDialog(versionInfo: VersionInfo) {
        // Not cancelable, so the dialog closes only through one of its two buttons; choosing later
        // only dismisses it, and the next check is on the next launch.
        val dialog = android.app.AlertDialog.Builder(this)
            .setTitle("發現新版本")
            .setMessage("發現新版本 ${versionInfo.version}，是否立即更新？\n\n更新後需要重新啟動應用程式。")
            .setPositiveButton("立即更新") { _, _ ->
                downloadAndInstallApk(versionInfo)
            }
            .setNegativeButton("稍後再說") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        
        dialog.show()
    }
    
    /**
     * 下載並安裝 APK
     */
    private fun downloadAndInstallApk(versionInfo: VersionInfo) {
        lifecycleScope.launch {
            try {
                // 顯示進度對話框
                val progressDialog = android.app.ProgressDialog(this@MainActivity).apply {
                    setTitle("正在下載更新")
                    setMessage("下載中，請稍候...")
                    setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL)
                    setCancelable(false)
                    max = 100
                    show()
                }
                
                try {
                    APKUpdateService.downloadAndInstall(
                        this@MainActivity,
                        versionInfo
                    ) { downloaded, total ->
                        if (total > 0) {
                            // Integer percentage, for example 3,000,000 of 12,000,000 bytes gives
                            // 25.
                            val progress = (downloaded * 100 / total).toInt()
                            runOnUiThread {
                                progressDialog.progress = progress
                                progressDialog.setMessage("下載中 $progress%")
                            }
                        }
                    }
                    
                    // Dismissed only after downloadAndInstall returns; any install step after that
                    // is left to the service.
                    runOnUiThread {
                        progressDialog.dismiss()
                    }
                    
                    // APK 已下載完成
                    Log.d(TAG, "APK 下載完成，準備安裝")
                } catch (e: Exception) {
                    // Download errors show a dialog with the exception message; the outer catch
                    // only logs failures in setting up the progress dialog.
                    runOnUiThread {
                        progressDialog.dismiss()
                        // 顯示錯誤對話框
                        android.app.AlertDialog.Builder(this@MainActivity)
                            .setTitle("更新失敗")
                            .setMessage("APK 下載失敗：${e.message}\n\n請稍後再試。")
                            .setPositiveButton("確定") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .show()
                    }
                    Log.e(TAG, "APK 下載失敗", e)
                }
            } catch (e: Exception) {
                Log.e(TAG, "APK 更新流程失敗", e)
            }
        }
    }
    
    private suspend fun updateStatus(text: String) {
        // Switching to Main lets callers on any dispatcher update the label.
        withContext(Dispatchers.Main) {
            statusText.text = text
        }
    }
    
    /**
     * Inner class, so it can reach the activity's views, bridge and services directly.
     */
    inner class CustomWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A null request or URL returns false and leaves loading to the WebView.
            val url = request?.url?.toString() ?: return false
            val uri = request.url
            val scheme = uri?.scheme?.lowercase() ?: ""
            
            // 如果沒有 scheme 或 scheme 不是 http/https，嘗試用外部應用開啟
            if (scheme != "http" && scheme != "https") {
                // Any non-http(s) scheme, such as intent, tel or a custom app scheme, is handed to
                // the system with ACTION_VIEW.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    Log.d(TAG, "啟動外部應用: $url")
                    return true
                } catch (e: Exception) {
                    Log.e(TAG, "無法啟動外部應用: $url", e)
                    // 無法開啟時顯示提示
                    runOnUiThread {
                        android.widget.Toast.makeText(
                            this@MainActivity,
                            "無法啟動應用，請確認是否已安裝",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                    // Returns true on failure as well, so the WebView never tries to load a scheme
                    // it cannot display.
                    return true
                }
            }
            
            // http 或 https，允許在 WebView 中載入
            if (request.isForMainFrame) {
                // Only main-frame loads change the bridge; iframes and subframes do not change
                // which host holds the interface.
                updateApiProxyBridge(url)
            }
            Log.d(TAG, "在 WebView 中載入: $url")
            // Returning false lets the WebView load http(s) URLs itself, where
            // shouldInterceptRequest can then serve them.
            return false
        }
        
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            
            // 如果是外部域名（不是 www.mydata.com），顯示返回按鈕
            url?.let {
                val uri = Uri.parse(it)
                val host = uri.host?.lowercase() ?: ""
                runOnUiThread {
                    // An empty host, as with about:blank, is treated like the home host and hides
                    // the button.
                    if (host.isNotEmpty() && host != "www.mydata.com") {
                        // 外部域名，顯示按鈕
                        backToHomeButton.visibility = View.VISIBLE
                        Log.d(TAG, "外部域名 $host，顯示返回首頁按鈕")
                    } else {
                        // 內部域名或本地域名，隱藏按鈕
                        backToHomeButton.visibility = View.GONE
                    }
                }
            }
            
            // 在頁面開始加載時，確保 API 攔截器腳本被注入
            // 這樣可以在頁面加載完成之前就設置好攔截器
            val pageHost = url?.let { Uri.parse(it).host?.lowercase() }
            // The interceptor script is injected only on home-host pages, the same rule the bridge
            // follows.
            if (pageHost != "www.mydata.com") {
                return
            }
            try {
                // The script is read from app assets on every page start, not cached.
                val jsCode = assets.open("api_proxy_interceptor.js").use { input ->
                    BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                        reader.readText()
                    }
                }
                // Injected at page start so the interceptor is in place before the page's own
                // scripts send API calls; the result callback is unused.
                view?.evaluateJavascript(jsCode, null)
            } catch (e: Exception) {
                Log.e(TAG, "注入 API 攔截器失敗", e)
            }
        }
        
        /**
         * This is the only place the pull-to-refresh spinner is stopped.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            
            // 結束下拉刷新動畫
            if (swipeRefreshLayout.isRefreshing) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
        
        /**
         * Requests for the home host never reach the network; each one is answered with a
         * redirect, a proxied API response or a webroot file.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            val url = request?.url?.toString() ?: return super.shouldInterceptRequest(view, request)
            
            val uri = request.url
            
            // 攔截 http://www.mydata.com 的所有請求
            if (uri?.host == "www.mydata.com") {
                // A URL with no path is treated as the root path.
                val path = uri.path ?: "/"
                
                // 特殊處理：/mine 請求應該返回 301 重定向到 /v2/mine
                if (path == "/mine" || path == "/mine/") {
                    // Both /mine and /mine/ get a 301 to /v2/mine, so the WebView loads the new
                    // path as a separate request.
                    return localResourceService.create301Redirect("http://www.mydata.com/v2/mine")
                }
                
                // /api 開頭的請求交給 WebViewApiProxyService 處理
                if (path.startsWith("/api")) {
                    // Matches by prefix, so /api/user and also /apiary go to the proxy with the
                    // full URL and original request.
                    return webViewApiProxyService.proxyApiRequest(url, request)
                }
                
                // 其他所有 http://www.mydata.com 的請求，都從本地的 webroot 資料夾讀取
                return localResourceService.loadLocalAsset(path)
            }
            
            // Any other host is loaded by the WebView from the network.
            return super.shouldInterceptRequest(view, request)
        }
    }
    
    /**
     * Copies JS console output into Logcat at a matching level and, in debug mode, into the
     * on-screen console.
     */
    inner class CustomWebChromeClient : android.webkit.WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
            consoleMessage?.let {
                // Only the file name is kept, so a source ending in /js/app.js becomes app.js; a
                // null source id becomes unknown.
                val source = it.sourceId()?.substringAfterLast('/') ?: "unknown"
                val message = "[JS Console] ${it.message()}"
                val location = "    at $source:${it.lineNumber()}"
                
                // 根據訊息等級使用不同的日誌等級
                val level = when (it.messageLevel()) {
                    android.webkit.ConsoleMessage.MessageLevel.ERROR -> {
                        Log.e(TAG, message)
                        Log.e(TAG, location) // 堆疊資訊也輸出為錯誤
                        "ERROR"
                    }
                    android.webkit.ConsoleMessage.MessageLevel.WARNING -> {
                        Log.w(TAG, message)
                        Log.w(TAG, location)
                        "WARNING"
                    }
                    android.webkit.ConsoleMessage.MessageLevel.DEBUG -> {
                        Log.d(TAG, message)
                        Log.d(TAG, location)
                        "DEBUG"
                    }
                    android.webkit.ConsoleMessage.MessageLevel.LOG -> {
                        Log.i(TAG, message)
                        Log.i(TAG, location)
                        "LOG"
                    }
                    // TIP messages are shown as INFO, and any unlisted level falls to the else
                    // branch and is labeled LOG.
                    android.webkit.ConsoleMessage.MessageLevel.TIP -> {
                        Log.i(TAG, message)
                        Log.i(TAG, location)
                        "INFO"
                    }
                    else -> {
                        // 預設為 info 等級
                        Log.i(TAG, message)
                        Log.i(TAG, location)
                        "LOG"
                    }
                }
                
                // A null message text is stored as an empty string, so the entry keeps its
                // timestamp and location.
                addConsoleMessage(level, it.message() ?: "", source, it.lineNumber())
            }
            // Returning true marks the message as handled, so the WebView does not log it a second
            // time.
            return true
        }

        /**
         * Both JS dialog hooks defer to WebChromeClient's default handling.
         */
        override fun onJsAlert(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
            return super.onJsAlert(view, url, message, result)
        }

        override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: android.webkit.JsResult?): Boolean {
            return super.onJsConfirm(view, url, message, result)
        }
    }
}
