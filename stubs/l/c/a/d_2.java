package l.c.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a byte-code library's constant pool (not served here): holds class names at
 * indexes counted from 1, as in a class file's constant pool.
 */
public class d_2 {

    private final List<Object> entries = new ArrayList<>();
    private final Map<String, Integer> classIndexes = new HashMap<>();

    public d_2() {
        entries.add(null);
    }

    /** The entry at the index. */
    public Object e(int index) {
        return entries.get(index);
    }

    /** The index of the class name, added as a new entry when the pool does not hold it yet. */
    public int a(String className) {
        Integer index = classIndexes.get(className);
        if (index == null) {
            index = entries.size();
            entries.add(className);
            classIndexes.put(className, index);
        }
        return index;
    }
}
