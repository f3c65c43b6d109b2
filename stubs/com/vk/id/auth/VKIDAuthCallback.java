package com.vk.id.auth;

/**
 * Stand-in for the VK ID SDK's sign-in callback.
 */
public interface VKIDAuthCallback {
    /** Sign-in gave an authorization code for the request's state. */
    void onAuthCode(String code);

    /** Sign-in failed or was cancelled. */
    void onFail(String description);
}
