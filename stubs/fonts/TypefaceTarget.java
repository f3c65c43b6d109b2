package fonts;

import android.graphics.Typeface;

/** Stand-in for the font loader's callback: only the members the app's dispatch code uses. */
public interface TypefaceTarget {
    void applyTypeface(Typeface typeface);
}
