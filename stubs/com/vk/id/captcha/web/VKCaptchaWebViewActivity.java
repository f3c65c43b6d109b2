package com.vk.id.captcha.web;

/** Stand-in for the VK ID captcha screen: only the members the app's dispatch code uses. */
public class VKCaptchaWebViewActivity {
    /** The last string handed to l. */
    public String result;

    public static void l(VKCaptchaWebViewActivity activity, String result) {
        activity.result = result;
    }
}
