/*
 * Common cache contract, where destroy releases what the cache holds.
 */
package unique.packagename.events.entry.cache;

public interface IEntryCache {
    void destroy();
}
