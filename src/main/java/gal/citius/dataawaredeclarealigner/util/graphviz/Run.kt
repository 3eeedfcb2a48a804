package gal.citius.dataawaredeclarealigner.util.graphviz

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Summary of the installed version of Graphviz, or null if it can't be obtained.
 */
fun graphvizVersion(): String? {
    try {
        val process = ProcessBuilder("dot", "-V").start()
        // dot -V prints its version summary on stderr, not stdout, so that is the stream read.
        val version = process.errorStream.bufferedReader().readText().trim()
        process.waitFor()
        return version
    } catch (e: Exception) {
        return null
    }
}

/**
 * Executes the Graphviz program received in the `graphviz` argument and returns the resulting SVG.
 * The `isActive` argument is to be used for terminating a running process upon cancellation.
 */
suspend fun runGraphvizToSvg(
    graphviz: String,
    unflatten: Int? = null,
    formatter: String = ":cairo",
    isActive: suspend () -> Boolean = { coroutineContext.isActive }
): String {
    val graphvizPreprocessed = 
        if (unflatten == null) graphviz else {
            val unflattenProcess = ProcessBuilder(
                "unflatten",
                "-l", unflatten.toString()
            )
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            // The unflatten output becomes dot's input; a non-zero exit throws before dot starts.
            graphvizProcessIO(graphviz, isActive)(unflattenProcess)
        }
    
    // Graphviz dot process and its I/O
    val dotProcess = ProcessBuilder(
        "dot", "-Tsvg$formatter",
        "-Gdpi=500")
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val svg = graphvizProcessIO(graphvizPreprocessed, isActive)(dotProcess)

    // Collapse the process output into a single line
    return svg.replace("\\s+".toRegex(), " ") + "\n"
}

/**
 * Every step waits on the process, so it must be called from a coroutine.
 */
private fun graphvizProcessIO(graphviz: String, isActiveCheck: suspend () -> Boolean): suspend (Process) -> String {
    return { process: Process ->
        /*   Process I/O steps:
             1. The process input is written as a single blocking statement and then closed.
             2. The process output is read in a separate coroutine on the IO dispatcher.
             3. Wait for the process to finish if it did not finish already.
             4. Force kill the process if it was cancelled at any time during runtime.
             5. Return the captured process output if it finishes with exit code 0. */

        // 1. Write the graphviz input
        process.outputStream.use { it.write(graphviz.encodeToByteArray()) }
        coroutineScope {
            // Output is drained in parallel with the polling loop, so a full output pipe cannot
            // stall the process while it is polled.
            val resultReader = async(Dispatchers.IO) {
                // 2. Read the graphviz result
                process.inputStream.bufferedReader().readText()
            }

            // 3. Wait for the process to finish
            try {
                delay(100L) // Wait for the process to potentially finish fast
                while (process.isAlive) {
                    // 4. Forcibly terminate it if it was cancelled
                    if (!isActiveCheck()) process.destroyForcibly()
                    delay(100L)
                }
            } catch (e: CancellationException) {
                // A cancelled delay throws before the check above runs; killing the process also
                // ends the reader, which the scope waits for
                process.destroyForcibly()
                throw e
            }
            // The loop guarantees the process has exited here, so exitValue does not throw.
            if (process.exitValue() != 0) {
                throw IllegalStateException("The graphviz process failed with exit code ${process.exitValue()}")
            }

            // 5. Return the result if the process succeeded.
            resultReader.await()
        }
    }
}
