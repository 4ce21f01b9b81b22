// Stand-in for the app's server: one handler per endpoint of the app's Retrofit Api.
package server

import com.google.gson.JsonParser
import kotlin.random.Random

/** One call as the handlers see it; [params] holds the path's {id}. */
class Req(
    val method: String,
    val path: String,
    val token: String?,
    val form: Map<String, String> = emptyMap(),
    val query: Map<String, String> = emptyMap(),
    val files: Map<String, ByteArray> = emptyMap(),
    var params: Map<String, String> = emptyMap()
) {
    val id: Int get() = params.getValue("id").toInt()
    fun field(name: String): String = form[name]?.trim().orEmpty()
}

private class Route(val method: String, pattern: String, val handler: (Req) -> Any) {
    val parts = pattern.split("/").filter { it.isNotEmpty() }

    fun match(method: String, path: String): Map<String, String>? {
        val segs = path.split("/").filter { it.isNotEmpty() }
        if (method != this.method || segs.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, s) in parts.zip(segs)) {
            if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
        }
        return params
    }
}

private val NAMED_KINDS = setOf("talk", "again", "accept", "contact", "charm")

private fun digits(phone: String?) = phone.orEmpty().filter { it.isDigit() }

class Routes(private val s: State) {

    private val routes = listOf(
        Route("POST", "/session/register") { register(it.form) },
        Route("POST", "/session/email") { checkEmail(it) },
        Route("POST", "/session") { login(it) },
        // Ending a session that is already gone is no error: the app logs out right after deleteUser.
        Route("DELETE", "/session") { s.sessions.remove(it.token); ok() },
        Route("POST", "/session/find/email") { findEmail(it) },
        Route("POST", "/session/find/password") { findPassword(it) },
        Route("PATCH", "/session/password") { changePassword(it) },
        Route("POST", "/session/phone") { sendCode(it.field("phone")) },
        Route("POST", "/session/phoneCode") { checkCode(it) },
        Route("POST", "/session/fcm") { s.session(it.token).fcm = it.field("fcm"); ok() },
        Route("GET", "/user") { r -> me(r).let { s.userJson(it, it, r.token) } },
        Route("PATCH", "/user") { patchMe(it) },
        Route("DELETE", "/user") { deleteMe(it) },
        Route("POST", "/user/photos") { addPhoto(it) },
        Route("PUT", "/user/photos/{id}") { replacePhoto(it) },
        Route("DELETE", "/user/photos/{id}") { deletePhoto(it) },
        Route("GET", "/user/questions") { r -> s.questions.filter { it.user.id == me(r).id }.reversed().map(s::questionJson) },
        Route("GET", "/user/chats") { chatList(it) },
        Route("GET", "/user/chats/{id}") { r ->
            val m = me(r)
            s.chatOf(m, s.member(r.id))?.let { s.chatJson(it, m) } ?: fail(404, "NotFound", "대화 내역이 없습니다.")
        },
        Route("GET", "/user/payments") { r ->
            val m = me(r)
            s.payments.filter { it.userId == m.id }.reversed().take(r.query["limit"]?.toInt() ?: 100).map(s::paymentJson)
        },
        Route("GET", "/user/moreGirlList") { moreGirls(it) },
        Route("GET", "/user/lounge/today") { r -> me(r).let { m -> s.today(m).map { s.userJson(it, m) } } },
        Route("GET", "/user/lounge/users") { loungeOld(it) },
        Route("GET", "/payment/check") { checkMoreCard(it) },
        Route("POST", "/payments/test") { payment(it) },
        Route("GET", "/users/{id}") { profile(it) },
        Route("POST", "/users/{id}/followers") { pray(it) },
        Route("POST", "/users/{id}/rating") { rate(it) },
        Route("POST", "/users/{id}/chats") { requestChat(it) },
        Route("POST", "/users/{id}/chats/test") { requestChat(it) },
        Route("DELETE", "/users/{id}/chats") { deleteChat(it) },
        Route("POST", "/users/{id}/chatPush") { chatPush(it) },
        Route("GET", "/users/{id}/contacts/test") { getContact(it) },
        Route("POST", "/users/{id}/contacts/test") { buyContact(it) },
        Route("POST", "/users/{id}/reports") { r -> me(r).let { m -> s.reports[m.id to other(r, m).id] = r.field("reason") }; ok() },
        Route("POST", "/questions") { postQuestion(it) },
        Route("GET", "/tos/tos") { mapOf("body" to s.tos) },
        Route("GET", "/tos/privacy") { mapOf("body" to s.privacy) },
        Route("GET", "/notices") { r ->
            val category = r.query["category"] ?: "notice"
            s.notices.filter { it.category == category }.reversed().map(s::noticeJson)
        },
        Route("GET", "/notices/{id}") { r ->
            s.notices.firstOrNull { it.id == r.id }?.let(s::noticeJson) ?: fail(404, "NotFound", "공지사항을 찾을 수 없습니다.")
        },
        Route("GET", "/notifications") { r -> me(r).let { m -> s.notes.filter { it.to == m.id }.reversed().map(s::noteJson) } },
        Route("DELETE", "/notifications/{id}") { r ->
            val m = me(r)
            val n = s.notes.firstOrNull { it.id == r.id && it.to == m.id } ?: fail(404, "NotFound", "알림을 찾을 수 없습니다.")
            s.notes.remove(n)
            s.noteJson(n)
        }
    )

