/*
 * Runs a web front end for the command-line program: a Javalin server serves bundled static pages,
 * a websocket endpoint runs command lines through a fresh Main, and an upload endpoint stores
 * files for each client. A client is keyed by its remote address, or by the last X-Forwarded-For
 * entry when trustProxy is set. That one key names the session folder under workDir, the client's
 * entry in cmdRates and the upload path. onConnect creates the folder that commands and uploads
 * then resolve files in, and onClose deletes it and cancels the session's coroutine scope. Output
 * returns as JSON "out" messages and failures as JSON "error" messages.
 */
package gal.citius.dataawaredeclarealigner.cli.web

import com.github.ajalt.clikt.command.SuspendingCliktCommand
import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.validate
import com.github.ajalt.clikt.parameters.types.double
import com.github.ajalt.clikt.parameters.types.file
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parsers.CommandLineParser
import com.github.ajalt.clikt.parsers.flatten

import gal.citius.dataawaredeclarealigner.cli.Main
import gal.citius.dataawaredeclarealigner.util.misc.replaceLast

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.javalin.Javalin
import io.javalin.http.HttpResponseException
import io.javalin.http.staticfiles.Location
import io.javalin.websocket.WsContext

import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.eclipse.jetty.websocket.api.CloseStatus

import kotlin.reflect.full.memberProperties

/**
 * Subcommand whose options configure the server that run starts.
 */
@Suppress("UnusedPrivateProperty")
class Web : SuspendingCliktCommand() {
    val logger: KLogger = KotlinLogging.logger {}
    val port by option(help = "Port to listen on").int().default(7070).validate { require(it in 1..65535) { "Port must be between 1 and 65535" } }
    val host by option(help = "Host to bind to").default("0.0.0.0")
    /**
     * Normalizes to one leading and one trailing slash, e.g. "app" or "/app/" become "/app/" and
     * "/" becomes "/"; the default "" is not converted and stays empty.
     */
    val basePath by option(help = "Base path for the web interface. Useful for reverse proxies and \"hidden\" services").convert { "/${it.trim('/')}/".replace("//", "/") }.default("")
    val trustProxy by option(help = "Trust the X-Forwarded-For header (its last entry, the one the proxy adds)").flag()
    val workDir by option(help = "Working directory for managing remote session files").file(mustExist = false, canBeFile = false, canBeDir = true, canBeSymlink = false).default(File(".data-aware-declare-aligner-web-cli-uploads"))
    /**
     * Bytes allowed for the whole session folder, checked per uploaded file against the folder's
     * current total; the default is 100 MiB.
     */
    val sessionSizeLimit by option(help = "Maximum size of files uploaded to a session").int().default(100 * 1024 * 1024).validate { require(it > 0) { "Size limit must be positive" } }
    /**
     * Commands allowed per window of cmdRateLimitTime milliseconds, counted per remote address.
     */
    val cmdRateLimit by option(help = "Maximum number of commands per bucket").int().default(10).validate { require(it > 0) { "Rate limit must be positive" } }
    val cmdRateLimitTime by option(help = "Time in milliseconds for the rate limit bucket").int().default(60000)
    /**
     * Fraction of the window shared out as command timeouts; see the timeout calculation below.
     */
    val maxTimePercentagePerUser by option(help = "Maximum percentage of time a user can use").double().default(0.9).validate { require(it in 0.0..1.0) { "Time percentage must be between 0 and 1" } }
    val anyCors by option(help = "Allow CORS from any origin").flag("--no-any-cors", default = false)
    val devLogging by option(help = "Enable development logging").flag("--no-dev-logging", default = false)

