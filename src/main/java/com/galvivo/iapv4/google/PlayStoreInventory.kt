package com.galvivo.iapv4.google

/** What PlayStoreHelper.queryInventoryAsync found: sku details by sku and the owned purchases. */
class PlayStoreInventory {
    internal val skuMap = HashMap<String, PlayStoreSkuDetails>()
    internal val purchaseMap = LinkedHashMap<String, PlayStorePurchase>()

    fun getSkuDetails(sku: String): PlayStoreSkuDetails? = skuMap[sku]

    val allPurchases: List<PlayStorePurchase> get() = ArrayList(purchaseMap.values)
}