    /** Runs the call and gives the HTTP status with the value to send as JSON. */
    fun handle(r: Req): Pair<Int, Any> = try {
        val (route, params) = routes.firstNotNullOfOrNull { route -> route.match(r.method, r.path)?.let { route to it } }
            ?: fail(404, "NotFound", "요청하신 주소를 찾을 수 없습니다.")
        r.params = params
        200 to route.handler(r)
    } catch (e: ApiError) {
        e.code to mapOf("name" to e.kind, "data" to e.message)
    } catch (e: NumberFormatException) {
        400 to mapOf("name" to "BadRequest", "data" to "잘못된 요청입니다.")
    }

    private fun ok() = emptyMap<String, Any>()

    private fun me(r: Req) = s.session(r.token)

    private fun other(r: Req, m: Member): Member {
        val o = s.member(r.id)
        if (o.id == m.id) fail(400, "BadRequest", "자기 자신에게는 할 수 없습니다.")
        return o
    }

    private fun nick(m: Member) = m.nickname

    // ----- sessions

    fun register(f: Map<String, String>): Any {
        val email = f["email"]?.trim().orEmpty()
        val nickname = f["nickname"]?.trim().orEmpty()
        val phone = digits(f["phone"])
        if (email.isEmpty() || f["password"].isNullOrEmpty() || nickname.isEmpty() || phone.isEmpty())
            fail(400, "BadRequest", "필수 항목을 입력해주세요.")
        if (s.members.values.any { it.email == email }) fail(409, "Conflict", "이미 가입된 이메일입니다.")
        if (s.members.values.any { it.nickname == nickname }) fail(409, "Conflict", "이미 사용중인 닉네임입니다.")
        if (phone in s.withdrawn) fail(403, "Forbidden", "최근 탈퇴한 휴대폰 번호입니다.")
        if (s.members.values.any { it.phone == phone }) fail(409, "Conflict", "이미 가입된 휴대폰 번호입니다.")
        if (phone !in s.verified && (s.codes[phone] == null || s.codes[phone] != f["phoneCode"]?.trim()))
            fail(400, "BadRequest", "휴대폰 인증을 완료해주세요.")
        val m = Member(
            s.nextId(), email, f.getValue("password"), f["name"].orEmpty(), nickname,
            f["birth"]?.takeIf { it.isNotBlank() }?.let(::birthDate), f["location"]?.toIntOrNull(), f["gender"]?.toIntOrNull() ?: 0, phone
        )
        s.members[m.id] = m
        s.verified.remove(phone)
        s.codes.remove(phone)
        return s.userJson(m, m, s.newSession(m))
    }

    private fun checkEmail(r: Req): Any {
        if (s.members.values.any { it.email == r.field("email") }) fail(409, "Conflict", "이미 가입된 이메일입니다.")
        return ok()
    }

    private fun login(r: Req): Any {
        val m = s.members.values.firstOrNull { it.email == r.field("email") }
            ?: fail(404, "NotFound", "가입되지 않은 이메일입니다.")
        if (m.password != r.form["password"]) fail(401, "Unauthorized", "비밀번호가 일치하지 않습니다.")
        return s.userJson(m, m, s.newSession(m))
    }