    /**
     * workDir is wiped on start so folders from an earlier run cannot block new sessions, whose
     * mkdirs would otherwise return false.
     */
    override suspend fun run() {
        workDir.deleteRecursively()
        workDir.mkdirs()

        val mainCmd = with(Main) { mainCmd }
        // Throws IllegalStateException when mainCmd has web set, the flag the websocket handler
        // sets on every Main it creates.
        check(!mainCmd.web) { "Web command cannot be used from the web interface" }

        // the websocket handlers run on several server threads at once
        val sessionOwner = ConcurrentHashMap<String, Boolean>()
        // Per address, a pair of (commands in window, window start in ms); entries are never
        // removed, so a reconnect keeps its count.
        val cmdRates = ConcurrentHashMap<String, Pair<Long, Long>>()
        // the client's address (host() would be the Host header, the same for every client); behind
        // a proxy, the last X-Forwarded-For entry, the one the proxy added (the client writes the others)
        val remoteAddrOf: (String?, String) -> String = { forwardedFor, clientAddr ->
            if (trustProxy) forwardedFor?.substringAfterLast(',')?.trim() ?: clientAddr else clientAddr
        }
        // hostAddress gives the bare textual IP, without the brackets Jetty puts around IPv6 in
        // ctx.ip().
        val clientAddr: WsContext.() -> String = { (session.remoteAddress as InetSocketAddress).address.hostAddress }
        val getRemoteAddr: WsContext.() -> String = { remoteAddrOf(header("X-Forwarded-For"), this.clientAddr()) }
        Javalin.create { config ->
            config.staticFiles.add {
                // Resolves to "gal/citius/dataawaredeclarealigner/cli/web/dist" on the classpath.
                it.directory = Web::class.java.packageName.replace('.','/') + "/dist"
                it.location = Location.CLASSPATH
                // Drops the trailing slash, e.g. "/app/" is served at "/app".
                it.hostedPath = basePath.replaceLast("/", "")
                it.precompress = true
            }
            if (anyCors) {
                config.bundledPlugins.enableCors { cors ->
                    cors.addRule {
                        it.anyHost()
                    }
                }
            }
            if (devLogging) {
                config.bundledPlugins.enableDevLogging()
            }
        }.get(basePath) { ctx ->
            ctx.redirect("index.html")
        }.ws("${basePath}api/repl") { ws ->
            val coroutineScopes = ConcurrentHashMap<String, CoroutineScope>()

            // Only one live session per address: mkdirs returns false when the folder already
            // exists, so a second tab from the same address is rejected until the first closes.
            ws.onConnect { ctx ->
                val remoteAddr = ctx.getRemoteAddr()
                // the session folder must be a folder of its own right inside the work directory
                val sessionFolder = workDir.resolve(remoteAddr)
                // The canonical check rejects addresses that would resolve outside workDir or into
                // a nested folder.
                if (sessionFolder.canonicalFile.parentFile == workDir.canonicalFile && sessionFolder.mkdirs()) {
                    // The address itself is the session id the client later puts in the upload
                    // URL.
                    ctx.send(Json.encodeToString(mapOf("sessionId" to remoteAddr)))
                    ctx.enableAutomaticPings(5, TimeUnit.SECONDS)
                    // Marks only websocket sessions that created a folder, so onClose of a
                    // rejected duplicate does not delete the owner's folder.
                    sessionOwner[ctx.sessionId()] = true
                    coroutineScopes[ctx.sessionId()] = CoroutineScope(Dispatchers.Default)
                    cmdRates.putIfAbsent(remoteAddr, Pair(0, System.currentTimeMillis()))
                } else {
                    val errMsg = "Session already exists for $remoteAddr (try again later)"
                    ctx.send(Json.encodeToString(mapOf("error" to errMsg)))
                    // 4000 lies in the 4000–4999 range RFC 6455 leaves to applications.
                    ctx.closeSession(CloseStatus(4000, errMsg))
                }
            }

            ws.onMessage { ctx ->
                val remoteAddr = ctx.getRemoteAddr()
                val command = ctx.message()
                // Empty messages return before the rate check, so they cost nothing.
                if (command.isEmpty()) {
                    return@onMessage
                }

                // The entry exists because onConnect put it for this address.
                val (count, last) = cmdRates[remoteAddr]!!
                val now = System.currentTimeMillis()
                // Fixed window: with limit 10 and 60000 ms, the first message after the window
                // expires resets to (1, now), messages 2 to 10 inside it increment, and the 11th
                // is refused.
                if (now - last > cmdRateLimitTime) {
                    cmdRates[remoteAddr] = Pair(1, now)
                } else if (count >= cmdRateLimit) {
                    val errMsg = "Too many commands in a short time, please wait"
                    ctx.send(Json.encodeToString(mapOf("error" to errMsg)))
                    return@onMessage
                } else {
                    cmdRates[remoteAddr] = Pair(count + 1, last)
                }

                // run the command in the session's coroutine scope
                coroutineScopes[ctx.sessionId()]?.launch {
                    // Output of the command streams back to this client through LogToWs.
                    var newCmd = Main(LogToWs(ctx))

                    try {
                        // parse the command; paths that exist in the session folder must stay inside it
                        val sessionFolder = workDir.resolve(remoteAddr)
                        // A token naming an existing entry in the session folder becomes its full
                        // path, e.g. "log.xes" becomes workDir/addr/log.xes; nonexistent tokens
                        // such as options pass unchanged, and existing paths escaping the folder,
                        // such as "../x", abort the command.
                        var cmd = shellLikeSplit(command).map {
                            val pathCandidate = sessionFolder.resolve(it)
                            if (!pathCandidate.exists()) {
                                it
                            } else if (pathCandidate.canonicalFile.startsWith(sessionFolder.canonicalFile)) {
                                pathCandidate.path
                            } else {
                                throw IllegalArgumentException("Invalid path: $it")
                            }
                        }
                        logger.info { "Running command: $cmd" }

                        // run the command
                        newCmd.web = true
                        // Parses into an invocation tree without running anything yet.
                        var result = CommandLineParser.parse(newCmd, cmd)
                        // Walks the chain of first subcommands from the root downwards.
                        val invokedCmds = generateSequence(result.invocation) { it.subcommandInvocations.firstOrNull() }

                        // commands with a timeout get their share of the rate limit bucket time (in seconds);
                        // the option is added before the command line is parsed again, so that it applies
                        if (invokedCmds.any { inv -> inv.command::class.memberProperties.find { prop -> prop.name == "timeout" } != null }) {
                            // With the defaults, 60000 * 0.9 / 10 / 1000 = 5.4 seconds per
                            // command.
                            val timeout = cmdRateLimitTime * maxTimePercentagePerUser / cmdRateLimit / 1000
                            logger.info { "Setting cmd timeout to $timeout" }
                            cmd = cmd + "--timeout=$timeout"
                            // A fresh Main is built because the first one already holds values
                            // from the earlier parse.
                            newCmd = Main(LogToWs(ctx)).also { it.web = true }
                            result = CommandLineParser.parse(newCmd, cmd)
                        }

                        // flatten yields the invocations from the outermost command inward; use
                        // closes the sequence after they have run.
                        result.invocation.flatten().use {
                            it.forEach { inv ->
                                inv.command.run()
                            }
                        }
                    } catch (e: CliktError) {
                        // Usage errors are rendered with newCmd's help formatter; IOException on
                        // send is swallowed because the client may have gone.
                        try {
                            ctx.send(Json.encodeToString(mapOf("error" to newCmd.getFormattedHelp(e))))
                        } catch (_: IOException) {
                        }
                    } catch (e: Exception) {
                        // Any other failure is reported as class name and message.
                        try {
                            ctx.send(Json.encodeToString(mapOf("error" to "${e::class.simpleName}: ${e.message}")))
                        } catch (_: IOException) {
                        }
                    }
                }
            }

            ws.onClose { ctx ->
                // delete the session when the connection is closed
                val remoteAddr = ctx.getRemoteAddr()
                val closeStatus = ctx.closeStatus()
                logger.info { "Closing session for $remoteAddr, with status=$closeStatus" }
                // Only the owning session deletes the folder; cancelling its scope cancels
                // commands still running.
                if (sessionOwner.getOrDefault(ctx.sessionId(), false)) {
                    workDir.resolve(remoteAddr).deleteRecursively()
                    coroutineScopes[ctx.sessionId()]?.cancel()
                }
            }
        }.post("${basePath}api/upload/{session}") { ctx ->
            val sessionId = ctx.pathParam("session")
            // only the session's own client uploads to it (Jetty writes an IPv6 address in brackets)
            if (sessionId != remoteAddrOf(ctx.header("X-Forwarded-For"), ctx.ip().removeSurrounding("[", "]"))) {
                // Refused unless the session in the path equals the caller's address, worked out
                // the same way as for the websocket.
                throw HttpResponseException(403, "Not your session")
            }
            val sessionFolder = workDir.resolve(sessionId)

            // Current size of everything already in the folder, so the limit spans all uploads of
            // the session.
            var usedSpace = sessionFolder.walk().map { it.length() }.sum()
            val response = mutableListOf<Map<String, String>>()
            for (uploadedFile in ctx.uploadedFiles()) {
                // Checked per file before writing: with 100 MiB limit, 90 used, and files of 5 and
                // 8 MiB, the first is written (95) and the second fails with 400, leaving the
                // first in place.
                if (usedSpace + uploadedFile.size() > sessionSizeLimit) {
                    throw HttpResponseException(400, "Session size limit exceeded")
                }

                val file = sessionFolder.resolve(uploadedFile.filename())
                // keep uploads inside the session folder
                val sessionRoot = sessionFolder.canonicalFile
                // Canonical paths resolve "..", and File.startsWith compares whole path segments,
                // so "/w/a" is not taken as inside "/w/ab".
                if (!sessionRoot.startsWith(workDir.canonicalFile) || !file.canonicalFile.startsWith(sessionRoot)) {
                    throw HttpResponseException(400, "Invalid filename")
                }
                logger.info { "Uploading file of size ${uploadedFile.size()} to $file (remaining: ${sessionSizeLimit - usedSpace})" }
                uploadedFile.contentAndClose {
                    // A file with an existing name is overwritten.
                    file.outputStream().use { out -> it.copyTo(out) }
                }
                usedSpace += uploadedFile.size()
                response.add(mapOf("filename" to file.name))
            }
            // Replies with the stored names in upload order.
            ctx.json(Json.encodeToString(response))
        }.start(host, port)

        // Removes all session folders when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread {
            workDir.deleteRecursively()
        })
    }

    /**
     * Split the command line into a list of arguments
     * Works like a shell split, but follows some JSON escaping rules
     */
    internal fun shellLikeSplit(command: String): List<String> {
        // Backslash escapes the next character, quotes toggle quoting and are dropped, and spaces
        // outside quotes split; e.g. `run "my log.xes" a\tb` gives ["run", "my log.xes",
        // "a<TAB>b"].
        val parts = mutableListOf<String>()
        var current = StringBuilder()
        var inQuote = false
        var escaped = false

        for (c in command) {
            if (escaped) {
                // Handle escape sequences based on JSON specification
                when (c) {
                    'b' -> current.append('\b')
                    'f' -> current.append('\u000C')
                    'n' -> current.append('\n')
                    'r' -> current.append('\r')
                    't' -> current.append('\t')
                    else -> current.append(c)
                }
                escaped = false
            } else if (c == '\\') {
                // A backslash at the very end is dropped, since no character follows it.
                escaped = true
            } else if (c == '"') {
                // Quotes may open mid-token: ab"c d" yields "abc d"; an unclosed quote keeps the
                // rest as one token.
                inQuote = !inQuote
            } else if (c == ' ' && !inQuote) {
                // Each space splits, so "a  b" gives ["a", "", "b"].
                parts.add(current.toString())
                current = StringBuilder()
            } else {
                current.append(c)
            }
        }
        // Always adds the last part, so empty input gives [""] and a trailing space gives a
        // trailing empty argument.
        parts.add(current.toString())
        return parts
    }

    /**
     * Every append sends its own JSON "out" message with no buffering, so a single-char append is
     * one websocket frame.
     */
    private data class LogToWs(val ctx: WsContext) : Appendable {
        override fun append(csq: CharSequence?): Appendable? {
            ctx.send(Json.encodeToString(mapOf("out" to csq.toString())))
            return this
        }

        override fun append(csq: CharSequence?, start: Int, end: Int): Appendable? {
            // A null csq becomes the text "null" via Kotlin's nullable toString before the [start,
            // end) slice.
            ctx.send(Json.encodeToString(mapOf("out" to csq.toString().substring(start, end))))
            return this
        }

        override fun append(c: Char): Appendable? {
            ctx.send(Json.encodeToString(mapOf("out" to c.toString())))
            return this
        }

    }
}
