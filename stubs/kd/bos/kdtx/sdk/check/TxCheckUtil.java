// Stand-in for the platform's distributed transaction checks (no registry serves kd.bos):
// unfinished transactions and locks held in memory.
package kd.bos.kdtx.sdk.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TxCheckUtil {

    /** Ids with an unfinished transaction, by transaction type. */
    public static final Map<String, Set<String>> UNFINISHED = new HashMap<>();

    /** Keys that hold a lock. */
    public static final Set<String> LOCKED = new HashSet<>();

    public static List<String> loadUnfinishedTx(String type, List<String> ids) {
        Set<String> unfinished = UNFINISHED.getOrDefault(type, new HashSet<>());
        return ids.stream().filter(unfinished::contains).collect(Collectors.toList());
    }

    public static List<String> getLocked(List<String> keys) {
        return keys.stream().filter(LOCKED::contains).collect(Collectors.toList());
    }
}
