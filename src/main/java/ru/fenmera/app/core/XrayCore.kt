/*
 * Carries every libXray request through one JSON envelope. invoke builds the versioned request,
 * parses the reply into Response and turns any Throwable into a failed Response, so test, run,
 * stop, state and version never throw. state and version reduce any failure to a fixed default.
 * The DNS and dialer helpers call LibXray directly and only log failures.
 */
package ru.fenmera.app.core

import android.util.Log
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

/**
 * Мост к Xray-core через libXray.
 *
 * Протокол libXray:
 *  - Request/Response — JSON-СТРОКИ:
 *      запрос:  {"apiVersion":2, "method":"...", "payload":{...}}
 *      ответ : {"success":bool, "data":<данные>, "error":"<текст>"}
 *  - payload `runXray` и `testXray` несёт конфиг под ключом `xrayJson`.
 *  - Исключение при вызове превращается в ответ с success=false.
 */
object XrayCore {

    private const val TAG = "XrayCore"
    private const val API_VERSION = 2

    data class Response(val success: Boolean, val data: String?, val error: String)

    /**
     * A null payload becomes an empty object. data keeps the reply's data field as JSON text via
     * toString, which state and version parse again.
     */
    private fun invoke(method: String, payload: JSONObject? = null): Response {
        val request = JSONObject().apply {
            put("apiVersion", API_VERSION)
            put("method", method)
            put("payload", payload ?: JSONObject())
        }.toString()

        return try {
            val raw = LibXray.invoke(request)
            val json = JSONObject(raw)
            Response(
                success = json.optBoolean("success", false),
                data = json.opt("data")?.toString(),
                error = json.optString("error", ""),
            )
        } catch (t: Throwable) {
            Log.e(TAG, "invoke($method) threw", t)
            // A Throwable without a message is reported as native_error.
            Response(false, null, t.message ?: "native_error")
        }
    }

    /** Проверка конфига ядром. */
    fun test(configJson: String): Response =
        invoke("testXray", JSONObject().put("xrayJson", configJson))

    fun run(configJson: String): Response =
        invoke("runXray", JSONObject().put("xrayJson", configJson))

    fun stop(): Response = invoke("stopXray")

    /**
     * Returns false when the call fails, data is missing, or data is not a JSON object; a JSON
     * null data becomes the text null, which fails to parse.
     */
    fun state(): Boolean {
        val r = invoke("getXrayState")
        val data = r.data ?: return false
        if (!r.success) return false
        return runCatching { JSONObject(data).optBoolean("running", false) }
            .getOrDefault(false)
    }

    /**
     * Falls back to unknown on the same failures as state, and also when the version key is
     * absent.
     */
    fun version(): String {
        val r = invoke("xrayVersion")
        val data = r.data ?: return "unknown"
        if (!r.success) return "unknown"
        return runCatching { JSONObject(data).optString("version", "unknown") }
            .getOrDefault("unknown")
    }

    // ── Хелперы DNS/контроллера: ошибки только логируются ──

    /** Передаёт ядру DialerController и DNS-сервер. */
    fun setDns(controller: DialerController, server: String) {
        runCatching { LibXray.setDNS(controller, server) }
            .onFailure { Log.w(TAG, "setDNS failed", it) }
    }

    fun resetDns() {
        runCatching { LibXray.resetDNS() }.onFailure { Log.w(TAG, "resetDNS failed", it) }
    }

    fun registerDialerController(controller: DialerController) {
        runCatching { LibXray.registerDialerController(controller) }
            .onFailure { Log.w(TAG, "registerDialerController failed", it) }
    }

}
