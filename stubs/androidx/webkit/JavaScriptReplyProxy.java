package androidx.webkit;

/**
 * Stand-in for AndroidX webkit's JavaScriptReplyProxy: posts a reply to the page that sent a message.
 */
public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
