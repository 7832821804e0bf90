package com.ralneria.android.promotion

/**
 * Everything one load of the promotion centre gathered. Optional parts are null when their request
 * failed; warnings say which.
 */
data class PromotionData(
    val referral: ReferralOverview,
    val commissionEnabled: Boolean,
    val referralLink: ReferralLink?,
    val points: MarketingPointsOverview,
    val commission: CommissionOverview,
    val tierProgress: CommissionTierProgress,
    val withdrawals: List<WithdrawalRequest>,
    val tasks: PromotionTasksOverview?,
    val pointLedger: PagedResult<PointLedgerEntry>?,
    val invitations: PagedResult<ReferralInvitation>?,
    val commissionLedger: PagedResult<CommissionLedgerEntry>?,
    val commissionRules: CommissionRules?,
    val materials: PagedResult<PromotionMaterial>?,
    val messages: PagedResult<PromotionMessage>?,
    val weeklyReport: PromotionWeeklyReport?,
    val partnership: PartnershipApplication?,
    val warnings: List<String>,
)