    fun sendCode(rawPhone: String): Any {
        val phone = digits(rawPhone)
        if (phone.isEmpty()) fail(400, "BadRequest", "휴대폰 번호를 입력해주세요.")
        if (phone in s.withdrawn) fail(403, "Forbidden", "최근 탈퇴한 휴대폰 번호입니다.")
        if (s.members.values.any { it.phone == phone }) fail(409, "Conflict", "이미 가입된 휴대폰 번호입니다.")
        val code = "%06d".format(Random.nextInt(1_000_000))
        s.codes[phone] = code
        s.verified.remove(phone)
        s.sendSms(phone, code)
        return ok()
    }

    private fun checkCode(r: Req): Any {
        val phone = digits(r.form["phone"])
        if (s.codes[phone] == null || s.codes[phone] != r.field("phoneCode"))
            fail(400, "BadRequest", "인증번호가 일치하지 않습니다.")
        s.verified += phone
        return ok()
    }

    private fun findEmail(r: Req): Any {
        val phone = digits(r.form["phone"])
        val m = s.members.values.firstOrNull { it.phone == phone } ?: fail(404, "NotFound", "가입된 정보가 없습니다.")
        s.sendSms(phone, m.email)
        return ok()
    }

    private fun findPassword(r: Req): Any {
        val phone = digits(r.form["phone"])
        val m = s.members.values.firstOrNull { it.phone == phone && it.email == r.field("email") }
            ?: fail(404, "NotFound", "가입된 정보가 없습니다.")
        m.password = newKey().take(8)
        s.sendSms(phone, m.password)
        return ok()
    }

    private fun changePassword(r: Req): Any {
        val m = me(r)
        if (m.password != r.form["password"]) fail(400, "BadRequest", "현재 비밀번호가 일치하지 않습니다.")
        if (r.form["newPassword"].isNullOrEmpty()) fail(400, "BadRequest", "새 비밀번호를 입력해주세요.")
        m.password = r.form.getValue("newPassword")
        return ok()
    }

    private fun deleteMe(r: Req): Any {
        val m = me(r)
        s.members.remove(m.id)
        s.sessions.values.removeAll { it == m.id }
        s.chats.values.removeAll { it.has(m) }
        s.notes.removeAll { it.to == m.id }
        s.withdrawn += m.phone
        return ok()
    }

    // ----- profile and photos

    private fun patchMe(r: Req): Any {
        val m = me(r)
        val f = r.form
        f["photoPrimary"]?.let { slot ->
            val i = slot.toInt()
            if (i !in m.photos.indices) fail(404, "NotFound", "사진을 찾을 수 없습니다.")
            m.photos.add(0, m.photos.removeAt(i))
            return s.photosJson(m)
        }
        f["updatePush"]?.let { m.updatePush = it.toBoolean() }
        f["nickname"]?.trim()?.takeIf { it.isNotEmpty() && it != m.nickname }?.let { name ->
            if (s.members.values.any { it.nickname == name }) fail(409, "Conflict", "이미 사용중인 닉네임입니다.")
            m.nickname = name
        }
        val profileKeys = listOf("attended", "location", "personality", "bloodtype", "height", "cigarette", "alcohol")
        if (profileKeys.any { it in f }) {
            f["attended"]?.let { m.attended = it.trim() }
            f["location"]?.let { m.location = it.toInt() }
            f["personality"]?.let { m.personality = it.toInt() }
            f["bloodtype"]?.let { m.bloodtype = it.toInt() }
            f["height"]?.let { m.height = it.toInt() }
            f["cigarette"]?.let { m.cigarette = it.toInt() }
            f["alcohol"]?.let { m.alcohol = it.toInt() }
            s.markUpdated(m)
        }
        return s.userJson(m, m)
    }

    private fun storePhoto(r: Req): String {
        val bytes = r.files["photos"] ?: fail(400, "BadRequest", "사진 파일이 없습니다.")
        val name = "${s.nextId()}.jpg"
        s.photoBytes[name] = bytes
        return s.baseUrl() + "photos/" + name
    }

    private fun addPhoto(r: Req): Any {
        val m = me(r)
        if (m.photos.size >= State.MAX_PHOTOS) fail(400, "BadRequest", "사진은 최대 5장까지 등록가능합니다.")
        m.photos += storePhoto(r)
        s.markUpdated(m)
        return s.photosJson(m)
    }

    private fun replacePhoto(r: Req): Any {
        val m = me(r)
        if (r.id !in m.photos.indices) fail(404, "NotFound", "사진을 찾을 수 없습니다.")
        m.photos[r.id] = storePhoto(r)
        s.markUpdated(m)
        return s.photosJson(m)
    }

