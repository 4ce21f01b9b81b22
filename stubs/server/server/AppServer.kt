// Stand-in for the app's server: a MockWebServer on 127.0.0.1 answering the app's Api from State.
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.net.InetAddress
import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A member made through the register call: its id and session token. */
data class Account(val id: Int, val token: String)

object AppServer {
    private val gson = GsonBuilder().serializeNulls().create()
    private val server = MockWebServer()
    private var base: String? = null
    private var state = State { base ?: "http://127.0.0.1/" }
    private var routes = Routes(state)

    /** Starts the server once and returns its base URL, e.g. "http://127.0.0.1:PORT/". */
    @Synchronized
    fun start(): String {
        base?.let { return it }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = serve(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/".also { base = it }
    }

    /** Forgets every member, session, chat, notification, notice, question and payment. */
    @Synchronized
    fun reset() {
        state = State { base ?: "http://127.0.0.1/" }
        routes = Routes(state)
    }

    /**
     * Runs one call through the same handlers as HTTP (path like "/users/2/rating", form fields
     * for POST/PATCH, query for GET) and returns the status with the JSON body.
     */
    @Synchronized
    fun call(
        method: String, path: String, token: String? = null,
        form: Map<String, String> = emptyMap(), query: Map<String, String> = emptyMap()
    ): Pair<Int, String> {
        val (code, value) = routes.handle(Req(method, path, token, form, query))
        return code to gson.toJson(value)
    }

    /**
     * Signs a member up with the fields SignupPresenter sends (email, password, name, nickname,
     * birth, location, gender, phone, phoneCode). Without a phoneCode it first asks for one the
     * way accountValidate does. Throws ApiError when the server refuses.
     */
    @Synchronized
    fun register(fields: Map<String, String>): Account {
        val f = fields.toMutableMap()
        if ("phoneCode" !in f) {
            routes.sendCode(f["phone"].orEmpty())
            f["phoneCode"] = phoneCode(f["phone"].orEmpty()).orEmpty()
        }
        val user = routes.register(f) as Map<*, *>
        return Account(user["id"] as Int, user["access_token"] as String)
    }

    /** Logs in as the app does and returns the new session token. Throws ApiError when refused. */
    @Synchronized
    fun login(email: String, password: String): String {
        val (code, body) = call("POST", "/session/", form = mapOf("email" to email, "password" to password))
        val json = JsonParser().parse(body).asJsonObject
        if (code != 200) throw ApiError(code, json["name"].asString, json["data"].asString)
        return json["access_token"].asString
    }

    /** The operator's review: the member shows in the lounge and gets a join-accept notification. */
    @Synchronized
    fun approve(userId: Int) {
        val m = state.member(userId)
        m.isApproved = true
        m.isLoungeApproved = true
        m.isApprovalWaiting = false
        m.isApproveDenied = false
        m.approvedSeq = state.nextId()
        state.notify(m, if (m.gender == 0) "joinAcceptMan" else "joinAccept", "가입 승인", "가입이 승인되었습니다.")
    }

    /** The operator's review refusing the member, who gets a joinDeny notification. */
    @Synchronized
    fun deny(userId: Int) {
        val m = state.member(userId)
        m.isApproved = false
        m.isLoungeApproved = false
        m.isApprovalWaiting = false
        m.isApproveDenied = true
        state.notify(m, "joinDeny", "가입 거절", "프로필을 다시 작성해 주세요.")
    }

    /** The last verification code sent to [phone] (digits only or formatted), or null. */
    @Synchronized
    fun phoneCode(phone: String): String? = state.codes[phone.filter { it.isDigit() }]

    /** The last text "sent" to [phone]: a code, a found email or a temporary password. */
    @Synchronized
    fun sms(phone: String): String? = state.sms[phone.filter { it.isDigit() }]

    /** Adds a notice ("notice") or FAQ entry ("qna"); returns its id. */
    @Synchronized
    fun addNotice(category: String, title: String, body: String): Int =
        Notice(state.nextId(), category, title, body).also { state.notices += it }.id

    @Synchronized
    fun setTos(text: String) { state.tos = text }

    @Synchronized
    fun setPrivacy(text: String) { state.privacy = text }

    /** Answers a member's question; the asker gets a questionAnswer notification. */
    @Synchronized
    fun answerQuestion(questionId: Int, title: String, body: String) {
        val q = state.questions.firstOrNull { it.id == questionId } ?: fail(404, "NotFound", "문의를 찾을 수 없습니다.")
        q.answeredAt = now()
        q.answerTitle = title
        q.answerBody = body
        state.notify(q.user, "questionAnswer", "문의 답변", "문의하신 내용에 답변이 등록되었습니다.", question = q)
    }

    @Synchronized
    private fun serve(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        if (request.method == "GET" && path.startsWith("/photos/")) {
            val bytes = state.photoBytes[path.removePrefix("/photos/")] ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes))
        }
        val type = request.getHeader("Content-Type").orEmpty()
        val body = request.body.readByteArray()
        val form = if (type.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, Charsets.UTF_8)) else emptyMap()
        val files = if (type.startsWith("multipart/")) parseMultipart(type, body) else emptyMap()
        val query = url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
            ?: request.getHeader("token")
        val (code, value) = routes.handle(Req(request.method ?: "GET", path, token, form, query, files))
        return MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(value))
    }

    private fun parseForm(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    /** The parts of a multipart body by their form name (the app sends its photo as "photos"). */
    private fun parseMultipart(type: String, body: ByteArray): Map<String, ByteArray> {
        val delimiter = "--" + type.substringAfter("boundary=").substringBefore(";").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val parts = mutableMapOf<String, ByteArray>()
        var i = text.indexOf(delimiter)
        while (i >= 0) {
            val start = i + delimiter.length
            val end = text.indexOf("\r\n$delimiter", start)
            if (end < 0) break
            val part = text.substring(start, end)
            val headerEnd = part.indexOf("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, maxOf(headerEnd, 0)))?.groupValues?.get(1)
            if (headerEnd >= 0 && name != null) parts[name] = part.substring(headerEnd + 4).toByteArray(Charsets.ISO_8859_1)
            i = end + 2
        }
        return parts
    }
}
