package com.zalredex.christianlove

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingTestStore
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.google.gson.JsonParser
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.store.StoreFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import server.Account
import server.AppServer

/** Job 10: the store. */
class StoreTest : AppTest() {

    private fun product(id: String, won: Long, title: String) =
        ProductDetails(id, title, ProductDetails.OneTimePurchaseOfferDetails(won * 1_000_000))

    private fun purchase(id: String, token: String) = Purchase(
        JSONObject().put("productId", id).put("purchaseToken", token).put("orderId", "GPA.$token").toString(), "sig"
    )

    private fun openStore(account: Account): Pair<MainActivity, StoreFragment> {
        signIn(account)
        val main = start(MainActivity::class.java)
        main.click(R.id.main_bottom_store)
        val store = main.storeFragment
        waitUntil { store.view?.findViewById<View>(R.id.store_pay_group)?.visibility == View.VISIBLE && rows(store).isNotEmpty() }
        return main to store
    }

    /** The rows of the product list as their texts. */
    private fun rows(store: StoreFragment, id: Int = R.id.store_pay_recycler): List<List<String>> {
        val recycler = store.requireView().findViewById<RecyclerView>(id)
        return (0 until recycler.childCount).map { texts(recycler.getChildAt(it)) }
    }

    private fun me(account: Account) = JsonParser().parse(AppServer.call("GET", "/user", account.token).second).asJsonObject

    @Test
    fun purchaseCreditsTalentsAndShowsInMyItems() {
        val account = member("민수")
        BillingTestStore.products += listOf(
            product("1500_talk_talent", 14000, "대화 달란트 1500개 (크리스천 소개팅)"),
            product("500_talk_talent", 5500, "대화 달란트 500개 (크리스천 소개팅)"),
            product("2_accept_talent", 3000, "수락 달란트 2개 (크리스천 소개팅)")
        )
        val (main, store) = openStore(account)
        // The talk tab opens first, cheapest first.
        assertEquals(
            listOf(listOf("대화 달란트", "(500개)", "5,500원"), listOf("대화 달란트", "(1500개)", "14,000원")),
            rows(store)
        )
        BillingTestStore.nextPurchase = purchase("1500_talk_talent", "token-1")
        val recycler = store.requireView().findViewById<RecyclerView>(R.id.store_pay_recycler)
        click(recycler.getChildAt(1))
        store.requireActivity().click(R.id.store_pay_submit)
        val dialog = main.waitForDialog<MessageDialog>()
        assertEquals("결제되었습니다.", dialog.texts()[0])
        assertEquals(1500, me(account)["diamonds"].asInt)
        assertEquals(1500, UserData.member!!.diamonds)
        main.click(R.id.store_my_btn)
        waitUntil { rows(store, R.id.store_my_recycler).isNotEmpty() }
        assertEquals(listOf("대화 달란트", "1500개"), rows(store, R.id.store_my_recycler)[0])
    }
}
