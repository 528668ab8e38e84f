package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;
import com.daldavel.module.manager.ModuleManager;
import com.prilerex.hivecore.Configuration;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.auth.AuthImpl;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.permission.CheckPermission;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points share one C2SModuleSocial instance in the static field social. The static
 * calls start work and return at once; their outcomes arrive later through completion handlers.
 */
public class C2SModuleSocial extends C2SModule
{
    /*************************************************************************
     *                            Module Interface                           *
     *************************************************************************/

    public static void SetCommonResultDelegate(C2SModuleResultDelegate dgt)
    {
        // Receives the result of every call made without its own handler. Replacing it redirects
        // results still pending.
        delegate = dgt;
    }

    public static void SetMainActivity(Activity activity)
    {
        // Held weakly so this static field does not keep a finished activity alive.
        weakActivity = new WeakReference<>(activity);
    }

    /**
     * A null or empty string means default settings. Malformed JSON returns InvalidJsonFormat at
     * once, and no handler or delegate is ever called. Every string overload below follows the
     * same rule.
     */
    public static C2SModuleError Initialize(String jsonStr)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty() )
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Initialize(arg, null);
    }

    public static C2SModuleError Initialize(String jsonStr, C2SModuleCompletionHandler compl)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty())
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Initialize(arg, compl);
    }

    public static C2SModuleError Initialize(C2SModuleArgument arg)
    {
        return Initialize(arg, null);
    }

    /**
     * Returns only the synchronous outcome; the real result arrives later through compl or the
     * delegate.
     */
    public static C2SModuleError Initialize(C2SModuleArgument arg, C2SModuleCompletionHandler compl)
    {
        if( arg == null )
        {
            arg = new C2SModuleArgument();
        }

        if( compl == null )
        {
            compl = new C2SModuleCompletionHandler()
            {
                public void onComplete(C2SModuleArgument rsArg, C2SModuleError rsError)
                {
                    // Without a caller handler, results go to the delegate given to
                    // SetCommonResultDelegate. It is called without a null check, so it must be
                    // set before the result arrives.
                    delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, rsArg, rsError);
                }
            };
        }

        // HIVE setting
        ConfigurationImpl.INSTANCE.parseArgConfigurationData(HiveActivity.INSTANCE.getRecentActivity(), arg.toJSONObject());

        // AppId
        String appId = arg.getString("appId");
        // Without an appId, the package name is used for C2SModuleAppInfo only. The HIVE
        // configuration keeps whatever parseArgConfigurationData set.
        if( appId == null )
        {
            C2SModuleAppInfo.getInstance().setAppId(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().getPackageName());
        }
        else
        {
            ConfigurationImpl.INSTANCE.setAppId(appId);
            C2SModuleAppInfo.getInstance().setAppId(appId);
        }

        // Network settings
        int timeoutSeconds = arg.getInteger("timeoutSeconds");
        // A zero or negative timeout leaves the configured HTTP connect timeout unchanged.
        if(timeoutSeconds > 0)
        {
            ConfigurationImpl.INSTANCE.setHttpConnectTimeout(timeoutSeconds);
        }

        sns = C2SModuleSnsFactory.create();
        if( sns == null )
        {
            // Returns before any module is created or any handler is queued, so the caller's
            // handler is never invoked on this path.
            return new C2SModuleError("sns lib is missing", C2SModuleError.Code.Broken);
        }

        // servid, gamelang setting
        if( social == null )
        {
            social = new C2SModuleSocial();
        }
        String serverId = arg.getString("serverId");
        String gameLanguage = arg.getString("gameLanguage");
        // Empty values leave the previous ActiveUser settings unchanged.
        if( !TextUtils.isEmpty(serverId) && social.libActiveUser != null )
        {
            social.libActiveUser.setServerId( serverId );
        }
        if( !TextUtils.isEmpty(gameLanguage) && social.libActiveUser != null )
        {
            social.libActiveUser.setGameLanguage( gameLanguage );
        }

        // The handler is queued before social.initialize starts ActiveUser. The result does not
        // come from the return value: FnActiveUserCB or InitNext delivers it later through
        // completionHandlerList.Pop.
        if( social.initStatus != C2SModuleSocialInitStatus.Progress )
        {
            completionHandlerList.Push(C2SModuleApi.SocialInitialize, compl);
        }

        social.argSns = (C2SModuleArgument) arg.getObject("Sns");
        if(social.argSns == null)
        {
            social.argSns = new C2SModuleArgument();
        }
        // SNS logging is read from Sns.showLog, separately from the top-level showLog that
        // initialize uses for the network and ActiveUser.
        sns.isShowLog = social.argSns.getBoolean("showLog");

        // C2SModuleNetwork.useStaging comes from the nested Sns object. The static useStaging is
        // read from the top-level argument in initialize, so the two can differ.
        C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");

        boolean isSandbox = arg.getBoolean("useSandbox");
        useDevelop = arg.getBoolean("useDevelop");

        // Sandbox takes precedence over develop when both flags are true. The same precedence
        // picks the ActiveUser server in initialize.
        if(isSandbox == true)
        {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.SANDBOX);
        }
        else if(useDevelop == true)
        {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.TEST);
        }
        else
        {
            ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.REAL);
        }

        // Inapp setting
        social.argHiveIAP = (C2SModuleArgument) arg.getObject("HiveIAP");

        // A HiveIAP section suppresses the legacy inapp module: neither argInapp nor inapp is set
        // up. InitNext then skips the inapp step and never marks the module Initted itself.
        if(social.argHiveIAP == null)
        {
            social.argInapp = (C2SModuleArgument) arg.getObject("Inapp");
            if(social.argInapp == null)
            {
                social.argInapp = new C2SModuleArgument();
            }

            if(inapp == null)
            {
                inapp = new C2SModuleInapp();
            }
        }

        // Push setting
        social.argPush = (C2SModuleArgument) arg.getObject("Push");
        if(social.argPush == null)
        {
            social.argPush = new C2SModuleArgument();
        }
        // Module instances from earlier calls are kept. A new Push argument still reaches
        // push.initialize through argPush, but the constructor is not run again.
        if( push == null )
        {
            push = new C2SModulePush(social.argPush);
        }

        social.argHivePromotion = (C2SModuleArgument) arg.getObject("HivePromotion");
        // Exactly one promotion path is prepared. HivePromotion is used when present; otherwise
        // the legacy Promotion module is set up, with an empty argument if none was given.
        if(social.argHivePromotion != null)
        {
            if( hivePromotion == null )
            {
                hivePromotion = new C2SModuleHivePromotion();
            }
        }
        else
        {
            social.argPromotion = (C2SModuleArgument) arg.getObject("Promotion");
            if(social.argPromotion == null)
            {
                social.argPromotion = new C2SModuleArgument();
            }
            if( promotion == null )
            {
                promotion = new C2SModulePromotion();
            }
        }

        // Tracking setting
        C2SModuleArgument argTracking = (C2SModuleArgument) arg.getObject("Tracking");
        // Tracking is created only when a Tracking section exists; unlike Push, there is no empty
        // default.
        if( argTracking != null )
        {
            if( tracking == null )
            {
                tracking = new C2SModuleTracker(argTracking);
            }
        }

        arg.getBoolean("showLog");

        return social.initialize(arg, compl);
    }

    public static C2SModuleError Show(String jsonStr)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty())
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(arg, null);
    }

    public static C2SModuleError Show(String jsonStr, C2SModuleCompletionHandler compl)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty())
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(arg, compl);
    }

    public static C2SModuleError Show(C2SModuleArgument arg)
    {
        return Show(arg, null);
    }

    /**
     * Dispatches on "type". A success return means only that the request was started; the result
     * comes through the handler. A missing or unknown type returns InvalidArg, and nothing is
     * queued.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler compl)
    {
        // As Info and SendData do: Show before Initialize would reach a null social.
        if( social == null )
        {
            social = new C2SModuleSocial();
        }
        if( arg == null )
        {
            arg = new C2SModuleArgument();
        }
        if( compl == null )
        {
            compl = new C2SModuleCompletionHandler()
            {
                public void onComplete(C2SModuleArgument rsArg, C2SModuleError rsError)
                {
                    delegate.C2SModuleResult(C2SModuleApi.SocialShow, rsArg, rsError);
                }
            };
        }

        final C2SModuleCompletionHandler handlerForCompletion = compl;
        String type = arg.getString("type");
        if( "terms".equals(type) )
        {
            String redirectURL = arg.getString("redirectURL");
            // Queued for ActiveUser to complete later. An empty redirectURL uses the overload
            // without one.
            completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);
            if( redirectURL == null || redirectURL.length() == 0 )
            {
                social.libActiveUser.showUserAgreeTerms();
            }
            else
            {
                social.libActiveUser.showUserAgreeTerms(redirectURL);
            }
        }
        else if( "adultAuth".equals(type) )
        {
            Auth.Account account = AuthImpl.INSTANCE.getAccount();
            String uid = account.getUid();
            String vid = account.getVid();
            // Rejected only when both ids are null; either one is enough.
            if( uid == null &&  vid == null )
            {
                return new C2SModuleError("Invalid argument.(uid is null, vid is null.)", C2SModuleError.Code.InvalidArg);
            }

            // This branch does not queue the handler; the listener calls it directly on the UI
            // thread. Both outcomes complete without an error object, and isAdult is true only for
            // a Success result code.
            AuthImpl.INSTANCE.showAdultConfirm(new Auth.AuthAdultConfirmListener()
            {
                @Override
                public void onAuthAdultConfirm(@NotNull final ResultAPI result)
                {
                    if( result.getCode() == ResultAPI.Code.Success )
                    {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                C2SModuleArgument rsArg = new C2SModuleArgument();
                                rsArg.put("type", "adultAuth");
                                rsArg.put("isAdult", true);
                                rsArg.put("description", result.getErrorMessage());
                                handlerForCompletion.onComplete(rsArg, null);
                            }
                        });
                    }
                    else
                    {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                C2SModuleArgument rsArg = new C2SModuleArgument();
                                rsArg.put("type", "adultAuth");
                                rsArg.put("isAdult", false );
                                rsArg.put("description", result.getErrorMessage());
                                handlerForCompletion.onComplete(rsArg, null);
                            }
                        });
                    }
                }
            });
        }
        else if( "notice".equals(type) )
        {
            // Not queued: the callback below answers the handler itself, and a queued copy would
            // later take another Show's result.
            ActiveUser.NoticeShowPopupCBWithData tmpNoticePopupCBFn = new ActiveUser.NoticeShowPopupCBWithData()
            {
                @Override
                public void noticeShowPopupCBWithData(final ActiveUser.POPUP_STATE state)
                {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            C2SModuleArgument rsArg = new C2SModuleArgument();
                            rsArg.put("type", "notice");

                            // CLOSE and UNSHOWN both complete normally. Any other state completes
                            // with FailOperation and an argument holding only the type.
                            if( state.getValue() ==  ActiveUser.POPUP_STATE.CLOSE.getValue() )
                            {
                                rsArg.put( "state", "close");
                                handlerForCompletion.onComplete(rsArg, null);
                            }
                            else if( state.getValue() ==  ActiveUser.POPUP_STATE.UNSHOWN.getValue() )
                            {
                                rsArg.put( "state", "unshown");
                                handlerForCompletion.onComplete(rsArg, null);
                            }
                            else
                            {
                                C2SModuleError rsError = new C2SModuleError("C2SSocialShow notice error", C2SModuleError.Code.FailOperation);
                                handlerForCompletion.onComplete(rsArg, rsError);
                            }
                        }
                    });
                }
            };
            social.libActiveUser.showNoticePopup(tmpNoticePopupCBFn);
        }
        else if( "requestPermission".equals(type) )
        {
            completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);

            boolean permissionWriteExternalStorage = arg.getBoolean("permissionWriteExternalStorage");

            final C2SModuleArgument rsArg = new C2SModuleArgument();
            rsArg.put("type", "requestPermission");

            // Below API 23, permissions are granted at install time, so the answer is isChecked
            // true without asking.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) // Version 23의 특수한 Case
            {
                // The request runs only until the check has completed once. Later calls report the
                // stored flag at once.
                if( CheckPermission.INSTANCE.isChecked() == false )
                {
                    if( permissionWriteExternalStorage == true )
                    {
                        CheckPermission.INSTANCE.setEnableRequestStoragePermission();
                    }

                    AuthImpl.INSTANCE.requestHivePermission(permissionWriteExternalStorage, new CheckPermission.RequestHivePermissionListener()
                    {
                        @Override
                        public void onCompleteCheckPermission(int what)
                        {
                            // Nothing is popped for a nonzero value; only a callback with 0
                            // completes the request.
                            if(what!= 0) return;

                            CheckPermission.INSTANCE.checked();
                            // Reports a fresh argument built here rather than the outer rsArg.
                            C2SModuleArgument rsArg = new C2SModuleArgument();
                            rsArg.put("type", "requestPermission");
                            rsArg.put("isChecked", CheckPermission.INSTANCE.isChecked());
                            completionHandlerList.Pop( C2SModuleApi.SocialShow, rsArg, null );
                        }
                    });
                }
                else
                {
                    rsArg.put("isChecked", CheckPermission.INSTANCE.isChecked());
                    completionHandlerList.Pop( C2SModuleApi.SocialShow, rsArg, null );
                }
            }
            else
            {
                rsArg.put("isChecked", true);
                completionHandlerList.Pop(C2SModuleApi.SocialShow, rsArg, null);
            }
        }
        else if( "requestPermissionList".equals(type) )
        {
            completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);
            final C2SModuleArgument rsArg = new C2SModuleArgument();
            rsArg.put("type", "requestPermissionList");

            ActiveUser.RequestPermissionCBWithData tmpFnPermissionCB = new ActiveUser.RequestPermissionCBWithData()
            {
                @Override
                public void requestPermissionCBWithData(ActiveUser.REQUEST_PERMISSION_STATE state, String grantedStr, String deniedStr)
                {
                    if (state == ActiveUser.REQUEST_PERMISSION_STATE.SUCCESS)
                    {
                        JSONObject grantedJson = null;
                        JSONObject deniedJson = null;

                        try
                        {
                            // If grantedStr fails to parse, deniedStr is not parsed either, and
                            // both lists are reported as null.
                            grantedJson = new JSONObject(grantedStr);
                            deniedJson = new JSONObject(deniedStr);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // The state is SUCCESS even when parsing fails; only the lists fall back
                        // to null.
                        rsArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.SUCCESS );

                        if( grantedJson != null && grantedJson.has("grantedList") == true)
                        {
                            try
                            {
                                // An empty grantedList gives a zero-length array, not null. Null
                                // means the key was missing or the list could not be read.
                                String[] grantedList = new String[grantedJson.getJSONArray("grantedList").length()];
                                if (grantedJson.getJSONArray("grantedList").length() >= 1)
                                {
                                    for (int i = 0; i < grantedJson.getJSONArray("grantedList").length(); i++)
                                    {
                                        grantedList[i] = grantedJson.getJSONArray("grantedList").getString(i);
                                    }
                                }
                                rsArg.put( "grantedList", grantedList );
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                rsArg.put( "grantedList", null );
                            }
                        }
                        else
                        {
                           rsArg.put( "grantedList", null );
                        }

                        if( deniedJson != null && deniedJson.has("deniedList") == true)
                        {
                            try
                            {
                                String[] deniedList = new String[deniedJson.getJSONArray("deniedList").length()];
                                if (deniedJson.getJSONArray("deniedList").length() >= 1)
                                {
                                    for (int i = 0; i < deniedJson.getJSONArray("deniedList").length(); i++)
                                    {
                                        deniedList[i] = deniedJson.getJSONArray("deniedList").getString(i);
                                    }
                                }
                                rsArg.put( "deniedList", deniedList );
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                rsArg.put( "deniedList", null );
                            }
                        }
                        else
                        {
                            rsArg.put( "deniedList", null );
                        }

                        completionHandlerList.Pop( C2SModuleApi.SocialShow, rsArg, null );
                    }
                    else
                    {
                        // Any state other than SUCCESS is reported as ERROR, still without an
                        // error object.
                        rsArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.ERROR );
                        rsArg.put("grantedList", null);
                        rsArg.put("deniedList", null);

                        completionHandlerList.Pop( C2SModuleApi.SocialShow, rsArg, null );
                    }
                }
            };

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                // "requests" must be an array whose elements are all strings. A missing array, or
                // a single non-string element, reports WRONG_TYPE_DATA without asking ActiveUser.
                // An empty array is still forwarded. For example, ["a","b"] is sent as
                // {"requests":["a","b"]}.
                Object[] outListArray = (Object[])arg.getObject("requests");

                if(outListArray != null)
                {
                    JSONArray tmpReqList = new JSONArray();

                    for (Object outVal : outListArray)
                    {
                        if (outVal instanceof String)
                        {
                            tmpReqList.put(outVal);

                        } else
                            {
                            tmpReqList = null;
                            outListArray = null;
                            break;
                        }
                    }

                    if (outListArray != null)
                    {
                        JSONObject reqListJson = new JSONObject();
                        try
                        {
                            reqListJson.put("requests", tmpReqList);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            reqListJson = null;
                        }

                        if (reqListJson == null)
                        {
                            rsArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
                            completionHandlerList.Pop(C2SModuleApi.SocialShow, rsArg, null);
                        } else
                            {
                            social.libActiveUser.requestUserPermissions(reqListJson.toString(), tmpFnPermissionCB);
                        }
                    } else
                        {
                        rsArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
                        completionHandlerList.Pop(C2SModuleApi.SocialShow, rsArg, null);
                    }
                }
                else
                    {
                    rsArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
                    completionHandlerList.Pop(C2SModuleApi.SocialShow, rsArg, null);
                }
            }
            else
                {
                // Below API 23, ActiveUser is never asked and the state is NOT_SUPPORT_OS_VERSION.
                rsArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION);
                completionHandlerList.Pop(C2SModuleApi.SocialShow, rsArg, null);
            }
        }
        else
        {
            return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    public static C2SModuleError Info(String jsonStr, C2SModuleCompletionHandler compl)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty())
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(arg, compl);
    }

    public static C2SModuleError Info(C2SModuleArgument arg)
    {
        return Info(arg, null);
    }

    public static C2SModuleError Info(String jsonStr)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty())
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(arg, null);
    }

    /**
     * Unlike Show, Info never queues the handler. The ActiveUser callbacks call it directly on the
     * UI thread of the most recent activity. A missing or unknown type returns InvalidArg.
     */
    public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler compl)
    {
        if( social == null )
        {
            social = new C2SModuleSocial();
        }
        if( arg == null )
        {
            arg = new C2SModuleArgument();
        }

        if( compl == null )
        {
            compl = new C2SModuleCompletionHandler()
            {
                public void onComplete(C2SModuleArgument rsArg, C2SModuleError rsError)
                {
                    delegate.C2SModuleResult(C2SModuleApi.SocialInfo, rsArg, rsError);
                }
            };
        }

        final C2SModuleCompletionHandler handlerForCompletion = compl;
        String type = arg.getString("type");

        if( "notice".equals(type) )
        {
            ActiveUser.NoticePopupInfoCBWithData tmpNoticePopupInfoCB = new ActiveUser.NoticePopupInfoCBWithData()
            {
                @Override
                public void noticePopupInfoCBWithData(final ActiveUser.SHOW_POPUP show, final String jsonData)
                {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            C2SModuleArgument rsArg = new C2SModuleArgument();
                            rsArg.put("type", "notice");

                            if( show.getValue() == ActiveUser.SHOW_POPUP.SHOW.getValue() )
                            {
                                JsonObject jsonParsedData = new JsonObject();
                                try
                                {
                                    // If jsonData does not parse to a JSON object, the call
                                    // completes with FailOperation, and the argument carries only
                                    // the type.
                                    jsonParsedData = new Gson().fromJson(jsonData, JsonElement.class).getAsJsonObject();
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    C2SModuleError rsError = new C2SModuleError("C2SSocialInfo notice jsonParcedData error", C2SModuleError.Code.FailOperation);
                                    handlerForCompletion.onComplete(rsArg, rsError);
                                    return;
                                }

                                rsArg.put( "show", true);
                                rsArg.put( "data", jsonParsedData);

                                handlerForCompletion.onComplete(rsArg, null);
                            }
                            else if( show.getValue() == ActiveUser.SHOW_POPUP.NOT_SHOW.getValue() )
                            {
                                // NOT_SHOW completes normally, with show false and data null.
                                rsArg.put("show", false);
                                rsArg.put("data", null);
                                handlerForCompletion.onComplete(rsArg, null);
                            }
                            else {
                                C2SModuleError rsError = new C2SModuleError("C2SSocialInfo notice error", C2SModuleError.Code.FailOperation);
                                handlerForCompletion.onComplete(rsArg, rsError);
                            }
                        }
                    });
                }
            };
            social.libActiveUser.getNoticePopupInfo(tmpNoticePopupInfoCB);
        }
        else if( "permission".equals(type) )
        {
            ActiveUser.PermissionViewDataCBWithData tmpPermissionViewDataCB = new ActiveUser.PermissionViewDataCBWithData()
            {
                @Override
                public void permissionViewDataCBWithData(final String jsonData)
                {
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            C2SModuleArgument rsArg = new C2SModuleArgument();
                            rsArg.put("type", "permission");

                            // Null or empty jsonData completes with only the type and no data key.
                            // Otherwise the raw string is passed on without parsing.
                            if( TextUtils.isEmpty(jsonData) == true )
                            {
                                rsArg.put("type", "permission");
                                handlerForCompletion.onComplete(rsArg, null);
                            }
                            else if( !TextUtils.isEmpty(jsonData))
                            {
                                rsArg.put("type", "permission");
                                rsArg.put("data", jsonData);

                                handlerForCompletion.onComplete(rsArg, null);
                            }
                            else
                                {
                                C2SModuleError rsError = new C2SModuleError("C2SSocialInfo permission error", C2SModuleError.Code.FailOperation);
                                handlerForCompletion.onComplete(rsArg, rsError);
                            }
                        }
                    });
                }
            };
            social.libActiveUser.requestPermissionViewData(tmpPermissionViewDataCB);
        }
        else
        {
            return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    public static C2SModuleError SendData(String jsonStr, C2SModuleCompletionHandler compl)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty()) {
            try {
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SendData(arg, compl);
    }

    public static C2SModuleError SendData(C2SModuleArgument arg)
    {
        return SendData(arg, null);
    }

    public static C2SModuleError SendData(String jsonStr)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty()) {
            try {
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SendData(arg, null);
    }

    public static C2SModuleError SendData(C2SModuleArgument arg, C2SModuleCompletionHandler compl)
    {
        if( social == null )
        {
            social = new C2SModuleSocial();
        }
        if( arg == null )
        {
            arg = new C2SModuleArgument();
        }

        String type = arg.getString("type");
        if( "funnelsLogs".equals(type) )
        {
            String funnelsId = arg.getString("funnelsId");
            // A missing or empty optionTag is sent as an empty string. funnelsId is passed through
            // unchecked, even when null.
            String optionTag = TextUtils.isEmpty(arg.getString("optionTag")) ? "" : arg.getString("optionTag");

            social.libActiveUser.sendFunnelsLogs(funnelsId, optionTag);
        }
        else
        {
            return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    public static C2SModuleError SetGameInfo(String jsonStr)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty())
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetGameInfo(arg, null);
    }

    public static C2SModuleError SetGameInfo(String jsonStr, C2SModuleCompletionHandler compl)
    {
        C2SModuleArgument arg = null;
        if(jsonStr != null && !jsonStr.isEmpty())
        {
            try{
                arg = gson.fromJson(jsonStr, C2SModuleArgument.class);
            }
            catch(Exception e){
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetGameInfo(arg, compl);
    }

    public static C2SModuleError SetGameInfo(C2SModuleArgument arg)
    {
        return SetGameInfo(arg, null);
    }

    public static C2SModuleError SetGameInfo(C2SModuleArgument arg, C2SModuleCompletionHandler compl)
    {
        if( arg == null )
        {
            arg = new C2SModuleArgument();
        }

        if( social == null )
        {
            social = new C2SModuleSocial();
        }

        String serverId = arg.getString("serverId");
        String gameLanguage = arg.getString("gameLanguage");
        String vid = arg.getString("vid");
        // At least one of serverId, gameLanguage and vid must be non-empty. Only serverId and
        // gameLanguage are applied below.
        if( TextUtils.isEmpty(serverId) == true && TextUtils.isEmpty(gameLanguage) == true && TextUtils.isEmpty(vid) == true )
        {
            return new C2SModuleError("Invalid argument.", C2SModuleError.Code.InvalidArg);
        }
        else
        {
            if( !TextUtils.isEmpty(serverId) )
            {
                // ActiveUser is checked before each setter. This entry point creates the social
                // instance but does not start it.
                if(social.libActiveUser == null)
                {
                    return new C2SModuleError("ActiveUser need initialize.", C2SModuleError.Code.FailOperation);
                }
                social.libActiveUser.setServerId(serverId);
            }
            if( !TextUtils.isEmpty(gameLanguage) )
            {
                if(social.libActiveUser == null)
                {
                    return new C2SModuleError("ActiveUser need initialize.", C2SModuleError.Code.FailOperation);
                }
                social.libActiveUser.setGameLanguage(gameLanguage);
            }
        }

        return new C2SModuleError();
    }

    /**
     * Returns "UNKNOWN" until one of the static entry points has created the social instance.
     */
    public static String GetHiveCountryCode()
    {
        if( social == null )
        {
            return "UNKNOWN";
        }

        return ConfigurationImpl.INSTANCE.getHiveCountry();
    }

    /**
     * colors must hold at least width * height values, row by row. For example, width 4 and height
     * 3 need 12 ints, giving 48 bytes of ARGB_8888 pixel data.
     */
    public static Bitmap createBitmap(int[] colors, int width, int height)
    {
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /*************************************************************************
     *                            Member Fields                              *
     *************************************************************************/

    public static boolean useDevelop;
    public static boolean useStaging;
    public static boolean useSandBox;

    /**
     * Completes the Show("terms") handler that is queued for it; initStatus is left as it is.
     */
    private class FnUserAgreeCB implements UserAgreeNotifier
    {
        @Override
        public void onUserAgreeResult(int result)
        {
            Log.e("UserAgreeNotifier", "onUserAgreeResult");
            C2SModuleArgument rsArg = new C2SModuleArgument();
            rsArg.put("type", "terms");
            completionHandlerList.Pop( C2SModuleApi.SocialShow, rsArg,
                    result == 0 ? null : new C2SModuleError("C2SSocialShow terms error", C2SModuleError.Code.FailOperation) );
        }
    }
    private class FnActiveUserCB implements ActiveUserNotifier
    {
        @Override
        public void onActiveUserResult(int result)
        {
            Log.e("ActiveUserNotifier", "onActiveUserResult");
            // ActiveUser reports failure with any nonzero result. The status goes back to None so
            // a later Initialize can start again, and the queued handler receives
            // ACTIVE_USER_GETDID_FAIL with no result argument.
            if(result != 0){
                social.initStatus = C2SModuleSocialInitStatus.None;
                completionHandlerList.Pop( C2SModuleApi.SocialInitialize, null, new C2SModuleError("ACTIVE_USER_GETDID_FAIL", C2SModuleError.Code.FailOperation) );
                return;
            }

            // A zero result continues startup with the SNS, payment, push and promotion modules.
            InitNext();
        }
    }

    public ActiveUser libActiveUser = null;

    /**
     * None moves to Progress when ActiveUser starts, and Progress moves to Initted in InitNext.
     * Any failure along the way returns to None.
     */
    public enum C2SModuleSocialInitStatus
    {
        None, Progress, Initted
    }

    public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;

    public boolean checkAgreement;
    public int agreementColorType;
    public boolean isAuthorized = false;
    public String autoLoginType = "";
    public String uid;
    public String vid;

    public C2SModuleArgument argSns = null;
    public C2SModuleArgument argInapp = null;
    public C2SModuleArgument argHiveIAP = null;
    public C2SModuleArgument argPostBox = null;
    public C2SModuleArgument argPush = null;
    public C2SModuleArgument argPromotion = null;
    public C2SModuleArgument argHivePromotion = null;
    public boolean useHivePromotion = false;

    /*************************************************************************
     *                          Internal Functions                           *
     *************************************************************************/

    public C2SModuleSocial()
    {
        // Bound to the most recent activity when the instance is created. An activity must
        // therefore exist when the first static call creates the social instance.
        libActiveUser = new ActiveUser(HiveActivity.INSTANCE.getRecentActivity());
    }

    public C2SModuleError initialize(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
    {
        boolean showLog = arg.getBoolean("showLog");
        useStaging = arg.getBoolean("useStaging");
        useSandBox = arg.getBoolean("useSandbox");
        boolean permissionWriteExternalStorage =  arg.getBoolean("permissionWriteExternalStorage");

        // Logging flags and both notifiers are set on every call, even one that ends in
        // OperationPending. They are always set before start() so the ActiveUser result reaches
        // FnActiveUserCB.
        C2SModuleNetwork.isShowLog = showLog;
        // activeuser logging 사용여부 설정
        libActiveUser.setLogged( showLog );
        // Activeuser callback 등록을 해야 한다.
        libActiveUser.setActiveUserNotifier( new FnActiveUserCB() );
        libActiveUser.setUserAgreeNotifier( new FnUserAgreeCB() );

        if(permissionWriteExternalStorage)
        {
            libActiveUser.setEnableRequestStoragePermission();
        }

        // Re-entry rules. None starts ActiveUser and moves to Progress. Initted starts ActiveUser
        // again with the new checkAgreement, but keeps the earlier agreementColorType and
        // permission-view setting. Progress refuses with OperationPending, so two starts never
        // overlap.
        switch (initStatus)
        {
            case None:
            {
                // Server choice mirrors the zone picked in static Initialize. Sandbox wins over
                // develop, develop maps to STAGING_SERVER, and anything else is live.
                initStatus = C2SModuleSocialInitStatus.Progress;

                checkAgreement = arg.getBoolean("checkAgreement");
                agreementColorType = arg.getInteger("agreementColorType");

                // Hive Permission ActiveUser Diablog 설정
                if (arg.containsKey("showHivePermissionView"))
                {
                    // The permission view is only ever switched off here. A missing key or a true
                    // value leaves the ActiveUser default.
                    if ( !arg.getBoolean("showHivePermissionView") )
                    {
                        libActiveUser.setIsShowPermissionView(false);
                    }
                }

                // start() 함수 호출 필요
                if (useSandBox)
                {
                    // showNotice counts only when present and false; start is then told not to
                    // show the notice. A missing key or a true value uses the plain overload for
                    // that server.
                    if (arg.containsKey("showNotice"))
                    {
                        if ( !arg.getBoolean("showNotice") )
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
                        }
                        else
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                        }
                    }
                    else
                        {
                        libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                    }
                }
                else if (useDevelop)
                {
                    if (arg.containsKey("showNotice"))
                    {
                        if ( !arg.getBoolean("showNotice") )
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
                        }
                        else
                            {
                            libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                        }
                    } else
                        {
                        libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                    }
                } else
                    {
                    if (arg.containsKey("showNotice"))
                    {
                        if ( !arg.getBoolean("showNotice") )
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
                        } else
                            {
                            // The live server uses the no-argument start().
                            libActiveUser.start();
                        }
                    } else
                        {
                        libActiveUser.start();
                    }
                }
                return new C2SModuleError();
            }
            case Initted:
            {
                initStatus = C2SModuleSocialInitStatus.Progress;
                checkAgreement = arg.getBoolean("checkAgreement");

                if (useSandBox)
                {
                    if (arg.containsKey("showNotice"))
                    {
                        if ( !arg.getBoolean("showNotice") )
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
                        }
                        else
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                        }
                    }
                    else
                    {
                        libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
                    }
                }
                else if (useDevelop)
                {
                    if (arg.containsKey("showNotice"))
                    {
                        if ( !arg.getBoolean("showNotice") )
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
                        }
                        else
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                        }
                    }
                    else
                    {
                        libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
                    }
                }
                else
                {
                    if (arg.containsKey("showNotice"))
                    {
                        if ( !arg.getBoolean("showNotice") )
                        {
                            libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
                        }
                        else
                        {
                            libActiveUser.start();
                        }
                    }
                    else
                    {
                        libActiveUser.start();
                    }
                }
                return new C2SModuleError();
            }
            case Progress:
                return new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);
            default:
                return new C2SModuleError();
        }
    }

    /**
     * Second half of startup, run only after ActiveUser reports success. The steps run in a fixed
     * order: SNS, then inapp if it was created, then push, then either the legacy or the HIVE
     * promotion module. The first step that fails resets initStatus to None so Initialize can be
     * called again, and pops the queued SocialInitialize handler with that step's error.
     */
    public void InitNext()
    {
        final C2SModuleSocial current = this;
        sns.Initialize(
                argSns, new C2SModuleSns.C2SModuleSnsInitCompletionHandler()
        {
            @Override
            public void onComplete(C2SModuleError error)
            {
                // A null error is treated the same as an explicit Success code.
                if (error == null || error.getCode() == C2SModuleError.Code.Success)
                {
                    if (inapp != null)
                    {
                        C2SModuleError err = inapp.initialize(current.argInapp);
                        if (err.getCode() != C2SModuleError.Code.Success)
                        {
                            current.initStatus = C2SModuleSocialInitStatus.None;
                            completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, err);
                            return;
                        }
                    }

                    C2SModuleError err = push.initialize(current.argPush);
                    if (err.getCode() != C2SModuleError.Code.Success)
                    {
                        current.initStatus = C2SModuleSocialInitStatus.None;
                        completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, err);
                        return;
                    }

                    if (promotion != null)
                    {
                        err = promotion.initialize(current.argPromotion);
                        if (err.getCode() != C2SModuleError.Code.Success)
                        {
                            current.initStatus = C2SModuleSocialInitStatus.None;
                            completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, err);
                            return;
                        }
                    }
                    else
                    {
                        // Initialize creates exactly one of promotion and hivePromotion. So when
                        // promotion is null, hivePromotion is expected to exist.
                        err = hivePromotion.initialize(current.argHivePromotion);
                        if (err.getCode() != C2SModuleError.Code.Success)
                        {
                            current.initStatus = C2SModuleSocialInitStatus.None;
                            completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, err);
                            return;
                        }
                    }

                    // 비동기 인앱 초기화가 별도로 필요하지않은경우 인앱결제가 사용가능한 초기화 완료 상태로 전다한다.
                    // Without an Inapp module (a HiveIAP section) nothing else would finish
                    // startup, so that case completes here too.
                    if ( inapp == null || inapp.asyncInitialize == false )
                    {
                        // initStatus becomes Initted here; an asynchronous inapp sets it itself.
                        // PGSLoginProcInternal completes the queued Initialize handler.
                        current.initStatus = C2SModuleSocialInitStatus.Initted;

                        C2SModuleArgument arg = new C2SModuleArgument();
                        arg.put("isAuthorized", social.isAuthorized);
                        arg.put("autoLoginType", social.autoLoginType);
                        arg.put("did", ActiveUser.getDID());

                        // Passes the login state and the device id to the SNS layer, with no
                        // completion handler.
                        sns.PGSLoginProcInternal(arg, null);
                    }
                }
                else
                {
                    current.initStatus = C2SModuleSocialInitStatus.None;
                    completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
                }
            }
        });
    }


    /*************************************************************************
     *                       LifeCycle Internal Functions                    *
     *************************************************************************/

    @Override
    public void onResumeInternal() {
        // Each lifecycle hook only guards against a missing ActiveUser and does no other work.
        if( libActiveUser == null ) return;
    }

    @Override
    public void onPauseInternal() {
        if( libActiveUser == null ) return;
    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
        if(libActiveUser == null) return;
    }

    @Override
    public void onStartInternal() {
        if( libActiveUser == null ) return;
    }

    @Override
    public void onStopInternal() {
        if( libActiveUser == null ) return;
    }

    @Override
    public void onRestartInternal() {
        if( libActiveUser == null ) return;
    }

    @Override
    public void onDestroyInternal() {
        if( libActiveUser == null ) return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onNewIntentInternal(Intent intent)
    {
        if( libActiveUser == null ) return;
    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus)
    {
        if( libActiveUser == null ) return;
    }
}
