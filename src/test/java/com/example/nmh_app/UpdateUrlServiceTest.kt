/*
 * Checks how UpdateUrlService keeps its URL list in update_url_list.json. initialize reads the
 * file, and refreshUrlList replaces and saves the list only when a listed server answers.
 * clearLocalUrlList deletes the file and returns to the built-in initial address.
 */
package com.example.nmh_app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubBackend

/** Job 3: the saved update URL list. */
@RunWith(RobolectricTestRunner::class)
class UpdateUrlServiceTest {
    private val backend = StubBackend()
    private val context = RuntimeEnvironment.getApplication()
    private val savedFile = File(context.filesDir, "update_url_list.json")

    @After
    fun stop() = backend.stop()

    @Test
    fun refreshSavesTheListThatInitializeReadsBack() = runBlocking {
        saveUpdateUrls("http://127.0.0.1:1", backend.url)
        UpdateUrlService.initialize(context)
        assertTrue(UpdateUrlService.refreshUrlList(context))
        // Initializing again rereads the file, which proves the refreshed list was written to disk
        // and not just held in memory.
        UpdateUrlService.initialize(context)
        assertEquals(listOf(backend.url), UpdateUrlService.getUrlList())
    }

    @Test
    fun failedRefreshKeepsTheListAndClearResetsToTheInitialAddress() = runBlocking {
        saveUpdateUrls("http://127.0.0.1:1")
        UpdateUrlService.initialize(context)
        // The only listed server cannot be reached, so the refresh reports false and the old list
        // stays.
        assertFalse(UpdateUrlService.refreshUrlList(context))
        assertEquals(listOf("http://127.0.0.1:1"), UpdateUrlService.getUrlList())

        UpdateUrlService.clearLocalUrlList(context)
        assertFalse(savedFile.exists())
        assertEquals(listOf("http://203.0.113.10:8028"), UpdateUrlService.getUrlList())
    }
}
