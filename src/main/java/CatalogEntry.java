import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** A class that contains details for the list of selectable
  * catalogs, where details for the selected catalog are also stored.
  * The details are a name, URL to fetch, and a label. */

public class CatalogEntry {
    public String name;
    public String url;
    public String label;
    public boolean stored; // is in the record store, or from application properties
    public int recordId = -1;
    
    public CatalogEntry () {
        
    }
    
    /** Writes the entry as a new record: a 'T' record when it is the
      * selected entry, otherwise an 'O' record for a selectable catalog.
      * The new record ID is kept and returned. */
    
    public int save (RecordStore rs, boolean isSelected) throws RecordStoreException {
        // The buffer is not recycled here, so the pool is not refilled.
        RecordBuffer buffer = new RecordBuffer (100);
        
        if (isSelected) buffer.writeChar ('T');
        else buffer.writeChar ('O');
        buffer.writeString (name);
        buffer.writeString (url);
        buffer.writeString (label);

        // The new record ID replaces the old one. rewriteStore relies on this because it deletes
        // all old records first.
        recordId = rs.addRecord(buffer.getData(), 0, buffer.size());
        return recordId;
    }
    
    /** Returns true if the given entry is considered "the same"
      * as this one. Only the name and URL are compared and not
      * the label. */
      
    public boolean sameAs (CatalogEntry entry) {
        if (entry == null) return false;
        // This entry's name and url must be non-null, or equals throws NullPointerException. The
        // argument's fields may be null.
        return name.equals (entry.name) && url.equals (entry.url);
    }
}
