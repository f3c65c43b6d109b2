package random;

import java.util.Random;

/** Stand-in for Kotlin's default Random: only the members the app's dispatch code uses. */
public final class RandomSource {
    public static final Random shared = new Random();
}
