import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** A class that contains the data for a single contact record. */

public class ContactRecord {
    public String key;
    
    public String name; // used as the SMS number
    public String number; // used as the SMS price
    public String extra;
    
    /**
     * Fields are read in the order save writes them. The caller has already consumed the 'C' tag
     * byte.
     */
    public ContactRecord (RecordBuffer buffer) {
        this.key = buffer.readString();
        this.name = buffer.readString();
        this.number = buffer.readString();
        this.extra = buffer.readString();
    }
    
    public ContactRecord () {
    
    }
    
    /** Save the contact into the given record store. */
    
    public int save (RecordStore rs) throws RecordStoreException {
        // 64 is only a starting size; the buffer grows as strings are written.
        RecordBuffer buffer = new RecordBuffer (64);
        buffer.writeChar ('C');
        buffer.writeString (key);
        buffer.writeString (name);
        buffer.writeString(number);
        buffer.writeString (extra);
        
        return rs.addRecord (buffer.getData(), 0, buffer.size());
    }
}
