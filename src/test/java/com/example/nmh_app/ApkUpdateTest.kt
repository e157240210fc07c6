/*
 * Drives APKUpdateService through MainActivity's start-up. StubBackend offers APK version 2.0,
 * built from the app's own packaged resources. The test accepts the "發現新版本" dialog, then waits for
 * either the installer intent or the "更新失敗" dialog. Robolectric's package manager is primed with
 * the installed app's signature and with the package info the downloaded archive reports, so each
 * test can choose whether the service's package and signature comparison passes.
 */
package com.example.nmh_app

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubBackend

/** Job 6: APK update dialog, download, package and signature check, installer start. */
@RunWith(RobolectricTestRunner::class)
class ApkUpdateTest {
    private val backend = StubBackend()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The download target in the app's external files folder, which is the file the FileProvider
     * URI in the assertions points at.
     */
    private val apk = File(context.getExternalFilesDir(null), "update.apk")

    @After
    fun stop() = backend.stop()

    /** The signatures are the device's business: the installed app's, and what the archive carries. */
    private fun signatures(installed: String, archive: String, archivePackage: String = context.packageName) {
        val pm = shadowOf(context.packageManager)
        pm.getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature(installed))
        pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply {
            packageName = archivePackage
            this.signatures = arrayOf(Signature(archive))
        })
    }

    private fun acceptUpdate(): LaunchedApp {
        saveUpdateUrls(backend.url)
        // Start-up runs the update check itself, so the test expects the dialog to be showing once
        // waitForStartup returns.
        val app = LaunchedApp().waitForStartup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("發現新版本", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return app
    }

    @Test
    fun sameVersionOffersNoUpdate() = runBlocking {
        backend.apkVersion = "1.0"
        saveUpdateUrls(backend.url)
        UpdateUrlService.initialize(context)
        // The backend reports 1.0, which the test name treats as the installed version, so a null
        // result means no update is offered.
        assertNull(APKUpdateService.checkVersionAndUpdate(context))
    }

    @Test
    fun newerVersionIsDownloadedCheckedAndHandedToTheInstaller() {
        signatures(installed = "cafe", archive = "cafe")
        acceptUpdate()
        val shadowApp = shadowOf(context)
        var intent: Intent? = null
        idleUntil { shadowApp.nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("content://com.example.nmh_app.fileprovider/apk_update/update.apk", intent!!.data.toString())
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        // The saved file must be exactly as long as the packaged resource file that StubBackend
        // serves as the APK.
        assertEquals(File("target/resources.ap_").length(), apk.length())
        val requested = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        assertTrue(requested!!.contains("android.permission.REQUEST_INSTALL_PACKAGES"))
    }

    @Test
    fun signatureOrPackageMismatchDeletesTheFileAndShowsTheFailure() {
        // Two failing cases in turn: a foreign signature under the right package, then the right
        // signature under another package name. Either must delete the downloaded file.
        for ((archive, archivePackage) in listOf("beef" to context.packageName, "cafe" to "com.example.other")) {
            signatures(installed = "cafe", archive = archive, archivePackage = archivePackage)
            acceptUpdate()
            idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "更新失敗" }
            assertFalse(apk.exists())
        }
    }
}
