package com.galvivo.iapv4

import android.content.Context
import com.galvivo.IAPV4

/**
 * The market selection page shown when the server's page does not load: one link per market the
 * SDK connected, each calling c2s://marketSelectResult?result=<market> as the server's page does.
 */
object IAPMarketSelectionPage {
    private val schemeNames = linkedMapOf(
        IAPV4.IAPV4Type.GOOGLE_PLAYSTORE to "google",
        IAPV4.IAPV4Type.ONESTORE to "onestore",
        IAPV4.IAPV4Type.AMAZON_APPSTORE to "amazon",
        IAPV4.IAPV4Type.HUAWAI_APPGALLERY to "huawei",
        IAPV4.IAPV4Type.HIVE_LEBI to "lebi",
        IAPV4.IAPV4Type.APPLE_APPSTORE to "apple"
    )

    fun getShowPaymentLocalHTMLSource(context: Context): String {
        // Markets that were never connected keep the NotSupportMarket placeholder.
        val connected = schemeNames.filterKeys { IAPV4Impl.markets[it.value].let { m -> m != null && m !== NotSupportMarket } }
        val shown = connected.ifEmpty { mapOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE to "google") }
        val links = shown.values.joinToString("\n") { name ->
            "<li><a class=\"market\" href=\"c2s://marketSelectResult?result=$name\">$name</a></li>"
        }
        return """<!DOCTYPE html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<style>
body { font-family: sans-serif; background: #ffffff; color: #222222; margin: 24px; }
ul { list-style: none; padding: 0; }
a.market { display: block; margin: 8px 0; padding: 14px; background: #2d6cdf; color: #ffffff;
  text-align: center; text-decoration: none; border-radius: 6px; }
a.cancel { display: block; margin-top: 20px; color: #555555; text-align: center; }
</style></head>
<body>
<h3>Select a store</h3>
<ul>
$links
</ul>
<a class="cancel" href="c2s://marketSelectResult?result=cancel">Cancel</a>
</body></html>"""
    }
}
