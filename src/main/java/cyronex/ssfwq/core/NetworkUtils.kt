/*
 * Returns the first non-loopback IPv4 address of an up, non-loopback interface, in the order the
 * system enumerates them; any exception becomes null.
 */
package cyronex.ssfwq.core

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object NetworkUtils {
    /** 取一个本机非回环 IPv4 地址；取不到或出错时返回 null。 */
    fun localIpv4(): String? = runCatching {
        // If the system reports no interfaces, the result is null.
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
        Collections.list(interfaces)
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { !it.isLoopbackAddress }
            ?.hostAddress
    }.getOrNull()
}
