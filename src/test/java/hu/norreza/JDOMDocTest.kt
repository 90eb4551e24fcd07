/*
 * Checks JDOMDoc through its public calls: asXML writes a document built by addNode with or
 * without the XML declaration, and a failed loadXML keeps the previously loaded document readable
 * by XPath.
 */
package hu.norreza

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class JDOMDocTest {

    @Test
    fun aKeresAttributumaiEsSzovegeAKimenetbenADeklaracioKapcsoloval() {
        val keres = JDOMDoc()
        keres.addNode("/", "uzenet", mapOf("tipus" to "appFunkciok", "ido" to "2026-01-02 03:04:05"))
        keres.addNode("/uzenet", "jegy", iText = "a<b")
        // Attributes are expected in name order, ido before tipus, though the map lists tipus
        // first.
        val torzs = """<uzenet ido="2026-01-02 03:04:05" tipus="appFunkciok"><jegy>a&lt;b</jegy></uzenet>"""

        val teljes = keres.asXML()
        assertTrue(teljes, teljes.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""))
        assertTrue(teljes, teljes.endsWith("?>$torzs"))
        keres.kimenetMellozXmlDeklaracio = "yes"
        assertEquals(torzs, keres.asXML())
    }

    @Test
    fun hibasXmlMegtartjaAzElozoDokumentumot() {
        val doc = JDOMDoc()
        assertTrue(doc.loadXML("<uzenet tipus=\"rspKezbesito\"><csomag>1</csomag><csomag>2</csomag></uzenet>"))

        assertFalse(doc.loadXML("Inwer myPortal"))
        assertEquals("rspKezbesito", doc.getText("/uzenet/@tipus"))
        assertEquals(2, doc.getNodeList("/uzenet/csomag").length)
        assertEquals("2", doc.getNodeByXP("/uzenet/csomag[2]").textContent)
        // strUnescape undoes one level only: &amp;lt; becomes &lt;.
        assertEquals("&lt;", doc.strUnescape("&amp;lt;"))
    }
}
