/* Stand-in for Google Play services' version constant: the minimum version the app needs. */
package l1;

public class f_2 {
    public static final int a = 12451000;
}
