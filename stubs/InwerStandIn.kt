// Stand-in for the Inwer server and its pairing service (mod=parosito), for tests and the start
// command. It is NOT the real Inwer server: it answers the XML the app speaks (JOBS.md) from the
// data file inwer-standin.xml and keeps its tickets and its event log in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * One HTTP server on 127.0.0.1 that answers both `?mod=parosito` and `?mod=myportal` requests.
 * Usage: `val s = InwerStandIn().start(); s.url; s.parositoKodok; s.stop()`.
 */
class InwerStandIn(private val port: Int = 0) {
    private val xpath = XPathFactory.newInstance().newXPath()
    private val adat: Element = betoltAdat()
    private val inwerNev = adat.szoveg("inwer_nev")

    /** The pairing codes of the data file; each one pairs a device. */
    val parositoKodok: List<String> = adat.lista("parositokodok/kod").map { it.textContent.trim() }

    private var cim: String? = null

    /** "http://127.0.0.1:<port>/", the address the app stores; available after [start]. */
    val url: String get() = cim ?: error("InwerStandIn is not started")

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val zar = Any() // guards jegyek, naplo and the data DOM while a request is answered
    private val jegyek = HashMap<String, Jegy>()
    private val naplo = ArrayDeque<Bejegyzes>() // newest first

    private class Jegy(var eszkoznev: String? = null) // null: issued, not yet confirmed
    private class Bejegyzes(val idopont: String, val nev: String, val szoveg: String)
    private class Hiba(val kod: String, uzenet: String) : Exception(uzenet)

