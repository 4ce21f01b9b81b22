/*
 * Turns a notification type string into the matching dialog on whichever activity UserData reports
 * as current, and carries out the navigation or server request chosen in that dialog. A caller
 * builds the hub, optionally chains setOtherUser and setNotification, then calls showDialog. The
 * type given there is kept in currentType, so a later moveTimelineDetail call knows which dialog
 * came before it. Dialog callbacks go to ChristianDialogHubPresenter, which is created at
 * construction from the current activity, while moveChat and moveTimelineDetail open the chat and
 * timeline screens. Shared state lives in UserData: the current and main activities and the member
 * record, which some types rewrite.
 */
package com.zalredex.christianlove.screen.dialog.hub

import android.content.Intent
import com.zalredex.christianlove.R
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.network.data.base.Notifications
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.screen.chat.ChatActivity
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.EditTextDialog
import com.zalredex.christianlove.screen.dialog.ImageMessageDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.chatinvite.ChatInviteDialog
import com.zalredex.christianlove.screen.home.HomeFragment
import com.zalredex.christianlove.screen.info.TimeLineInfoActivity
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.main.MainContract
import com.zalredex.christianlove.screen.seeting.SettingContract
import com.zalredex.christianlove.utils.isSender

class ChristianDialogHub {
    /**
     * The values are matched as strings in showDialog and moveTimelineDetail, so two names with
     * the same value are interchangeable there.
     */
    object Type {
        const val TYPE_NEW_POST = "newPost"   //새로운 밍글있음
        const val TYPE_NEW_MESSAGE = "chat_new_message"  //새로운 채팅메세지
        const val TYPE_GROUP_CHAT = "groupChat" //그룹채팅 메세지 도착
        const val TYPE_PERSONAL_CHAT = "personalChat"  //일반채팅 메세지 도착
        const val TYPE_USER_FEEDBACK = "userFeedback"
        const val TYPE_QUESTION_ANSWER = "questionAnswer"
        @Deprecated("")
        val TYPE_WEEKLY_SEND = "weeklySend"
        const val TYPE_WEEKLY_SET = "weeklySet"
        const val TYPE_USER_SUGGESTION = "userSuggest"
        const val TYPE_MEETING_CREATE = "meetingCreate" //등록
        const val TYPE_MEETING_JOIN = "meetingJoin" //신청
        const val TYPE_MEETING_LEAVE = "meetingLeave" //탈퇴
        const val TYPE_MEETING_LIKE = "meetingLike" //좋아함
        const val TYPE_MEETING_COMMENT = "meetingComment" //밍글 댓글
        const val TYPE_MEETING_FAIL = "meetingFail"
        const val TYPE_LOUNGE_CHANGE = "loungeWomenChange" //대기실 바뀜
        const val TYPE_LOUNGE_ACCEPT_MAN = "loungeAcceptMan" //대기실 수락
        const val TYPE_LOUNGE_PENDING = "loungePending"
        const val TYPE_LOUNGE_REFRESH = "loungeRefresh"
        const val TYPE_GROUP_INVITE = "groupInvite" //초대
        const val TYPE_GROUP_INVITE_ACCEPT = "groupInviteAccept"
        const val TYPE_GROUP_JOIN = "groupJoin" //신청
        const val TYPE_GROUP_ACCEPT = "groupAccept"
        const val TYPE_GROUP_CHANGE = "groupChange"
        const val TYPE_GROUP_BAN = "groupBan" //밴
        const val TYPE_GROUP_LEAVE = "groupLeave" //탈퇴
        const val TYPE_GROUP_KICK = "groupKick"  //추방
        const val TYPE_GROUP_USER_CHANGE = "groupUserChange"
        const val TYPE_GROUP_USER_CHANGE_STAFF = "groupUserChangeStaff"  //관리자
        const val TYPE_NAME_CHANGE = "nameChangePush"
        const val TYPE_PHOTO_DELETED = "photoDeleted"   //사진 삭제 알림
        const val TYPE_NOTICE = "notice" //운영팀 공지사항
        const val TYPE_LIKE = "like" //좋아요 알림
        const val TYPE_COMMENT = "comment"  //댓글 답글
        const val TYPE_GET_DIAMONDS = "getDiamonds" //포인트 충전, 구매
        const val TYPE_LIGHTNING_CREATE = "lightningCreate" //번개 생성
        const val TYPE_FOLLOW = "follow" //팔로우
        /**
         * Holds the same value as TYPE_USER_SUGGESTION, so a "userSuggest" push is handled by
         * whichever branch lists either name.
         */
        const val TYPE_FOLLOWING = "userSuggest"
        const val TYPE_PROFILE_VISIT = "profileVisit"
        const val TYPE_PROFILE_VISIT_MORE = "profileVisitMore"
        const val TYPE_CHAT_ACCEPT = "chatAccept"
        const val TYPE_FOLLOW_DENY = "followDeny"//팔로우 종료
        const val TYPE_CHAT_INVITE = "chatInvite"
        const val TYPE_CHAT_MESSAGE = "chatCheckMessageAccept"
        const val TYPE_CHAT_MESSAGE_SC = "chatCheckMessageSchedule"
        const val TYPE_CHAT_DENY = "chatDeny" //거절
        const val TYPE_CHAT_MESSAGE_2 = "chatCheckMessage"
        const val TYPE_LOUNGE_ACCEPT = "loungeAccept" //대화 요청 수락
        const val TYPE_LOUNGE_DELETED = "loungeDeleted"
        const val TYPE_LOUNGE_DENY = "loungeDeny"
        const val TYPE_LOUNGE_CANCEL = "loungeCancel" //매칭 주선 취소
        /**
         * Same value as TYPE_GET_RATE_GOOD, so a "getRateGood" push matches wherever either
         * constant appears.
         */
        const val TYPE_FOLLOW_STAR = "getRateGood"
        const val TYPE_FOLLOW_View = "followView"
        const val TYPE_3WEEKLY_NOT_ACCESS = "3weeklyNotAccess"
        const val TYPE_GET_RATE_GOOD = "getRateGood"
        const val TYPE_GET_RATE_BAD = "getRateBad"
        const val TYPE_JOIN_ACCEPT = "joinAccept" // 여자 가입승인
        const val TYPE_JOIN_ACCEPT_MAN = "joinAcceptMan" // 남자 가입승인
        const val TYPE_JOIN_DENY = "joinDeny" // 가입거절
        const val TYPE_JOIN_CANCEL = "joinCancel" // 가입 철회
    }

