/* Stand-in for the Play services task: a finished result or its failure. */
package i2;

public class g_2<T> {
    private final T result;
    private final Exception exception;

    public g_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean n() {
        return exception == null;
    }

    public Exception i() {
        return exception;
    }

    public T j() {
        return result;
    }

    public g_2<String> f(o4.f_2 continuation) {
        return continuation.a(this);
    }

    public g_2<T> b(c_2<T> listener) {
        listener.b(this);
        return this;
    }
}
