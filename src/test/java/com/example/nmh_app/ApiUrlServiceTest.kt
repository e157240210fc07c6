/*
 * Checks ApiUrlService's host list against StubBackend. refreshApiUrl fetches the hosts and keeps
 * those whose heartbeat answers, and getRemoteHost hands out the first one. Each test first writes
 * the update URL list and calls UpdateUrlService.initialize, because the host list is fetched from
 * an update server. A second backend acts as another API host whose health can be switched on its
 * own.
 */
package com.example.nmh_app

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

/** Job 4: the API host list and its heartbeat checks. */
@RunWith(RobolectricTestRunner::class)
class ApiUrlServiceTest {
    private val backend = StubBackend()
    private val other = StubBackend()

    @After
    fun stop() {
        backend.stop()
        other.stop()
    }

    private fun useBackend() {
        saveUpdateUrls(backend.url)
        UpdateUrlService.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun keepsOnlyHealthyHostsAndHandsOutTheFirst() = runBlocking {
        useBackend()
        assertTrue(ApiUrlService.refreshApiUrl())
        assertEquals(listOf(backend.url), ApiUrlService.getApiList())
        assertEquals(backend.url, ApiUrlService.getRemoteHost())
    }

    @Test
    fun getRemoteHostThrowsWhenNoHostIsHealthy() = runBlocking {
        useBackend()
        backend.healthy = false
        assertFalse(ApiUrlService.refreshApiUrl())
        assertTrue(ApiUrlService.getApiList().isEmpty())
        assertTrue(runCatching { ApiUrlService.getRemoteHost() }.exceptionOrNull() is IllegalStateException)
        // With no healthy host, the proxy is expected to report failure as status 0 rather than
        // throw.
        val proxied = ApiProxyService.executeProxy("http://www.mydata.com/api/echo", "GET")
        assertEquals(false to 0, proxied.success to proxied.statusCode)
    }

    @Test
    fun refreshHealthStatusPutsHealthyHostsFirstInTheirOrder() = runBlocking {
        useBackend()
        backend.apiHosts = listOf(other.url, backend.url)
        assertTrue(ApiUrlService.refreshApiUrl())
        val handedOut = ApiUrlService.getApiList()

        other.healthy = false
        ApiUrlService.refreshHealthStatus()
        assertEquals(listOf(backend.url, other.url), ApiUrlService.getApiList())
        // The list handed out before the reorder keeps its old order, so rebuilding the order must
        // not change a list already returned.
        assertEquals(listOf(other.url, backend.url), handedOut)
    }
}
