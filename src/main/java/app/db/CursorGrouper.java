/*
 * Groups cursor rows into sets by the long value in column 0. The map is filled either by apply,
 * from cursor rows, or by the Set constructor, from registered entries.
 */
package app.db;

import android.database.Cursor;

import persistence.CursorFunction;
import persistence.MetadataEntry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class CursorGrouper implements CursorFunction {
    /**
     * Lazily created shared instance backed by its own empty map.
     */
    public static CursorGrouper instance;
    public final HashMap map;

    public CursorGrouper(HashMap map) {
        this.map = map;
    }

    public static CursorGrouper getInstance() {
        if (instance == null) instance = new CursorGrouper();
        return instance;
    }

    @Override
    public Object apply(Object obj) {
        Cursor cursor = (Cursor) obj;
        // Reads every remaining row from the cursor's current position onward. The cursor is left
        // exhausted and is not closed here.
        while (cursor.moveToNext()) {
            Long valueOf = Long.valueOf(cursor.getLong(0));
            HashMap hashMap = this.map;
            Set set = (Set) hashMap.get(valueOf);
            if (set == null) {
                set = new HashSet();
                // A set is created on the first row for each key, and later rows with the same key
                // add to it.
                hashMap.put(Long.valueOf(cursor.getLong(0)), set);
            }
            // Columns 1 and 2 form the entry added under the row's key.
            set.add(new MetadataEntry(cursor.getString(1), cursor.getString(2)));
        }
        return null;
    }

    public CursorGrouper() {
        this.map = new HashMap();
    }

    public CursorGrouper(Set set) {
        this.map = new HashMap();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            // Each registered entry maps its key to its value directly, with no grouping.
            RegisteredEntry entry = (RegisteredEntry) it.next();
            this.map.put(entry.key, entry.value);
        }
    }
}
