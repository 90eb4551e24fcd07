/*
 * Holds the read-only values of one row for ListaAdapter_BusTravel_NapiKiallas; ferohely and
 * letszam stay strings and are parsed there.
 */
package hu.norreza.inwerclient

class Model_BusTravel_NapiKiallas(ido: String, helyszin: String, ferohely: String, letszam: String, munkaszam: String, ugyfel: String, megjegyzes: String, szeparator: Boolean) {

    val ido = ido
    val helyszin = helyszin
    val ferohely = ferohely
    val letszam = letszam
    val munkaszam = munkaszam
    val ugyfel = ugyfel
    val megjegyzes = megjegyzes
    val szeparator = szeparator
}
