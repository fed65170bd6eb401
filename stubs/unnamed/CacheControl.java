// Replacement for the outside image loader's cache policy: each value applies to both Picasso's
// memory cache and its network cache.
package unnamed;

public enum CacheControl {
    NO_CACHE, NO_STORE
}
