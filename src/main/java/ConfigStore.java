import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Contains settings that are persisted to RMS: the catalog list,
  * the last-selected catalog entry, the R record and the contact records. */

public class ConfigStore {
    private GSMServices midlet;
    public Hashtable contacts = new Hashtable(5);
    public Vector catalogs = new Vector();
    
    public int rootRecordId = -1;
    public String rootTitle = null;
    public CatalogEntry selected;
    
    private static final String storeName = "config";
    
    /** Prefix of the application properties holding catalog entries, numbered from 1. */
    private static final String urlPrefix = "Catalog-URL-";
    
    
    public ConfigStore (GSMServices midlet) {
        this.midlet = midlet;
    }
    
    public CatalogEntry getSelected () {
        return selected;
    }
    
    /** Sets the "selected" store entry to the entry defined in the catalog
      * with the given index, unless the selected entry is the same as the
      * list entry. Returns true if the selected entry has just changed. */
      
    public boolean selectEntry (int index) {
        // The index must lie within the catalog list; elementAt throws
        // ArrayIndexOutOfBoundsException otherwise.
        CatalogEntry entry = (CatalogEntry)catalogs.elementAt(index);
        if (selected == null || !selected.sameAs (entry)) {
            // A copy is made rather than sharing the catalog object. The copy keeps recordId -1
            // and stored false until it is saved or loaded.
            selected = new CatalogEntry();
            selected.name = entry.name;
            selected.url = entry.url;
            selected.label = entry.label;
            return true;
        } else
            return false;
    }
    
    public void load () throws RecordStoreException {
        RecordEnumeration re;
        int recordId;
        CatalogEntry entry;
        RecordStore rs;
        // This buffer is reused for every record and only grows, to the size of the largest record
        // seen.
        byte[] data = new byte[256];
        
        // Both collections are cleared first so that calling load again does not add duplicate
        // entries.
        catalogs.removeAllElements();
        contacts.clear();
        
        try {
            // false means the store is not created. If it does not exist,
            // RecordStoreNotFoundException leaves both collections empty, and the catalogs then
            // come from the application properties.
            rs = RecordStore.openRecordStore (storeName, false);
            re = rs.enumerateRecords (null, null, false);
            
            while (re.hasNextElement()) {
                recordId = re.nextRecordId();
                
                int size = rs.getRecordSize (recordId);
                if (size > data.length) data = new byte [size];
                rs.getRecord (recordId, data, 0);
                RecordBuffer buffer = new RecordBuffer (data);

                // The first byte tags the record type. Records with any other tag are skipped.
                switch (buffer.readChar()) {
                    case 'C' :
                        ContactRecord rec = new ContactRecord (buffer);
                        contacts.put(rec.key, rec);
                        break;
                    case 'O' :
                        entry = new CatalogEntry();
                        entry.name = buffer.readString();
                        // An empty name reads back as null, which the catalog list cannot show.
                        if (entry.name == null) entry.name = "";
                        entry.url = buffer.readString();
                        entry.label = buffer.readString();
                        entry.recordId = recordId;
                        entry.stored = true;
                        catalogs.addElement (entry);
                        break;
                    case 'R' :
                        // The R value is written as two bytes, low byte first. It is read back
                        // sign-extended, so -1 survives the round trip.
                        this.rootRecordId = buffer.readShort();
                        this.rootTitle = buffer.readString();
                        break;
                    case 'T' :
                        selected = new CatalogEntry();
                        this.selected.name = buffer.readString();
                        this.selected.url = buffer.readString();
                        this.selected.label = buffer.readString();
                        this.selected.stored = true;
                        break;
                }
            }
            
            rs.closeRecordStore();
            
        } catch (RecordStoreNotFoundException e) { // do nothing
        }
        
        // Application properties are consulted only when the store held no 'O' records.
        if (catalogs.isEmpty()) loadFromAppProperties();
    }
    
    /** Reads catalog entries ("name;url" or "name;url;label") from the
      * application properties. */
    
    public void loadFromAppProperties () {
        String info, line;
        CatalogEntry entry;
        int i, j, k;
        
        // Catalog-URL-1 through Catalog-URL-998 are tried. A missing number is skipped rather than
        // ending the scan.
        for (i = 1; i < 999; i++) {
            line = midlet.getAppProperty (urlPrefix + i);
            
            if (line != null) {
                entry = new CatalogEntry();
                entry.stored = false;
                j = line.indexOf (';');
                // A line without ';' yields no entry.
                if (j != -1) {
                    entry.name = line.substring (0, j);
                    info = line.substring (j+1);
                    k = info.indexOf (';');
                    // "n;u" gives a null label. In "n;u;a;b" only the first ';' after the URL
                    // splits, so the label is "a;b".
                    if (k == -1) {
                        entry.label = null;
                        entry.url = info;
                    } else {
                        entry.url = info.substring (0, k);
                        entry.label = info.substring (k+1);
                    }
                    catalogs.addElement (entry);
                }
            }
        }
    }
    
    /** Writes the R record, then the catalog entries and, if a record ID
      * is set, the selected entry. */
    
    private void save (RecordStore rs) throws RecordStoreException {
        RecordBuffer buffer;
        CatalogEntry entry;
        int size;
        
        size = rootTitle == null ? 0 : rootTitle.length();
        // 4 = 1 tag byte + 2 bytes of R value + 1 separator; the title's characters come on top.
        // The buffer grows anyway if this is too small.
        buffer = new RecordBuffer (4 + size);
        buffer.writeChar ('R');
        buffer.writeShort (rootRecordId);
        buffer.writeString (rootTitle);
        rs.addRecord (buffer.getData(), 0, buffer.size());
        buffer.recycle();
        
        for (int i = catalogs.size() - 1; i>=0; i--) {
            // false: written as a selectable catalog entry
            ((CatalogEntry)catalogs.elementAt(i)).save (rs, false);
        }
        
        // The selected entry is only stored when a record ID is set
        
        if (selected != null && rootRecordId != -1) selected.save (rs, true);
    }
    
    /** Rewrites all record stores that we maintain. */
    
    public void rewriteStore () throws RecordStoreException {
        RecordStore rs;
        Enumeration elements;
        
        try {
            // The store is deleted and recreated so it holds only the records written below. Every
            // saved entry gets a fresh record ID.
            RecordStore.deleteRecordStore (storeName);
        } catch (RecordStoreException e) { // does not exist --- no problem
        }
        
        // true creates the store.
        rs = RecordStore.openRecordStore (storeName, true);
        try {
            save (rs);
            
            elements = contacts.elements();
            while (elements.hasMoreElements()) {
                ((ContactRecord)elements.nextElement()).save (rs);
            }
        } finally {
            rs.closeRecordStore();
        }
        rs = null;
    }
}
