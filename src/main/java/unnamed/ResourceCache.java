package unnamed;

import java.util.Hashtable;

/**
 * Shares loaded scripts by mapFile with a reference count. Each acquire needs one release.
 */
final class ResourceCache {
    
    private static Hashtable entries = new Hashtable();

    private static Hashtable refCounts = new Hashtable();
    
    static ScriptLoader acquire(String mapFile, String scriptFile) {
        ScriptLoader ms = null;
        
        if (entries.containsKey(mapFile)) {
            ms = (ScriptLoader) entries.get(mapFile);
        } else {
            // scriptFile is used only on first load. Later calls with another script get the
            // cached one.
            ms = ScriptLoader.load(mapFile, scriptFile);
            entries.put(mapFile, ms);
        }

        Integer currCount = (Integer) refCounts.get(mapFile);
        Integer newCount;
        
        if (currCount == null) {
            newCount = new Integer(1);
        } else {
            newCount = new Integer(currCount.intValue() + 1);
        }
        
        refCounts.put(mapFile, newCount);
        return ms;
    }
    
    static void release(String mapFile) {
        // Null, unknown or extra releases are ignored. At count 0 the entry is dropped.
        if (mapFile == null) {
            return;
        }

        Integer currCount = (Integer) refCounts.get(mapFile);
        if (currCount == null) {
            return;
        }

        Integer newCount = new Integer(currCount.intValue() - 1);
        
        if (newCount.intValue() == 0) {
            refCounts.remove(mapFile);
            entries.remove(mapFile);
        } else {
            refCounts.put(mapFile, newCount);
        }
    }
}
