// Stand-in for the agency's web service (its PHP scripts at orders.example and sales-api.example),
// which can't be had here: own code on the JDK's HTTP server, worked out from the app's calls.
// company/product/customer/route.php serve the masters in agency.json; UploadOrder5.php keeps the bills;
// agysales2.php reports them back; Validatedevices2.php is the licence server and always refuses.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder

class AgencyServer : AutoCloseable {
    private val masters = JSONObject(javaClass.getResource("/agency.json")!!.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** the uploaded bills, each as the form it was posted with */
    val bills = ArrayList<Map<String, String>>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val form = String(exchange.requestBody.readBytes()).split("&").filter { "=" in it }.associate {
                val (key, value) = it.split("=", limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val script = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".php")
            val body = answer(script, form)?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    private fun answer(script: String, form: Map<String, String>): String? = when (script) {
        "company", "product", "customer", "route" -> masters.getJSONArray(script).toString()
        "UploadOrder5" -> upload(form).toString()
        "agysales2" -> sales(form["devicecode"])
        // the licence server: every device is refused, with the device fields that the app reads left empty
        "Validatedevices2" -> result(false, "Device not registered").apply {
            listOf("cname", "cserialno", "cstatus", "cserver", "cdbname", "cusername").forEach { put(it, "") }
        }.toString()
        else -> null
    }

    private fun result(success: Boolean, message: String) = JSONObject().put("success", if (success) "1" else "0").put("message", message)

    private fun upload(form: Map<String, String>): JSONObject {
        val lines = listOf("ID", "Qty", "PurRate", "uom").map { JSONArray(form[it] ?: "[]") }
        if (lines[0].length() == 0 || lines.any { it.length() != lines[0].length() }) return result(false, "Invalid order")
        synchronized(bills) {
            bills.removeAll { it["devicecode"] == form["devicecode"] && it["billno"] == form["billno"] }
            bills.add(form)
        }
        return result(true, "Order saved")
    }

    /** each bill of the device with its amount in whole rupees: Cs lines at the rate, Pcs lines at rate / pieces per unit */
    private fun sales(device: String?): String {
        val products = masters.getJSONArray("product")
        val perUnit = (0 until products.length()).associate { products.getJSONObject(it).run { getString("nid") to getDouble("nperunit") } }
        val report = JSONArray()
        synchronized(bills) { bills.filter { it["devicecode"] == device } }.forEach { bill ->
            val (id, qty, rate, uom) = listOf("ID", "Qty", "PurRate", "uom").map { JSONArray(bill[it]) }
            val amount = (0 until id.length()).sumOf {
                qty.getDouble(it) * rate.getDouble(it) / (if (uom.getString(it) == "Cs") 1.0 else perUnit.getValue(id.getString(it)))
            }
            report.put(JSONObject().put("cname", bill["NameSelect"]).put("namount", Math.round(amount).toString())
                .put("npartyid", bill["partyid"]).put("cbillno", bill["billno"]))
        }
        return report.toString()
    }

    override fun close() = server.stop(0)
}
