package app.numeric;

public class Clock {

    /** The time now, in seconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
