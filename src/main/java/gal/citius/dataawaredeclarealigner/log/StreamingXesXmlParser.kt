package gal.citius.dataawaredeclarealigner.log

import java.io.InputStream
import java.net.URI
import java.util.concurrent.Executors
import javax.xml.parsers.SAXParserFactory
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.onFailure
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import org.deckfour.xes.extension.XExtension
import org.deckfour.xes.extension.XExtensionManager
import org.deckfour.xes.`in`.XesXmlParser
import org.deckfour.xes.model.XTrace
import org.xml.sax.Attributes

internal class StreamingXesXmlParser: XesXmlParser() {
    /**
     * Each trace is emitted once the parser has moved past it. With the default capacity of 0, the
     * parser thread blocks until the collector takes each trace.
     */
    fun parseStreaming(reader: InputStream, capacity: Int = 0): Flow<XTrace> {
        val channel = Channel<XTrace>(capacity)

        val streamingXmlHandler = object : XesXmlHandler() {
            private var lastTrace: XTrace? = null

            override fun startElement(
                uri: String?, localName: String?, qName: String?,
                attributes: Attributes?
            ) {
                var skipExtension = false

                // First off all: Check if this is not an extension element.
                if (qName == "extension") {
                    var extension: XExtension? = null

                    // Get extension URI
                    var uriString = attributes?.getValue("uri")

                    if (uriString != null) {
                        // We have a URI: Resolve it.
                        extension = XExtensionManager.instance().getByUri(URI.create(uriString))
                    } else {
                        // We have no URI: Check if there is a prefix
                        val prefixString = attributes?.getValue("prefix")
                        if (prefixString != null) {
                            extension =
                                XExtensionManager.instance().getByPrefix(prefixString)
                        }
                    }

                    if (extension == null) {
                        // Could not resolve extension. Ignore it.
                        skipExtension = true
                    }
                }

                if (!skipExtension) {
                    super.startElement(uri, localName, qName, attributes)
                }
            }

            override fun endElement(uri: String?, localName: String?, qName: String?) {
                super.endElement(uri, localName, qName)

                // A trace counts as complete only when the current trace's concept:name differs
                // from the one seen at the previous element end. Consecutive traces need distinct
                // names.
                if (lastTrace != null) {
                    // If there was a trace that is not the current one, the last one was fully loaded.
                    if (trace?.attributes?.get("concept:name") != lastTrace!!.attributes.get("concept:name")) {
                        // A send failure is thrown out of parse, and the catch below closes the
                        // channel with it.
                        channel.trySendBlocking(lastTrace!!).onFailure { throw it!! }

                        // Remove every trace from the log, since they are already processed
                        log.clear()
                    }
                }
                lastTrace = trace
            }
        }

        // use SAX parser to parse the XML file (more efficient):
        val factory = SAXParserFactory.newInstance()
        // The FileHandler will deal with namespaces itself...
        factory.isNamespaceAware = false
        // Do not resolve external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        // External entities and DTDs are never fetched.
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val parser = factory.newSAXParser()

        // TODO Handle cancellation
        val executor = Executors.newSingleThreadExecutor()
        executor.submit (Runnable {
            try {
                parser.parse(reader, streamingXmlHandler)
            } catch (e: Exception) {
                // Closing with the exception makes the collector's flow fail with it.
                channel.close(e)
            } finally {
                // On normal completion this close ends the flow. Shutting the executor down ends
                // its thread.
                if (!channel.isClosedForSend) channel.close()
                executor.shutdown()
            }
        })

        // consumeAsFlow can be collected only once.
        return channel.consumeAsFlow()
    }
}
