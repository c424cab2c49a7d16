package fr.quatania.sos.network

import java.net.Inet4Address
import java.net.InetAddress

import okhttp3.Dns

class SosDns internal constructor() : Dns {
    // For the SOS host, prefer IPv4 addresses and fall back to every resolved address.
    override fun lookup(hostname: String): List<InetAddress> {
        val resolved = Dns.SYSTEM.lookup(hostname)
        // Any other host gets the system resolver's answer unchanged.
        if (!hostname.equals("sos-center.example", ignoreCase = true)) return resolved
        // ifEmpty keeps an IPv6-only answer usable instead of returning no addresses.
        return resolved.filterIsInstance<Inet4Address>().ifEmpty { resolved }
    }
}
