/* Stand-in for the store update library's component: provides the update manager. */
package d1;

public class h_2 {
    public final p2.o_2 g;

    public h_2(j2.h_2 module) {
        g = new p2.o_2(module);
    }
}
