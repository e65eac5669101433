/*
 * Holds one network interface's IP, MAC, type and name for the device report.
 */
package unnamed

class NetworkAddress(val ip: String, val mac: String, val type: String, val name: String)
