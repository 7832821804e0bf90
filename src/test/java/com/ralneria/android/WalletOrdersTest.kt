/*
 * Tests the balance wallet and the orders page, first through the screens opened from 我的 and then
 * through BalanceWalletViewModel and MyOrdersViewModel directly. The transaction route serves two
 * pages that overlap on t2. The orders route answers by status filter and page. Together they let
 * the tests check de-duplication, where paging stops, filtering and the refresh of a pending order
 * to paid.
 */
package com.ralneria.android

import com.ralneria.android.account.BalanceWalletViewModel
import com.ralneria.android.account.MyOrdersViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WalletOrdersTest : AppTest() {
    private fun serveAccount() {
        signIn()
        server.on("GET", "/api/client/me") { server.json("""{"userName":"amy","isActive":true}""") }
        server.on("GET", "/api/client/license") { server.json("""{"status":"Active","isValid":true,"isPermanent":true}""") }
        server.on("GET", "/api/client/payment/products") { server.json("[]") }
        server.on("GET", "/api/client/devices") { server.json("[]") }
    }

    /**
     * Every transaction shares balanceAfter 88.5 and one creation time; only id, description and
     * amount vary.
     */
    private fun transaction(id: String, description: String, amount: Double) =
        """{"transactionId":"$id","type":"Recharge","amount":$amount,"balanceAfter":88.5,"description":"$description","createdAt":"2026-12-01T08:00:00Z"}"""

    private fun serveTransactions() {
        server.on("GET", "/api/client/balance") { server.json("""{"balance":88.5}""") }
        server.on("GET", "/api/client/balance/transactions") { request ->
            if (request.requestUrl!!.queryParameter("page") == "1") {
                server.json("""{"items":[${transaction("t1", "首充", 50.0)},${transaction("t2", "二充", 38.5)}],"page":1,"totalCount":3,"hasNextPage":true}""")
            } else {
                server.json("""{"items":[${transaction("t2", "二充", 38.5)},${transaction("t3", "三充", 10.0)}],"page":2,"totalCount":3}""")
            }
        }
    }

    /**
     * Waits for 返回, which the tests take as the sign that the sub-page is open.
     */
    private fun open(entry: String) {
        launchApp()
        Screen.click("我的")
        waitUntil { Screen.has(entry) }
        Screen.click(entry)
        waitUntil { Screen.has("返回") }
    }

    @Test
    fun `the wallet shows the balance and its transactions, page by page`() {
        serveAccount()
        serveTransactions()
        open("我的余额")

        waitUntil { Screen.has("¥88.50") && Screen.has("首充") && Screen.has("二充") }
        Screen.click("加载更多")
        waitUntil { Screen.has("三充") }

        assertTrue(Screen.has("共 3 条"))
        // Counts nodes whose semantics hold 二充 as an exact text entry; t2 arrives on both pages,
        // so a count of 1 proves it was listed once.
        assertEquals(1, Screen.nodes().count { node -> node.config.toString().contains("[二充]") })
    }

    @Test
    fun `the wallet shows its load error with a retry that works`() {
        serveAccount()
        serveTransactions()
        // Replaces the balance route with a 400 error carrying a code and message, and the screen
        // must show the server's message.
        server.on("GET", "/api/client/balance") { server.json("""{"code":"Balance:Unavailable","message":"余额服务维护中"}""", 400) }
        open("我的余额")

        waitUntil { Screen.has("余额服务维护中") }
        // Registering the transactions again puts the healthy balance route back before the retry.
        serveTransactions()
        Screen.click("重试")
        waitUntil { Screen.has("首充") }

        assertFalse(Screen.has("余额服务维护中"))
    }

    @Test
    fun `the orders page filters, pages, and refreshes a pending order to paid with the licence`() {
        serveAccount()
        var paid = false
        // Status Pending wins over page, so the 待支付 filter sees only p1; unfiltered, page 1
        // returns a1 with more pages to come and any other page returns a2.
        server.on("GET", "/api/client/payment/orders") { request ->
            val status = request.requestUrl!!.queryParameter("status")
            val page = request.requestUrl!!.queryParameter("page")
            server.json(
                when {
                    status == "Pending" -> """{"items":[{"orderId":"p1","productCode":"month","status":"Pending","amount":30.0,"expiresAt":"2099-01-01T00:00:00Z"}],"page":1,"totalCount":1}"""
                    page == "1" -> """{"items":[{"orderId":"a1","productCode":"year","status":"Paid","amount":200.0}],"page":1,"totalCount":2,"hasNextPage":true}"""
                    else -> """{"items":[{"orderId":"a2","productCode":"week","status":"Expired","amount":8.0}],"page":2,"totalCount":2}"""
                },
            )
        }
        server.on("GET", "/api/client/payment/orders/p1") {
            // paid is read at request time, so the same route answers Pending before the refresh
            // click and Paid after it.
            server.json("""{"orderId":"p1","status":"${if (paid) "Paid" else "Pending"}","paidAt":"2026-12-13T05:00:00Z","expiresAt":"2099-01-01T00:00:00Z"}""")
        }
        open("我的订单")

        waitUntil { Screen.has("year") }
        Screen.click("加载更多")
        waitUntil { Screen.has("week") }
        Screen.click("待支付")
        waitUntil { Screen.has("刷新支付状态") }
        assertFalse(Screen.has("year"))

        paid = true
        // Counting licence loads before the refresh shows that a payment success triggers a
        // licence reload.
        val licenceLoads = server.requestsTo("/api/client/license").size
        Screen.click("刷新支付状态")
        waitUntil { Screen.has("支付成功，权益已到账。") }
        waitUntil { server.requestsTo("/api/client/license").size > licenceLoads }
        // Once paid, the order no longer offers the refresh button.
        assertFalse(Screen.has("刷新支付状态"))
    }

    @Test
    fun `wallet paging skips rows already listed and stops at the last page`() {
        signIn()
        serveTransactions()
        val model = BalanceWalletViewModel(app)
        waitUntil { model.state.value.transactions.size == 2 }

        // Page 2 adds t3 and repeats t2, giving t1, t2, t3 with no next page.
        model.loadNextPage()
        waitUntil { model.state.value.page == 2 }
        assertEquals(listOf("t1", "t2", "t3"), model.state.value.transactions.map { it.transactionId })
        assertFalse(model.state.value.hasNextPage)

        model.loadNextPage()
        waitUntil { true }
        // The loadNextPage after the last page must send nothing, so there are still two
        // transaction requests, one per page.
        assertEquals(2, server.requestsTo("/api/client/balance/transactions").size)
    }

    @Test
    fun `a refresh during a next-page load leaves the orders able to page`() {
        signIn()
        server.on("GET", "/api/client/payment/orders") { request ->
            val page = request.requestUrl!!.queryParameter("page")!!.toInt()
            // Each page returns one order named o plus its page number, and only page 1 claims a
            // next page.
            server.json("""{"items":[{"orderId":"o$page","productCode":"month","status":"Paid","amount":30.0}],"page":$page,"totalCount":2,"hasNextPage":${page == 1}}""")
        }
        val model = MyOrdersViewModel(app)
        model.loadIfNeeded()
        waitUntil { model.state.value.items.isNotEmpty() }

        // A refresh started right after a next-page load must not leave paging stuck: once the
        // refresh ends, loadNextPage still reaches page 2 with o1 and o2.
        model.loadNextPage()
        model.refresh()
        waitUntil { !model.state.value.refreshing }
        model.loadNextPage()

        waitUntil { model.state.value.page == 2 }
        assertEquals(listOf("o1", "o2"), model.state.value.items.map { it.orderId })
    }
}