    /**
     * id drives the profile and personal-chat requests in dialog callbacks; nickname and photo
     * only fill dialog text and image.
     */
    data class DialogUserData(
            val id: Long,
            val nickname: String,
            val photo: String
    )

    /**
     * Set by showDialog and read by moveTimelineDetail. Before any showDialog call it equals none
     * of the listed types, so isNotAgain is not added.
     */
    private var currentType: String = ""
    /**
     * Optional: when it is null, branches that need it skip their request or show nothing.
     */
    private var otherUser: DialogUserData? = null
    private var notifications: Notifications? = null

    /**
     * The presenter is only assigned when an activity is current at construction. Callbacks that
     * reach presenter depend on that, since reading a lateinit property before assignment throws.
     */
    init {
        UserData.currentActivity?.let {
            // Every BaseActivity is a BaseView, so the calls run on the current screen's scope.
            presenter = ChristianDialogHubPresenter(it, this)
        }
    }

    private lateinit var presenter: ChristianDialogHubPresenter

    /**
     * Returns the hub so calls can be chained before showDialog; the value stays for later
     * showDialog calls on the same instance.
     */
    fun setOtherUser(user : DialogUserData): ChristianDialogHub {
        otherUser = user
        return this
    }

    /**
     * Only the chat-invite branch passes this on, to ChatInviteDialog.
     */
    fun setNotification(noti : Notifications): ChristianDialogHub {
        notifications = noti
        return this
    }