    private fun deletePhoto(r: Req): Any {
        val m = me(r)
        if (r.id !in m.photos.indices) fail(404, "NotFound", "사진을 찾을 수 없습니다.")
        m.photos.removeAt(r.id)
        s.markUpdated(m)
        return s.photosJson(m)
    }

    private fun profile(r: Req): Any {
        val m = me(r)
        val o = s.member(r.id)
        if (o.id != m.id && s.visits.add(m.id to o.id))
            s.notify(o, "profileVisit", "프로필 방문", "${nick(m)}님이 회원님의 프로필을 방문하였습니다.", m)
        return s.userJson(o, m, withChat = true)
    }

    // ----- lounge

    private fun loungeOld(r: Req): Any {
        val m = me(r)
        val gender = r.query["gender"]?.toInt() ?: (1 - m.gender)
        val next = r.query["next"]?.toInt() ?: 0
        val limit = r.query["limit"]?.toInt() ?: 5
        val today = s.today(m).map { it.id }.toSet()
        val page = s.candidates(m, gender).filter { it.id !in today }.drop(next).take(limit)
        return mapOf("next" to next + page.size, "items" to page.map { s.userJson(it, m) })
    }

    private fun checkMoreCard(r: Req): Any {
        val m = me(r)
        val mode = r.query["mode"]?.toInt() ?: 0
        if (r.query["product"] == "charm" && s.candidates(m).size - s.today(m).size < mode)
            fail(409, "Conflict", "소개해 드릴 회원이 부족합니다.")
        return ok()
    }

    private fun moreGirls(r: Req): Any {
        val m = me(r)
        val mode = r.query["mode"]?.toInt() ?: 0
        if (mode <= 0) fail(400, "BadRequest", "잘못된 요청입니다.")
        if (m.charm < mode) fail(404, "ItemNotFound", "매력 달란트가 부족합니다.")
        m.charm -= mode
        m.extraToday += mode
        s.log(m, "charm", mode)
        return mapOf("count" to s.today(m).size)
    }

    // ----- actions on a member

    private fun pray(r: Req): Any {
        val m = me(r)
        val o = other(r, m)
        if (!s.prayers.add(m.id to o.id)) fail(409, "Conflict", "이미 기도해 주셨습니다.")
        s.notify(o, "follow", "기도", "${nick(m)}님이 회원님을 위해 기도해 주셨습니다.", m)
        return ok()
    }

    private fun rate(r: Req): Any {
        val m = me(r)
        val o = other(r, m)
        val score = r.field("score").toInt()
        if (score !in 1..5) fail(400, "BadRequest", "점수는 1에서 5 사이여야 합니다.")
        if ((m.id to o.id) in s.ratings) fail(409, "Conflict", "이미 하트를 주셨습니다.")
        s.ratings[m.id to o.id] = score
        s.notify(o, if (score >= 3) "getRateGood" else "getRateBad", "그리스도의 향기",
            "${nick(m)}님이 회원님에게 하트 ${score}개를 주었습니다.", m)
        return ok()
    }

    // ----- chats

    /** The first call from A to B invites (20 diamonds, plus an again card for an older member); B calling back accepts. */
    private fun requestChat(r: Req): Any {
        val m = me(r)
        val o = other(r, m)
        val c = s.chatOf(m, o)
        if (c != null && !c.expired) {
            if (c.chatKey != null) return s.chatJson(c, m)
            if (c.sender.id == m.id) fail(409, "Conflict", "이미 대화를 신청하였습니다.")
            if (m.gender == 0) {
                if (m.accept < 1) fail(404, "ItemNotFound", "수락 달란트가 부족합니다.")
                m.accept--
                s.log(m, "accept", 1, o.id)
            }
            c.chatKey = newKey()
            c.updatedAt = now()
            s.notify(o, "chatAccept", "대화 수락", "${nick(m)}님이 대화 신청을 수락하였습니다.", m, c)
            return s.chatJson(c, m)
        }
        val again = s.isOld(o, m)
        if (m.diamonds < State.CHAT_COST) fail(404, "ItemNotFound", "대화 달란트가 부족합니다.")
        if (again && m.againCard < 1) fail(404, "ItemNotFound", "어게인 달란트가 부족합니다.")
        if (c != null) s.chats.remove(c.id)
        m.diamonds -= State.CHAT_COST
        s.log(m, "chatInvite", State.CHAT_COST, o.id)
        if (again) {
            m.againCard--
            s.log(m, "againCard", 1, o.id)
        }
        val chat = ChatRoom(s.nextId(), m, o)
        s.chats[chat.id] = chat
        s.notify(o, "chatInvite", "대화 신청", "${nick(m)}님이 대화를 신청하였습니다.", m, chat)
        return s.chatJson(chat, m)
    }