    @Synchronized
    fun start(): InwerStandIn {
        check(server == null) { "InwerStandIn is already started" }
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "inwer-standin").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { kezel(it) }
            setExecutor(p)
            start()
            cim = "http://127.0.0.1:${address.port}/"
        }
        pool = p
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    // ---- HTTP ----

    private fun kezel(ex: HttpExchange) {
        try {
            if (ex.requestURI.path != "/") {
                kuld(ex, "text/plain; charset=UTF-8", "Inwer myPortal (stand-in)\n".toByteArray())
            } else {
                val torzs = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val valasz = synchronized(zar) { feldolgoz(ex.requestURI.rawQuery, torzs) }
                kuld(ex, "text/xml; charset=UTF-8", valasz.bajtok())
            }
        } finally {
            ex.close()
        }
    }

    private fun kuld(ex: HttpExchange, tipus: String, tartalom: ByteArray) {
        ex.responseHeaders.set("Content-Type", tipus)
        ex.sendResponseHeaders(200, tartalom.size.toLong())
        ex.responseBody.write(tartalom)
    }

    private fun mezok(s: String?): Map<String, String> =
        s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val p = it.split('=', limit = 2)
            URLDecoder.decode(p[0], Charsets.UTF_8) to URLDecoder.decode(p.getOrElse(1) { "" }, Charsets.UTF_8)
        }

    // ---- Requests ----

    private fun feldolgoz(lekerdezes: String?, torzs: String): Document {
        var ki = "ismeretlen eszköz"
        var tipus = "?"
        return try {
            val mod = mezok(lekerdezes)["mod"]
            val keres = try {
                builder().parse(InputSource(mezok(torzs)["XMLDoc"]!!.reader())).documentElement
            } catch (e: Exception) {
                throw Hiba("4", "A kérés nem értelmezhető: hiányzó vagy hibás XMLDoc")
            }
            if (keres.tagName != "uzenet" || !keres.hasAttribute("tipus")) throw Hiba("4", "A kérés nem uzenet, vagy nincs tipusa")
            tipus = keres.getAttribute("tipus")
            ki = if (mod == "parosito") "párosító" else jegyek[keres.szoveg("jegy")]?.eszkoznev ?: ki
            when (mod) {
                "parosito" -> if (tipus == "eszkozHostLekeres") hostLekeres(keres) else throw Hiba("3", "Ismeretlen kéréstípus: $tipus")
                "myportal" -> myportal(tipus, keres)
                else -> throw Hiba("5", "Ismeretlen modul: ${mod ?: "(nincs)"}")
            }
        } catch (e: Exception) {
            val h = e as? Hiba ?: Hiba("9", "Belső hiba: $e")
            naplozz(ki, "Elutasított kérés ($tipus): ${h.message}")
            valasz("hiba") { it.elem("hibakod", h.kod); it.elem("hibauzenet", h.message) }
        }
    }

    private fun parositoKod(k: Element): String =
        k.szoveg("parositokod").also { if (it !in parositoKodok) throw Hiba("1", "Ismeretlen párosító kód: $it") }

    private fun hostLekeres(k: Element): Document {
        val kod = parositoKod(k)
        naplozz("párosító", "Kiszolgáló címe kiadva a(z) $kod kódra")
        return valasz("valaszInwerHost") { it.elem("host_url", url) }
    }

    /** The device name of a confirmed ticket, or a hiba. */
    private fun eszkoz(k: Element): String =
        jegyek[k.szoveg("jegy")]?.eszkoznev ?: throw Hiba("2", "Érvénytelen jegy: a kiszolgáló nem adta ki vagy nem nyugtázták")

    private fun datum(k: Element): LocalDate = try {
        LocalDate.parse(k.szoveg("datum"))
    } catch (e: DateTimeParseException) {
        throw Hiba("6", "Hibás dátum: ${k.szoveg("datum")}")
    }

    private fun myportal(tipus: String, k: Element): Document = when (tipus) {
        "eszkozTarsitas" -> {
            val kod = parositoKod(k)
            val jegy = UUID.randomUUID().toString()
            jegyek[jegy] = Jegy()
            naplozz("ismeretlen eszköz", "Jegy kiadva a(z) $kod kódra: $jegy")
            valasz("valaszJegy") { it.elem("jegy", jegy) }
        }
        "jegyNyugtaz" -> {
            val jegy = k.szoveg("jegy")
            val j = jegyek[jegy] ?: throw Hiba("2", "Érvénytelen jegy: a kiszolgáló nem adta ki")
            val nev = k.szoveg("eszkoznev").ifEmpty { "névtelen eszköz" }
            j.eszkoznev = nev
            naplozz(nev, "Eszköz társítva, jegy nyugtázva: $jegy")
            valasz("sikeresTarsitas") { it.elem("jegy", jegy); it.elem("inwer_nev", inwerNev) }
        }
        "appFunkciok" -> {
            naplozz(eszkoz(k), "Menü lekérve")
            valasz("rspAppFunkciok") { it.masol(adat.lista("menu")[0]) }
        }
        "napiKiallasok" -> {
            val nev = eszkoz(k)
            val nap = datum(k)
            val kiallasok = napKiallasai(nap)
            naplozz(nev, "Napi kiállások lekérve: $nap (${kiallasok.size} kiállás)")
            valasz("rspNapiKiallasokRiport") {
                val riport = it.elem("riport")
                riport.masol(adat.lista("css")[0])
                val lista = riport.elem("kiallasok")
                kiallasok.forEach { ka -> lista.kiallas(ka, nap) }
            }
        }
        "jarmuvezetoBeosztasSajat" -> {
            val nev = eszkoz(k)
            val nap = datum(k)
            val kiallasok = napKiallasai(nap)
            naplozz(nev, "Saját beosztás lekérve: $nap (${kiallasok.size} kiállás)")
            valasz("rspJarmuvezetoBeosztasSajat") {
                val riport = it.elem("riport")
                kiallasok.forEach { ka -> riport.kiallas(ka, nap) }
                riport.elem("html_out", kiallasok.joinToString("\n") { ka -> html(ka) })
            }
        }
        "esemenynaplo" -> {
            naplozz(eszkoz(k), "Eseménynapló lekérve")
            valasz("rspEsemenynaplo") {
                val n = it.elem("naplo")
                naplo.forEach { b ->
                    n.elem("bejegyzes").apply { elem("idopont", b.idopont); elem("nev", b.nev); elem("szoveg", b.szoveg) }
                }
            }
        }
        "kezbesitendoCsomagok" -> {
            val csomagok = adat.lista("kezbesito")[0]
            naplozz(eszkoz(k), "Kézbesítendő csomagok lekérve (${csomagok.lista("csomag").size} csomag)")
            valasz("rspKezbesito") { it.masol(csomagok) }
        }
        else -> throw Hiba("3", "Ismeretlen kéréstípus: $tipus")
    }

    // ---- Departures ----

    /** The data file's departures on [nap], by time; their nap attribute is the offset from today. */
    private fun napKiallasai(nap: LocalDate): List<Element> {
        val eltolas = ChronoUnit.DAYS.between(LocalDate.now(), nap).toString()
        return adat.lista("kiallasok/kiallas").filter { it.getAttribute("nap") == eltolas }.sortedBy { it.getAttribute("ido") }
    }

    /** Copies a departure under this element with ido="yyyy-MM-dd HH:mm" instead of nap and ido. */
    private fun Element.kiallas(forras: Element, nap: LocalDate) {
        val e = masol(forras)
        e.removeAttribute("nap")
        e.setAttribute("ido", "$nap ${forras.getAttribute("ido")}")
    }

    private fun html(k: Element): String {
        val tetelek = k.lista("tetel").joinToString("") { t ->
            val adatok = if (t.hasChild("rendszam")) "${t.szoveg("rendszam")}, ${t.szoveg("ferohely")} férőhely" else t.szoveg("tel")
            "<li>${TETEL_NEVEK[t.getAttribute("tipus")] ?: t.getAttribute("tipus")}: ${esc(t.szoveg("nev"))} (${esc(adatok)})</li>"
        }
        return "<div class=\"kiallas\"><h3>${k.getAttribute("ido")} ${esc(k.szoveg("helyszin"))}</h3>" +
            "<p><b>${esc(k.szoveg("program"))}</b><br>Munkaszám: ${esc(k.szoveg("munkaszam"))}, " +
            "létszám: ${esc(k.szoveg("letszam"))} fő<br>Megrendelő: ${esc(k.szoveg("megrendelo/nev"))}</p>" +
            "<p>${k.szoveg("megjegyzes").replace(LINK) { "<a href=\"${it.value}\">${it.value}</a>" }}</p>" +
            "<ul>$tetelek</ul></div>"
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // ---- Event log, XML helpers ----

    private fun naplozz(nev: String, szoveg: String) {
        naplo.addFirst(Bejegyzes(LocalDateTime.now().format(IDOPONT), nev, szoveg))
        while (naplo.size > 500) naplo.removeLast()
    }

    private fun builder(): DocumentBuilder = DocumentBuilderFactory.newInstance().apply {
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }.newDocumentBuilder()

    private fun valasz(tipus: String, tolt: (Element) -> Unit = {}): Document {
        val doc = builder().newDocument().apply { xmlStandalone = true }
        val gyoker = doc.createElement("uzenet").apply { setAttribute("tipus", tipus) }
        doc.appendChild(gyoker)
        tolt(gyoker)
        return doc
    }

    private fun Document.bajtok(): ByteArray {
        val ki = ByteArrayOutputStream()
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.ENCODING, "UTF-8") }
            .transform(DOMSource(this), StreamResult(ki))
        return ki.toByteArray()
    }

    private fun Element.elem(nev: String, szoveg: String? = null): Element =
        ownerDocument.createElement(nev).also { e -> if (szoveg != null) e.textContent = szoveg; appendChild(e) }

    private fun Element.masol(forras: Element): Element = appendChild(ownerDocument.importNode(forras, true)) as Element

    private fun Element.hasChild(nev: String) = lista(nev).isNotEmpty()

    private fun Node.szoveg(ut: String): String = xpath.evaluate(ut, this).trim()

    private fun Node.lista(ut: String): List<Element> =
        (xpath.evaluate(ut, this, XPathConstants.NODESET) as NodeList).let { nl -> (0 until nl.length).map { nl.item(it) as Element } }

    /** Loads the data from the class path, else from stubs/ under the working dir; drops comments and blank text. */
    private fun betoltAdat(): Element {
        val be = InwerStandIn::class.java.getResourceAsStream("/inwer-standin.xml")
            ?: File("stubs/inwer-standin.xml").takeIf { it.isFile }?.inputStream()
            ?: error("inwer-standin.xml is neither on the class path nor in stubs/")
        val gyoker = be.use { builder().parse(it) }.documentElement
        fun tisztit(n: Node) {
            var c = n.firstChild
            while (c != null) {
                val kov = c.nextSibling
                if (c.nodeType == Node.COMMENT_NODE || (c.nodeType == Node.TEXT_NODE && c.nodeValue.isBlank())) n.removeChild(c) else tisztit(c)
                c = kov
            }
        }
        tisztit(gyoker)
        return gyoker
    }

    private companion object {
        val LINK = Regex("https?://[^\\s<]+")
        val IDOPONT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        val TETEL_NEVEK = mapOf(
            "jarmu" to "Jármű", "berjarmu" to "Bérjármű", "gepjarmuvezeto" to "Járművezető",
            "kisero" to "Kísérő", "idegenvezeto" to "Idegenvezető",
        )
    }
}
