/*
 * Stand-in for the Twitter Kit SDK (not the real SDK): only the members the SDK calls.
 */
package com.twitter.sdk.android.core;

import android.os.Handler;
import android.os.Looper;
import com.twitter.sdk.android.core.models.User;
import java.lang.reflect.Proxy;
import retrofit2.Call;

public class TwitterApiClient {
    private final TwitterSession session;

    public TwitterApiClient(TwitterSession session) { this.session = session; }

    /**
     * Every service method answers a Call whose enqueue reports, once and off the caller's stack,
     * the session's own user (no picture): nothing goes over the network.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getService(Class<T> cls) {
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            return userCall();
        });
    }

    @SuppressWarnings("unchecked")
    private Call<User> userCall() {
        return (Call<User>) Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "enqueue":
                    retrofit2.Callback<User> cb = (retrofit2.Callback<User>) args[0];
                    Call<User> call = (Call<User>) proxy;
                    new Handler(Looper.getMainLooper()).post(() -> cb.onResponse(call, retrofit2.Response.success(new User(session.getUserId(), null))));
                    return null;
                case "isExecuted":
                case "isCanceled":
                    return false;
                case "cancel":
                    return null;
                case "toString":
                    return "TwitterStandInCall";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
