/*
 * Shows one catalog folder and stores it as one record. save writes the item count and, for each
 * child, its type letter, record id and title; load reads these back into stub screens holding
 * only a title and record id. Every folder shares one static List, which show refills from items
 * and whose commands go to the folder last shown. Back drops the folder's items and returns to its
 * parent; the other commands open About, quit, or hand over to the catalog manager.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FolderItem extends BaseScreen implements CommandListener {
    private BaseScreen parentItem = null;
    private GSMServices app = null;
    /**
     * Child screens in display order; reset empties this.
     */
    private Vector items = new Vector();
    
    public static Image icon = null;
    /**
     * One List is shared by all folders and created on first use by getList.
     */
    private static List folderList = null;
    
    static {
        try {
            icon = Image.createImage("res/f.png");
        } catch (Exception e) {
            System.out.println("Image : " + e.toString());
        }
    }
    
    private static final Command changeCommand = new Command("Change catalog", Command.SCREEN, 2);
    private static final Command reloadCommand = new Command("Reload catalog", Command.SCREEN, 2);
    private static final Command backCommand = new Command("Back", Command.BACK, 2);
    private static final Command quitCommand = new Command("Quit", Command.EXIT, 2);
    private static final Command aboutCommand = new Command("About", Command.SCREEN, 2);
    private static final char TYPE_FOLDER = 'F';
    /**
     * Row last acted on, restored by show; -1 selects the first row instead.
     */
    private int lastSelected = -1;
    
    /**
     * Example: two children titled "News" and "Games" give 2 + 3*2 + (1+4) + (1+5) = 19 as the
     * buffer's starting size. The new record id is kept in recordId and also returned.
     */
    public int save(RecordStore recordStore) throws RecordStoreException {
        int i = 0;
        int n = items.size();
        int size = 2;
        size += 3 * n;
        for (i = 0; i < n; i++) {
            size += 1 + ((BaseScreen) items.elementAt(i)).getTitle().length();
        }
        RecordBuffer buf = new RecordBuffer(size);
        buf.writeShort(n);
        for (i = 0; i < n; i ++) {
            BaseScreen item = (BaseScreen) items.elementAt(i);
            buf.writeChar(item.getType());
            buf.writeShort(item.getRecordId());
            buf.writeString(item.getTitle());
        }
        recordId = recordStore.addRecord(buf.getData(), 0, buf.size());
        buf.recycle();
        return recordId;
    }
    
    /**
     * Reads the record at recordId from the shared store in the order save wrote it. 'S' becomes
     * an SmsScreen, 'F' a FolderItem and 'L' a CallScreen.
     */
    public void load() throws RecordStoreException {
        RecordStore store = app.getRecordStore();
        RecordBuffer in = new RecordBuffer(store.getRecord(recordId));
        int itemCount = in.readShort();
        items = new Vector(itemCount);
        for (int i = 0; i < itemCount; i++) {
            char type = in.readChar();
            int itemId = in.readShort();
            String title = in.readString();
            BaseScreen screen = null;
            if (type == 'S') {
                screen = new SmsScreen(app);
            } else if (type == TYPE_FOLDER) {
                screen = new FolderItem(app);
            } else if (type == 'L') {
                screen = new CallScreen(app);
            } else {
                System.out.println("Bad item type: " + type);
            }
            screen.setTitle (title);
            screen.setRecordId(itemId);
            items.addElement(screen);
        }
    }
    
    /**
     * Drops the children and the remembered row and marks the folder unloaded.
     */
    public void reset() {
        loaded = false;
        lastSelected = -1;
        items.removeAllElements();
        System.gc();
    }
    
    public char getType() {
        return TYPE_FOLDER;
    }
    
    public FolderItem(GSMServices app) {
        this.app = app;
    }
    
    /**
     * A non-null prev becomes the parent for Back. Passing null, as a child or install does when
     * it returns, keeps the parent already set.
     */
    public void show(BaseScreen prev) {
        super.show(prev);
        if (prev != null) {
            parentItem = prev;
        }
        List folderList = getList();
        folderList.setTitle(title);
        folderList.setCommandListener(this);
        int listSize = folderList.size();
        int itemCount = items.size();
        // Example: 7 rows and 4 items deletes indexes 6, 5 and 4, then sets rows 0 to 3 in place.
        for (int i = listSize; i > itemCount; i--) {
            folderList.delete(i - 1);
        }
        int selected = folderList.getSelectedIndex();
        for (int i = 0; i < itemCount; i ++) {
            BaseScreen item = (BaseScreen) items.elementAt(i);
            if (i < listSize) {
                folderList.set(i, item.getTitle(), item.getIcon());
            } else {
                folderList.append(item.getTitle(), item.getIcon());
            }
            // setSelectedIndex runs only when the wanted row isn't already highlighted.
            if (i == lastSelected) {
                if (i != selected) {
                    folderList.setSelectedIndex(i, true);
                }
            } else if (i == 0 && lastSelected == -1) {
                if (selected != 0) {
                    folderList.setSelectedIndex(0, true);
                }
            }
        }
        if (app.pendingAlert != null) {
            Alert alert = app.pendingAlert;
            app.pendingAlert = null;
            alert.setTimeout(Alert.FOREVER);
            app.getDisplay().setCurrent(alert, folderList);
        } else {
            app.getDisplay().setCurrent(folderList);
        }
    }
    
    public void addItem(BaseScreen item) {
        items.addElement(item);
    }
    
    private static List getList() {
        if (folderList == null) {
            folderList = new List("", List.IMPLICIT);
            folderList.addCommand(reloadCommand);
            folderList.addCommand(changeCommand);
            folderList.addCommand(aboutCommand);
            folderList.addCommand(backCommand);
            folderList.addCommand(quitCommand);
        }
        return folderList;
    }
    
    public void commandAction(Command c, Displayable d) {
        // Recorded before acting, so show can restore the row when this folder returns.
        lastSelected = getList().getSelectedIndex();
        try {
            if (c == backCommand) {
                // The root folder has no parent, so Back does nothing there.
                if (parentItem != null) {
                    reset();
                    parentItem.show(null);
                }
            } else if (c == List.SELECT_COMMAND) {
                // Opens the highlighted child with this folder as its parent.
                BaseScreen item = (BaseScreen) items.elementAt(lastSelected);
                item.show(this);
            } else if (c == aboutCommand) {
                new AboutForm(app).show(folderList);
            } else if (c == quitCommand) {
                app.exit();
            } else if (c == changeCommand) {
                app.catalogManager.showList(this);
            } else if (c == reloadCommand) {
                // A failed reload restores this selection.
                app.catalogManager.selectedCatalog = app.catalogData.getSelected();
                // Exceptions from any command are only logged, and the current screen stays.
                app.catalogManager.startInstall();
            }
        } catch (Exception e) {
            System.out.print("exp caut >> "+e.toString());
            e.printStackTrace();
        }
    }
    
    public Image getIcon() {
        return icon;
    }
}
