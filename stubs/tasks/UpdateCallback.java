/* Stand-in for the store update library's success listener. */
package tasks;

public interface UpdateCallback {
    void onUpdateResult(Object result);
}
