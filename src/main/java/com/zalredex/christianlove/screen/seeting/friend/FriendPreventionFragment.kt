/*
 * Shows the device contacts as a selectable list and saves the chosen phone numbers to a local
 * ChristianLove table. On each settings resume it loads the stored numbers into phones, asks for
 * contacts permission, then reads the contacts and marks those whose number is already stored. Row
 * clicks go from the adapter to the presenter, which sends the toggled row back through
 * updateAdapter. The action button makes the presenter call confirm, which rewrites the table from
 * the selected rows and then returns to the main settings screen.
 */
package com.zalredex.christianlove.screen.seeting.friend

import android.Manifest
import android.content.ContentValues
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.db.DbHelper
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.seeting.SettingContract
import com.zalredex.christianlove.screen.seeting.SettingFragment
import com.zalredex.christianlove.screen.seeting.friend.adapter.FriendPreventionAdapter
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

class FriendPreventionFragment: BaseFragment(), FriendPreventionContract.View {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_friendprevention, container, false)
    }

    companion object{

        private var instance: FriendPreventionFragment? = null

        fun newInstance(): FriendPreventionFragment{
            // One shared fragment is kept while its screen lives, so repeated calls return the
            // same object and its state.
            if(instance == null){
                instance =
                    FriendPreventionFragment()
            }
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    private lateinit var adapter: FriendPreventionAdapter
    /**
     * Created in settingResume rather than onViewCreated; confirm and getSelectedPhone both use
     * it, so they depend on a resume having happened first.
     */
    private lateinit var dbHelper: DbHelper
    private lateinit var presenter: FriendPreventionPresenter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // start subscribes to the action button through requireView, so it must run once the view
        // exists. A click only reaches confirm, and so adapter, after adapter is assigned below.
        presenter = FriendPreventionPresenter(this)
        presenter.start()
        // The adapter hands each row's click stream to the presenter, which owns the subscription
        // and returns its Disposable.
        adapter = FriendPreventionAdapter(object: FriendPreventionAdapter.CallBack{
            override fun itemClick(clickEvent: Observable<FriendPreventionAdapter.FriendData>): Disposable {
                return presenter.itemClick(clickEvent)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.friend_recycler).adapter = adapter
    }

    override fun settingResume() {
        super.settingResume()
        context?.let {
            dbHelper = DbHelper(it)
            // Runs before the permission check so that phones is filled by the time getContacts
            // compares numbers against it.
            getSelectedPhone()
            progressDialog.show(childFragmentManager, "")
            // The progress dialog shown above stays open until one of the listener branches
            // dismisses it.
            TedPermission.with(it)
                .setPermissionListener(object : PermissionListener {
                    override fun onPermissionGranted() {
                        // The progress dialog is dismissed on success, on error and on denial.
                        getContacts().autoDisposable(scopeProvider).subscribe({
                            adapter.setItems(it)
                            progressDialog.dismiss()
                        },{
                            progressDialog.dismiss()
                            it.printStackTrace()
                        })
                    }
                    override fun onPermissionDenied(deniedPermissions: MutableList<String>?) {
                        progressDialog.dismiss()
                    }
                })
                .setRationaleMessage("주소록 권한이 필요합니다.")
                .setDeniedMessage("주소록 권한이 필요합니다.")
                .setPermissions(Manifest.permission.READ_CONTACTS)
                .check()
        }
    }

    override fun updateAdapter(friendData: FriendPreventionAdapter.FriendData) = adapter.updateData(friendData)
    override fun getActionClick() = requireView().findViewById<AppCompatTextView>(R.id.question_action_btn).throttleClicks()


    override fun confirm(){

        // The delete's where clause "1" matches every row, so the table is emptied first and then
        // refilled, leaving exactly the current selection. Example: with rows A (selected), B and
        // C (selected), the table ends up holding the phones of A and C; with nothing selected, it
        // stays empty.
        dataDeleted()
        val list = adapter.items.filter { it.isSelected }.map { it.phone }
        dataInserted(list)

        // The callback casts parentFragment to SettingFragment, so this fragment must be hosted
        // inside one.
        MessageDialog("선택하신 휴대폰 번호는 라운지에 나오지 않게 지인방지 설정되었습니다."){
            (parentFragment as SettingFragment).moveFragment(SettingContract.View.Type.MAIN)
        }.show(childFragmentManager, "")

    }

    private fun dataDeleted(){
        val db = dbHelper.readableDatabase
        db.delete("ChristianLove", "1", null)
        db.close()
    }

    private fun dataInserted(list: List<String>){
        val db = dbHelper.writableDatabase
        // Writes one row per number into the phone column; an empty list inserts nothing.
        list.forEach {
            ContentValues().apply {
                put("phone", it)
            }.let {
                db.insert("ChristianLove", null, it)
            }
        }
        db.close()
    }

    /**
     * Numbers already stored in the table, filled by getSelectedPhone and read by getContacts to
     * set each row's selected flag.
     */
    private val phones = mutableListOf<String>()

    private fun getSelectedPhone(){
        // Cleared so that repeated resumes do not pile up copies of the stored numbers.
        phones.clear()
        dbHelper.readableDatabase
            .query("ChristianLove", arrayOf("phone"),
                null, null, null, null, null).use {
                while (it.moveToNext()){
                    it.getString(it.getColumnIndexOrThrow("phone")).let {
                        phones.add(it)
                    }
                }
            }
        dbHelper.close()
    }

    // Reads every contact with its first phone number, marking numbers already stored as blocked
    fun getContacts() = Single.create<List<FriendPreventionAdapter.FriendData>> {

        val list = mutableListOf<FriendPreventionAdapter.FriendData>()

        // Contacts come sorted by display name in ascending order; for each one, a second query
        // fetches its phone rows by contact id.
        requireContext()
            .contentResolver
            .query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name asc")!!.let { cursor ->
                while (cursor.moveToNext()){
                    val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                    val name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    requireContext()
                        .contentResolver
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = $id", null, null)!!.let { cursor ->
                            if (cursor.moveToFirst()) {

                                val number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                // This is an exact string match, so a number stored in a different
                                // format from the contact entry is not marked.
                                val has = phones.contains(number)
                                FriendPreventionAdapter.FriendData(has, name, number).let {
                                    list.add(it)
                                }
                            }
                            cursor.close()
                        }
                }
                cursor.close()
            }
        // Emits once, after every cursor has been read and closed; an exception thrown before this
        // point reaches the subscriber's error branch instead.
        it.onSuccess(list)

    }
}
