/*
 * Entry point of the application. It holds state the other screens share: the display, the catalog
 * manager and config, the open folder store, the current folder and an alert waiting for the next
 * screen. On first start it loads the config, then shows either the saved root folder or the
 * catalog list.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GSMServices extends MIDlet {
    public Display display;
    private boolean started;
    /**
     * Detail text shown while a cancel is pending.
     */
    public static String defaultStatus = "";
    public CatalogManager catalogManager;
    public RecordStore recordStore = null;
    public ConfigStore catalogData;
    public FolderItem currentFolder;
    /**
     * Set when an install fails or is cancelled; the next list or folder shown displays it once
     * and clears it.
     */
    public Alert pendingAlert = null;
    
    public GSMServices() {
        started = false;
    }
    
    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }
    
    protected void pauseApp() {
    }
    
    protected void startApp() {
        // started becomes true only after a screen has been shown, so a failed start is tried
        // again on the next startApp.
        if (!started) {
            try {
                catalogManager = new CatalogManager(this);
                catalogData = new ConfigStore(this);
                display = Display.getDisplay(this);
                catalogData.load();
                // A rootRecordId of -1 means no catalog is installed, so the catalog list is shown
                // instead of the saved root folder.
                if (catalogData.rootRecordId != -1) {
                    recordStore = catalogManager.openStore();
                    currentFolder = new FolderItem(this);
                    currentFolder.setRecordId(catalogData.rootRecordId);
                    currentFolder.setTitle(catalogData.rootTitle);
                    currentFolder.show(null);
                    started = true;
                } else {
                    catalogManager.showList(null);
                    started = true;
                }
            } catch (Exception ex) {
                Alert alert = new Alert("Error");
                alert.setString(ex.toString());
                display.setCurrent(alert);
                ex.printStackTrace();
            }
        }
    }
    
    public void exit() {
        destroyApp(false);
    }
    
    public Display getDisplay() {
        return display;
    }
    
    /**
     * Returns the ContactRecord that parseCenter stored under this key.
     */
    public ContactRecord getCenter(String key) {
        return (ContactRecord) catalogData.contacts.get(key);
    }
    
    public RecordStore getRecordStore() {
        return recordStore;
    }
}
