package gal.citius.dataawaredeclarealigner.log

import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.deckfour.xes.model.XTrace

/**
 * Streaming XES reader that returns a [Flow] of traces instead of materializing
 * the entire log in memory.
 */
class XesStreamingReader {

    companion object {
        /**
         * Import a XES stream as a Flow of RawTrace objects.
         *
         * @param readerIn The InputStream to read the XES log from.
         * @param capacity Capacity passed on to the streaming parser.
         * @return Flow of RawTrace<Event, EventAttribute<*, *>>
         */
        fun import(readerIn: InputStream, capacity: Int = 0): Flow<RawTrace<Event, EventAttribute<*, *>>> {
            // Each trace is converted lazily as the flow is collected.
            return read(readerIn, capacity).map { XesAdapter.from(it) }
        }

        /**
         * Read a XES stream as a Flow of XTrace objects.
         *
         * @param readerIn The InputStream to read the XES log from.
         * @param capacity Capacity passed on to the streaming parser.
         * @return Flow of XTrace
         */
        fun read(readerIn: InputStream, capacity: Int = 0): Flow<XTrace> {
            // Handle gzip detection
            val reader: InputStream = if (readerIn is BufferedInputStream) {
                readerIn
            } else {
                // Buffering supplies the mark/reset support the gzip check relies on.
                BufferedInputStream(readerIn)
            }

            if (reader.markSupported()) {
                // The mark covers both peeked bytes, so reset rewinds to the start and the parser
                // sees the whole stream.
                reader.mark(2)
                val b0 = reader.read()
                val b1 = reader.read()
                reader.reset()

                // The first two bytes 1F 8B are the gzip magic number. A stream shorter than two
                // bytes reads -1 and falls through to plain XML parsing.
                if (b0 == 0x1F && b1 == 0x8B) {
                    return StreamingXesXmlParser().parseStreaming(GZIPInputStream(reader), capacity)
                }
            }

            return StreamingXesXmlParser().parseStreaming(reader, capacity)
        }
    }
}
