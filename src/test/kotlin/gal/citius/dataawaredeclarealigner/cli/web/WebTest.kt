/*
 * Starts the web command on a free local port and talks to it as its page would, over HTTP and a
 * websocket. The first websocket message carries a session id, which the upload path needs. The
 * upload must come before any command that reads the uploaded file by name. Command lines go out
 * as websocket text; the Listener gathers each reply as a JSON object in a queue the test thread
 * waits on, and awaitOut scans those replies for printed output. The checks cover the page, an
 * upload and the session size limit, a model print, an alignment, SVG rendering of DOT and the
 * time limit on a slow alignment.
 */
package gal.citius.dataawaredeclarealigner.cli.web

import com.github.ajalt.clikt.command.parse
import gal.citius.dataawaredeclarealigner.cli.Main
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WebTest {

    /** Collects every whole text message of the websocket as a JSON object. */
    private class Listener : WebSocket.Listener {
        /**
         * Filled on the HttpClient's websocket thread and drained by the test thread with timed
         * polls.
         */
        val messages = LinkedBlockingQueue<JsonObject>()
        /**
         * Holds the fragments of a message until the fragment marked last arrives.
         */
        private val partial = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            partial.append(data)
            if (last) {
                messages.add(Json.parseToJsonElement(partial.toString()).jsonObject)
                partial.clear()
            }
            // Asks for the next message; without this request the websocket delivers nothing more
            // after this one.
            webSocket.request(1)
            return null
        }

        /** Reads `out` messages until one contains [expected]; an `error` message fails the test. */
        fun awaitOut(expected: String): String {
            val seen = StringBuilder()
            while (true) {
                // Waits up to 60 s for each message; if nothing arrives in that time, the test
                // fails and reports all output seen so far.
                val msg = messages.poll(60, TimeUnit.SECONDS) ?: fail("No output containing \"$expected\" in: $seen")
                msg["error"]?.let { fail("Error message: ${it.jsonPrimitive.content}") }
                // Messages without out, such as the one carrying the session id, are skipped.
                val out = msg["out"]?.jsonPrimitive?.content ?: continue
                seen.append(out)
                if (expected in out) return out
            }
        }
    }

    @Test
    fun `web serves the page, takes an upload and runs commands over the websocket`() {
        // Port 0 lets the system pick a free port; the socket is closed again so the server can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        val workDir = createTempDirectory("web").toFile()
        // The command returns once Javalin has started; the server stops with the test JVM
        runBlocking {
            Main().parse(listOf("web", "--port", "$port", "--host", "127.0.0.1", "--work-dir", workDir.path, "--session-size-limit", "100000"))
        }
        val base = "http://127.0.0.1:$port"
        val http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()

        val page = http.send(HttpRequest.newBuilder(URI("$base/")).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, page.statusCode())
        assertContains(page.body(), "api/repl")

        val listener = Listener()
        val ws = http.newWebSocketBuilder().buildAsync(URI("ws://127.0.0.1:$port/api/repl"), listener).get(10, TimeUnit.SECONDS)
        val sessionId = assertNotNull(listener.messages.poll(10, TimeUnit.SECONDS)?.get("sessionId")).jsonPrimitive.content

        // Separates the parts of the multipart body; the body ends with the boundary followed by
        // --.
        val boundary = "----testBoundary"
        fun upload(vararg files: Pair<String, String>) = http.send(
            HttpRequest.newBuilder(URI("$base/api/upload/$sessionId"))
                .header("Content-Type", "multipart/form-data; boundary=$boundary")
                .POST(HttpRequest.BodyPublishers.ofString(files.joinToString("") { (name, content) ->
                    "--$boundary\r\nContent-Disposition: form-data; name=\"files\"; filename=\"$name\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n$content\r\n"
                } + "--$boundary--\r\n")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        val upload = upload("m.decl" to "activity A\nactivity B\nResponse[A, B] |\n")
        assertEquals(200, upload.statusCode(), upload.body())
        // The reply is a JSON array with one entry per stored file.
        assertEquals("m.decl", Json.parseToJsonElement(upload.body()).jsonArray.single().jsonObject["filename"]?.jsonPrimitive?.content)
        // Two files that each fit the session's 100 kB, but not together, are refused
        assertEquals(400, upload("a.txt" to "x".repeat(60_000), "b.txt" to "x".repeat(60_000)).statusCode())

        // The uploaded file is found by its name in the session folder
        ws.sendText("model -m m.decl print --format short", true).get(10, TimeUnit.SECONDS)
        listener.awaitOut("Response")
        // Alignments run (removing A is one unit cheaper than adding B), and DOT output comes
        // back rendered as SVG
        ws.sendText("--log-level INFO align -m m.decl -li t|A --format short", true).get(10, TimeUnit.SECONDS)
        // (A,») is the move that drops A from the trace.
        assertContains(listener.awaitOut("[t]"), "(A,»)")
        ws.sendText("model -m m.decl print --format graphviz", true).get(10, TimeUnit.SECONDS)
        assertContains(listener.awaitOut("<svg"), "</svg>")
        // An alignment that would search for minutes stops at the page's time limit (5.4 s here)
        val slowModel = "activity A\\nactivity B\\nactivity C\\nbind A: x\\nbind B: x\\nx: integer between 0 and 100\\n" +
            "ChainResponse[A, B] | A.x > 5 | | A.x < T.x |\\nChainPrecedence[B, C] |\\nAlternateResponse[C, A] |\\nAbsence2[B] |"
        // A thirteen-event trace is aligned against chained and alternating templates. The
        // interruption comes back as ordinary output, since an error message would fail awaitOut.
        ws.sendText("align -mi \"$slowModel\" -li t2|A;x=7|C|A;x=9|C|A;x=8|B;x=1|C|A;x=3|B;x=2|C|C|A;x=50|B;x=3", true).get(10, TimeUnit.SECONDS)
        listener.awaitOut("[t2] Alignment interrupted")
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS)
    }
}