    /**
     * Records the type first, even when no activity is current and nothing is shown. Each branch
     * shows its dialog on the current activity's fragment manager with an empty tag.
     */
    fun showDialog(type:String, msg: String = "") {
        currentType = type
        UserData.currentActivity?.let {
            when (type) {
                Type.TYPE_FOLLOW_View -> MessageDialog(msg).show(it.supportFragmentManager, "")
                // The first callback opens the chat returned by the invite flow, and the second
                // asks the presenter for the other user's profile. With otherUser null, id and
                // photo become the text "null" from toString on a null value, and nickname becomes
                // empty.
                Type.TYPE_CHAT_INVITE -> ChatInviteDialog(
                        otherUser?.nickname?:"",
                        otherUser?.id.toString(),
                        { chat ->
                            val receiver = if(chat.isSender())
                                chat.receiver
                            else
                                chat.sender
                            it.startActivity(Intent(it, ChatActivity::class.java).apply {
                                this.putExtra("chatKey",chat.chatKey)
                                this.putExtra("targetId", receiver.id)
                                this.putExtra("targetName", receiver.nickname)
                            })
                        },
                        {
                            otherUser?.let{
                                presenter.getUserProfile(it.id)
                            }
                        }
                ).setPhotoUrl(otherUser?.photo.toString()).setNotification(notifications).show(it.supportFragmentManager, "")
                //닉네임 닉네임대화를 요청한 상태입니다.닉네임님의 대화 요청을 기다리세요.
                Type.TYPE_CHAT_MESSAGE_2 -> {
                    MessageDialog(
                            "${otherUser?.nickname} ${it.getString(R.string.aleardy_chat_requested)}\n${otherUser?.nickname} ${it.getString(R.string.wait_chat_request)}"
                    ).show(it.supportFragmentManager, "")
                }
                // 확인 후 회원 상태를 갱신하고 프로필 설정 화면으로 이동
                Type.TYPE_JOIN_DENY -> MessageDialog(msg, {
                    // Runs only after the user confirms, unlike the approval branch below, which
                    // changes the member before the dialog appears. If no main activity is
                    // registered, the current non-main screen is still finished and no navigation
                    // happens.
                    UserData.member = UserData.member?.copy(isApproved = false, apply = false, applyTime = true)
                    UserData.currentActivity?.let{
                        if(it !is MainActivity) it.finish()
                        UserData.mainActivity?.let { mainActivity ->
                            mainActivity.moveFragment(MainContract.View.Type.SETTING){
                                mainActivity.changeSettingView(SettingContract.View.Type.PROFILE)
                            }
                        }
                    }
                }).show(it.supportFragmentManager, "")
                Type.TYPE_CHAT_DENY -> MessageDialog(
                        msg
                ).show(it.supportFragmentManager, "")
                // Here it is the dialog's callback value, shadowing the activity, and it is passed
                // straight to settingProfile.
                Type.TYPE_NAME_CHANGE -> EditTextDialog(msg,{
                    presenter.settingProfile(it)
                }).show(it.supportFragmentManager, "")
                Type.TYPE_CHAT_ACCEPT ->
                    ActionDialog(msg, {
                        otherUser?.let{
                            // Asks the presenter for a personal chat with the other user; with
                            // otherUser null, accepting does nothing.
                            presenter.getPersonalChatting(it.id)
                        }
                    }).show(it.supportFragmentManager, "")
                Type.TYPE_LOUNGE_CHANGE,Type.TYPE_JOIN_ACCEPT_MAN,Type.TYPE_JOIN_ACCEPT,-> {
                    // Member flags are flipped before the dialog is shown, so they stay approved
                    // even if the dialog closes without running its confirm callback.
                    UserData.member = UserData.member?.copy(isApproved = true, apply = true, applyTime = false)
                    // 확인 후 보이는 홈 화면을 갱신하거나 홈으로 이동
                    MessageDialog(msg, {
                        UserData.currentActivity?.let{
                            if(it !is MainActivity) it.finish()
                            UserData.mainActivity?.let { mainActivity ->
                                val homeFragment = mainActivity.supportFragmentManager.fragments.find { it.isVisible && it is HomeFragment }
                                if(homeFragment == null){
                                    mainActivity.moveFragment(MainContract.View.Type.HOME)
                                }else {
                                    (homeFragment as HomeFragment).settingResume()
                                }
                            }
                        }

                    }).show(it.supportFragmentManager, "")
                }
                // Because TYPE_FOLLOWING and TYPE_FOLLOW_STAR share values with
                // TYPE_USER_SUGGESTION and TYPE_GET_RATE_GOOD, "userSuggest" and "getRateGood"
                // both land here. When otherUser is null this branch still matches, so no dialog
                // is shown at all rather than falling through to the else branch.
                Type.TYPE_GET_RATE_BAD,
                        Type.TYPE_GET_RATE_GOOD,
                Type.TYPE_FOLLOW_STAR,
                Type.TYPE_FOLLOW,
                Type.TYPE_PROFILE_VISIT_MORE,
                Type.TYPE_CHAT_MESSAGE,
                Type.TYPE_CHAT_MESSAGE_SC,
                Type.TYPE_PROFILE_VISIT ,
                Type.TYPE_FOLLOWING->
                    otherUser?.let{ user ->
                ImageMessageDialog(msg,user, {
                    // Reads otherUser again at click time, so a setOtherUser call made after
                    // showDialog changes which profile is requested.
                    otherUser?.let {
                        presenter.getUserProfile(it.id)
                    }
                }).show(it.supportFragmentManager, "")
                    }
                else -> MessageDialog(msg).show(it.supportFragmentManager, "")
            }

        }
    }

