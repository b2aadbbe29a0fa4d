/* Stand-in for the Crashlytics controller: owns the background worker. */
package m3;

public class t_2 {
    public final h_2 f = new h_2();
}
