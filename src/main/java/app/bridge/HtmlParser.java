package app.bridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Regex parsing of the help page (pomosh.html) for the native fallback screen. */
public final class HtmlParser {
    /** The list of numbers on the page; group 1 is its inner HTML. */
    public static final Pattern SECTION = Pattern.compile("<ul\\b[^>]*>(.*?)</ul>", Pattern.DOTALL);
    /** One item of the list; group 1 is its inner HTML. */
    public static final Pattern ITEM = Pattern.compile("<li\\b[^>]*>(.*?)</li>", Pattern.DOTALL);
    /** A link; group 1 is its href, group 2 its inner HTML. */
    public static final Pattern LINK = Pattern.compile("<a\\b[^>]*?\\bhref=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    /** Link text "112 — note": group 1 is the number, group 2 the note after the spaced dash. */
    public static final Pattern LABEL_NOTE = Pattern.compile("(.+?)\\s+[—–-]\\s+(.+)", Pattern.DOTALL);

    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|nbsp|#\\d+|#[xX][0-9a-fA-F]+);");

    /** Group 1 of the first match of regex (dot matches newlines), decoded; "" when nothing matches. */
    public static String firstMatch(String html, String regex) {
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(html);
        return matcher.find() ? decode(matcher.group(1)) : "";
    }

    /** Plain text of an HTML fragment: tags removed, entities decoded, whitespace runs made one space, trimmed. */
    public static String decode(String html) {
        // Entities are decoded in one pass, so "&amp;lt;" becomes "&lt;" and not "<".
        Matcher matcher = ENTITY.matcher(TAG.matcher(html).replaceAll(""));
        StringBuffer text = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value;
            switch (name) {
                case "amp": value = "&"; break;
                case "lt": value = "<"; break;
                case "gt": value = ">"; break;
                case "quot": value = "\""; break;
                case "nbsp": value = "\u00A0"; break;
                default:
                    // &#39; and other numeric entities, decimal or hexadecimal.
                    int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
                            ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                    value = new String(Character.toChars(code));
            }
            matcher.appendReplacement(text, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(text);
        return text.toString().replaceAll("\\s+", " ").trim();
    }
}
