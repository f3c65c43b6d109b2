package app.bridge;

import java.util.ArrayList;

/**
 * label starts as an empty string rather than null; items is a raw list.
 */
public final class RequestBuffer {
    public final ArrayList items = new ArrayList<>();
    public String label = "";
}
