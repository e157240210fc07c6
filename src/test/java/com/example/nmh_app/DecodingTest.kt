/*
 * Pins two decoders to fixed inputs. EncryptionUtils.decryptResponseData must read the
 * AES-encrypted "data" field, and must fail when the field is missing or cannot be decrypted.
 * MHDecoder must reverse the shifted Base64 that StubBackend produces.
 */
package com.example.nmh_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: the decoding rules the update lists and proxied answers rest on. */
@RunWith(RobolectricTestRunner::class)
class DecodingTest {
    @Test
    fun decryptResponseDataReadsTheAesDataField() {
        val answer = """{"data":"trcBa1lAfpJAQQ7htNe9JMhqa+6NE3jukstlzA5YoPUrTkia4+i6mpz0MTQ/w23j"}"""
        assertEquals("""[{"url":"http://127.0.0.1:8028"}]""", EncryptionUtils.decryptResponseData(answer))
        for (bad in listOf("""{"list":[]}""", """{"data":"bm90IGVuY3J5cHRlZA=="}""")) {
            assertTrue(bad, runCatching { EncryptionUtils.decryptResponseData(bad) }.isFailure)
        }
    }

    @Test
    fun mhDecoderMovesTheShiftedCharacterBackBeforeDecoding() {
        assertEquals("""{"name":"香苞"}""", MHDecoder.decrypt("yJuYW1lIjoi6aaZ6IueIn0e="))
        assertEquals("eyJuYW1lIjoi6aaZ6IueIn0=", MHDecoder.encode("""{"name":"香苞"}"""))
        // Input that is not Base64 is expected back unchanged rather than as an error.
        assertEquals("not base64!", MHDecoder.decrypt("not base64!"))
    }
}
