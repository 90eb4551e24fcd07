/*
 * Holds one DOM document and reads or builds it with XPath. Elements are added under a parent that
 * an XPath expression finds. The whole document can be written out as a string, or replaced by
 * parsing a string. All query methods read whatever `doc` holds at call time, so after a
 * successful `loadXML` they see the parsed document. `addNode` reuses the shared `xpth`, while the
 * read methods make a fresh XPath object per call. `asXML` reads the two output flags only when it
 * runs, so set them before calling it.
 */
package hu.norreza

import java.io.StringReader
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * Holds one DOM Document and queries it with XPath. The constructor starts it as an empty document
 * of the given XML version.
 */
class JDOMDoc(verzio: String = "1.0", kodolas: String = "UTF-8") {

    /**
     * Set to a new empty document in `init`, and replaced as a whole by each successful `loadXML`.
     */
    lateinit var doc: Document
    var xpf: XPathFactory? = null
    var xpth: XPath? = null

    init {
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()

        doc         = builder.newDocument()
        doc.xmlVersion = verzio
        xpf         = XPathFactory.newInstance()
        xpth        = xpf!!.newXPath()

    }

    /**
     * Evaluates `iXPstr` against `doc` to find the parent, builds the element, then appends it and
     * returns the appended element. If the expression matches nothing, the cast to `Node` fails
     * and throws. Example: `addNode("/", "uzenet", ...)` appends the root element to the document
     * node, and a later `addNode("/uzenet", "jegy", ...)` finds that root. A document holds only
     * one element child, so a second call with "/" makes DOM throw.
     */
    fun addNode(iXPstr: String, iNodeName: String, iAttrs: Map<String,String>? = null, iText: String? = null ) : Node {
        val xNode = xpth!!.evaluate(iXPstr, doc, XPathConstants.NODE) as Node
        val jNode = doc.createElement(iNodeName)
        if( iAttrs != null ) {
            for( (key,value) in iAttrs ) {
                jNode.setAttribute(key,value)
            }
        }
        // With a null `iText`, the element stays empty. Otherwise it gets one text child after its
        // attributes.
        if( iText != null )
            jNode.appendChild(doc.createTextNode(iText))
        return xNode.appendChild(jNode)
    }

    /**
     * Serializes the entire document through an identity transformer into an in-memory string.
     */
    fun asXML(): String {
        val domSource = DOMSource(doc)
        val writer = StringWriter()
        val result = StreamResult(writer)
        val tf = TransformerFactory.newInstance()
        val transformer = tf.newTransformer()

        with( transformer ) {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, kimenetMellozXmlDeklaracio)
            setOutputProperty(OutputKeys.INDENT, kimenetXmlBehuzassal)
            // The indent width only has an effect when `kimenetXmlBehuzassal` is "yes".
            setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4")
            transform(domSource, result)
        }
        return writer.buffer.toString()
    }

    /**
     * Values are passed as transformer output properties ("yes"/"no"). With the defaults, the XML
     * declaration is written and no indentation is added.
     */
    var kimenetMellozXmlDeklaracio: String   = "no"
    var kimenetXmlBehuzassal: String         = "no"

    /**
     * Parses with a fresh builder. On success it replaces `doc` and returns true. On any exception
     * it returns false and keeps the previous document unchanged, which is empty for a new
     * instance.
     */
    fun loadXML(xmlStr: String): Boolean {
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()

        val source = InputSource(StringReader(xmlStr))

        try {
            doc = builder.parse(source)
            return true
        } catch (e: Exception) { return false }

    }

    /**
     * Returns every match in document order. An expression that matches nothing gives an empty
     * list with length 0.
     */
    fun getNodeList(iXPstr: String): NodeList {
        return xpf!!.newXPath().evaluate(iXPstr, doc, XPathConstants.NODESET) as NodeList
    }

    /**
     * Gives the first match in document order. No match yields null, and the cast then throws.
     */
    fun getNodeByXP(iXPstr: String): Node {
        return xpf!!.newXPath().evaluate(iXPstr, doc, XPathConstants.NODE) as Node
    }

    /**
     * Returns the XPath string value of the expression. A node-set gives its first node's text,
     * and no match gives "" rather than null. Numeric expressions come back formatted: `sum()`
     * over ferohely values 49 and 20 returns "69", and over no nodes returns "0".
     */
    fun getText(iXPstr: String): String? {
        val xpath = xpf!!.newXPath()
        return xpath.evaluate(iXPstr, doc)
    }

    /**
     * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    fun strUnescape(iStr: String): String {
        return iStr.replace("&lt;","<")
                    .replace("&quot;", "\"")
                    .replace("&#39;","'")
                    .replace("&gt;",">")
                    .replace("&amp;","&")
    }


    /**
     * Visits items 0 to length-1 through `item(i)`. As a member extension it is usable only inside
     * this class.
     */
    fun NodeList.forEach(action: (Node) -> Unit) {
        (0 until length)
            .asSequence()
            .map { item(it) }
            .forEach { action(it) }
    }

}
