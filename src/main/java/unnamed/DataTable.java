/*
 * Reads a binary table from a class-path resource into an array of entries, each with a short id,
 * a type byte and a packed byte array of five-byte parts. indexOf then finds an entry by id with a
 * binary search, so the ids must be stored in ascending order. loadTable must run and find its
 * resource before indexOf reads entries, and clear drops every reference.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataTable {
  public TableEntry[] entries;

  public final DataTable loadTable(final String file, final IdMapper map) throws IOException {
    TableEntry entry;
    InputStream in;
    if ((in = getClass().getResourceAsStream(file)) != null) {
      final DataInputStream is = new DataInputStream(in);
      final short len = is.readShort();
      this.entries = new TableEntry[len];
      final int partSize = 5;

      short lastX, lastY, value, count;
      byte delta = 0;

      for (int i = 0; i < len; i++) {
        entry = new TableEntry();

        entry.id = is.readShort();
        entry.type = is.readByte();

        if ((count = is.readShort()) > 0) {
          lastX = lastY = 0;
          int k = 0;
          entry.parts = new byte[count * partSize];
          for (int j = 0; j < count; ++j) {
            entry.parts[k] = (byte) map.mapId(is.readShort());  // id
            // coords, stored as deltas to the previous part
            delta = (byte) ((value = is.readShort()) - lastX);
            lastX = value;
            entry.parts[k + 1] = delta;
            delta = (byte) ((value = is.readShort()) - lastY);
            lastY = value;
            entry.parts[k + 2] = delta;
            entry.parts[k + 3] = is.readByte();
            entry.parts[k + 4] = is.readByte();
            k += partSize;
          }
        }
        this.entries[i] = entry;
      }
      is.close();

    }
    // If the resource is missing, entries keeps its previous value and this is still returned.
    return this;
  }

  public final void clear() {
    if (this.entries != null) {
      for (int len = this.entries.length - 1; len >= 0; --len) {
        this.entries[len].parts = null;
        this.entries[len] = null;
      }
      this.entries = null;
    }
  }

  public final int indexOf(final int id) {
    int start, mid, end;
    start = 0;
    end = this.entries.length - 1;
    do {
      if (start > end) {
        break;
      }

      if (this.entries[mid = (start + end) >> 1].id == id) {
        return mid;
      }

      if (id > this.entries[mid].id) {
        start = mid + 1;
      } else {
        end = mid - 1;
      }
    } while (true);

    return -1;
  }
}
