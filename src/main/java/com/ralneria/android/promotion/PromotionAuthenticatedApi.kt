/*
 * Declares the Retrofit HTTP client for the signed-in client account. It covers playback sessions,
 * licence, devices and addresses, promotion messages and reports, points, commission, withdrawals,
 * referrals, partnership, balance, payments and recharges. Each method is a suspend function whose
 * relative path is resolved against the base URL of the Retrofit instance that builds it. Nullable
 * query parameters default to null, and Retrofit leaves them out of the URL when they are null.
 * Every call except the one returning Response throws an HttpException on a non-2xx status instead
 * of returning a value.
 */
package com.ralneria.android.promotion

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface PromotionAuthenticatedApi {
    @POST("api/client/playback/session")
    suspend fun createPlaybackSession(@Body request: CreatePlaybackSessionRequest): PlaybackSession

    @POST("api/client/playback/heartbeat")
    suspend fun heartbeat(@Body request: PlaybackHeartbeatRequest): HeartbeatResponse

    /**
     * Sends the same body type as heartbeat. Its Unit return means only the status code matters,
     * since a success body is discarded.
     */
    @POST("api/client/playback/close")
    suspend fun closePlayback(@Body request: PlaybackHeartbeatRequest)

    @GET("api/client/license")
    suspend fun license(): LicenseSummary

    @GET("api/client/common-addresses")
    suspend fun commonAddresses(): List<CommonAddress>

    @GET("api/client/devices")
    suspend fun devices(): List<ClientDevice>

    /**
     * The id is substituted into the path and URL-encoded by Retrofit, so an empty id produces a
     * double slash in the path rather than an error here.
     */
    @POST("api/client/devices/{id}/unbind")
    suspend fun unbindDevice(@Path("id") id: String)

    @POST("api/client/common-addresses")
    suspend fun upsertCommonAddress(@Body request: CommonAddressRequest): CommonAddress

    @DELETE("api/client/common-addresses/{id}")
    suspend fun deleteCommonAddress(@Path("id") id: String)

    /**
     * Paging here is one-based by default. With unreadOnly left null, the query string carries
     * only pageIndex and pageSize, for example "?pageIndex=1&pageSize=20".
     */
    @GET("api/client/promotion/messages")
    suspend fun messages(
        @Query("pageIndex") pageIndex: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("unreadOnly") unreadOnly: Boolean? = null,
    ): PagedResult<PromotionMessage>

    /**
     * The Idempotency-Key parameter has no default, so every caller must supply a key. Under the
     * Idempotency-Key header convention, resending the same key on a retry lets the server treat
     * it as the same request.
     */
    @POST("api/client/promotion/messages/{messageId}/read")
    suspend fun markMessageRead(
        @Path("messageId") messageId: String,
        @Body request: MarkPromotionMessageReadRequest,
        @Header("Idempotency-Key") idempotencyKey: String,
    )

    /**
     * Passing null omits weekStart, so the server picks the week. A non-null value is sent
     * verbatim with no date formatting applied here.
     */
    @GET("api/client/promotion/weekly-report")
    suspend fun weeklyReport(@Query("weekStart") weekStart: String? = null): PromotionWeeklyReport

    @GET("api/client/rewards/points")
    suspend fun points(): MarketingPointsOverview

    @GET("api/client/rewards/points/ledger")
    suspend fun pointLedger(
        @Query("pageIndex") pageIndex: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): PagedResult<PointLedgerEntry>

    /**
     * Like the other reward mutations that take a key, a retried redemption should reuse its
     * original key rather than generate a new one.
     */
    @POST("api/client/rewards/points/redemptions")
    suspend fun redeemPoints(
        @Body request: RedeemPointsRequest,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): PointRedemption

    @GET("api/client/rewards/commission")
    suspend fun commission(): CommissionOverview

    @GET("api/client/rewards/commission/rules")
    suspend fun commissionRules(): CommissionRules

    @GET("api/client/rewards/commission/tier-progress")
    suspend fun tierProgress(): CommissionTierProgress

    @GET("api/client/rewards/commission/ledger")
    suspend fun commissionLedger(
        @Query("pageIndex") pageIndex: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("status") status: String? = null,
    ): PagedResult<CommissionLedgerEntry>

    @GET("api/client/rewards/withdrawals")
    suspend fun withdrawals(): List<WithdrawalRequest>

    @POST("api/client/rewards/withdrawals")
    suspend fun createWithdrawal(
        @Body request: CreateWithdrawalRequest,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): WithdrawalRequest

    @GET("api/client/me")
    suspend fun me(): ClientMe

    @POST("api/client/password")
    suspend fun changePassword(@Body request: ChangePasswordRequest)

    @GET("api/client/rewards/tasks")
    suspend fun tasks(): PromotionTasksOverview

    @POST("api/client/rewards/tasks/first-share/complete")
    suspend fun completeFirstShareTask(
        @Body request: CompletePromotionTaskRequest,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): PromotionTask

    @GET("api/client/promotion/materials")
    suspend fun materials(@Query("channel") channel: String? = null): PagedResult<PromotionMaterial>

    @GET("api/client/referral")
    suspend fun referral(): ReferralOverview

    @GET("api/client/referral/link")
    suspend fun referralLink(@Query("channel") channel: String? = null): ReferralLink

    @GET("api/client/referral/invitations")
    suspend fun invitations(
        @Query("pageIndex") pageIndex: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): PagedResult<ReferralInvitation>

    /**
     * Returns the raw Response, so a non-2xx status does not throw. The caller must check
     * isSuccessful and may find body() null.
     */
    @GET("api/client/partnership/application")
    suspend fun partnershipApplication(): Response<PartnershipApplication>

    @POST("api/client/partnership/applications")
    suspend fun submitPartnership(
        @Body request: PartnershipApplicationRequest,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): PartnershipApplication

    @POST("api/client/rewards/real-name")
    suspend fun submitRealName(
        @Body request: SubmitRealNameRequest,
        @Header("Idempotency-Key") idempotencyKey: String,
    ): RealNameVerification

    @GET("api/client/balance")
    suspend fun balance(): BalanceInfo

    /**
     * This endpoint names its page parameter "page", not "pageIndex" as the promotion, points,
     * commission and referral lists do. Callers cannot share one paging helper without mapping the
     * name.
     */
    @GET("api/client/balance/transactions")
    suspend fun balanceTransactions(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): BalanceTransactionListResult

    @POST("api/client/free-trial/claim")
    suspend fun claimFreeTrial(): LicenseSummary

    @POST("api/client/cards/redeem")
    suspend fun redeemCard(@Body request: RedeemCardRequest): LicenseSummary

    @GET("api/client/payment/products")
    suspend fun paymentProducts(): List<PaymentProduct>

    @POST("api/client/payment/orders")
    suspend fun createPaymentOrder(@Body request: CreatePaymentOrderRequest): PaymentOrder

    @GET("api/client/payment/orders/{orderId}")
    suspend fun paymentOrder(@Path("orderId") orderId: String): PaymentOrder

    /**
     * Uses "page" like balanceTransactions. A null status omits the filter, so orders in all
     * statuses are requested.
     */
    @GET("api/client/payment/orders")
    suspend fun paymentOrders(
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("status") status: String? = null,
    ): PaymentOrderListResult

    @POST("api/client/balance/purchase")
    suspend fun purchaseWithBalance(@Body request: BalancePurchaseRequest): PaymentOrder

    @POST("api/client/balance/recharges")
    suspend fun createRecharge(@Body request: CreateRechargeRequest): RechargeOrder

    @GET("api/client/balance/recharges/{orderId}")
    suspend fun rechargeOrder(@Path("orderId") orderId: String): RechargeOrder

    /**
     * productCode is required and always sent. timedHours appears in the query only when it is
     * non-null.
     */
    @GET("api/client/balance/recharge-suggestion")
    suspend fun rechargeSuggestion(
        @Query("productCode") productCode: String,
        @Query("timedHours") timedHours: Int? = null,
    ): RechargeSuggestion
}
