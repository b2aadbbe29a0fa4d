/* Stand-in for Firebase Crashlytics: its core holds the controller that records non-fatal reports. */
package i3;

public class c_2 {
    public final Core a = new Core();

    public static final class Core {
        public final m3.t_2 g = new m3.t_2();
    }
}
