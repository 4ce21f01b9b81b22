/*
 * Shows the personal chat list and sends each tap to a chat flow. onViewCreated wires the
 * adapter's click stream to the presenter, and onResume starts the presenter, which loads chats
 * and returns them through setItems. For a tapped chat the presenter picks a Type, and
 * moveChatting opens the chat screen, an invite dialog or a notice. A chat screen that finishes
 * with RESULT_OK for request 100 sends the user to the store's PHONE view.
 */
package com.zalredex.christianlove.screen.chatlist

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.screen.chat.ChatActivity
import com.zalredex.christianlove.screen.chatlist.adapter.ChatListAdapter
import com.zalredex.christianlove.screen.chatlist.adapter.ChatListItemDecoration
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.chatinvite.ChatInviteDialog
import com.zalredex.christianlove.screen.home.HomeContract
import com.zalredex.christianlove.screen.main.MainContract
import com.zalredex.christianlove.screen.store.StoreContract
import com.zalredex.christianlove.utils.isSender
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class ChatListFragment : BaseFragment(), ChatListContract.View {

    private lateinit var presenter: ChatListContract.Presenter
    private lateinit var adapter: ChatListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_chatlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The callback reads presenter only when the adapter calls it, so presenter is not yet
        // assigned here and must be set before any click stream is handed over.
        val adapter = ChatListAdapter(object : ChatListAdapter.CallBack {
            override fun itemClick(clickEvent: Observable<Chat>): Disposable {
                return presenter.itemClick(clickEvent)
            }
        })
        view.findViewById<RecyclerView>(R.id.chatlist_recycler).adapter = adapter
        this.adapter = adapter
        view.findViewById<RecyclerView>(R.id.chatlist_recycler)
            .addItemDecoration(
                ChatListItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.dimen_10dp)
                )
            )
        // Presenter is created last. It needs this view, and the adapter already refers to it
        // through the callback.
        presenter = ChatListPresenter(this)
    }

    override fun onResume() {
        super.onResume()
        // Starting on every resume reloads the list each time the screen comes back, such as after
        // returning from ChatActivity.
        presenter.start()
    }

    override fun setItems(item: List<Chat?>) {
        adapter.setItems(emptyAddItems(item))
    }

    override fun moveChatting(type: ChatListContract.View.Type, chat: Chat) {
        // The opponent is whichever side of the chat is not the current user. isSender tells which
        // side that is.
        val opponentUser = if (chat.isSender) chat.receiver else chat.sender
        val opponentName = opponentUser.nickname
        when (type) {
            ChatListContract.View.Type.CHAT -> {
                val intent = Intent(context, ChatActivity::class.java)
                intent.putExtra("chatKey", chat.chatKey)
                intent.putExtra("targetId", if (chat.isSender) chat.receiver.id else chat.sender.id)
                intent.putExtra("targetName", opponentName)
                // Request code 100 is the one onActivityResult checks to decide whether to open
                // the store.
                startActivityForResult(intent, 100)
            }
            ChatListContract.View.Type.ACCEPT -> {

                // The dialog takes the opponent's name and id and two actions. The first opens the
                // chat using the chatKey of the object the dialog hands back, since the tapped
                // chat has no key yet. The second jumps to the opponent's timeline on the home
                // screen.
                ChatInviteDialog(
                    opponentName.toString(),
                    opponentUser.id.toString(),
                    {
                        val intent = Intent(context, ChatActivity::class.java)
                        intent.putExtra("chatKey", it.chatKey)
                        intent.putExtra(
                            "targetId",
                            if (chat.isSender) chat.receiver.id else chat.sender.id
                        )
                        intent.putExtra("targetName", opponentName)
                        startActivity(intent)
                    }, {
                        // Nothing happens if no main activity is stored in UserData.
                        UserData.mainActivity?.run {
                            moveFragment(MainContract.View.Type.HOME) {
                                homeFragment.setTimeLineDetail(opponentUser)
                                homeFragment.moveFragment(HomeContract.View.Type.TIMELINE_INFO)
                            }
                        }
                    })
                    .setPhotoUrl(opponentUser.photo.toString())
                    .show(childFragmentManager, "")
            }
            ChatListContract.View.Type.ALREADY -> {
                MessageDialog("이미 ${opponentName}님을 친구 추가하셨습니다. 상대방이 친구 요청에 수락한 후 대화를 나누실 수 있습니다.")
                    .show(childFragmentManager, "")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            100 -> {
                // Only an OK result from the chat screen opened with code 100 leads to the store.
                // Any other result leaves the user on this screen.
                if (resultCode == Activity.RESULT_OK) {
                    mainActivity.moveFragment(MainContract.View.Type.STORE) {
                        mainActivity.storeFragment.clickEvent(StoreContract.View.Type.PHONE)
                    }
                }
            }
        }
    }

    /**
     * Pads the list to 21 rows so the screen always shows at least that many slots. For example, 3
     * chats give a 21-item list of those 3 chats followed by 18 nulls, and exactly 21 chats are
     * copied into a new list of the same size.
     */
    private fun emptyAddItems(item: List<Chat?>): MutableList<Chat?> {
        // Lists longer than 21 are not copied. The same list object is passed to the adapter.
        if (item.size > 21) return item as MutableList<Chat?>
        val emptyList = ArrayList<Chat?>()
        for (i in 0..20) {
            if (item.isNotEmpty() && item.size > i) {
                emptyList.add(item[i])
            } else {
                emptyList.add(null)
            }
        }
        return emptyList
    }

    companion object {
        /**
         * One shared fragment is handed out by newInstance until onDestroy clears it.
         */
        private var instance: ChatListFragment? = null
        fun newInstance(): ChatListFragment {
            if (null == instance) {
                instance = ChatListFragment()
            }
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
}
