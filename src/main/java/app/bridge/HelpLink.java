package app.bridge;

/** One number on the help page: the link, its label (the number) and a note on when to call. */
public final class HelpLink {
    public final String url;
    public final String label;
    public final String note;

    public HelpLink(String url, String label, String note) {
        this.url = url;
        this.label = label;
        this.note = note;
    }
}
