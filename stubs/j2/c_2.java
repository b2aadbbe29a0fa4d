/* Stand-in for the store update library's component holder. */
package j2;

public class c_2 {
    public static d1.h_2 a;
}
