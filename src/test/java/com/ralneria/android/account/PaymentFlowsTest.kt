/*
 * Tests BalanceRechargeViewModel and MyOrdersViewModel against stubbed routes. serveRecharge signs
 * in and stubs the recharge suggestion and the creation of order r1. Each recharge test then stubs
 * r1's status with a counter, so it answers Pending before Paid and polling has to continue past
 * Pending. The orders test picks its reply from the status and page query parameters, to check
 * that a filter change reloads and that the next page is appended without repeated items.
 */
package com.ralneria.android.account

import com.ralneria.android.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PaymentFlowsTest : AppTest() {
    private fun serveRecharge() {
        signIn()
        server.on("GET", "/api/client/balance/recharge-suggestion") {
            // The suggested amounts 1000.0 and 200.0 add up to the 1200.0 shortfall between the
            // zero balance and the product price.
            server.json("""{"productCode":"life","productAmount":1200.0,"balance":0.0,"shortfall":1200.0,"suggestedAmounts":[1000.0,200.0]}""")
        }
        server.on("POST", "/api/client/balance/recharges") {
            server.json("""{"orderId":"r1","amount":1000.0,"status":"Pending","qrCodeUrl":"http://pay/r1.png"}""")
        }
    }

    @Test
    fun `a balance recharge order is created and polled until paid`() {
        serveRecharge()
        var polls = 0
        server.on("GET", "/api/client/balance/recharges/r1") {
            // The first poll answers Pending, and later polls answer Paid.
            server.json(if (++polls < 2) """{"orderId":"r1","amount":1000.0,"status":"Pending"}""" else """{"orderId":"r1","amount":1000.0,"status":"Paid"}""")
        }
        val model = BalanceRechargeViewModel(app)

        model.start("life", null, "永久")
        waitUntil { model.state.value.suggestion != null }
        model.createRecharge(1000.0)
        waitUntil(stepMs = 100) { model.state.value.orderPaid }
        // Acknowledging the paid order records its amount, which gives completedAmounts a single
        // entry of 1000.0.
        model.acknowledgeRechargePaid()

        assertEquals(listOf(1000.0), model.state.value.completedAmounts)
        assertTrue(server.requestsTo("/api/client/balance/recharges").single().body.readUtf8().contains("1000"))
    }

    @Test
    fun `a pending recharge found on start is polled until paid`() {
        serveRecharge()
        // This stub always answers Pending, so the first model leaves r1 unpaid when it dismisses
        // the order.
        server.on("GET", "/api/client/balance/recharges/r1") { server.json("""{"orderId":"r1","amount":1000.0,"status":"Pending"}""") }
        val first = BalanceRechargeViewModel(app)
        first.start("life", null, "永久")
        first.createRecharge(1000.0)
        waitUntil { first.state.value.currentOrder != null }
        first.dismissRechargeOrder()

        var polls = 0
        server.on("GET", "/api/client/balance/recharges/r1") {
            server.json(if (++polls < 2) """{"orderId":"r1","amount":1000.0,"status":"Pending"}""" else """{"orderId":"r1","amount":1000.0,"status":"Paid"}""")
        }
        // The new model is only started and never creates a recharge. Reaching orderPaid therefore
        // shows that it found pending r1 itself and resumed polling it, and orderPolling being
        // false shows that polling stopped at Paid.
        val restored = BalanceRechargeViewModel(app)
        restored.start("life", null, "永久")

        waitUntil(stepMs = 100) { restored.state.value.orderPaid }
        assertFalse(restored.state.value.orderPolling)
    }

    @Test
    fun `the orders page loads, filters by status and appends the next page without duplicates`() {
        signIn()
        server.on("GET", "/api/client/payment/orders") { request ->
            val status = request.requestUrl!!.queryParameter("status")
            val page = request.requestUrl!!.queryParameter("page")
            server.json(
                when {
                    // A request without a status parameter gets the unfiltered page with a and b.
                    status == null -> """{"items":[{"orderId":"a","status":"Pending"},{"orderId":"b","status":"Paid"}],"page":1,"totalCount":2}"""
                    // Any status value on page 1 gets b and c with hasNextPage. Later pages get c
                    // and d without it.
                    page == "1" -> """{"items":[{"orderId":"b","status":"Paid"},{"orderId":"c","status":"Paid"}],"page":1,"totalCount":3,"hasNextPage":true}"""
                    else -> """{"items":[{"orderId":"c","status":"Paid"},{"orderId":"d","status":"Paid"}],"page":2,"totalCount":3}"""
                }
            )
        }
        val model = MyOrdersViewModel(app)

        model.loadIfNeeded()
        waitUntil { model.state.value.items.size == 2 }
        model.selectFilter(OrderStatusFilter.PAID)
        waitUntil { model.state.value.hasNextPage }
        model.loadNextPage()
        // Waits for page 2 to be loaded and for loadingMore to end before the merged list is read.
        waitUntil { !model.state.value.loadingMore && model.state.value.page == 2 }

        // c appears on both filtered pages, so the expected b, c, d means the append dropped the
        // repeated id. a is gone because the filter change replaced the unfiltered items.
        assertEquals(listOf("b", "c", "d"), model.state.value.items.map { it.orderId })
        assertFalse(model.state.value.hasNextPage)
    }
}
