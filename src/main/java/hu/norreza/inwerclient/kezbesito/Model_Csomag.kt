/*
 * Immutable holder for the five display strings of one package row.
 */
package hu.norreza.inwerclient.kezbesito

class Model_Csomag(
    val idcsomag: String,
    val idopont: String,
    val cimzettnev: String,
    val cimzettemail: String,
    val targy: String,
)
