/*
 * One list row: an HTML fragment and whether its separator is highlighted.
 */
package hu.norreza.inwerclient.bustravel

class Model_JarmuvezetoBeosztasSajat( val iHTML: String,
                                      val szeparator: Boolean ) {


}
