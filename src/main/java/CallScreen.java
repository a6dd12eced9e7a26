/*
 * Shows one stored phone-number entry on a shared form and places the call when asked. Its three
 * strings come either from an XML element through parseFrom, which also writes them as a new
 * record, or from the record named by callRecordId through load. The base show runs load once,
 * until reset clears the loaded flag. show fills the static form and makes it current.
 * commandAction then either dials the number with Call.start or resets this screen and shows the
 * screen it was opened from.
 */
import com.siemens.mp.NotAllowedException;
import com.siemens.mp.gsm.Call;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A screen that calls a telephone number. */

public class CallScreen extends BaseScreen implements CommandListener {
    private BaseScreen returnScreen = null;
    private GSMServices midlet = null;
        
    /**
     * Record that holds this screen's number, price and description, and the one load reads. It
     * stays -1 until save, parseFrom or setRecordId gives it a value.
     */
    private int callRecordId = -1;
    
    private String number = null;
    private String customTitle = null;
    private String price = null;
    
    /**
     * Static, so one Form and its items serve every CallScreen instance; buildForm creates them on
     * first use and each show overwrites their texts.
     */
    private static Form form = null;
    private static StringItem titleItem;
    private static StringItem priceItem;
    private static StringItem numberItem;
    private static StringItem spacerItem;
    
    private static final Command backCommand = new Command ("Back", Command.BACK, 2);
    private static final Command callCommand = new Command ("Call", Command.SCREEN, 1);
    
    private static final String padding = "        "; // widen the title if it is short
    private static final String priceLabel = "Call Price";
    
    private static final char type = 'L';
    public static Image icon = null;
           
    static {
        try {
            // If the image cannot be loaded, icon stays null, the same value the base getIcon
            // returns.
            icon = Image.createImage("res/l.png");
        } catch (Exception e) {
        }
    }
    
    public CallScreen (GSMServices midlet) {
        this.midlet = midlet;
    }
    
    /**
     * The record ID is kept in callRecordId, not the inherited recordId, so load and save see the
     * value given here.
     */
    public void setRecordId (int recordId) {
        this.callRecordId = recordId;
    }
    
    public int getRecordId () {
        return callRecordId;
    }
    
    public char getType () {
        return type;
    }
    
    public int save (RecordStore rs) throws RecordStoreException {
        RecordBuffer buffer = new RecordBuffer (128);
        buffer.writeString (number);
        buffer.writeString (price);
        buffer.writeString (customTitle);
        
        callRecordId = rs.addRecord (buffer.getData(), 0, buffer.size());
        // recycle runs only after addRecord has copied the bytes, because it hands the array to
        // the shared pool and clears this buffer.
        buffer.recycle();

        return callRecordId;
    }
    
    /**
     * callRecordId must name an existing record. Its fields are number, price and description, in
     * the order parseFrom writes them, so customTitle holds the description.
     */
    public void load () throws RecordStoreException {
        RecordStore rs = midlet.getRecordStore();
        RecordBuffer buffer;
        
        buffer = new RecordBuffer (rs.getRecord (callRecordId));
        number = buffer.readString();
        price = buffer.readString();
        customTitle = buffer.readString();
    }
    
    /** Reads a call screen definition from the attributes of the parser's
      * current element, skips to the closing Call tag and stores the record. */
    
    public void parseFrom (XmlPullParser parser, RecordStore rs)
        throws XmlPullParserException, RecordStoreException, IOException {
        RecordBuffer buffer = new RecordBuffer(128);
        // A missing attribute gives null, which writeString stores as the separator alone and load
        // reads back as null.
        buffer.writeString (parser.getAttributeValue (null, CatalogManager.ATTR_NUMBER));
        buffer.writeString (parser.getAttributeValue (null, CatalogManager.ATTR_PRICE));
        buffer.writeString (parser.getAttributeValue (null, CatalogManager.ATTR_DESCRIPTION));
        // The title goes only into the field, not into the record, so load does not restore it.
        title = parser.getAttributeValue (null, CatalogManager.ATTR_TITLE);
        
        int event;
        // Skips events until an END_TAG for which getName() equals "Call", or until END_DOCUMENT.
        do {
            event = parser.next();
            // Nested elements are passed over without being read. If the document ends first, the
            // loop stops at END_DOCUMENT and the record is still written.
            if (event == XmlPullParser.END_TAG && parser.getName().equals (CatalogManager.TAG_CALL))
                break;
        } while (event != XmlPullParser.END_DOCUMENT);
        callRecordId = rs.addRecord (buffer.getData(), 0, buffer.size());
        buffer.recycle();
    }
        
    public void reset () {
        number = null;
        price = null;
        customTitle = null;
        // Clearing loaded makes the next show load the fields again from callRecordId.
        loaded = false;
        System.gc();
    }
    
    public void show (BaseScreen returnScreen) {
        String title;
        Displayable display;
        
        // Runs load only on the first show after construction or reset. A RecordStoreException
        // there is swallowed, leaving the fields as they were.
        super.show (returnScreen);
        
        this.returnScreen = returnScreen;
        display = buildForm();
        display.setCommandListener (this);
        
        // At least one of customTitle and title must be non-null, or length() below throws
        // NullPointerException.
        if (customTitle != null) title = customTitle;
        else title = super.title;
        // For example, a four-character title such as "Taxi" becomes twelve characters with the
        // eight spaces of padding; titles of ten or more characters are left unchanged.
        if (title.length() < 10) title = title + padding;
        
        titleItem.setText (title);
        numberItem.setText (number);
        // A price of null, empty or "0" clears both label and text, so no price line is shown; any
        // other value shows under the "Call Price" label.
        if (price == null || price.length()==0 || price.equals("0")) {
            priceItem.setLabel (null);
            priceItem.setText (null);
        } else {
            priceItem.setLabel (priceLabel);
            priceItem.setText (price);
        }
        
        midlet.getDisplay().setCurrent (display);
    }
        
    public void setNumber (String number) {
        this.number = number;
    }
    
    public void setPrice (String price) {
        this.price = price;
    }
    
    public void setCustomTitle (String newTitle) {
        this.customTitle = newTitle;
    }

    private static Form buildForm () {
        if (form == null) {
            form = new Form ("Call");
            form.addCommand (backCommand);
            form.addCommand (callCommand);
            
            titleItem = new StringItem (null, null);
            numberItem = new StringItem ("Call Number:", GSMServices.defaultStatus);
            priceItem = new StringItem (null, GSMServices.defaultStatus);
            spacerItem = new StringItem (null, GSMServices.defaultStatus);
            
            form.append (titleItem);
            form.append (numberItem);
            form.append (priceItem);
        } else {
            // On later calls the spacer is appended and removed straight away, so the form keeps
            // just the title, number and price items.
            int index = form.append (spacerItem);
            form.delete (index);
        }
        
        return form;
    }
    
    public void commandAction (Command c, Displayable d) {
        if (c == backCommand) { // obey return-screen logic
            if (returnScreen != null) {
                // Resetting before showing the previous screen drops the loaded fields, so they
                // are read from the record again the next time this screen is shown.
                reset();
                returnScreen.show (null);
            }
        } else if (c == callCommand) {
            try {
                Call.start (number);
            } catch (NotAllowedException e) {
                // If the call is not allowed, an alert says so over this screen.
                Alert alert = new Alert ("Call not allowed");
                // FOREVER keeps the alert up until the user dismisses it; the shared form is then
                // made current again.
                alert.setTimeout (Alert.FOREVER);
                midlet.getDisplay().setCurrent (alert, form);
            }
        }
    }

    public Image getIcon () {
        return icon;
    }
}