    private fun chatList(r: Req): Any {
        val m = me(r)
        val byUpdate = r.query["order"] == "updatedAt"
        var list = s.chats.values.filter { it.has(m) }
            .sortedWith(compareBy<ChatRoom>({ if (byUpdate) it.updatedAt else it.createdAt }, { it.id }))
        if (!r.query["sort"].equals("ASC", ignoreCase = true)) list = list.reversed()
        val skip = r.query["skip"]?.toInt() ?: 0
        val limit = r.query["limit"]?.toInt() ?: 10
        return list.drop(skip).take(limit).map { s.chatJson(it, m) }
    }

    /** The invited member denying leaves the invite expired; any other call removes the chat. */
    private fun deleteChat(r: Req): Any {
        val m = me(r)
        val o = other(r, m)
        val c = s.chatOf(m, o) ?: fail(404, "NotFound", "대화 내역이 없습니다.")
        if (c.chatKey == null && !c.expired && c.receiver.id == m.id) {
            c.expired = true
            c.updatedAt = now()
            s.notify(o, "chatDeny", "대화 거절", "${nick(m)}님이 대화 신청을 거절하였습니다.", m, c)
        } else {
            s.chats.remove(c.id)
        }
        return ok()
    }

    private fun openChat(m: Member, o: Member): ChatRoom =
        s.chatOf(m, o)?.takeIf { it.chatKey != null } ?: fail(403, "Forbidden", "대화중인 회원이 아닙니다.")

    private fun chatPush(r: Req): Any {
        val m = me(r)
        val o = other(r, m)
        val c = openChat(m, o)
        c.updatedAt = now()
        s.notify(o, "chatCheckMessage", nick(m), r.field("message"), m, c)
        return ok()
    }

    private fun getContact(r: Req): Any {
        val m = me(r)
        val o = other(r, m)
        if ((m.id to o.id) !in s.contacts) fail(403, "Forbidden", "연락처를 구매해주세요.")
        return mapOf("phone" to o.phone)
    }

    private fun buyContact(r: Req): Any {
        val m = me(r)
        val o = other(r, m)
        openChat(m, o)
        if ((m.id to o.id) in s.contacts) return ok()
        if (m.showContact < 1) fail(404, "ItemNotFound", "연락처 달란트가 부족합니다.")
        m.showContact--
        s.contacts += m.id to o.id
        s.log(m, "showContact", 1, o.id)
        return ok()
    }

    // ----- payments and questions

    /** Credits "<count>_<kind>_talent" once per purchase token (read from the purchase JSON in data). */
    private fun payment(r: Req): Any {
        val m = me(r)
        val product = r.field("id")
        val parts = product.split("_")
        val count = parts[0].toIntOrNull()
        val kind = parts.getOrNull(1)
        if (count == null || count <= 0 || kind !in NAMED_KINDS) fail(400, "BadRequest", "알 수 없는 상품입니다.")
        val data = r.field("data")
        val token = runCatching { JsonParser().parse(data).asJsonObject.get("purchaseToken")?.asString }.getOrNull()
            ?: data.ifEmpty { fail(400, "BadRequest", "결제 정보가 없습니다.") }
        if (!s.purchaseTokens.add(token)) fail(409, "Conflict", "이미 처리된 결제입니다.")
        when (kind) {
            "talk" -> m.diamonds += count
            "again" -> m.againCard += count
            "accept" -> m.accept += count
            "contact" -> m.showContact += count
            "charm" -> m.charm += count
        }
        s.log(m, product, count, data = r.form["provider"])
        return mapOf("product" to product, "count" to count)
    }

    private fun postQuestion(r: Req): Any {
        val m = me(r)
        if (r.field("title").isEmpty() || r.field("body").isEmpty()) fail(400, "BadRequest", "제목과 내용을 입력해주세요.")
        val q = Question(s.nextId(), m, r.form["category"] ?: "question", r.field("title"), r.field("body"))
        s.questions += q
        return s.questionJson(q)
    }
}
