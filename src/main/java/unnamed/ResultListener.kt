/*
 * Declares two callbacks: onResult receives a string, and onDone carries no data.
 */
package unnamed

interface ResultListener {

    fun onResult(result: String)

    fun onDone()
}
