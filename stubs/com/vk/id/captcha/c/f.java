package com.vk.id.captcha.c;

import java.util.ArrayList;

import results.ResultSink;

/** Stand-in for the VK ID captcha's result helper: only the members the app's dispatch code uses. */
public final class f {
    /** Hands items to sink. */
    public static void a(ResultSink sink, ArrayList items) {
        sink.onResult(items);
    }
}
