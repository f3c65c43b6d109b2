package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File moves and the reminder notification channel (API 26+).
 */
public final class FileMover {

    /** Id of the reminder channel. */
    public static final String CHANNEL_ID = "napominaniya";

    /** Moves {@code source} to {@code target} with the given options. */
    public static void move(Path source, Path target, CopyOption[] options) throws IOException {
        Files.move(source, target, options);
    }

    /** @return a new reminder channel with only its id; {@link #configureChannel} and
     * {@link #finishChannel} set its name and importance. */
    public static NotificationChannel newChannel() {
        return new NotificationChannel(CHANNEL_ID, null, NotificationManager.IMPORTANCE_UNSPECIFIED);
    }

    /** Gives the channel its user-visible name. */
    public static void configureChannel(NotificationChannel kanal) {
        kanal.setName("Напоминания");
    }

    /** Gives the channel the default importance: sound, no heads-up. */
    public static void finishChannel(NotificationChannel kanal) {
        kanal.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
    }

    /** @return the reminder channel, or {@code null} if it has not been created. */
    public static NotificationChannel findChannel(NotificationManager manager) {
        return manager.getNotificationChannel(CHANNEL_ID);
    }
}
