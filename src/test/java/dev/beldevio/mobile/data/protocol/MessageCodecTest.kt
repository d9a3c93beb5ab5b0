package dev.beldevio.mobile.data.protocol

import dev.beldevio.runner.contract.DeviceSignature
import dev.beldevio.runner.contract.SessionSnapshot
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageCodecTest {
    private val empty = JsonObject(emptyMap())

    @Test
    fun sealedFrameKeepsEncryptedFieldsAndSignature() {
        val raw = """{"type":"confirmResponse","seq":7,"ackSeq":3,"taskId":"t","ts":1,"encrypted":true,
            "payload":{"enc":{"alg":"AES-256-GCM","nonce":"n","ciphertext":"c","keyId":"k"}},
            "sig":{"alg":"Ed25519","device":"d","value":"v"}}"""
        val d = MessageCodec.decode(raw) as DecodedEnvelope.Sealed
        assertEquals(listOf("n", "c", "k"), listOf(d.nonce, d.ciphertext, d.keyId))
        assertEquals(3L, d.ackSeq)
        assertEquals(DeviceSignature("Ed25519", "d", "v"), d.sig)
    }

    @Test
    fun badFramesAreRejected() {
        assertTrue(MessageCodec.decode("not json") is DecodedEnvelope.Reject)
        assertTrue(MessageCodec.decode("""{"type":"hello","seq":0,"payload":{"msg":{}}}""") is DecodedEnvelope.Reject)
        assertTrue(MessageCodec.decode("""{"type":"hello","seq":1}""") is DecodedEnvelope.Reject)
        assertTrue(MessageCodec.decode("""{"type":"hello","seq":1,"payload":null}""") is DecodedEnvelope.Reject)
        assertTrue(MessageCodec.decode("""{"type":"hello","seq":1,"payload":"x"}""") is DecodedEnvelope.Reject)
        assertTrue(MessageCodec.decode("""{"type":"x","seq":1,"encrypted":true,"payload":{"msg":{}}}""") is DecodedEnvelope.Reject)
    }

    @Test
    fun onlyControlFramesGoPlainAndConfirmResponseMustBeSigned() {
        val hello = MessageCodec.buildPlain("hello", 1, empty)
        assertTrue(MessageCodec.encode(hello).contains("\"hello\""))
        assertTrue(runCatching { MessageCodec.encode(MessageCodec.buildPlain("startTask", 2, empty)) }.isFailure)
        val unsigned = MessageCodec.buildPlain("confirmResponse", 3, empty).copy(encrypted = true)
        assertTrue(runCatching { MessageCodec.encode(unsigned) }.isFailure)
    }

    @Test
    fun sessionRowsAreNormalisedAndProjectPrefixNamesTheProject() {
        val el = MessageCodec.json.parseToJsonElement(
            """{"sessions":[{"id":"p1:a","title":"T","status":"completed","lastActivityAt":5,"subtitle":" Shop "},
               {"id":"b","title":"U","status":"weird","lastActivityAt":6,"subtitle":"x"}]}""",
        )
        val rows = MessageCodec.inner<SessionSnapshot>(ProtocolMapper.normalizeSessionStatus(el))!!.sessions
            .map { ProtocolMapper.session(it) }
        assertEquals(listOf("DONE", "IDLE"), rows.map { it.status.name })
        assertEquals(listOf("p1", null), rows.map { it.projectId })
        assertEquals(listOf("Shop", null), rows.map { it.projectName })
        assertEquals(JsonPrimitive("done"), ProtocolMapper.normalizeTaskState(JsonObject(mapOf("state" to JsonPrimitive("finished")))).jsonObject["state"])
    }
}
