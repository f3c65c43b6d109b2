package ru.valrara.app;

import android.app.Application;

import com.vk.id.VKID;

/**
 * The application: sets up VK ID sign-in at start.
 */
public class Prilozhenie extends Application {
    /** True once VK ID is set up; WebClient hands authorize links to it only then. */
    public static boolean vkIdEnabled;

    @Override
    public void onCreate() {
        super.onCreate();
        VKID.Companion.init(this);
        vkIdEnabled = true;
    }
}
