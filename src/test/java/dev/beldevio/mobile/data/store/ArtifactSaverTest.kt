package dev.beldevio.mobile.data.store

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ArtifactSaverTest {
    private val dir = Files.createTempDirectory("saver").toFile()
    private val saver = ArtifactSaver(dir)

    @Test
    fun savesInsideItsDirWithoutOverwriting() {
        val first = saver.save("../../etc/re:port?.txt", "a".toByteArray())
        val second = saver.save("re_port_.txt", "b".toByteArray())
        assertEquals(listOf("re_port_.txt", "re_port_ (1).txt"), listOf(first.name, second.name))
        assertEquals(dir.absolutePath, File(first.path).parent)
        assertEquals("a", File(first.path).readText())
    }

    @Test
    fun deletesOnlyItsOwnFiles() {
        val outside = File.createTempFile("outside", ".txt")
        assertFalse(saver.delete(outside.path))
        assertTrue(outside.exists())
        assertTrue(saver.delete(saver.save("x.txt", byteArrayOf(1)).path))
    }
}
