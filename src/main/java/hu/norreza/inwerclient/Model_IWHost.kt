/*
 * Holds read-only strings: an id, a name and a host URL.
 */
package hu.norreza.inwerclient

class Model_IWHost(iwId: String, iwNev: String, iwHostUrl: String)  {

     val iwId: String  = iwId
     val iwNev: String = iwNev
     val iwHostUrl: String = iwHostUrl
}
