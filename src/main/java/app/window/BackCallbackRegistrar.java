/*
 * Registers a back callback with a window's dispatcher, for API 33 and later.
 */
package app.window;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * API 33+ back-callback registration.
 */
public final class BackCallbackRegistrar {
    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Registered at default priority, so callbacks with a higher priority are invoked first.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
