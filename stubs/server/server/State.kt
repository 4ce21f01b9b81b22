// Stand-in for the app's server: the in-memory state every call reads and changes.
package server

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** An error answer: HTTP [code] and the body {"name": kind, "data": message}. */
class ApiError(val code: Int, val kind: String, override val message: String) : RuntimeException(message)

fun fail(code: Int, kind: String, message: String): Nothing = throw ApiError(code, kind, message)

fun now() = System.currentTimeMillis()

fun iso(time: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(time)

/** A birth date as the app sends it (Date.toString()), kept as the day it names. */
fun birthDate(text: String): LocalDate =
    ZonedDateTime.parse(text, DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)).toLocalDate()

fun newKey(): String = UUID.randomUUID().toString().replace("-", "")

class Member(
    val id: Int,
    val email: String,
    var password: String,
    val name: String,
    var nickname: String,
    val birth: LocalDate?,
    var location: Int?,
    val gender: Int,
    val phone: String
) {
    var attended: String? = null
    var personality: Int? = null
    var bloodtype: Int? = null
    var height: Int? = null
    var cigarette: Int? = null
    var alcohol: Int? = null
    val photos = mutableListOf<String>()
    var isApproved = false
    var isApproveDenied = false
    var isProfileUpdated = false
    var isLoungeApproved = false
    var isApprovalWaiting = false
    /** Order of approval; the lounge shows the most recently approved first. */
    var approvedSeq = 0
    var diamonds = 0
    var againCard = 0
    var accept = 0
    var showContact = 0
    var charm = 0
    /** Extra places in today's lounge bought with charm cards. */
    var extraToday = 0
    var updatePush = true
    var fcm: String? = null

    val hasProfile: Boolean
        get() = attended != null && location != null && personality != null && bloodtype != null &&
            height != null && cigarette != null && alcohol != null && photos.isNotEmpty()
}

class ChatRoom(val id: Int, val sender: Member, val receiver: Member) {
    var chatKey: String? = null
    var expired = false
    val createdAt = now()
    var updatedAt = createdAt
    fun has(m: Member) = sender.id == m.id || receiver.id == m.id
}

class Note(
    val id: Int, val to: Int, val type: String, val title: String, val message: String,
    val from: Member?, val chat: ChatRoom?, val question: Question?
) {
    val at = now()
}

class Notice(val id: Int, val category: String, val title: String, val body: String) {
    val at = now()
}

class Question(val id: Int, val user: Member, val category: String, val title: String, val body: String) {
    val at = now()
    var answeredAt: Long? = null
    var answerTitle: String? = null
    var answerBody: String? = null
}

class Payment(
    val id: Long, val userId: Int, val type: String, val cost: Int, val diamondsAfter: Int,
    val targetId: Int, val data: String?
) {
    val at = now()
}

/** Everything the server knows. One instance per test; AppServer.reset() makes a new one. */
class State(val baseUrl: () -> String) {
    val members = linkedMapOf<Int, Member>()
    val sessions = mutableMapOf<String, Int>()
    val codes = mutableMapOf<String, String>()
    val sms = mutableMapOf<String, String>()
    val verified = mutableSetOf<String>()
    val withdrawn = mutableSetOf<String>()
    val chats = linkedMapOf<Int, ChatRoom>()
    val notes = mutableListOf<Note>()
    val notices = mutableListOf<Notice>()
    val questions = mutableListOf<Question>()
    val payments = mutableListOf<Payment>()
    val purchaseTokens = mutableSetOf<String>()
    val ratings = mutableMapOf<Pair<Int, Int>, Int>()
    val prayers = mutableSetOf<Pair<Int, Int>>()
    val visits = mutableSetOf<Pair<Int, Int>>()
    val reports = mutableMapOf<Pair<Int, Int>, String>()
    val contacts = mutableSetOf<Pair<Int, Int>>()
    val photoBytes = mutableMapOf<String, ByteArray>()
    var tos = ""
    var privacy = ""
    private var seq = 0

    fun nextId() = ++seq

    fun member(id: Int): Member = members[id] ?: fail(404, "NotFound", "존재하지 않는 회원입니다.")

    fun session(token: String?): Member =
        token?.let { sessions[it] }?.let { members[it] } ?: fail(401, "Unauthorized", "로그인이 필요합니다.")

    fun newSession(m: Member): String = newKey().also { sessions[it] = m.id }

    fun sendSms(phone: String, text: String) {
        sms[phone] = text
        println("SMS to $phone: $text")
    }

    fun chatOf(a: Member, b: Member): ChatRoom? = chats.values.firstOrNull { it.has(a) && it.has(b) }

    fun blocked(a: Member, b: Member) = (a.id to b.id) in reports || (b.id to a.id) in reports

    /** Approved members of [gender] the viewer may meet, most recently approved first. */
    fun candidates(viewer: Member, gender: Int = 1 - viewer.gender): List<Member> =
        members.values.filter { it.id != viewer.id && it.isApproved && it.gender == gender && !blocked(viewer, it) }
            .sortedByDescending { it.approvedSeq }

    fun today(viewer: Member): List<Member> = candidates(viewer).take(TODAY_SIZE + viewer.extraToday)

    /** A member of the other gender who is no longer in the viewer's today list. */
    fun isOld(u: Member, viewer: Member) =
        u.id != viewer.id && u.gender != viewer.gender && u.isApproved && today(viewer).none { it.id == u.id }

    fun notify(
        to: Member, type: String, title: String, message: String,
        from: Member? = null, chat: ChatRoom? = null, question: Question? = null
    ) {
        notes += Note(nextId(), to.id, type, title, message, from, chat, question)
    }

