/*
 * Application subclass holding one mutable string property, `AlapInwerID`, for the process's
 * lifetime.
 */
package hu.norreza.inwerclient

import android.app.Application

class InwerClient : Application() {

    var AlapInwerID: String                 = ":-O"

}
