package app.bridge;

import java.util.ArrayList;

/**
 * One section of the help page: its numbers and its caption. label starts as an empty string
 * rather than null.
 */
public final class Section {
    public final ArrayList<HelpLink> items = new ArrayList<>();
    public String label = "";
}
