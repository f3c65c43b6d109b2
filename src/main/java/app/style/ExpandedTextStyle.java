package app.style;

/** The expanded (big text) style of a notification. */
public final class ExpandedTextStyle {

    /** Text shown when the notification is expanded. */
    public CharSequence bigText;
}
