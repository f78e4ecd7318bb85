// Stand-in for the app's server (the six PHP endpoints under /app_comersan/conexionesapp/), which
// can't be had here: a JVM HTTP server on a local port that keeps the accounts in memory, seeded from
// stubs/backend/accounts.json, and answers with the shapes of the app's own data classes.
package com.sytalio.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.sytalio.app.data.AddPointsResponse
import com.sytalio.app.data.Award
import com.sytalio.app.data.BasicResponse
import com.sytalio.app.data.Error
import com.sytalio.app.data.InfoApp
import com.sytalio.app.data.InfoDataResponse
import com.sytalio.app.data.LoginResponse
import com.sytalio.app.data.Purchase
import com.sytalio.app.data.UpdatePassRequest
import com.sytalio.app.data.User
import com.sytalio.app.data.UserRequest
import com.sytalio.app.data.service.ComersanService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendStub(dataFile: File = File("stubs/backend/accounts.json")) {

    class Account(
        val code: String, val name: String?, val lastName: String?, val phone: String?,
        val email: String, var pass: String, var points: Int = 0, val isCompany: Boolean = false,
        val physicalCard: Boolean = false, var award: Award? = null)

    class AwardLevel(val id: String, val name: String, val description: String, val points: Int)

    class Data(val info: InfoApp, val awards: List<AwardLevel>, val accounts: List<Account>)

    private val gson = Gson()
    val data: Data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val accounts = data.accounts.toMutableList()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext(ComersanService.CONNECTIONS_APP + "/") { exchange ->
            val body = exchange.requestBody.reader().readText()
            val answer = synchronized(this) {
                answer(exchange.requestURI.path.substringAfterLast('/'), body)
            }
            val bytes = gson.toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun account(email: String) = accounts.first { it.email == email }

    private fun answer(endpoint: String, body: String): Any? = when (endpoint) {
        "logIn_a2.php" -> logIn(gson.fromJson(body, UserRequest::class.java))
        "registro.php" -> register(gson.fromJson(body, User::class.java))
        "modificar_pass.php" -> updatePass(gson.fromJson(body, UpdatePassRequest::class.java))
        "restablecer_pass.php" -> recoverPass(gson.fromJson(body, UserRequest::class.java))
        "add_points2.php" -> addPoints(gson.fromJson(body, Purchase::class.java))
        "setting_a.php" -> InfoDataResponse(1, result = data.info)
        else -> null
    }

    /** A pending award goes out with this login and is then cleared. */
    private fun logIn(request: UserRequest): Any {
        val account = accounts.find { it.email.equals(request.email, true) && it.pass == request.pass }
            ?: return refusal(1, "El email o la contraseña no son correctos")
        val user = with(account) { User(code, name, lastName, phone, email, null, points, null, isCompany, award) }
        account.award = null
        return LoginResponse(1, user)
    }

    private fun register(user: User): Any {
        val email = user.email ?: ""
        if (accounts.any { it.email.equals(email, true) }) {
            return refusal(2, "Ya hay una cuenta con ese email")
        }
        accounts += Account("CLI%04d".format(accounts.size + 1), user.name, user.lastName, user.phone, email, user.pass ?: "")
        return BasicResponse(1)
    }

    private fun updatePass(request: UpdatePassRequest): Any {
        val account = accounts.find { it.code == request.code && it.pass == request.pass }
            ?: return refusal(3, "La contraseña actual no es correcta")
        account.pass = request.passNew
        return BasicResponse(1)
    }

    private fun recoverPass(request: UserRequest): Any =
        if (accounts.any { it.email.equals(request.email, true) }) BasicResponse(1)
        else refusal(4, "No hay ninguna cuenta con ese email")

    /**
     * One point for each whole unit of the amount; a negative amount takes points away, down to 0.
     * The award of the highest level that the new total first reaches goes out and stays pending.
     */
    private fun addPoints(purchase: Purchase): Any {
        accounts.find { it.code == purchase.codeCompany && it.isCompany }
            ?: return refusal(5, "Solo una cuenta de empresa puede sumar puntos")
        val client = accounts.find { it.code == purchase.codeClient && !it.isCompany }
            ?: return refusal(6, "El código leído no es de ningún cliente")
        val added = purchase.total.replace(',', '.').toDoubleOrNull()?.toInt()
            ?: return refusal(7, "El importe no es válido")
        val before = client.points
        client.points = (before + added).coerceAtLeast(0)
        val award = data.awards.filter { it.points in before + 1..client.points }
            .maxByOrNull { it.points }?.let { Award(it.id, it.name, it.description) }
        if (award != null) client.award = award
        return AddPointsResponse(
            status = 1, clientName = "${client.name} ${client.lastName}", totalPoints = client.points,
            addedPoints = added, physicalCard = client.physicalCard, award = award)
    }

    private fun refusal(code: Int, message: String) = BasicResponse(0, Error(code, message))
}
