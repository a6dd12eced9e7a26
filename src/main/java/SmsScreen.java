/*
 * Shows one stored SMS entry on a shared form and sends its text with SMS.send, either at once or
 * after the user edits it in a TextBox. The fields come from the record named by smsRecordId,
 * which the base show loads once until reset. On the first show after construction or reset, a
 * contact record looked up by contactKey fills in a number or price that is still missing. The
 * message is the template, or the title when no template is set, with the first "DDMMYY" replaced
 * by the current date. commandAction tells commands from the edit box apart from those of the
 * form, and both send paths pass IOException and NotAllowedException to sendFailed.
 */
import com.siemens.mp.NotAllowedException;
import com.siemens.mp.gsm.SMS;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** A screen that sends an SMS message. If a contact key is set, the
  * contact record fills in the SMS number and price where they are not
  * already given. */

public class SmsScreen extends BaseScreen implements CommandListener {
    private BaseScreen returnScreen = null;
    private GSMServices midlet = null;
        
    private int smsRecordId = -1;
    
    private String contactKey = null;
    private String template = null;
    private String number = null;
    private String customTitle = null;
    private String price = null;
    /**
     * Stored as the last byte of the record. When true, Send also opens the edit box instead of
     * sending at once.
     */
    public boolean editFirst = false;
    
    private boolean lookedUp = false; // when contact record lookup is done
    
    /**
     * Static, so one Form and its items serve every SmsScreen instance; buildForm creates them on
     * first use and each show overwrites their texts.
     */
    private static Form form = null;
    private static StringItem titleItem;
    private static StringItem priceItem;
    private static StringItem numberItem;
    private static StringItem spacerItem;
    
    private TextBox editBox = null; // created when the message is edited before sending
    
    private static final Command backCommand = new Command ("Back", Command.BACK, 2);
    private static final Command sendCommand = new Command ("Send", Command.SCREEN, 1);
    private static final Command editCommand = new Command ("Edit & Send", Command.SCREEN, 2);
    
    private static final String padding = "        "; // widen the title if it is short
    
    private static final char type = 'S';
    
    public static Image icon = null;
    
    static {
        try {
            icon = Image.createImage("res/s.png");
        } catch (Exception e) {
        	// A failed image load is printed and leaves icon null, the value the base getIcon
        	// returns.
        	System.out.println ("Image : " + e.toString());
        }
    }
    
    public SmsScreen (GSMServices midlet) {
        this.midlet = midlet;
    }
    
    /**
     * The record ID is kept in smsRecordId, not the inherited recordId, so load and save see the
     * value given here.
     */
    public void setRecordId (int recordId) {
        this.smsRecordId = recordId;
    }
    
    public int getRecordId () {
        return smsRecordId;
    }
    
    public char getType () {
        return type;
    }
    
    public int save (RecordStore rs) throws RecordStoreException {
        // The field order must match load: key, number, price, template, description, then '1' or
        // '0' for editFirst. Null strings are stored as the separator alone and read back as null.
        RecordBuffer buffer = new RecordBuffer (128);
        buffer.writeString (contactKey);
        buffer.writeString (number);
        buffer.writeString (price);
        buffer.writeString (template);
        buffer.writeString (customTitle);
        buffer.writeChar (editFirst ? '1' : '0');
        
        smsRecordId = rs.addRecord (buffer.getData(), 0, buffer.size());
        // recycle runs only after addRecord has copied the bytes, because it hands the array to
        // the shared pool and clears this buffer.
        buffer.recycle();

        return smsRecordId;
    }
    
    public void load () throws RecordStoreException {
        RecordStore rs = midlet.getRecordStore();
        RecordBuffer buffer;
        
        buffer = new RecordBuffer (rs.getRecord (smsRecordId));
        contactKey = buffer.readString();
        number = buffer.readString();
        price = buffer.readString();
        template = buffer.readString();
        customTitle = buffer.readString();
        // Any byte other than '1' leaves editFirst false.
        editFirst = buffer.readChar() == '1';
    }
        
    public void reset () {
        contactKey = null;
        number = null;
        price = null;
        template = null;
        customTitle = null;
        // Clearing lookedUp and loaded makes the next show load the record and consult the contact
        // again.
        lookedUp = false;
        editBox = null;
        loaded = false;
        System.gc();
    }
    
    public void show (BaseScreen returnScreen) {
        ContactRecord rec;
        String title;
        Displayable display;
        
        // Runs load only on the first show after construction or reset. A RecordStoreException
        // there is swallowed, leaving the fields as they were.
        super.show (returnScreen);
        
        this.returnScreen = returnScreen;
        
        // The contact fills only values that are still null, so a directly set number or price
        // wins.
        if (!lookedUp && contactKey != null) {
            // getCenter may return null; then number and price stay as they are, but lookedUp is
            // still set, so the lookup is not tried again until reset.
            rec = midlet.getCenter(contactKey);
            
            if (rec != null) {
                if (number == null) number = rec.number;
                if (price == null) price = rec.price;
            }

            lookedUp = true;
        }

        display = buildForm();
        display.setCommandListener (this);
        
        if (customTitle != null) title = customTitle;
        else title = super.title;
        // customTitle or the base title must be non-null here. A title under ten characters gets
        // eight spaces, so "News" becomes twelve characters long.
        if (title.length() < 10) title = title + padding;

        titleItem.setText (title);
        numberItem.setText (number);
        // Unlike the call screen, the price line keeps its label and shows whatever price holds,
        // including null.
        priceItem.setText (price);
        
        midlet.getDisplay().setCurrent (display);
    }
    
