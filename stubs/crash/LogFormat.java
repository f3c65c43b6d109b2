package crash;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** Stand-in for the crash reporter library's log time format: only the members the app's dispatch code uses. */
public final class LogFormat {
    /** Local time ending in the zone offset, e.g. "2024-05-01 12:30:00.000+0300". */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
}
