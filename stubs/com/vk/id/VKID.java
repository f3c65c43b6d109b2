package com.vk.id;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

/**
 * Stand-in for the VK ID SDK (a sign-in service, not rebuilt here). There is no VK app on this
 * machine, so every hand-off reports failure to its callback, on the main thread, as the SDK would
 * when it cannot sign in.
 */
public final class VKID {
    public static final Companion Companion = new Companion();

    public void authorize(Context context, VKIDAuthCallback callback, VKIDAuthParams params) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFail("VK ID недоступен"));
    }

    public static final class Companion {
        private VKID instance;

        public void init(Context context) {
            instance = new VKID();
        }

        public VKID getInstance() {
            if (instance == null) throw new IllegalStateException("VKID is not initialized");
            return instance;
        }
    }
}