    fun log(m: Member, type: String, cost: Int, targetId: Int = 0, data: String? = null) {
        payments += Payment(nextId().toLong(), m.id, type, cost, m.diamonds, targetId, data)
    }

    /** Profile or photo changes send the member back to review, as the app's own flags assume. */
    fun markUpdated(m: Member) {
        m.isProfileUpdated = true
        m.isLoungeApproved = false
        m.isApprovalWaiting = true
    }

    fun userJson(u: Member, viewer: Member?, token: String? = null, withChat: Boolean = false): Map<String, Any?> {
        val self = viewer?.id == u.id
        val photo = u.photos.firstOrNull()
        return linkedMapOf(
            "id" to u.id, "nickname" to u.nickname, "photo" to photo, "photoThumb" to photo,
            "photos" to u.photos.toList(), "photoPrimary" to photo, "gender" to u.gender, "birth" to u.birth?.toString(),
            "location" to u.location, "personality" to u.personality, "bloodtype" to u.bloodtype,
            "height" to u.height, "cigarette" to u.cigarette, "alcohol" to u.alcohol, "attended" to u.attended,
            "votedScore" to viewer?.let { ratings[it.id to u.id] },
            "hasProfile" to u.hasProfile, "isApproved" to u.isApproved, "isApproveDenied" to u.isApproveDenied,
            "isProfileUpdated" to u.isProfileUpdated, "isLoungeApproved" to u.isLoungeApproved,
            "isApprovalWaiting" to u.isApprovalWaiting,
            "diamonds" to if (self) u.diamonds else 0, "againCard" to if (self) u.againCard else 0,
            "accept" to if (self) u.accept else 0, "showContact" to if (self) u.showContact else 0,
            "isOld" to if (viewer != null && isOld(u, viewer)) 1 else 0,
            "updatePush" to u.updatePush, "apply" to u.isApproved, "applyTime" to u.isApproveDenied,
            "chat" to if (withChat && viewer != null && !self) chatOf(u, viewer)?.let { chatJson(it, viewer) } else null,
            "access_token" to token
        )
    }

    fun chatJson(c: ChatRoom, viewer: Member): Map<String, Any?> = linkedMapOf(
        "id" to c.id, "sender" to userJson(c.sender, viewer), "receiver" to userJson(c.receiver, viewer),
        "chatKey" to c.chatKey, "expired" to c.expired, "createdAt" to iso(c.createdAt), "updatedAt" to iso(c.updatedAt)
    )

    /**
     * Notifications.Data declares chat as the app's Chat class while the payload form names
     * id/nickname/message/title/groupId/groupName, so a chat notification carries both sets of keys.
     */
    fun noteJson(n: Note): Map<String, Any?> {
        val to = members[n.to]
        val chat = linkedMapOf<String, Any?>(
            "id" to (n.chat?.id ?: 0), "nickname" to (n.from?.nickname ?: ""), "message" to n.message,
            "title" to n.title, "groupId" to 0, "groupName" to ""
        )
        if (n.chat != null && to != null) chat.putAll(chatJson(n.chat, to) - "id")
        return linkedMapOf(
            "id" to n.id, "createdAt" to iso(n.at), "updatedAt" to iso(n.at),
            "data" to linkedMapOf(
                "type" to n.type, "title" to n.title, "message" to n.message,
                "photoThumb" to n.from?.photos?.firstOrNull(),
                "user" to mapOf("id" to (n.from?.id ?: 0), "nickname" to (n.from?.nickname ?: ""),
                    "photo" to (n.from?.photos?.firstOrNull() ?: "")),
                "group" to mapOf("id" to 0, "name" to ""),
                "post" to mapOf("id" to 0, "title" to ""),
                "meeting" to mapOf("id" to 0, "title" to ""),
                "question" to mapOf("id" to (n.question?.id ?: 0), "title" to (n.question?.title ?: "")),
                "chat" to chat
            )
        )
    }

    fun noticeJson(n: Notice) = linkedMapOf(
        "id" to n.id, "createdAt" to iso(n.at), "updatedAt" to iso(n.at), "category" to n.category,
        "title" to n.title, "body" to n.body, "photos" to emptyList<String>(), "photoThumbs" to emptyList<String>()
    )

    fun questionJson(q: Question) = linkedMapOf(
        "id" to q.id, "createdAt" to iso(q.at), "updatedAt" to iso(q.answeredAt ?: q.at), "category" to q.category,
        "title" to q.title, "body" to q.body, "user" to userJson(q.user, q.user),
        "photos" to emptyList<String>(), "photoThumbs" to emptyList<String>(),
        "answeredAt" to q.answeredAt?.let { iso(it) }, "answerTitle" to q.answerTitle, "answerBody" to q.answerBody,
        "answerPhotos" to emptyList<String>(), "answerPhotoThumbs" to emptyList<String>()
    )

    fun paymentJson(p: Payment) = linkedMapOf(
        "id" to p.id, "type" to p.type, "cost" to p.cost, "diamondsAfter" to p.diamondsAfter,
        "targetId" to p.targetId, "data" to p.data, "createdAt" to iso(p.at), "updatedAt" to iso(p.at),
        "userId" to p.userId
    )

    fun photosJson(m: Member) = mapOf("photos" to m.photos.toList())

    companion object {
        /** How many members the lounge introduces a day before charm cards add more. */
        const val TODAY_SIZE = 4
        const val CHAT_COST = 20
        const val MAX_PHOTOS = 5
    }
}
