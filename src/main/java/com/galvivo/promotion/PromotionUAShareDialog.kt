/*
 * Shows a full-screen translucent dialog of share buttons that sends an invite message and link
 * through installed messaging apps, Facebook, SMS or the clipboard. The constructor styles the
 * window and installs the dismiss callback. onCreate then builds a queue of share targets and
 * drains it in order, inflating one button per target into up to three rows. It sets margins and
 * the dialog width from the button count and the device form. A button tap goes through onClick,
 * which picks a send path by the button's SnsType, and every path builds its link with
 * getInviteLinkAppendIdentifier so that the link carries the target's identifier.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.ShadowLayout

import java.util.PriorityQueue
import java.util.Queue

/**
 * The listener is a plain constructor parameter, so only the init block and its dismiss callback
 * can reach it.
 */
internal class PromotionUAShareDialog(val activity : Activity,
                                      val inviteMessage:String, val inviteLink:String,
                                      listener:Promotion.PromotionShareListener?):Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), View.OnClickListener
{
    // The dismiss callback resets this to false; no code in this class sets it to true.
    internal var isShareShowing = false

    // Each target pairs a package name with an integer identifier. Declaration order matters,
    // because the PriorityQueue in getInstallSNSAppList orders targets by ordinal.
    enum class SnsType(val value: Pair<String, Int>) {
        DEFAULT(Pair ("DEFAULT", 10)),
        SMS(Pair ("SMS", 13)),
        URL(Pair ("URL", 14)),
        KAKAO(Pair ("com.kakao.talk", 20)),
        LINE(Pair ("jp.naver.line.android", 21)),
        WHATSAPP(Pair ("com.whatsapp", 22)),
        FACEBOOK(Pair ("com.facebook.katana", 23)),
        MESSENGER(Pair ("com.facebook.orca", 24)),
        WECHAT(Pair ("com.tencent.mm", 25));

        val `package`: String
            get() = value.first
        val identifier: Int
            get() = value.second

        companion object {
            /**
             * Matches on the exact package string, so "com.whatsapp" gives WHATSAPP, and any
             * string that matches no package falls back to URL.
             */
            fun getEnum(value: String): SnsType =
                SnsType.values().firstOrNull { value == it.`package` } ?: URL
        }
    }

    // Runs during construction, before onCreate builds the views, and dims whatever lies behind
    // the window to 0.8.
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val layoutParams = window?.attributes
        layoutParams?.dimAmount = 0.8f
        window?.attributes = layoutParams

        // Reports INVALID_PARAM only when both strings are empty and a listener exists. The dialog
        // is still constructed after that.
        if (inviteMessage.isEmpty() && inviteLink.isEmpty() && listener != null) {
            listener.onPromotionShare(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PromotionShareFailed))
        }

        // Fires on every dismiss, including the close button, and sends the listener a default
        // ResultAPI.
        setOnDismissListener {
            isShareShowing = false
            listener?.onPromotionShare(ResultAPI())
        }
    }

    // A target counts as installed when the package manager returns a launch intent for its
    // package. If the lookup throws, that target is skipped. URL and SMS are added regardless.
    private fun getInstallSNSAppList(): Queue<SnsType> {
        // Enums compare by ordinal, so remove() returns targets in declaration order. For example,
        // with KAKAO and LINE found, the removal order is SMS, URL, KAKAO, LINE.
        val queue = PriorityQueue<SnsType>()
        val packageManager = activity.packageManager

        for (snsType in SnsType.values()) {
            try {
                packageManager.getLaunchIntentForPackage(snsType.`package`) ?: continue
                queue.add (snsType)
            } catch (e: Exception) {

            }
        }

        queue.add (SnsType.URL)
        queue.add (SnsType.SMS)

        return queue
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    internal var snsTypeQueue: Queue<SnsType>? = null
    private fun init() {

        // Flag 초기화
        snsTypeQueue = getInstallSNSAppList()
        // The count is taken before the loop below drains the queue with remove(), which leaves it
        // empty afterwards.
        val snsCount = snsTypeQueue?.size ?: 0

        // Resource
        val isTablet = activity.resources.getBoolean(activity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", activity.packageName))
        val isPortrait = activity.resources.getBoolean(activity.resources.getIdentifier("com_galvivo_sdk_is_portrait", "bool", activity.packageName))

        // 뷰 초기화
        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"))
        val rootView = findViewById<ConstraintLayout>(Resource.getViewId(activity, "promotion_ua_root"))
        val title = findViewById<TextView>(Resource.getViewId(activity, "promotion_ua_share_textview_share"))
        title.text = Resource.getString("hive_promotion_share_title")

        // 닫기버튼 초기화
        val closeBtn = findViewById<RelativeLayout>(Resource.getViewId(activity, "promotion_ua_share_btn_close"))
        val closeBtnImage =  findViewById<ImageView>(Resource.getViewId(activity, "promotion_ua_share_btn_close_image"))
        // Dismissing here also triggers the dismiss callback and its listener report.
        closeBtn.setTouchEffect(action = ({
            dismiss()
        }))

        // Row
        val firstRow = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row1")).apply { removeAllViews() }
        val secondRow = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row2")).apply { removeAllViews() }
        val thirdRow = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row3")).apply { removeAllViews() }
        for (index in 0 until snsCount) {
            // ShadowLayout
            val shadowLayout = View.inflate(activity, activity.resources.getIdentifier("promotion_ua_dialog_btn", "layout", activity.packageName), null) as ShadowLayout

            // Button
            val uaShareBtn = shadowLayout.findViewById<PromotionUAShareButton>(Resource.getViewId(activity, "promotion_ua_share_button"))
            // Each pass pops the queue head, so button index i gets the i-th target in ordinal
            // order.
            snsTypeQueue?.remove()?.let { uaShareBtn.buttonSNSType = it }
            uaShareBtn.setTouchEffect(action = ({
                onClick(it)
            }))

            // Columns per row: 3 on a phone in portrait, 5 on a phone in landscape, 4 on a tablet.
            // With 7 targets in portrait, indexes 0–2 go to row 1, 3–5 to row 2 and 6 to row 3.
            // Rows 2 and 3 are made visible only once they receive a button.
            val floatColumnSize : Float
            if (!isTablet) {
                if (isPortrait) {
                    when {
                        index >= 6 -> {
                            thirdRow.addView(shadowLayout)
                            thirdRow.visibility = View.VISIBLE
                        }
                        index >= 3 -> {
                            secondRow.addView(shadowLayout)
                            secondRow.visibility = View.VISIBLE
                        }
                        index < 3 -> {
                            firstRow.addView(shadowLayout)
                        }
                    }
                    floatColumnSize = 3f
                } else {
                    when {
                        index >= 5 -> {
                            secondRow.addView(shadowLayout)
                            secondRow.visibility = View.VISIBLE
                        }
                        index < 5 -> {
                            firstRow.addView(shadowLayout)
                        }
                    }
                    floatColumnSize = 5f
                }
            } else {
                when {
                    index >= 4 -> {
                        secondRow.addView(shadowLayout)
                        secondRow.visibility = View.VISIBLE
                    }
                    index < 4 -> {
                        firstRow.addView(shadowLayout)
                    }
                }
                floatColumnSize = 4f
            }


            // Button Width, Margin
            val layoutParam = shadowLayout.layoutParams as LinearLayout.LayoutParams
            // Every button except the first in its row gets a left margin. In portrait, index 3
            // gives 3 % 3 = 0, so no margin, while index 4 gives 1, so it gets the margin.
            if (snsCount >= 3) {
                if (index % floatColumnSize != 0.0f) {
                    val getLeftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", activity.packageName)
                    // An id of 0 means the dimen is missing, and the margin is then left
                    // unchanged.
                    if (getLeftMargin > 0) {
                        layoutParam.setMargins(activity.resources.getDimensionPixelSize(getLeftMargin), 0, 0, 0)
                    }
                }
            } else if (snsCount < 3) {
                // With fewer than three buttons, only index 1 gets the two-button margin.
                if (index % 2 != 0) {
                    val getLeftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", activity.packageName)
                    if (getLeftMargin > 0) {
                        layoutParam.setMargins(activity.resources.getDimensionPixelSize(getLeftMargin), 0, 0, 0)
                    }
                }
            }
        }

        // 전체 배경 영역 Row간 간격 설정
        val rootViewLayoutParam = rootView.layoutParams as FrameLayout.LayoutParams
        val getTopMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", activity.packageName)
        // Falls back to 0 when the dimen is missing.
        var topMarginSize = if (getTopMargin > 0) activity.resources.getDimensionPixelSize(getTopMargin) else 0
        // Row margins are applied only with three or more buttons and only when the left-margin
        // dimen exists. Otherwise the top margin goes unused.
        if (snsCount >= 3) {
            val getLeftMarginSize = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", activity.packageName)
            if (getLeftMarginSize > 0) {
                val leftMarginSize = activity.resources.getDimensionPixelSize(getLeftMarginSize)
                setBottomBodyMargin(topMarginSize,leftMarginSize)
            }
        }

        // 다이얼로그 가로 길이 조절
        if (snsCount >= 5 && !isTablet) {
            val getWidth = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", activity.packageName)
            if (getWidth > 0)
                rootViewLayoutParam.width = activity.resources.getDimensionPixelSize(getWidth)
        }
        else if (snsCount >= 4) {
            val getWidth = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", activity.packageName)
            if (getWidth > 0)
                rootViewLayoutParam.width = activity.resources.getDimensionPixelSize(getWidth)
        }

    }

    // Gives all three rows the same left margin but a top margin only to rows 2 and 3, so row 1
    // sits flush at the top. Right and bottom margins are set to 0.
    private fun setBottomBodyMargin(targetTopMarginSize:Int, targetLeftMarginSize:Int) {
        for (row in 1..3) {
            val rowView = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row$row"))
            (rowView.layoutParams as LinearLayout.LayoutParams).setMargins(targetLeftMarginSize, if (row == 1) 0 else targetTopMarginSize,0,0)
        }
    }

    override fun onClick(v: View) {
        // Assumes every clicked view is a PromotionUAShareButton. DEFAULT falls to the empty
        // branch, so tapping it does nothing.
        val snsType = (v as PromotionUAShareButton).buttonSNSType
        when (snsType) {
            SnsType.KAKAO,
            SnsType.LINE,
            SnsType.WHATSAPP,
            SnsType.MESSENGER,
            SnsType.WECHAT -> sendText(snsType)
            SnsType.FACEBOOK -> shareFacebook()
            SnsType.URL -> copyClipBoard()
            SnsType.SMS -> sendSms()
            else -> {}
        }
    }

    // Builds a text/plain ACTION_SEND restricted to the target's package, wraps it in a chooser
    // and starts it from HiveActivity.recentActivity rather than from this dialog's activity.
    private fun sendText(type: SnsType) {
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, getInviteString(type))
            this.type = "text/plain"
            val packageName:String = type.`package`
            if (packageName.isNotEmpty()) this.setPackage(packageName)
        }
        val chooserIntent = Intent.createChooser(intent, Resource.getString("hive_promotion_share_selectapp"))
        HiveActivity.recentActivity.startActivityForResult(chooserIntent, REQUEST_CODE_SEND_TEXT)
    }

    private fun shareFacebook() {
        val canShow = ShareDialog.canShow(ShareLinkContent::class.java)
        // When the SDK reports it can't show link content, the tap does nothing.
        if (canShow) {
            val shareDialog = ShareDialog(activity)
            val shareHashTag = ShareHashtag.Builder().apply {
                // The invite message is used as the post's hashtag. The link carries the FACEBOOK
                // identifier.
                this.setHashtag(inviteMessage)
            }.build()
            val content = ShareLinkContent.Builder().apply {
                this.setShareHashtag(shareHashTag)
                this.setContentUrl(Uri.parse(getInviteLinkAppendIdentifier(SnsType.FACEBOOK)))
            }.build()
            shareDialog.show(content)
        }
    }

    private fun copyClipBoard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the full invite string (message plus link), and a toast confirms the copy.
        val clip = ClipData.newPlainText("label", getInviteString(SnsType.URL))
        clipboard.setPrimaryClip(clip)
        val clipBoardMsg = Resource.getString("hive_promotion_share_clipboard")
        Toast.makeText(activity,clipBoardMsg, Toast.LENGTH_SHORT).show()
    }

    private fun sendSms() {
        // The bare "sms:" URI leaves the choice of recipient to the messaging app, and the body
        // travels in the "sms_body" extra.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            this.data = Uri.parse("sms:")
            this.putExtra("sms_body", getInviteString(SnsType.SMS))
        }
        HiveActivity.recentActivity.startActivityForResult(intent,REQUEST_CODE_SEND_SMS)
    }

    // Appends an "st" query parameter holding the target's identifier and keeps any existing
    // query. For a link with no query and SMS, the result is the link followed by "?st=13".
    private fun getInviteLinkAppendIdentifier(value:SnsType):String {
        val uri = Uri.parse(inviteLink).buildUpon().apply {
            this.appendQueryParameter("st", value.identifier.toString())
        }.build()
        return uri.toString()
    }


    // With message "Join" and SMS, the result is "Join", a newline, then the link with "?st=13".
    // With an empty message, the result is only the tagged link.
    private fun getInviteString(value:SnsType):String {
        val message = StringBuilder()
        if (inviteMessage.isEmpty()) {
            message.append(getInviteLinkAppendIdentifier (value))
        } else {
            message.append(inviteMessage)
                    .append("\n")
                    .append(getInviteLinkAppendIdentifier (value))
        }
        return message.toString()
    }

    // Public entry point. It does nothing unless the host forwards its own activity results here.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        if (requestCode == REQUEST_CODE_SEND_SMS) {

        }

    }

    // These codes are passed to startActivityForResult by sendText and sendSms and compared
    // against in onActivityResult.
    companion object {
        private var REQUEST_CODE_SEND_TEXT = 1626
        private var REQUEST_CODE_SEND_SMS = 1627

    }

}
