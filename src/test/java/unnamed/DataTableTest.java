package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A parts table whose sprite ids map through the sheet of /select.s. */
public class DataTableTest {

  @Test
  public void loadsPartsFindsIdsAndKeepsEntriesWhenTheFileIsMissing() throws Exception {
    Phone.start();  // images need the phone's runtime
    DataTable table = new DataTable().loadTable("/parts.tbl", new IdMapper().load("/select.s"));
    assertEquals(3, table.entries.length);
    // The result is the entry's position. Ids between or beyond the stored ones give -1.
    assertEquals(1, table.indexOf(20));
    assertEquals(2, table.indexOf(30));
    assertEquals(-1, table.indexOf(25));
    assertEquals(-1, table.indexOf(40));
    TableEntry entry = table.entries[1];
    assertEquals(2, entry.type);
    // frames 5 and 34; the coordinates as deltas to the previous part
    assertArrayEquals(new byte[] {5, 3, 4, 1, 2, 34, 7, -2, 3, 4}, entry.parts);
    // The first entry has no parts.
    assertNull(table.entries[0].parts);

    TableEntry[] entries = table.entries;
    // A missing file leaves the loaded entries as they were.
    table.loadTable("/none.tbl", null);
    assertSame(entries, table.entries);
    table.clear();
    assertNull(table.entries);
  }
}
