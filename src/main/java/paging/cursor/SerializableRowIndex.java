/*
 * Keeps a named, serializable map from row positions to names in a TreeMap, and answers each
 * position with the name of the nearest entry at or before it. readFrom and fromBytes restore an
 * index through Java serialization and return null on any failure; writeTo saves one and returns
 * false on failure.
 */
package paging.cursor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.TreeMap;

import app.ContentApplication;
import app.util.Logger2;

public final class SerializableRowIndex implements Serializable {
    private final String name;
    private final TreeMap entries;
    /**
     * Counts put calls, so replacing the name at an existing position still raises it.
     */
    private int size;

    public static SerializableRowIndex readFrom(InputStream stream) {
        try {
            ObjectInputStream input = new ObjectInputStream(stream);
            SerializableRowIndex index = (SerializableRowIndex) input.readObject();
            // Closing the ObjectInputStream also closes stream, but only when reading succeeds.
            input.close();
            return index;
        } catch (Exception e) {
            Logger2.error("PL-DS", e.toString());
            return null;
        }
    }

    public static SerializableRowIndex fromBytes(byte[] bytes) {
        return readFrom(new ByteArrayInputStream(bytes));
    }

    public SerializableRowIndex(String name) {
        this.name = name;
        entries = new TreeMap();
    }

    public synchronized void clear() {
        entries.clear();
        size = 0;
    }

    public synchronized String getNameAt(int position) {
        // For example, after put(0, "A") and put(30, "B"), positions 30 to 45 give "B", positions
        // 0 to 29 give "A", and -1 gives "?".
        Integer key = (Integer) entries.floorKey(position);
        if (key != null) {
            String entryName = (String) entries.get(key);
            if (entryName != null) {
                return entryName;
            }
        }

        return "?";
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public synchronized void put(int position, String entryName) {
        entries.put(position, entryName);
        ++size;
    }

    public boolean writeTo(OutputStream stream) {
        try {
            ObjectOutputStream output = new ObjectOutputStream(stream);
            output.writeObject(this);
            output.close();
            return true;
        } catch (Exception e) {
            Logger2.error("PL-S", e.toString());
            ContentApplication.assertFailWithCause(e);
            return false;
        }
    }
}
