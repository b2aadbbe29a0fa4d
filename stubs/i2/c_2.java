/* Stand-in for the Play services task listener, called once the task is done. */
package i2;

public interface c_2<T> {
    void b(g_2<T> task);
}
