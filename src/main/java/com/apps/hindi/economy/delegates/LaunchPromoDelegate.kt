/*
 * Callback for a promotion tap, passing the promoted app's id.
 */
package com.apps.hindi.economy.delegates

interface LaunchPromoDelegate {
    fun promoClicked(appId: String)
}
