/*
 * Handles each JavaScript evaluation result while content is read in chunks. A non-empty string
 * result is handed to the executor as a DispatchTask and the next chunk is requested. Any other
 * result clears the JS entry, queues an ActionTask and shows the save-failed message, which ends
 * the loop.
 */
package app.bridge;

import android.webkit.ValueCallback;

import actions.ActionTask;
import dispatch.DispatchTask;

/** After a chunk, either the new content or the cleaning of the entry (error). */
public final class EvalResultCallback implements ValueCallback<String> {
    public final WebDownloader owner;
    public final DownloadTarget target;
    public final String key;
    public final long startedAt;
    public final long limit;

    public EvalResultCallback(WebDownloader owner, String key, DownloadTarget target,
                               long startedAt, long limit) {

        this.owner = owner;
        this.key = key;
        this.target = target;
        this.startedAt = startedAt;
        this.limit = limit;
    }

    @Override
    public void onReceiveValue(String result) {
        Object o = WebDownloader.parseJson(result);
        // Null, non-string and empty results all take this path.
        if (!(o instanceof String) || ((String) o).isEmpty()) {
            owner.clearJsEntry(key);
            owner.executor.execute(new ActionTask(4, target));
            owner.showSaveFailed();
            return;
        }
        String chunk = (String) o;
        owner.executor.execute(new DispatchTask(target, 8, chunk));
        // The next offset advances by the characters received: start 0 and a 500-character chunk
        // request the next chunk from 500 with the same limit.
        owner.requestChunk(key, startedAt + chunk.length(), limit, target);
    }
}
