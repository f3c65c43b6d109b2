package results;

import java.util.ArrayList;

/** Stand-in for the VK ID captcha's result callback. */
public interface ResultSink {
    void onResult(ArrayList items);
}
