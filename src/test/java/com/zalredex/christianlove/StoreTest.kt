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

    /**
     * Play Billing prices are in micros: 5,500 won is 5_500_000_000.
     */
    private fun product(id: String, won: Long, title: String) =
        ProductDetails(id, title, ProductDetails.OneTimePurchaseOfferDetails(won * 1_000_000))

    /**
     * Only productId, purchaseToken and orderId are set; the stub's Purchase reads its members
     * from this JSON.
     */
    private fun purchase(id: String, token: String) = Purchase(
        JSONObject().put("productId", id).put("purchaseToken", token).put("orderId", "GPA.$token").toString(), "sig"
    )

    private fun openStore(account: Account): Pair<MainActivity, StoreFragment> {
        signIn(account)
        val main = start(MainActivity::class.java)
        main.click(R.id.main_bottom_store)
        val store = main.storeFragment
        // Product details arrive through main-looper callbacks, so the list stays empty until they
        // are posted and run.
        waitUntil { store.view?.findViewById<View>(R.id.store_pay_group)?.visibility == View.VISIBLE && rows(store).isNotEmpty() }
        return main to store
    }

    /** The rows of the product list as their texts. */
    private fun rows(store: StoreFragment, id: Int = R.id.store_pay_recycler): List<List<String>> {
        val recycler = store.requireView().findViewById<RecyclerView>(id)
        // childCount counts only the rows laid out in the view, not every item of the adapter.
        return (0 until recycler.childCount).map { texts(recycler.getChildAt(it)) }
    }

    /**
     * Reads the member from the test server, apart from what the app holds in UserData.
     */
    private fun me(account: Account) = JsonParser().parse(AppServer.call("GET", "/user", account.token).second).asJsonObject

    @Test
    fun purchaseCreditsTalentsAndShowsInMyItems() {
        val account = member("민수")
        // The accept product is for sale too but must not show on the talk tab.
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
        // The queued purchase must name the product of the row bought, or the billing stub reports
        // a cancel instead.
        BillingTestStore.nextPurchase = purchase("1500_talk_talent", "token-1")
        val recycler = store.requireView().findViewById<RecyclerView>(R.id.store_pay_recycler)
        // Row 1 is the 1500 pack, since the list is sorted by price.
        click(recycler.getChildAt(1))
        store.requireActivity().click(R.id.store_pay_submit)
        val dialog = main.waitForDialog<MessageDialog>()
        assertEquals("결제되었습니다.", dialog.texts()[0])
        // The credit must reach both the server and the app's own copy of the member.
        assertEquals(1500, me(account)["diamonds"].asInt)
        assertEquals(1500, UserData.member!!.diamonds)
        main.click(R.id.store_my_btn)
        waitUntil { rows(store, R.id.store_my_recycler).isNotEmpty() }
        assertEquals(listOf("대화 달란트", "1500개"), rows(store, R.id.store_my_recycler)[0])
    }

    @Test
    fun charmPurchaseIntroducesMoreMembersAndGoesHome() {
        val account = member("민수")
        (1..6).forEach { member("자매$it", gender = 1) }
        BillingTestStore.products += product("2_charm_talent", 9900, "매력 달란트 2개 (크리스천 소개팅)")
        BillingTestStore.products += product("500_talk_talent", 5500, "대화 달란트 500개 (크리스천 소개팅)")
        val (main, store) = openStore(account)
        main.click(R.id.store_charm_btn)
        waitUntil { rows(store).firstOrNull()?.firstOrNull() == "매력 달란트" }
        assertEquals("매력 달란트를 구매하시면 이성을 2명 더 소개해 드립니다.", main.findViewById<AppCompatTextView>(R.id.store_info_1).text.toString())
        BillingTestStore.nextPurchase = purchase("2_charm_talent", "token-2")
        main.click(R.id.store_pay_submit)
        val dialog = main.waitForDialog<MessageDialog>()
        // The server is checked only after the app has marked the charm as bought.
        waitUntil { UserData.isCharm }
        assertEquals(6, JsonParser().parse(AppServer.call("GET", "/user/lounge/today", account.token).second).asJsonArray.size())
        click(dialog.requireView().findViewById(R.id.dialog_message_btn))
        waitUntil { main.homeFragment.isVisible }
        assertTrue(main.findViewById<View>(R.id.main_bottom_home).isSelected)
    }

    @Test
    fun charmRefusedWhenTooFewMembersToIntroduce() {
        val account = member("민수")
        (1..4).forEach { member("자매$it", gender = 1) }
        BillingTestStore.products += product("2_charm_talent", 9900, "매력 달란트 2개 (크리스천 소개팅)")
        BillingTestStore.products += product("500_talk_talent", 5500, "대화 달란트 500개 (크리스천 소개팅)")
        val (main, store) = openStore(account)
        main.click(R.id.store_charm_btn)
        BillingTestStore.nextPurchase = purchase("2_charm_talent", "token-3")
        main.click(R.id.store_pay_submit)
        val dialog = main.waitForDialog<MessageDialog>()
        assertTrue(dialog.texts()[0].startsWith("현재 매력카드 구매자분들이 많아"))
        // No sheet opened: the purchase is still waiting and nothing was paid.
        assertTrue(BillingTestStore.nextPurchase != null)
        assertEquals("[]", AppServer.call("GET", "/user/payments", account.token).second)
    }

    @Test
    fun paymentRefusedByServerShowsItsMessage() {
        val account = member("민수")
        val other = member("지은", gender = 1)
        val used = purchase("500_talk_talent", "token-4")
        // Another member redeems this purchase first, so its token is already used when the app
        // sends it.
        AppServer.call("POST", "/payments/test", other.token, mapOf("id" to "500_talk_talent", "data" to used.originalJson))
        BillingTestStore.products += product("500_talk_talent", 5500, "대화 달란트 500개 (크리스천 소개팅)")
        val (main, _) = openStore(account)
        BillingTestStore.nextPurchase = used
        main.click(R.id.store_pay_submit)
        val dialog = main.waitForDialog<MessageDialog>()
        assertEquals("이미 처리된 결제입니다.", dialog.texts()[0])
        assertEquals(0, me(account)["diamonds"].asInt)
    }
}
