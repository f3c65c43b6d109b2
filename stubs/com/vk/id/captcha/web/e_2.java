package com.vk.id.captcha.web;

import org.json.JSONObject;

/** Stand-in for the VK ID captcha page's message handler: only the members the app's dispatch code uses. */
public class e_2 {
    /** The last message handed to b. */
    public JSONObject message;

    public static void b(JSONObject message, e_2 handler) {
        handler.message = message;
    }
}
