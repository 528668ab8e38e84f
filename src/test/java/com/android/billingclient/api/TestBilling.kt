package com.android.billingclient.api

/** The tests' hand on the billing stand-in: its paid switch is package-private, so only code here sets it. */
object TestBilling {
    fun setPaid(paid: Boolean) = StandInBilling.setPaidForTests(paid)
}
