package app.bridge;

/** Tells the user whether a download was saved; target may be null when it was not. */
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
    }
}
