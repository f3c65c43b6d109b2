package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Tells the user whether a download was saved and hands a saved file on to an app that opens it;
 * target may be null when it was not saved.
 */
public final class SaveResultTask implements Runnable {
    public final WebDownloader owner;
    public final boolean saved;
    public final DownloadTarget target;

    public SaveResultTask(WebDownloader owner, boolean saved, DownloadTarget target) {
        this.owner = owner;
        this.saved = saved;
        this.target = target;
    }

    @Override
    public void run() {
        owner.activity.showToast(saved
            ? "Файл сохранён в «Загрузки»: " + target.name
            : "Не удалось сохранить файл.");
        if (!saved) return;
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(target.uri, target.mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            owner.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            owner.activity.showToast("Нечем открыть этот файл на телефоне.");
        }
    }
}
