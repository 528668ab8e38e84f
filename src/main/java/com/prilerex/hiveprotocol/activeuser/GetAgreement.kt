/*
 * Requests the current terms-agreement state and applies the reply to shared client state. The
 * request body is built at construction from agreement, locale and server keys. toCoreRequest sets
 * the agreement URL, and toResponse builds GetAgreementResponse after the base class has handled
 * the reply. Parsing that response reaches beyond its own fields: it resets HiveTime's base time
 * from the HTTP Date header and copies app index, country, timezone, company and company index
 * into Configuration, so later requests see these values.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class GetAgreement : ActiveUser() {

    class GetAgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {

        var agreement_show: Int = -1
            private set
        var agreement_version: Int = -1
        var agreement_url: String = ""
        var agreement_review_url: String = ""
            private set
        var agreement_scheme: String = ""
            private set
        var agreement_ex_show: Int = -1
            private set
        var agreement_ex_url: String = ""
            private set

        private var appindex : Int = -1

        private var hive_country : String? = ""

        private var company: String = ""

        private var timezone: JSONObject? = null

        private var companyIndex: Int = 0

        /**
         * The clock step runs whether or not the call succeeded, and a missing or unparsable Date
         * header is only logged, never marked as an error.
         */
        init {
            // setup basetime
            try {
                val header = coreResponse.getHeader()
                val date = header["Date"]
                val parsedDate = if (date != null) {
                    // Expects the HTTP date form: three-letter day and a comma, two-digit day,
                    // month abbreviation, four-digit year, 24-hour time and zone name. Locale.US
                    // keeps day and month names in English whatever the device locale is.
                    SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US).parse(date)
                }
                else {
                    null
                }

                parsedDate?.let {
                    HiveTime.setBaseTime(Timestamp(it.time))
                }
            }
            catch (e: java.lang.Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }

            if (isSuccess()) {
                try {
                    val agreement = getContentJSONObject().optJSONObject("agreement")

                    // Inside the object, a missing show or version reads as 0 and a missing string
                    // as empty, so -1 means only that no agreement object came back.
                    agreement?.let {
                        agreement_show = agreement.optInt("show")
                        agreement_version = agreement.optInt("version")
                        agreement_url = agreement.optString("url")
                        agreement_review_url = agreement.optString("review_url")
                        agreement_scheme = agreement.optString("scheme")
                    }

                    val agreement_ex = getContentJSONObject().optJSONObject("agreement_ex")
                    // The let block yields Unit rather than null, so run executes only when
                    // agreement_ex is absent. show becomes 1 whenever the object exists at all,
                    // whatever its url holds.
                    agreement_ex?.let {
                        agreement_ex_show = 1
                        agreement_ex_url = agreement_ex.optString("url")
                    }?: run {
                        agreement_ex_show = 0
                    }

                    appindex = getContentJSONObject().optInt("appindex")
                    // Configuration is written step by step, so an exception later in this block
                    // leaves the earlier values already stored.
                    Configuration.appindex = appindex

                    val hiveCountry = getContentJSONObject().optString("hive_country")
                    hive_country = hiveCountry
                    Configuration.hiveCountry = hiveCountry

                    // Unlike the other values, timezone is stored only when present, so an older
                    // Configuration.timezone survives a reply without it.
                    getContentJSONObject().optJSONObject("timezone")?.let {
                        timezone = it
                        Configuration.timezone = it
                    }

                    company = getContentJSONObject().optString("company")
                    Configuration.company = company

                    companyIndex = getContentJSONObject().optInt("company_index")
                    Configuration.companyIndex = companyIndex
                }
                catch (e: java.lang.Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    setErrno(-1)
                    setError("[Exception] $e")
                }
            }
        }
    }

    lateinit var response : GetAgreementResponse
        private set

    init {
        put(jsonBody, HiveKeys.KEY_agreement_sms)
        put(jsonBody, HiveKeys.KEY_agreement_version)
        put(jsonBody, HiveKeys.KEY_api)
        put(jsonBody, HiveKeys.KEY_appid)
        put(jsonBody, HiveKeys.KEY_country)
        put(jsonBody, HiveKeys.KEY_did)
        put(jsonBody, HiveKeys.KEY_game_language)
        put(jsonBody, HiveKeys.KEY_hive_country)
        put(jsonBody, HiveKeys.KEY_language)
        put(jsonBody, HiveKeys.KEY_mcc)
        put(jsonBody, HiveKeys.KEY_mdn)
        put(jsonBody, HiveKeys.KEY_platform)
        put(jsonBody, HiveKeys.KEY_server_id)
        put(jsonBody, HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response =
                GetAgreementResponse(coreResponse)
    }

}
