/*
 * Holds one log row's formatted time, user name and text.
 */
package hu.norreza.inwerclient.esemenynaplo

class Model_Bejegyzes(public val idopont: String, public val nev: String, public val szoveg: String)
