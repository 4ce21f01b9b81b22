/*
 * Runs the in-app store screen as the view side of StoreContract. The presenter subscribes to the
 * throttled click streams exposed here and calls back into setPayItems, updatePayItems,
 * myRecycler, success and showToast to redraw the screen. Both adapters are built in onCreate,
 * before any view exists. The presenter is made in onViewCreated, and the pay adapter's callback
 * looks up the presenter field only when it fires. The selected tab is kept in currentType, and a
 * tab asked for before the view exists is kept in defaultType.
 */
package com.zalredex.christianlove.screen.store

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.ProductDetails
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.main.MainContract
import com.zalredex.christianlove.screen.store.adapter.PayItemDecoration
import com.zalredex.christianlove.screen.store.adapter.StoreMyItemAdapter
import com.zalredex.christianlove.screen.store.adapter.StorePayAdapter
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class StoreFragment : BaseFragment(), StoreContract.View {

    /**
     * Starts as TALK, and clickEvent replaces it when called while no view is attached.
     */
    override var defaultType = StoreContract.View.Type.TALK
    /**
     * Set only inside setPayItems, so reading it before the first setPayItems call throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var currentType: StoreContract.View.Type

    private lateinit var presenter: StorePresenter
    private lateinit var payAdapter: StorePayAdapter
    private lateinit var myItemAdapter: StoreMyItemAdapter

    /**
     * Paired by position with R.array.store_item in onCreate, so the string array needs at least
     * four entries or mapIndexed throws; any entries past the fourth are ignored.
     */
    private val storeIcons = listOf(
        R.drawable.ic_store_3,
        R.drawable.ic_store_2,
        R.drawable.ic_store_6,
        R.drawable.ic_store_4,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val storeItems = resources.getStringArray(R.array.store_item)

        // Index 0 gives Pair(ic_store_3, storeItems[0]), and so on through index 3.
        myItemAdapter = StoreMyItemAdapter().apply {
            setItems(storeIcons.mapIndexed { i, icon ->
                Pair(
                    icon,
                    storeItems[i]
                )
            })
        }

        // The anonymous callback reads the lateinit presenter only when a pay item is clicked,
        // which lets the adapter exist before onViewCreated; a click forwarded before the field is
        // assigned would throw.
        payAdapter = StorePayAdapter(object : StorePayAdapter.CallBack {
            override fun payItemClick(clickEvent: Observable<ProductDetails>): Disposable =
                presenter.payItemClick(clickEvent)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_store, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The progress dialog is shown before start() so it covers the first load; setPayItems or
        // showToast dismisses it. The field is assigned only after start() returns.
        val presenter = StorePresenter(this)
        progressDialog.show(childFragmentManager, "")
        presenter.start()
        this.presenter = presenter

        requireView().findViewById<RecyclerView>(R.id.store_pay_recycler).adapter = payAdapter
        requireView().findViewById<RecyclerView>(R.id.store_pay_recycler).addItemDecoration(
            PayItemDecoration(resources.getDimensionPixelSize(R.dimen.dimen_10dp))
        )

        // Shows the charm info with a fixed "2" until updatePayItems swaps in the prefix of a
        // selected charm product id.
        requireView().findViewById<AppCompatTextView>(R.id.store_info_1).text =
            getString(R.string.str_store_charm_info, "2")
    }

    /**
     * Each read of these getters runs findViewById again and builds a new throttled Observable;
     * requireView throws if one is read while the fragment has no view.
     */
    override val charmBtnClick: Observable<Unit> get() =
        requireView().findViewById<LinearLayout>(R.id.store_charm_btn).throttleClicks()

    override val talkBtnClick: Observable<Unit> get() =
        requireView().findViewById<LinearLayout>(R.id.store_talk_btn).throttleClicks()

    override val againBtnClick: Observable<Unit> get() =
        requireView().findViewById<LinearLayout>(R.id.store_again_btn).throttleClicks()

    override val phoneBtnClick: Observable<Unit> get() =
        requireView().findViewById<LinearLayout>(R.id.store_phone_btn).throttleClicks()

    override val acceptBtnClick: Observable<Unit> get() =
        requireView().findViewById<LinearLayout>(R.id.store_accept_btn).throttleClicks()

    override val myBtnClick: Observable<Unit> get() =
        requireView().findViewById<LinearLayout>(R.id.store_my_btn).throttleClicks()

    override val paySubmitBtnClick: Observable<Unit> get() =
        requireView().findViewById<AppCompatButton>(R.id.store_pay_submit).throttleClicks()

    /**
     * The work is posted to the UI thread so callers on other threads can use it; the resource
     * string is formatted with code. With no context the toast is skipped, but the progress dialog
     * is still dismissed.
     */
    override fun showToast(id: Int, code: Int) {
        requireActivity().runOnUiThread {
            context?.let {
                Toast.makeText(it, String.format(it.getString(id), code), Toast.LENGTH_SHORT).show()
            }
            progressDialog.dismiss()
        }
    }

    override fun settingResume() {
        super.settingResume()
        if (view != null) {
            requireView().findViewById<RecyclerView>(R.id.store_my_recycler).adapter = myItemAdapter
        }
    }

    /**
     * true shows the owned-items list and hides the pay group, false does the reverse; either way
     * only the "my" button ends up selected.
     */
    override fun myRecycler(isVisible: Boolean) {
        if (view != null) {
            requireView().findViewById<RecyclerView>(R.id.store_my_recycler).adapter = myItemAdapter

            requireView().findViewById<Group>(R.id.store_pay_group).visibility =
                if (isVisible) View.GONE else View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.store_my_recycler).visibility =
                if (isVisible) View.VISIBLE else View.GONE

            requireView().findViewById<LinearLayout>(R.id.store_my_btn).isSelected = true
            requireView().findViewById<LinearLayout>(R.id.store_charm_btn).isSelected = false
            requireView().findViewById<LinearLayout>(R.id.store_phone_btn).isSelected = false
            requireView().findViewById<LinearLayout>(R.id.store_talk_btn).isSelected = false
            requireView().findViewById<LinearLayout>(R.id.store_accept_btn).isSelected = false
            requireView().findViewById<LinearLayout>(R.id.store_again_btn).isSelected = false
        }
    }

    override fun setPayItems(
        mutableList: MutableList<StorePayAdapter.Item>,
        type: StoreContract.View.Type
    ) {
        // Nothing runs if the view is gone by the time the block executes, so currentType stays as
        // it was and the progress dialog is not dismissed.
        requireActivity().runOnUiThread {

            if (view != null) {
                // Each of the five tabs below shows its include and selects its button only when
                // it matches type; for PHONE only include_store_phone is visible and
                // store_phone_btn selected.
                currentType = type

                requireView().findViewById<View>(R.id.include_store_charm).visibility =
                    if (type == StoreContract.View.Type.CHARM) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.store_charm_btn).isSelected =
                    type == StoreContract.View.Type.CHARM

                requireView().findViewById<View>(R.id.include_store_phone).visibility =
                    if (type == StoreContract.View.Type.PHONE) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.store_phone_btn).isSelected =
                    type == StoreContract.View.Type.PHONE

                requireView().findViewById<View>(R.id.include_store_talk).visibility =
                    if (type == StoreContract.View.Type.TALK) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.store_talk_btn).isSelected =
                    type == StoreContract.View.Type.TALK

                requireView().findViewById<View>(R.id.include_store_accept).visibility =
                    if (type == StoreContract.View.Type.ACCEPT) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.store_accept_btn).isSelected =
                    type == StoreContract.View.Type.ACCEPT

                requireView().findViewById<View>(R.id.include_store_again).visibility =
                    if (type == StoreContract.View.Type.AGAIN) View.VISIBLE else View.GONE
                requireView().findViewById<LinearLayout>(R.id.store_again_btn).isSelected =
                    type == StoreContract.View.Type.AGAIN

                requireView().findViewById<LinearLayout>(R.id.store_my_btn).isSelected = false

                // The pay list is made visible again and the owned list hidden, which undoes
                // whatever myRecycler last set.
                payAdapter.setItems(mutableList)
                requireView().findViewById<Group>(R.id.store_pay_group).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.store_my_recycler).visibility =
                    View.GONE

                progressDialog.dismiss()
            }
        }
    }

    /**
     * Selecting a tab goes through callOnClick so the same click stream the presenter listens to
     * handles it; before the store's view exists, the type is stored as defaultType instead.
     */
    fun clickEvent(type: StoreContract.View.Type) {
        if (view != null && isAdded) {
            when (type) {
                StoreContract.View.Type.CHARM -> {
                    requireView().findViewById<LinearLayout>(R.id.store_charm_btn).callOnClick()
                }

                StoreContract.View.Type.TALK -> {
                    requireView().findViewById<LinearLayout>(R.id.store_talk_btn).callOnClick()
                }

                StoreContract.View.Type.PHONE -> {
                    requireView().findViewById<LinearLayout>(R.id.store_phone_btn).callOnClick()
                }

                StoreContract.View.Type.ACCEPT -> {
                    requireView().findViewById<LinearLayout>(R.id.store_accept_btn)
                        .callOnClick()
                }

                StoreContract.View.Type.AGAIN -> {
                    requireView().findViewById<LinearLayout>(R.id.store_again_btn)
                        .callOnClick()
                }
            }
        } else {
            defaultType = type
        }
    }

    override fun updatePayItems(mutableList: MutableList<StorePayAdapter.Item>) {
        // The list must hold at least one item with isSelect set, or this throws; with several
        // selected, the first one wins.
        val selectItem = mutableList.firstOrNull { it.isSelect } ?: throw NullPointerException()

        // The text uses what precedes the first underscore: an id "10_charm" would show "10", and
        // an id with no underscore shows the whole id. The adapter is updated below even when
        // there is no view.
        if (selectItem.productDetails.productId.contains("charm") && view != null) {
            requireView().findViewById<AppCompatTextView>(R.id.store_info_1).text =
                getString(
                    R.string.str_store_charm_info,
                    selectItem.productDetails.productId.split("_")[0]
                )
        }

        payAdapter.updateItem(mutableList)
    }

    override fun success() {
        if (view != null) {
            // The owned-items adapter is bound again before the message dialog is shown.
            requireView().findViewById<RecyclerView>(R.id.store_my_recycler).adapter = myItemAdapter

            MessageDialog(
                "결제되었습니다."
            ) {
                // The lambda handed to MessageDialog moves the main activity to HOME only when
                // UserData.isCharm is true.
                if (UserData.isCharm)
                    mainActivity.moveFragment(MainContract.View.Type.HOME)
            }.show(childFragmentManager, "")
        }
    }

    companion object {
        /**
         * Holds the one fragment for the life of its screen, so newInstance returns the same
         * object and its adapters and defaultType survive being detached.
         */
        private var instance: StoreFragment? = null
        /**
         * The first call creates the fragment and stores it; every later call returns that same
         * object until onDestroy clears it.
         */
        fun newInstance() =
            instance ?: StoreFragment().apply { instance = this }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
}
