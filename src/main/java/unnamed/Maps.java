/*
 * Builds an insertion-ordered LinkedHashMap from ValuePairs, so a repeated key keeps its first
 * position but takes the last pair's value.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {}

    /** A map of the pairs, kept in their order; a later pair replaces an earlier one's value. */
    public static Map<Object, Object> mapOf(ValuePair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
