// Stand-in for libXray, the gomobile binding of the native Xray core, which no registry serves.
// It speaks the request/response JSON that XrayCore documents and checks a config the way the
// core's test would catch the faults this app can make, but opens no socket and moves no packet.
package libXray

import org.json.JSONObject

/** Called by the core for each socket it opens, so the VPN can protect it; true when protected. */
fun interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    /** The config the stand-in core runs, or null while it is stopped. */
    @Volatile var runningConfig: String? = null
        private set

    /** Takes {"apiVersion", "method", "payload"} and answers {"success", "data", "error"}. */
    @Synchronized
    fun invoke(request: String): String {
        val req = runCatching { JSONObject(request) }.getOrElse { return failure("request is not JSON") }
        val payload = req.optJSONObject("payload") ?: JSONObject()
        return when (val method = req.optString("method")) {
            "testXray" -> checkConfig(payload)?.let(::failure) ?: success(null)
            "runXray" -> checkConfig(payload)?.let(::failure) ?: run {
                // Only records the config, and getXrayState reports running from this alone; the
                // real core starts Xray here.
                runningConfig = payload.getString("xrayJson")
                success(null)
            }
            "stopXray" -> { runningConfig = null; success(null) }
            "getXrayState" -> success(JSONObject().put("running", runningConfig != null))
            "xrayVersion" -> success(JSONObject().put("version", "libXray stand-in"))
            else -> failure("unknown method: $method")
        }
    }

    /** Returns what is wrong with payload.xrayJson, or null when the core would take it. */
    private fun checkConfig(payload: JSONObject): String? {
        val config = runCatching { JSONObject(payload.getString("xrayJson")) }
            .getOrElse { return "xrayJson is not a JSON config: ${it.message}" }
        val inbounds = config.optJSONArray("inbounds")
        val outbounds = config.optJSONArray("outbounds")
        if (inbounds == null || inbounds.length() == 0) return "config has no inbounds"
        if (outbounds == null || outbounds.length() == 0) return "config has no outbounds"
        val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .firstOrNull { it.optString("tag") == "proxy" } ?: outbounds.getJSONObject(0)
        val server = proxy.optJSONObject("settings")?.optJSONArray("vnext")?.optJSONObject(0)
        if (server == null || server.optString("address").isBlank()) return "proxy outbound has no address"
        if (server.optInt("port", 0) !in 1..65535) return "proxy outbound has no valid port"
        if (server.optJSONArray("users")?.optJSONObject(0)?.optString("id").isNullOrBlank()) {
            return "proxy outbound has no user id"
        }
        val stream = proxy.optJSONObject("streamSettings")
        if (stream?.optString("security") == "reality" &&
            stream.optJSONObject("realitySettings")?.optString("publicKey").isNullOrBlank()
        ) return "REALITY settings have no publicKey"
        return null
    }

    private fun success(data: JSONObject?): String =
        JSONObject().put("success", true).put("data", data).put("error", "").toString()

    private fun failure(error: String): String =
        JSONObject().put("success", false).put("error", error).toString()

    // The stand-in opens no sockets and resolves no names, so it has no use for a dialer or a DNS
    // server: these three take them and do nothing.
    fun setDNS(controller: DialerController, server: String) {}

    fun resetDNS() {}

    fun registerDialerController(controller: DialerController) {}
}
