/*
 * Small integer helpers: clamping an int into a range and counting whole seconds left until a
 * deadline.
 */
package studio.tellatra.freecam;

/** Small numeric helpers. */
final class MathUtils {
    private MathUtils() {}

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds partial seconds up and never goes negative: end 5000, now 3001 gives (1999 + 999) /
     * 1000 = 2; end 3000, now 5000 gives -1, clamped to 0.
     */
    static long ceilSecondsFromMillis(long endMillis, long nowMillis) {
        return Math.max(0L, (endMillis - nowMillis + 999L) / 1000L);
    }
}