    //메세지에 따른 행동들
    fun moveChat(chat: Chat){
        // Does nothing when no activity is current. The extras chatKey, targetId and targetName
        // name the chat and the other party, picked by isSender as in the invite callback.
        UserData.currentActivity?.let{
            it.startActivity(Intent(it, ChatActivity::class.java).apply {
                this.putExtra("chatKey",chat.chatKey)
                this.putExtra("targetId", if(chat.isSender()) chat.receiver.id else chat.sender.id)
                this.putExtra("targetName",if(chat.isSender()) chat.receiver.nickname else chat.sender.nickname)
            })
        }
    }

    fun moveTimelineDetail(user : User){
        UserData.currentActivity?.let{
            // Finishing a non-main screen first leaves the main activity to start the timeline
            // screen. If no main activity is registered, the screen is still finished and nothing
            // opens.
            if(it !is MainActivity) it.finish()
            UserData.mainActivity?.let { mainActivity ->
                mainActivity.startActivityForResult(Intent(mainActivity, TimeLineInfoActivity::class.java).apply {
                    // The id is converted to Long before it is put, so the extra is always a Long.
                    // The result comes back to the main activity under request code 999.
                    putExtra("id", user.id.toLong())
                    // The listed strings are exactly those that show ImageMessageDialog, with
                    // TYPE_FOLLOW_STAR covering "getRateGood". So isNotAgain is set only when the
                    // last showDialog type was one of those. TYPE_CHAT_INVITE, which also requests
                    // a profile, is not included.
                    if(currentType == Type.TYPE_FOLLOWING
                            || currentType == Type.TYPE_PROFILE_VISIT 
                            || currentType == Type.TYPE_PROFILE_VISIT_MORE
                            || currentType == Type.TYPE_FOLLOW_STAR 
                            || currentType == Type.TYPE_GET_RATE_BAD
                            || currentType == Type.TYPE_FOLLOW
                            || currentType == Type.TYPE_CHAT_MESSAGE
                            || currentType == Type.TYPE_CHAT_MESSAGE_SC){
                        putExtra("isNotAgain",true)
                    }
                }, 999)
            }
        }
    }
}
