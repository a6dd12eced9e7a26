import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Defines what data every screen has and its stored representation. */

public abstract class BaseScreen {
    /**
     * CallScreen and SmsScreen override the record-ID accessors with their own fields, so this
     * field is not used by them.
     */
    protected int recordId;
    protected String title;
    protected boolean loaded = false;

    /** Returns the character that identifies the type of this screen. */
      
    public abstract char getType ();
    
    /** Loads the content from the record store record belonging to
      * this screen. */
      
    public abstract void load () throws RecordStoreException;

    /** Calls "load" if it has never been called before. */
    
    public void show (BaseScreen returnScreen) {
        // A RecordStoreException is swallowed and loaded stays false, so the next show tries to
        // load again.
        try {
            if (!loaded) {
                load ();
                loaded = true;
            }
        } catch (RecordStoreException e) {
        }
    }
    
    public abstract void reset ();

    /** Saves the content into the given record store and returns
      * the record ID. */
     
    public abstract int save (RecordStore rs) throws RecordStoreException;
    
    /** Returns the title to display in the list of content screens. */
    public String getTitle () {
        return title;
    }
    
    /**
     * This title is shown in the list and is the fallback for screens that have no title of their
     * own.
     */
    public void setTitle (String newTitle) {
        this.title = newTitle;
    }
    
    public void setRecordId (int recordId) {
        this.recordId = recordId;
    }
    
    public int getRecordId () {
        return recordId;
    }
    
    /** Provides a characteristic image to represent a screen of
      * this type. */
      
    public Image getIcon () {
        return null; 
    }
}
