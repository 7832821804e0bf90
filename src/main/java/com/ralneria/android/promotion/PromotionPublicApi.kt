/*
 * Each suspend function is one HTTP call under api/client: its request object goes as the body and
 * the reply is decoded into the return type. Sign-in and refresh both yield a TokenPair, while
 * logout and the password-reset confirmation return nothing.
 */
package com.ralneria.android.promotion

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Retrofit service for calls made without a bearer token: sign-in, token refresh, registration,
 * password reset, anonymous analytics and the public announcement.
 */
interface PromotionPublicApi {
    @POST("api/client/auth/login")
    suspend fun login(@Body request: LoginRequest): TokenPair

    @POST("api/client/auth/refresh")
    suspend fun refresh(@Body request: RefreshRequest): TokenPair

    /**
     * Logout sends the refresh token in the same RefreshRequest that refresh uses, and expects no
     * reply body.
     */
    @POST("api/client/auth/logout")
    suspend fun logout(@Body request: RefreshRequest)

    @POST("api/client/analytics/anonymous")
    suspend fun recordAnalytics(@Body request: AnonymousAnalyticsBatchRequest): AnonymousAnalyticsAccepted

    @POST("api/client/auth/register/code")
    suspend fun sendRegistrationCode(@Body request: RegisterRequest): RegistrationCodeSent

    @POST("api/client/auth/register/confirm")
    suspend fun confirmRegistration(@Body request: ConfirmRegistrationRequest): ClientMe

    @POST("api/client/auth/password-reset/code")
    suspend fun sendPasswordResetCode(@Body request: PasswordResetCodeRequest): RegistrationCodeSent

    @POST("api/client/auth/password-reset/confirm")
    suspend fun confirmPasswordReset(@Body request: ConfirmPasswordResetRequest)

    /**
     * The only GET here, and it takes no arguments.
     */
    @GET("api/client/announcement")
    suspend fun announcement(): PublicAnnouncement
}
