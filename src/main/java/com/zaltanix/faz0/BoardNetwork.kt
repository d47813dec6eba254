package com.zaltanix.faz0

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL

/**
 * Sunucu baglantisini hangi agin tasiyacagini secer.
 * Kural: sunucu bir literal IPv4 ise URLConnection, link adresi alt agi
 * IP ile eslesen aga baglanir; host adi ise aktif olmayan bir Wi-Fi agina.
 * Ne bulunamazsa sistem varsayilanina duser.
 */
object BoardNetwork {

    /**
     * Stays null until init runs; networkFor then returns null, so open falls back to the system
     * default network.
     */
    @Volatile private var connectivity: ConnectivityManager? = null
    private val IPV4 = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")

    fun init(context: Context) {
        connectivity = context.applicationContext
            .getSystemService(ConnectivityManager::class.java)
    }

    /** URL'i secilen ag uzerinden acar; ag bulunamazsa sistem varsayilani. */
    fun open(url: String): HttpURLConnection {
        val u = URL(url)
        val network = networkFor(u.host)
        return (if (network != null) network.openConnection(u) else u.openConnection())
            as HttpURLConnection
    }

    @Suppress("DEPRECATION") // allNetworks
    internal fun networkFor(host: String): Network? {
        val cm = connectivity ?: return null
        val sunucuIp = literalIpv4(host)
        if (sunucuIp == null) {
            val varsayilan = cm.activeNetwork
            // Host names go to the first Wi-Fi network that is not the active one; with none, null
            // means the system default.
            return cm.allNetworks.firstOrNull { n ->
                n != varsayilan && cm.getNetworkCapabilities(n)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }
        for (n in cm.allNetworks) {
            val lp = cm.getLinkProperties(n) ?: continue
            val ayni = lp.linkAddresses.any { la ->
                val a = la.address
                a is Inet4Address && ayniAltAg(a, sunucuIp, la.prefixLength)
            }
            // The first network with any IPv4 link address in the server's subnet wins.
            if (ayni) return n
        }
        return null // eslesen ag yok: sistem varsayilanina dusulur
    }

    private fun literalIpv4(host: String): Inet4Address? {
        // Only dotted literals reach getByName, so a host name never triggers a DNS lookup here.
        if (!IPV4.matches(host)) return null
        return InetAddress.getByName(host) as? Inet4Address
    }

    internal fun ayniAltAg(a: Inet4Address, b: Inet4Address, prefix: Int): Boolean {
        // Kotlin shl uses only the low 5 bits of the count, so prefix 0 would shift by 32, act as
        // a shift by 0 and match nothing.
        if (prefix !in 1..32) return false
        val maske = if (prefix == 32) -1 else (-1 shl (32 - prefix))
        return intOf(a) and maske == intOf(b) and maske
    }

    private fun intOf(a: Inet4Address): Int {
        var v = 0
        for (b in a.address) {
            // Bytes are signed; without the mask, 192 (byte -64) would smear ones over the higher
            // bits.
            v = (v shl 8) or (b.toInt() and 0xFF)
        }
        return v
    }
}