    public void setTemplate (String template) {
        this.template = template;
    }

    public void setNumber (String number) {
        this.number = number;
    }
    
    public void setPrice (String price) {
        this.price = price;
    }
    
    /** Sets the key of the contact record that supplies the SMS number
      * and price when they are not set directly. */
      
    public void setContactKey (String key) {
        this.contactKey = key;
    }
    
    public void setCustomTitle (String newTitle) {
        this.customTitle = newTitle;
    }

    private static Form buildForm () {
        if (form == null) {
            form = new Form ("SMS");
            form.addCommand (backCommand);
            form.addCommand (sendCommand);
            form.addCommand (editCommand);
            
            titleItem = new StringItem (null, null);
            numberItem = new StringItem ("SMS Number:", GSMServices.defaultStatus);
            priceItem = new StringItem ("SMS Price:", GSMServices.defaultStatus);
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
    
    private void showEditBox (String initialText) {
        // A new TextBox is made for every edit. It holds at most 160 characters with no input
        // constraint, and this same listener handles its commands.
        editBox = new TextBox ("Customize", initialText, 160, 0);
        editBox.addCommand (backCommand);
        editBox.addCommand (sendCommand);
        editBox.setCommandListener (this);
        midlet.getDisplay().setCurrent (editBox);
    }
    
    public void commandAction (Command c, Displayable d) {
        // Commands from the edit box are checked first, since Back and Send are shared with the
        // form and only the displayable tells them apart.
        if (d == editBox) {
            if (c == backCommand) {
                // Back from the edit box returns to the form without reset, so the loaded fields
                // and the contact lookup are kept.
                midlet.getDisplay().setCurrent (buildForm());
                editBox = null;
            } else if (c == sendCommand) {
                String editedText = editBox.getString();
                try {
                    // A failed send shows an alert and keeps the edit box.
                    SMS.send (number, editedText);
                } catch (IOException e) {
                    sendFailed (e, editBox);
                    return;
                } catch (NotAllowedException e) {
                    sendFailed (e, editBox);
                    return;
                }
                // After a send from the edit box, the return screen is shown if there is one,
                // without resetting this screen.
                if (returnScreen != null) returnScreen.show (null);
                editBox = null;
            }
        } else if (c == backCommand) { // obey return-screen logic
            if (returnScreen != null) {
                reset();
                returnScreen.show (null);
            }
        } else if (c == sendCommand || c == editCommand) {
            String content;
            
            // With no template, the title becomes the message text.
            if (template != null) content = template;
            else content = super.title;
            
            // insert "today's date" where DDMMYY is mentioned
            
            int index = content.indexOf ("DDMMYY");
            // Only the first occurrence is replaced. For example, day 7 gives "07" and a
            // Calendar.MONTH value of 0 gives month 1, written "01". A four-digit year adds its
            // last two digits; with any other year length the replacement is only four characters.
            if (index != -1) {
                StringBuffer s = new StringBuffer(6);
                Calendar cal = Calendar.getInstance();

                String date = Integer.toString (cal.get (Calendar.DAY_OF_MONTH));
                if (date.length() < 2) s.append ('0'); // pad
                s.append (date);

                date = Integer.toString (1 + cal.get (Calendar.MONTH));
                if (date.length() < 2) s.append ('0');
                s.append (date);

                date = Integer.toString (cal.get (Calendar.YEAR));
                if (date.length() == 4) {
                    s.append (date.charAt(2));
                    s.append (date.charAt(3));
                }
                
                // index+6 skips the six placeholder characters, so in "Ref DDMMYY" the text "Ref "
                // is kept and the date takes the placeholder's place.
                content = content.substring(0, index) + s + content.substring(index+6);
            }

            // editFirst sends Send down the same edit path as Edit & Send.
            if (c == editCommand || editFirst)
                showEditBox (content);
            else {
                try {
                    SMS.send (number, content);
                } catch (IOException e) {
                    // The form stays behind the alert and this screen is not reset, so the user
                    // can try again.
                    sendFailed (e, form);
                    return;
                } catch (NotAllowedException e) {
                    sendFailed (e, form);
                    return;
                }

                // Only a successful send with a return screen resets this screen before leaving
                // it.
                if (returnScreen != null) {
                    reset();
                    returnScreen.show (null);
                }
            }
        }
    }

    private void sendFailed (Exception e, Displayable next) {
        // The alert shows the exception text and stays until dismissed. next is then made current,
        // which keeps the user on the screen the send started from.
        Alert alert = new Alert ("SMS not sent");
        alert.setString (e.toString());
        alert.setTimeout (Alert.FOREVER);
        midlet.getDisplay().setCurrent (alert, next);
    }

    public Image getIcon () {
        return icon;
    }
}
