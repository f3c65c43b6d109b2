package core;

/** Stand-in for Kotlin's NoWhenBranchMatchedException: a when over a sealed type met an unknown case. */
public class UnmatchedStateException extends RuntimeException {
}
