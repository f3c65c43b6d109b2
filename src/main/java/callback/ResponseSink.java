package callback;

/**
 * Takes one reply to the page.
 */
public interface ResponseSink {
    void send(String response);
}
