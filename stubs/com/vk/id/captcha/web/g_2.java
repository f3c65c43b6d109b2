package com.vk.id.captcha.web;

import android.webkit.WebResourceError;

/** Stand-in for the VK ID captcha's WebView client: only the members the app's dispatch code uses. */
public class g_2 {
    /** The last load error handed to c. */
    public WebResourceError error;

    public static void c(g_2 client, WebResourceError error) {
        client.error = error;
    }
}
