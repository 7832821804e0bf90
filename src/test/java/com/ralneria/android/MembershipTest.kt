/*
 * Drives the membership page through the real app under Robolectric, with TestServer answering its
 * requests. serveAccount stores tokens and routes the account calls before launch, and
 * openMembership navigates to the plans page. Each test adds its own order, card or balance routes
 * before opening it. The last test calls orderPlans directly, without the UI.
 */
package com.ralneria.android

import com.ralneria.android.promotion.PaymentProduct
import java.io.File
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MembershipTest : AppTest() {
    /**
     * There are three plans: month is recommended and cut from 45 to 30, so the page shows a
     * saving of 15, while hours and life are the two others behind the collapsed list.
     */
    private val products = """[
        {"productCode":"month","name":"月卡","amount":30.0,"originalAmount":45.0,"type":"Calendar","isRecommended":true},
        {"productCode":"hours","name":"10 小时","amount":12.0,"type":"Timed","timedHours":10},
        {"productCode":"life","name":"永久会员","amount":1200.0,"type":"Permanent","isPermanent":true}
    ]"""

    private fun serveAccount() {
        signIn()
        server.on("GET", "/api/client/me") { server.json("""{"userName":"amy","isActive":true}""") }
        server.on("GET", "/api/client/license") { server.json("""{"status":"Expired","isValid":false}""") }
        server.on("GET", "/api/client/payment/products") { server.json(products) }
        server.on("GET", "/api/client/devices") { server.json("[]") }
        // Served with real PNG bytes from the launcher icon, so the QR code image can be decoded.
        // The path resolves against the test's working directory.
        server.on("GET", "/qr.png") {
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(File("src/main/res/mipmap/ic_launcher.png").readBytes()))
        }
    }

    private fun openMembership() {
        launchApp()
        Screen.click("我的")
        waitUntil { Screen.has("会员套餐") }
        Screen.click("会员套餐")
        // Waits for a product name as well as the heading, so the product list has loaded and not
        // just the page.
        waitUntil { Screen.has("找到适合你的播放方式") && Screen.has("月卡") }
    }

    @Test
    fun `the page lists the server's plans with the recommended one first`() {
        serveAccount()
        openMembership()

        assertTrue(Screen.has("推荐") && Screen.has("¥30.00") && Screen.has("省 ¥15.00"))
        Screen.click("其他套餐（2）")
        waitUntil { Screen.has("购买永久会员") }
        assertTrue(Screen.has("购买10 小时"))
    }

    @Test
    fun `a purchase shows the order's code and polls it until paid, then reloads the licence`() {
        serveAccount()
        // The first status poll answers Pending and the second Paid, so the page must poll more
        // than once before it shows success.
        var polls = 0
        server.on("POST", "/api/client/payment/orders") {
            server.json("""{"orderId":"o1","status":"Pending","qrCodeUrl":"${server.url("/qr.png")}","paymentUrl":"https://pay.example/o1"}""")
        }
        server.on("GET", "/api/client/payment/orders/o1") {
            server.json(if (++polls < 2) """{"orderId":"o1","status":"Pending"}""" else """{"orderId":"o1","status":"Paid"}""")
        }
        openMembership()
        // Counted after the page has loaded, so any later licence request comes from the reload
        // that follows payment.
        val licenceLoads = server.requestsTo("/api/client/license").size

        Screen.click("立即下单")
        waitUntil { Screen.has("https://pay.example/o1") && Screen.has("支付二维码") }
        // Longer steps move the app's clock faster past the delays between status polls.
        waitUntil(stepMs = 200) { Screen.has("支付成功") }

        waitUntil { server.requestsTo("/api/client/license").size > licenceLoads }
        // The order was placed for month, the recommended plan, without any plan being picked.
        assertTrue(server.requestsTo("/api/client/payment/orders").single { it.method == "POST" }.body.readUtf8().contains("\"productCode\":\"month\""))
    }

    @Test
    fun `a failed order creation leaves the payment unconfirmed until the order is found`() {
        serveAccount()
        // A 409 leaves the client unsure whether an order was made, and the page blocks a new
        // purchase until the order is checked.
        server.on("POST", "/api/client/payment/orders") { server.json("""{"code":"Payment:Conflict"}""", 409) }
        val createdAt = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
        server.on("GET", "/api/client/payment/orders") {
            server.json("""{"items":[{"orderId":"o7","productCode":"month","status":"Failed","createdAt":"$createdAt"}],"page":1,"totalCount":1}""")
        }
        server.on("GET", "/api/client/payment/orders/o7") { server.json("""{"orderId":"o7","status":"Failed"}""") }
        openMembership()

        Screen.click("立即下单")
        waitUntil { Screen.has("上一笔支付结果未确认，请先查询订单，避免重复支付。") }
        Screen.click("查询订单")
        waitUntil { Screen.has("已确认上一笔订单未完成，可以重新购买。") }

        assertTrue(!Screen.has("上一笔支付结果未确认，请先查询订单，避免重复支付。"))
    }

    @Test
    fun `a card key is redeemed and a wrong one shows why`() {
        serveAccount()
        // Only a request body holding GOOD-1 is redeemed. Any other key gets a 409 with an error
        // code, which the page turns into a readable message.
        server.on("POST", "/api/client/cards/redeem") { request ->
            if (request.body.readUtf8().contains("GOOD-1")) server.json("""{"status":"Active","isValid":true,"isPermanent":true}""")
            else server.json("""{"code":"Licensing:AlreadyRedeemed"}""", 409)
        }
        openMembership()

        Screen.click("兑换卡密")
        waitUntil { Screen.has("卡密") && Screen.isEnabled("兑换") }
        Screen.type("卡密", "BAD-1")
        Screen.click("兑换")
        waitUntil { Screen.has("这张卡密已经兑换过了，不能重复使用。") }

        Screen.click("兑换卡密")
        waitUntil { Screen.isEnabled("兑换") }
        Screen.type("卡密", "GOOD-1")
        Screen.click("兑换")
        waitUntil { Screen.has("卡密兑换成功，授权权益已刷新。") }
    }

    @Test
    fun `a large plan goes through balance recharge, then is opened with the balance`() {
        serveAccount()
        // The suggestion route derives everything from balance. At 0 the shortfall is 1200, but a
        // recharge is capped at 1000, so 1000 and 200 are suggested. At 1000 only 200 remains, and
        // at 1200 the balance can pay.
        var balance = 0.0
        server.on("GET", "/api/client/balance/recharge-suggestion") {
            val can = balance >= 1200.0
            server.json("""{"productCode":"life","productAmount":1200.0,"balance":$balance,"shortfall":${1200.0 - balance},"canPurchaseWithBalance":$can,"maxRechargeAmount":1000.0,"suggestedAmounts":${if (can) "[]" else if (balance > 0) "[200.0]" else "[1000.0,200.0]"}}""")
        }
        var rechargePolls = 0
        server.on("POST", "/api/client/balance/recharges") { request ->
            val amount = Regex("\"amount\":([0-9.]+)").find(request.body.readUtf8())!!.groupValues[1]
            server.json("""{"orderId":"r$amount","amount":$amount,"status":"Pending","paymentUrl":"https://pay.example/r"}""")
        }
        server.on("GET", "/api/client/balance/recharges/r1000.0") {
            // The first poll of the 1000 recharge stays Pending; the second reports Paid and
            // credits the balance.
            if (++rechargePolls >= 2) balance = 1000.0
            server.json("""{"orderId":"r1000.0","amount":1000.0,"status":"${if (rechargePolls >= 2) "Paid" else "Pending"}"}""")
        }
        server.on("GET", "/api/client/balance/recharges/r200.0") {
            // The 200 recharge is paid on its first poll and brings the balance to 1200, which
            // turns the suggestion into a balance purchase.
            balance = 1200.0
            server.json("""{"orderId":"r200.0","amount":200.0,"status":"Paid"}""")
        }
        server.on("POST", "/api/client/balance/purchase") { server.json("""{"orderId":"b1","status":"Paid"}""") }
        openMembership()

        Screen.click("其他套餐（2）")
        waitUntil { Screen.has("购买永久会员") }
        Screen.click("购买永久会员")
        waitUntil { Screen.has("第 1 步：充值 ¥1000.00") }
        Screen.click("第 1 步：充值 ¥1000.00")
        waitUntil(stepMs = 200) { Screen.has("充值已到账") }
        Screen.click("继续")
        waitUntil { Screen.has("第 2 步：充值 ¥200.00") }
        Screen.click("第 2 步：充值 ¥200.00")
        waitUntil(stepMs = 200) { Screen.has("充值已到账") }
        Screen.click("继续")
        waitUntil { Screen.has("立即开通永久会员") }
        Screen.click("立即开通永久会员")
        waitUntil { Screen.has("「永久会员」已开通") }

        assertTrue(server.requestsTo("/api/client/balance/purchase").single().body.readUtf8().contains("\"productCode\":\"life\""))
    }

    @Test
    fun `plans are ordered by how often the user listens, with their savings`() {
        val catalogue = listOf(
            PaymentProduct(productCode = "hours", type = "Timed", timedHours = 10, amount = 12.0),
            PaymentProduct(productCode = "month", type = "Calendar", amount = 30.0, originalAmount = 45.0),
            PaymentProduct(productCode = "year", type = "Calendar", amount = 200.0, isRecommended = true),
            PaymentProduct(productCode = "custom", type = "CustomTimed"),
        )

        // With frequent use, the recommended year comes first, then month, the timed plan and the
        // custom one. Otherwise the timed and custom plans lead and the calendar plans follow.
        assertEquals(listOf("year", "month", "hours", "custom"), orderPlans(catalogue, frequentUse = true).map { it.id })
        assertEquals(listOf("hours", "custom", "year", "month"), orderPlans(catalogue, frequentUse = false).map { it.id })
        val month = orderPlans(catalogue, true)[1]
        // The saving is originalAmount minus amount: 45 - 30 = 15.
        assertEquals(15.0, month.saveAmount!!, 0.001)
        val custom = orderPlans(catalogue, true).last()
        assertTrue(custom.isCustomTimed)
        assertEquals("按时长计价", custom.price)
        // An original price below the price, 40 against 50, gives no saving rather than a negative
        // one.
        assertNull(orderPlans(listOf(PaymentProduct(productCode = "x", amount = 50.0, originalAmount = 40.0)), true).single().saveAmount)
    }
}
