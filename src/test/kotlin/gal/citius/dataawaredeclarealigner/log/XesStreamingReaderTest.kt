/*
 * Checks that XesStreamingReader reads every trace of a small XES log, with its attributes typed,
 * from both a plain file and a gzip-compressed one. The same read helper opens both files as plain
 * input streams and the results must match, so the reader itself handles the compression. Globals
 * and the log's own attribute must not leak into any trace or event.
 */
package gal.citius.dataawaredeclarealigner.log

import java.io.File
import java.math.BigDecimal
import java.math.BigInteger
import java.time.Instant
import java.util.zip.GZIPOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class XesStreamingReaderTest {

    /**
     * Besides two ordinary traces, the log has globals with placeholder defaults, a log-level
     * name, an escaped < and a trace t3 with no events.
     */
    private val xes = """
        <?xml version="1.0" encoding="UTF-8" ?>
        <log xes.version="1.0" xmlns="http://www.xes-standard.org/">
          <extension name="Concept" prefix="concept" uri="http://www.xes-standard.org/concept.xesext"/>
          <global scope="trace"><string key="concept:name" value="__INVALID__"/></global>
          <global scope="event">
            <string key="concept:name" value="__INVALID__"/>
            <string key="lifecycle:transition" value="complete"/>
          </global>
          <classifier name="Activity" keys="concept:name"/>
          <string key="concept:name" value="the log"/>
          <trace>
            <string key="concept:name" value="t1"/>
            <int key="priority" value="2"/>
            <event>
              <string key="concept:name" value="A"/>
              <date key="time:timestamp" value="2023-03-01T10:00:00.000+01:00"/>
              <int key="mInt" value="7"/>
              <boolean key="mBool" value="true"/>
              <float key="mReal" value="1.5"/>
            </event>
            <event>
              <string key="concept:name" value="B"/>
              <date key="time:timestamp" value="2023-03-01T10:30:00.000+01:00"/>
              <string key="note" value="x &lt; y"/>
            </event>
          </trace>
          <trace>
            <string key="concept:name" value="t2"/>
            <event>
              <string key="concept:name" value="C"/>
              <date key="time:timestamp" value="2023-03-02T09:15:00.250Z"/>
            </event>
          </trace>
          <trace>
            <string key="concept:name" value="t3"/>
            <boolean key="vip" value="false"/>
          </trace>
        </log>
    """.trimIndent()

    /** Reads a file the way `log -l FILE` does: the file's plain input stream. */
    private fun read(file: File) = runBlocking { XesStreamingReader.import(file.inputStream()).toList() }

    @Test
    fun `plain and gzip-compressed XES give every trace with typed attributes and nothing from globals`() {
        val dir = createTempDirectory("xes").toFile()
        val plain = dir.resolve("small.xes").apply { writeText(xes) }
        val gz = dir.resolve("small.xes.gz")
        // use closes the gzip stream, which writes its trailer before the file is read.
        GZIPOutputStream(gz.outputStream()).use { it.write(xes.toByteArray()) }

        for (file in listOf(plain, gz)) {
            val traces = read(file)
            // The file name in the message shows which of the two inputs failed.
            assertEquals(listOf("t1", "t2", "t3"), traces.map { it.name }, file.name)
            assertEquals(listOf(listOf("A", "B"), listOf("C"), emptyList()), traces.map { t -> t.events.map { it.name } })

            // Attributes are keyed by their XES key, and an int value is held as a BigInteger.
            assertEquals(
                mapOf("concept:name" to EventAttribute.String("t1"), "priority" to EventAttribute.Integer(BigInteger.TWO)),
                traces[0].attributes,
            )
            // No lifecycle:transition appears, although a global declares it; the +01:00 time is
            // kept as the instant 09:00Z.
            assertEquals(
                mapOf(
                    "concept:name" to EventAttribute.String("A"),
                    "time:timestamp" to EventAttribute.Timestamp(Instant.parse("2023-03-01T09:00:00Z")),
                    "mInt" to EventAttribute.Integer(BigInteger.valueOf(7)),
                    "mBool" to EventAttribute.Boolean(true),
                    "mReal" to EventAttribute.Real(BigDecimal("1.5")),
                ),
                traces[0].events[0].attributes,
            )
            // The entity &lt; is decoded to <.
            assertEquals(EventAttribute.String("x < y"), traces[0].events[1].attr("note"))
            // The millisecond fraction of a Z timestamp is kept.
            assertEquals(Instant.parse("2023-03-02T09:15:00.250Z"), traces[1].events[0].timestamp)
            // A trace without events still keeps its attributes, here a boolean.
            assertEquals(mapOf("concept:name" to EventAttribute.String("t3"), "vip" to EventAttribute.Boolean(false)), traces[2].attributes)
        }
        dir.deleteRecursively()
    }
}
