/* Stand-in for the store update library's precondition check. */
package j2;

public class q_2 {
    public static void i(Object instance, Class<?> type) {
        if (instance == null) {
            throw new IllegalStateException(type.getCanonicalName() + " must be set");
        }
    }
}
