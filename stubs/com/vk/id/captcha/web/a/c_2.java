package com.vk.id.captcha.web.a;

import android.view.View;

/** Stand-in for the VK ID captcha's click handler: only the members the app's click listener uses. */
public class c_2 {
    /** The last view handed to b. */
    public View clicked;

    public static void b(c_2 handler, View view) {
        handler.clicked = view;
    }
}
