package hu.norreza.inwerclient.bustravel

/**
 * These keys are file-private, so only this file can use them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
