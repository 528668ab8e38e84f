/*
 * Explains to the user which permission groups the host app requests. Construction reads the app's
 * requested permissions from the package manager, reduces them to distinct group names in
 * permissionList and adds a "Common" entry when any were found. With a finish listener it also
 * inflates a popup, makes it the activity's content and adds one title-and-description row per
 * group. Texts come from string resources looked up by name, with overloads that read them from a
 * given Resources. The OK button and the back key end in finish(), which only calls the listener,
 * and a configuration change rebuilds the layout from the stored lists.
 */
package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.GET_PERMISSIONS
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.galvivo.Permission
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.effect.setTouchEffect
import java.util.HashSet

/**
 * When finishedListener is null the constructor only fills permissionList and commonList and never
 * touches the activity's views, so the object serves purely as a source of group names and texts;
 * with a listener it also takes over the activity's content view.
 */
class CheckPermissionLayoutV2 @JvmOverloads constructor(
    private val activity: Activity,
    private val finishedListener: OnFinishedListener? = null
) :
    RelativeLayout(activity) {
    /**
     * Application context; the getIdentifier calls in getTitleStr and getContentsStr resolve
     * resource ids through it, while the text itself comes from the activity or from a passed
     * Resources.
     */
    private val mContext: Context = activity.applicationContext
    /**
     * Because View.inflate with a non-null parent attaches the inflated tree and returns that
     * parent, this ends up referring to this layout itself, not to the root element of the
     * inflated XML. It stays null when no listener was given and no configuration change has
     * happened.
     */
    private var rootView: RelativeLayout? = null

    /**
     * Permission group names requested by the app, each held once after deduplication through a
     * HashSet, so their order follows hash iteration rather than the manifest. resetUI builds one
     * row per entry.
     */
    var permissionList = ArrayList<String>()
        private set

    /**
     * Holds the single entry "Common" once permissionList is non-empty and otherwise stays empty;
     * getCommonContentsStr and getPermissionViewCategory accept that name.
     */
    var commonList = ArrayList<String>()
        private set

    private lateinit var permissionLayoutContentView: LinearLayout
    private lateinit var permissionLayoutButtonOK: TextView
    /**
     * Rows added to the content view by resetUI, kept so that the next resetUI call can empty them
     * before building new ones.
     */
    private var textViewArr = ArrayList<LinearLayout>()

    /**
     * The permission lists must be filled before resetUI runs, because resetUI builds its rows
     * from permissionList; the two listener checks bracket that scan.
     */
    init {
        if (finishedListener != null) {
            rootView = View.inflate(
                activity,
                context.resources.getIdentifier(
                    "hive_permission_popup",
                    "layout",
                    context.packageName
                ),
                this
            ) as RelativeLayout
            activity.setContentView(rootView)
        }
        // Android Q and later go through a fixed permission-to-group table; older versions ask the
        // package manager for each permission's group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }

        if (finishedListener != null) {
            this.textViewArr = arrayListOf()
            resetUI()
        }
    }

    /**
     * Runs only once this view is attached and receives configuration changes. It discards the
     * current children, inflates the popup again into this layout, sets it as the activity's
     * content and rebuilds the rows, reusing permissionList without rescanning the package.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        rootView?.removeAllViews()

        rootView = View.inflate(
            activity,
            context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName),
            this
        ) as RelativeLayout
        activity.setContentView(rootView)

        resetUI()
    }

    /**
     * Looks up the content container and OK button in the freshly inflated layout, then adds a row
     * for each group in permissionList that has both a non-blank title and a non-blank
     * description. The popup must already be inflated: otherwise findViewById returns null and the
     * assignment to the non-null lateinit fields throws.
     */
    private fun resetUI() {
        permissionLayoutContentView = findViewById(
            context.resources.getIdentifier(
                "hive_permission_scroll_content_linear",
                "id",
                context.packageName
            )
        )
        permissionLayoutButtonOK = findViewById(
            context.resources.getIdentifier(
                "hive_permission_dialog_main_button",
                "id",
                context.packageName
            )
        )

        // The touch handler ends the popup through finish(), which only forwards to the listener.
        permissionLayoutButtonOK.setTouchEffect {
            finish()
        }

        // Empties each row from a previous pass and forgets it; after onConfigurationChanged those
        // rows already belong to the discarded tree.
        textViewArr.forEach {
            it.removeAllViews()
        }
        textViewArr.clear()

        val size = permissionList.size
        var layout: View? = null
        // Example: permissionList [STORAGE, CAMERA] with strings for both yields two rows. If
        // CAMERA's title were blank, only the STORAGE row would appear, yet size stays 2 and the
        // message view below is still shown.
        for (i in 0 until size) {
            if (getContentsStr(permissionList[i], 0).isNotBlank()) {
                if (getContentsStr(permissionList[i], 1).isNotBlank()) {
                    layout = View.inflate(
                        activity,
                        context.resources.getIdentifier(
                            "hive_permission_content",
                            "layout",
                            context.packageName
                        ),
                        null
                    ) as LinearLayout
                    val textView = layout.findViewById<TextView>(
                        context.resources.getIdentifier(
                            "hive_permission_string_text_view",
                            "id",
                            context.packageName
                        )
                    )
                    val clText = getContentsStr(permissionList[i], 0)
                    // Every ')' in the title is followed by an opening bold tag, and a single
                    // closing tag sits at the end. So the title "A (B) C" with description D gives
                    // <font face='sans-serif'>A (B)<b> C</b></font> - D, bolding what follows the
                    // ')'. Android N and later pass FROM_HTML_MODE_LEGACY; older versions use the
                    // one-argument form.
                    val printText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(
                            "<font face=\'sans-serif\'>" + ")<b>".let { clText.replace(")", it) } +
                                    "</b></font>" +
                                    " - " + getContentsStr(permissionList[i], 1),
                            Html.FROM_HTML_MODE_LEGACY
                        )
                    } else Html.fromHtml(
                        "<font face=\'sans-serif\'>" + ")<b>".let { clText.replace(")", it) } +
                                "</b></font>" +
                                " - " + getContentsStr(permissionList[i], 1)
                    )
                    textView.text = printText
                    // The comparison is against the last index of permissionList, so the margins
                    // are cleared only when the final group actually produced a row. The params
                    // object is changed in place before the row is attached.
                    if (i == size - 1) {
                        var layoutParams = textView!!.layoutParams as LinearLayout.LayoutParams
                        layoutParams.setMargins(0, 0, 0, 0)
                    }

                    // Rows are kept in textViewArr and appear in the scroll content in
                    // permissionList order.
                    textViewArr.add(layout)
                    permissionLayoutContentView.addView(layout)
                }
            }
        }

        // The message view is shown whenever any group was found, even if every row was skipped
        // because of blank strings.
        if (size > 0) {
            val textTitle = findViewById<TextView>(
                context.resources.getIdentifier(
                    "hive_permission_dialog_message",
                    "id",
                    context.packageName
                )
            )
            textTitle.visibility = View.VISIBLE
        }

        permissionLayoutButtonOK.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    permissionLayoutButtonOK.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    permissionLayoutButtonOK.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }

    /**
     * Maps a group name to a category for callers. Only six platform groups and "Common" get their
     * own category. CALENDAR, SMS and SENSORS, which both scans can put into permissionList, fall
     * into Other, as do null and unknown names.
     */
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        return when (permissionName) {
            "android.permission-group.PHONE" -> Permission.PermissionCategory.Phone
            "android.permission-group.STORAGE" -> Permission.PermissionCategory.Storage
            "android.permission-group.CONTACTS" -> Permission.PermissionCategory.Contacts
            "android.permission-group.MICROPHONE" -> Permission.PermissionCategory.Microphone
            "android.permission-group.LOCATION" -> Permission.PermissionCategory.Location
            "android.permission-group.CAMERA" -> Permission.PermissionCategory.Camera
            "Common" -> Permission.PermissionCategory.Common
            null -> Permission.PermissionCategory.Other
            else -> Permission.PermissionCategory.Other
        }

    }

    // Maps a permission name to its permission group; empty if the permission is not handled.
    private fun getOldPermissionGroup(p: String): String {
        // Several permissions collapse into one group: READ_EXTERNAL_STORAGE and
        // WRITE_EXTERNAL_STORAGE both give STORAGE, and the caller drops the duplicates
        // afterwards.
        return when (p) {
            Manifest.permission.CAMERA -> Manifest.permission_group.CAMERA
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR -> Manifest.permission_group.CALENDAR
            Manifest.permission.ACCEPT_HANDOVER,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE,
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
            "android.permission.USE_SIP" -> Manifest.permission_group.PHONE
            Manifest.permission.BODY_SENSORS,
            "android.permission.USE_FINGERPRINT",
            "android.permission.USE_BIOMETRIC" -> Manifest.permission_group.SENSORS
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION -> Manifest.permission_group.LOCATION
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS -> Manifest.permission_group.CONTACTS
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            "android.permission.READ_CELL_BROADCASTS" -> Manifest.permission_group.SMS
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> Manifest.permission_group.STORAGE
            Manifest.permission.RECORD_AUDIO -> Manifest.permission_group.MICROPHONE
            else -> ""
        }
    }

    /**
     * Replaces permissionList with a fresh list, then maps each requested permission through
     * getOldPermissionGroup and keeps the non-empty results. If the package lookup throws, or
     * requestedPermissions is null because the app declares none, the exception is logged and any
     * groups added before the failure remain.
     */
    private fun checkPermissionGroupAndroidQ(context: Context) {
        permissionList = ArrayList()
        try {
            val appContext = context.applicationContext
            val packageInfo =
                context.packageName.let { appContext.packageManager.getPackageInfo(it, GET_PERMISSIONS) }

            var group: String
            packageInfo.requestedPermissions.forEach { p ->
                group = getOldPermissionGroup(p)
                if (group.isNotEmpty()) {
                    permissionList.add(group)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(e.toString())
        }

        // Deduplicates in place: the HashSet snapshot is taken before clear(), so [STORAGE,
        // CAMERA, STORAGE] becomes the two distinct names in hash order.
        permissionList.run {
            HashSet(this).also {
                this.clear()
                this.addAll(it)
            }

            // commonList is replaced, not appended to, so it holds exactly one "Common" entry
            // after this call.
            if (this.size > 0) {
                commonList = ArrayList()
                commonList.add("Common")
            }
        }
    }

    /**
     * For each requested permission, asks the package manager for its permission info and then its
     * group info, keeping only the nine listed platform groups. A failure for one permission is
     * logged with its name and the loop continues. A failure of the package lookup itself,
     * including a null requestedPermissions array, ends the scan with what was collected so far.
     */
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()
        try {
            val appContext = context.applicationContext
            val packageInfo =
                context.packageName.let { appContext.packageManager.getPackageInfo(it, GET_PERMISSIONS) }
            packageInfo.requestedPermissions.forEach { p ->
                try {
                    val info = activity.packageManager.getPermissionInfo(p, 0)
                    val groupInfo = activity.packageManager.getPermissionGroupInfo(info.group, 0)

                    // Only the groups named below are kept, and any other group is ignored. A
                    // group is added once per permission that belongs to it, so READ_CONTACTS and
                    // WRITE_CONTACTS add CONTACTS twice until the HashSet pass.
                    if (groupInfo != null) {
                        if (groupInfo.name == "android.permission-group.PHONE"
                            || groupInfo.name == "android.permission-group.STORAGE"
                            || groupInfo.name == "android.permission-group.CONTACTS"
                            || groupInfo.name == "android.permission-group.MICROPHONE"
                            || groupInfo.name == "android.permission-group.LOCATION"
                            || groupInfo.name == "android.permission-group.CAMERA"
                            || groupInfo.name == "android.permission-group.CALENDAR"
                            || groupInfo.name == "android.permission-group.SMS"
                            || groupInfo.name == "android.permission-group.SENSORS"
                        ) {
                            permissionList.add(groupInfo.name)
                        }
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] $p Exception : $e")
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w("[CheckPermissionLayoutV2] $e")
        }

        // Same in-place deduplication as the Q path; order afterwards follows the HashSet, not the
        // manifest.
        HashSet(permissionList).also {
            permissionList.clear()
            permissionList.addAll(it)
        }

        // Appends to commonList rather than replacing it. Since the constructor calls this once on
        // a fresh list, the result is the same single "Common" entry.
        if (permissionList.size > 0) {
            commonList.add("Common")
        }
    }

    /**
     * finish() is the only caller, and this class removes no views when it fires.
     */
    interface OnFinishedListener {
        fun onFinished()
    }

    /**
     * Called from the OK button and from onBackKeyDown; without a listener it does nothing.
     */
    fun finish() {
        finishedListener?.onFinished()
    }

    /**
     * The id is resolved in the application context and the text is read from res, so a Resources
     * with another configuration returns that configuration's wording. A missing resource gives id
     * 0, for which getString throws.
     */
    fun getTitleStr(res: Resources): String {
        var title = res.getString(
            mContext.resources?.getIdentifier(
                "hive_permission_ui_title",
                "string",
                mContext.packageName
            )!!
        )
        return title
    }

    /**
     * Returns the title for index 0 or the description for index 1 of a group, read through the
     * activity. Any other index throws IndexOutOfBoundsException, since the list holds exactly two
     * items. A group without a branch, including "Common", returns an empty string, which resetUI
     * treats as no row.
     */
    fun getContentsStr(groupName: String, index: Int): String {
        val array = ArrayList<String>()
        var title = ""
        var desc = ""
        when (groupName) {
            "android.permission-group.CONTACTS" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_contacts_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_contacts_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.PHONE" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_phone_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_phone_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.CALENDAR" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_calendar_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_calendar_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.CAMERA" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_camera_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_camera_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.SENSORS" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sensors_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sensors_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.LOCATION" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_location_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_location_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.STORAGE" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_storage_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_storage_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.MICROPHONE" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_microphone_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_microphone_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.SMS" -> {
                title = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sms_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = activity.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sms_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
        }
        array.add(title)
        array.add(desc)
        return array[index]
    }

    /**
     * Same lookup as the two-argument form, but the text comes from res while the ids still come
     * from the application context. For example, getContentsStr(res,
     * "android.permission-group.SMS", 1) returns the SMS description in res's configuration.
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int): String {
        val array = ArrayList<String>()
        var title = ""
        var desc = ""
        when (groupName) {
            "android.permission-group.CONTACTS" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_contacts_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_contacts_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.PHONE" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_phone_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_phone_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.CALENDAR" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_calendar_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_calendar_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.CAMERA" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_camera_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_camera_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.SENSORS" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sensors_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sensors_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.LOCATION" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_location_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_location_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.STORAGE" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_storage_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_storage_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.MICROPHONE" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_microphone_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_microphone_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
            "android.permission-group.SMS" -> {
                title = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sms_title",
                        "string",
                        mContext.packageName
                    )!!
                )
                desc = res.getString(
                    mContext.resources?.getIdentifier(
                        "hive_permission_sms_desc",
                        "string",
                        mContext.packageName
                    )!!
                )
            }
        }
        array.add(title)
        array.add(desc)
        return array[index]

    }

    /**
     * Text for the "Common" entry of commonList: index 0 is the title and 1 the description, and
     * any other name gives an empty string. Ids come from the view's own context, which is the
     * activity, rather than from mContext.
     */
    fun getCommonContentsStr(commonName: String, index: Int): String {
        val array = ArrayList<String>()
        var title = ""
        var desc = ""
        when (commonName) {
            "Common" -> {
                title = activity.getString(
                    context.resources.getIdentifier(
                        "hive_permission_common_title",
                        "string",
                        context.packageName
                    )
                )
                desc = activity.getString(
                    context.resources.getIdentifier(
                        "hive_permission_common_desc",
                        "string",
                        context.packageName
                    )
                )
            }
        }
        array.add(title)
        array.add(desc)
        return array[index]
    }

    /**
     * Resources-based variant of the same lookup, returning the common texts in res's
     * configuration.
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
        val array = ArrayList<String>()
        var title = ""
        var desc = ""
        when (commonName) {
            "Common" -> {
                title = res.getString(
                    context.resources.getIdentifier(
                        "hive_permission_common_title",
                        "string",
                        context.packageName
                    )
                )
                desc = res.getString(
                    context.resources.getIdentifier(
                        "hive_permission_common_desc",
                        "string",
                        context.packageName
                    )
                )
            }
        }
        array.add(title)
        array.add(desc)
        return array[index]
    }

    /**
     * Detaches the inflated popup content from this layout, and does nothing when nothing was
     * inflated. The activity keeps this now-empty layout as its content.
     */
    fun release() {
        rootView?.removeAllViews()
    }

    /**
     * The back key is handled the same way as tapping OK: only the listener is notified.
     */
    fun onBackKeyDown() {
        finish()
    }
}
