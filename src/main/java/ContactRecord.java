import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** A class that contains the data for a single contact record. */

public class ContactRecord {
    public String key;
    
    public String number;
    public String price;
    public String title;
    
    /**
     * Fields are read in the order save writes them. The caller has already consumed the 'C' tag
     * byte.
     */
    public ContactRecord (RecordBuffer buffer) {
        this.key = buffer.readString();
        this.number = buffer.readString();
        this.price = buffer.readString();
        this.title = buffer.readString();
    }
    
    public ContactRecord () {
    
    }
    
    /** Save the contact into the given record store. */
    
    public int save (RecordStore rs) throws RecordStoreException {
        // 64 is only a starting size; the buffer grows as strings are written.
        RecordBuffer buffer = new RecordBuffer (64);
        buffer.writeChar ('C');
        buffer.writeString (key);
        buffer.writeString (number);
        buffer.writeString(price);
        buffer.writeString (title);
        
        return rs.addRecord (buffer.getData(), 0, buffer.size());
    }
}
