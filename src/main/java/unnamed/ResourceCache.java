package unnamed;

import java.util.Hashtable;

/**
 * Shares loaded scripts by path with a reference count. Each acquire needs one release.
 */
final class ResourceCache {
    
    private static Hashtable entries = new Hashtable();

    private static Hashtable refCounts = new Hashtable();
    
    static ScriptLoader acquire(String path, String basePath) {
        ScriptLoader loader = null;
        
        if (entries.containsKey(path)) {
            loader = (ScriptLoader) entries.get(path);
        } else {
            // basePath is used only on first load. Later calls with another base path get the
            // cached script.
            loader = ScriptLoader.load(path, basePath);
            entries.put(path, loader);
        }

        Integer currCount = (Integer) refCounts.get(path);
        Integer newCount;
        
        if (currCount == null) {
            newCount = new Integer(1);
        } else {
            newCount = new Integer(currCount.intValue() + 1);
        }
        
        refCounts.put(path, newCount);
        return loader;
    }
    
    static void release(String path) {
        // Null, unknown or extra releases are ignored. At count 0 the entry is dropped.
        if (path == null) {
            return;
        }

        Integer currCount = (Integer) refCounts.get(path);
        if (currCount == null) {
            return;
        }

        Integer newCount = new Integer(currCount.intValue() - 1);
        
        if (newCount.intValue() == 0) {
            refCounts.remove(path);
            entries.remove(path);
        } else {
            refCounts.put(path, newCount);
        }
    }
}
