/*
 * Names the three urgency states of an entitlement: normal, expiring soon and depleted.
 */
package com.ralneria.android

enum class EntitlementUrgency { NORMAL, EXPIRING_SOON, DEPLETED }
