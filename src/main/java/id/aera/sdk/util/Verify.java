package id.aera.sdk.util;

public class Verify {

    private Verify() {
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " can not be null");
        }
    }

    public static boolean isAnyNull(Object... values) {
        for (Object value : values) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    /** False when any of the strings is null or empty. */
    public static boolean hasLength(String... values) {
        if (values == null) {
            return false;
        }
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
