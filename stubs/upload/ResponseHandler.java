package upload;

/** Stand-in for the crash reporter library's upload response handler. */
public interface ResponseHandler {
    void onResponse(String contentType, String body);
}
