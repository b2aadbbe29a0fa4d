/*
 * Appends two strings to a caller's builder and returns all of its contents, including any text it
 * already held.
 */
package text;

public final class ItemFormatter {

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
