package unnamed;

/** One entry of a DataTable: its id, its type and its parts, five bytes a part. */
public final class TableEntry {
  public short id;
  public byte type;
  /**
   * null for an entry without parts. Otherwise the length is five times the part count.
   */
  public byte[] parts;
}
