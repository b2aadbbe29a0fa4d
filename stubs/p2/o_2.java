/* Stand-in for the store update library's provider of the update manager. */
package p2;

public class o_2 {
    public final j2.h_2 module;

    public o_2(j2.h_2 module) {
        this.module = module;
    }

    public Object a() {
        return new j2.b_2(module.a);
    }
}
