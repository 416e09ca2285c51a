/*
 * Contract for queued executors: post, post at front, query or drop queued actions by type, start
 * and stop.
 */
package unique.packagename.util.executor;

public interface IActionExecutor<T> {
    boolean containsActionsOfType(Class<? extends T> clazz);
    
    void removeActionsOfType(Class<? extends T> clazz);

    void post(final T action);

    void postAtFront(final T action);

    void init();

    void destroy();
}
