/*
 * Manages the list of catalog sources and installs a chosen catalog. The list and edit screens
 * change the saved entries, and selecting one calls startInstall, which runs run on a background
 * thread. run opens the catalog from a bundled resource or a connection, clears the old folder
 * store, then parses the XML with parseFolder, parseSms and parseCenter, each writing its records
 * as it finishes. Progress and cancellation share one progress form, built by showProgress on
 * first use and discarded by run under the object's lock.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CatalogManager implements CommandListener, Runnable {
    private GSMServices app;
    
    /* Catalog selection screen */
    private List catalogList = null;
    
    /* Catalog edit screen */
    private Form editForm = null;
    private TextField nameField = null;
    private TextField urlField = null;
    private StringItem spacerItem = null;
    /**
     * Entry being edited. It is null while the form creates a new entry, which Save then appends
     * to the catalogs.
     */
    private CatalogEntry editedCatalog = null;
    
    /* Catalog installation screen */
    public CatalogEntry selectedCatalog = null;
    /**
     * Screen that the list's Cancel returns to. It is null when the list is the first screen, and
     * showList then removes Cancel.
     */
    private BaseScreen backTarget = null;
    /**
     * Set on the UI thread by any command on the progress form and polled by the loader thread
     * between blocking steps, hence volatile.
     */
    public volatile boolean cancelled;
    /**
     * True only while run executes; run clears it in its finally block.
     */
    public boolean loading;
    private Thread loaderThread = null;
    private Form progressForm = null;
    private StringItem statusItem = null;
    private StringItem detailItem = null;
    /**
     * Created on the first showProgress call with a known maximum, and kept with that maximum
     * until run ends.
     */
    public Gauge progressGauge = null;
    
    /* UI commands */
    private final static Command cancelCommand = new Command("Cancel", Command.BACK, 2);
    private final static Command newCommand = new Command("New catalog", Command.SCREEN, 2);
    private final static Command saveCommand = new Command("Save", Command.SCREEN, 2);
    private final static Command editCommand = new Command("Edit", Command.SCREEN, 2);
    private final static Command deleteCommand = new Command("Delete", Command.SCREEN, 2);
    private final static Command quitCommand = new Command("Quit", Command.EXIT, 2);
    private final static Command aboutCommand = new Command("About", Command.SCREEN, 2);
    
    /* Record store name, XML tags and attributes, progress texts. */
    private final static String FOLDERS_STORE = "folders";
    private final static String TAG_FOLDER = "Folder";
    private final static String TAG_CENTER = "Center";
    private final static String TAG_SMS = "SMS";
    public final static String TAG_CALL = "Call";
    private final static String ATTR_CENTER = "center";
    public final static String ATTR_NUMBER = "number";
    public final static String ATTR_TITLE = "title";
    public final static String ATTR_PRICE = "price";
    public final static String ATTR_DESCRIPTION = "description";
    private final static String ATTR_EDIT = "edit";
    private final static String PARSING_MESSAGE = "Parsing XML...   ";
    private final static String CONNECTING_MESSAGE = "Connecting...";
    private final static String EMPTY_TEXT = "";
    private final static String PADDING = "          ";
    private final static String INSTALLING_TITLE = "Installing catalog";
    
    /* Images for catalog icons in the catalog list. */
    private static Image URL_ICON = null;
    private static Image catalogIcon = null;
    
    static {
        // If loading fails, the error is only logged; the icon that failed, and any after it, stay
        // null.
        try {
            URL_ICON = Image.createImage("res/url.png");
            catalogIcon = Image.createImage("res/cat.png");
        } catch (Exception e) {
            System.out.println("Image : " + e.toString());
        }
    }
    
    public CatalogManager(GSMServices app) {
        this.app = app;
    }
    
    /**
     * Shows the progress form with Cancel and clears both flags before the loader thread exists,
     * so a Cancel pressed at once is still seen by run.
     */
    public final void startInstall() {
        showProgress(INSTALLING_TITLE, EMPTY_TEXT, null, -1, -1);
        progressForm.setCommandListener(this);
        progressForm.addCommand(cancelCommand);
        cancelled = false;
        loading = false;
        loaderThread = new Thread(this);
        // The display shows the progress form later; starting the thread after that keeps the
        // form from covering the screen or alert that a quick load ends on.
        app.getDisplay().callSerially(new Runnable() {
            public void run() {
                loaderThread.start();
            }
        });
    }
    
    /**
     * Runs on the loader thread and always ends by showing a screen. On success that is the new
     * root folder. If the failure came before the store was cleared, the old folder is shown;
     * otherwise the catalog list appears. A failure or cancel leaves its alert in pendingAlert for
     * that screen.
     */
    public final void run() {
        loading = true;
        InputStream input = null;
        StreamConnection conn = null;
        // Drops the list and edit screens so their memory can be reclaimed before the download;
        // showList and showEditForm rebuild them on demand.
        editForm = null;
        nameField = null;
        urlField = null;
        catalogList = null;
        editedCatalog = null;
        System.gc();
        try {
            FolderItem root = null;
            app.getDisplay().setCurrent(null);
            showProgress(null, CONNECTING_MESSAGE, null, -1, -1);
            String url = app.catalogData.getSelected().url;
            long size = -1;
            if (url.startsWith("resource://")) {
                // strip the "resource://" prefix
                input = getClass().getResourceAsStream(url.substring(11));
                if (input == null) {
                    throw new Exception(url + " not found");
                }
            } else {
                // Cancel is checked before and after the blocking open, since run can only notice
                // a cancel between steps.
                if (cancelled) {
                    throw new CancelException();
                }
                conn = (StreamConnection)Connector.open(url, Connector.READ);
                if (conn == null) {
                    throw new Exception("Cannot connect to " + url);
                }
                if (cancelled) {
                    throw new CancelException();
                }
                // For HTTP the reported length sets the gauge maximum. getLength gives -1 when the
                // length is unknown, and showProgress then adds no gauge.
                if (conn instanceof HttpConnection) {
                    size = ((HttpConnection)conn).getLength();
                    showProgress(null, null, null, 0, size);
                }
                input = conn.openInputStream();
                // For file and storage URLs the size comes from available() on the fresh stream,
                // which may be below the real length.
                if (url.startsWith("file://") || url.startsWith("storage://")) {
                    size = input.available();
                    showProgress(null, null, null, 0, size);
                }
            }
            if (cancelled) {
                throw new CancelException();
            }
            XmlPullParser xml = new KXmlParser();
            xml.setInput(new TextStreamReader(input, size, 128, this));
            // The first event is read before clearStore. An error or cancel up to this point
            // therefore leaves the installed catalog and currentFolder in place.
            int event = xml.next();
            clearStore();
            showProgress(null, PARSING_MESSAGE, "", 0, -1);
            // A new store is created for the new records; every parse method writes through
            // app.recordStore.
            app.recordStore = RecordStore.openRecordStore(FOLDERS_STORE, true);
            do {
                // Only top-level Folder and Center tags are handled here. If several Folder
                // elements appear, the last one becomes the root.
                if (event == XmlPullParser.START_TAG) {
                    String name = xml.getName();
                    if (name.equals(TAG_FOLDER)) {
                        root = parseFolder(xml, true);
                        // The root keeps its parsed items, unlike nested folders, so it can be
                        // shown at once.
                        root.loaded = true;
                        app.catalogData.rootRecordId = root.getRecordId();
                        app.catalogData.rootTitle = root.getTitle();
                    } else if (name.equals(TAG_CENTER)) {
                        parseCenter(xml);
                    }
                }
                event = xml.next();
            } while (event != XmlPullParser.END_DOCUMENT);
            // Closing before the save releases the connection early; the nulls keep the later
            // cleanup from closing the same objects again.
            try {
                // With a known size, e.g. 5000, the gauge is set to 5000 of 5000. With size -1 the
                // gauge update is skipped.
                showProgress(null, "Closing connections...", null, size, size);
                if (input != null) {
                    input.close();
                    input = null;
                }
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception e) {
            }
            System.gc();
            showProgress(null, "Saving config...", EMPTY_TEXT, size, size);
            // Persists the root record id and title set during parsing.
            app.catalogData.rewriteStore();
            // Reached only on success, so currentFolder stays null after a failure that came after
            // clearStore.
            app.currentFolder = root;
            
        }catch (CancelException e) {
            System.out.println("Load cancelled");
            app.pendingAlert = new Alert("Load cancelled");
            app.catalogData.selected = selectedCatalog;
        } catch (Throwable e) {
            e.printStackTrace();
            Alert alert = new Alert("Load stopped");
            alert.setString(e.toString());
            app.pendingAlert = alert;
            app.catalogData.selected = selectedCatalog;
        }
        // Closes whatever an exception left open before the earlier close ran.
        try {
            if (input != null) {
                input.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
        // currentFolder is null only if clearStore ran or no catalog existed, so the list is the
        // only screen left to show.
        try {
            if (app.currentFolder == null) {
                showList(null);
            } else {
                app.currentFolder.show(null);
            }
            
        } finally {
            // Cancel checks the form under the same lock, so it never makes a new one.
            synchronized (this) {
                progressForm = null;
            }
            progressGauge = null;
            statusItem = null;
            detailItem = null;
            loaderThread = null;
            loading = false;
            selectedCatalog = null;
        }
    }
    
    /**
     * Rebuilds the existing list in place, deleting rows from the end, or creates it with its
     * commands on first use.
     */
    public final void showList(BaseScreen backTarget) {
        this.backTarget = backTarget;
        if (catalogList != null) {
            for (int i = catalogList.size() - 1; i >= 0; i--) {
                catalogList.delete(i);
            }
        } else {
            catalogList = new List("Download catalog", List.IMPLICIT);
            catalogList.setCommandListener(this);
            catalogList.addCommand(cancelCommand);
            catalogList.addCommand(editCommand);
            catalogList.addCommand(newCommand);
            catalogList.addCommand(deleteCommand);
            catalogList.addCommand(aboutCommand);
            catalogList.addCommand(quitCommand);
        }
        // Cancel is only useful when there is a screen to go back to.
        if (this.backTarget != null) {
            catalogList.addCommand(cancelCommand);
        } else {
            catalogList.removeCommand(cancelCommand);
        }
        CatalogEntry selected = app.catalogData.getSelected();
        for (int i = 0; i < app.catalogData.catalogs.size(); i++) {
            CatalogEntry entry = (CatalogEntry) app.catalogData.catalogs.elementAt(i);
            Image icon = null;
            // Example: with a catalog installed (rootRecordId not -1) whose URL matches entry 2's,
            // entry 2 gets the catalog icon and all others the URL icon.
            if (app.catalogData.rootRecordId != -1 && selected != null && selected.url.equals(entry.url)) {
                icon = catalogIcon;
            } else {
                icon = URL_ICON;
            }
            catalogList.append(entry.name, icon);
        }
        // Delete and Edit read getSelectedIndex, so they are offered only when a row exists.
        if (catalogList.size() > 0) {
            catalogList.addCommand(deleteCommand);
            catalogList.addCommand(editCommand);
        } else {
            catalogList.removeCommand(deleteCommand);
            catalogList.removeCommand(editCommand);
        }
        // A pending alert is shown once and held until dismissed, then the list follows.
        if (app.pendingAlert != null) {
            Alert alert = app.pendingAlert;
            app.pendingAlert = null;
            alert.setTimeout(Alert.FOREVER);
            app.getDisplay().setCurrent(alert, catalogList);
        } else {
            app.getDisplay().setCurrent(catalogList);
        }
    }
    
    /**
     * Builds the form once and refills it on each call.
     */
    public final void showEditForm(CatalogEntry catalog) {
        editedCatalog = catalog;
        if (editForm == null) {
            editForm = new Form("New catalog");
            nameField = new TextField("Name", null, 20, 0);
            urlField = new TextField("Catalog URL", null, 300, TextField.URL);
            spacerItem = new StringItem(null, null);
            editForm.append(nameField);
            editForm.append(urlField);
            int index = editForm.append(spacerItem);
            editForm.delete(index);
            editForm.addCommand(cancelCommand);
            editForm.setCommandListener(this);
        }
        if (catalog != null) {
            editForm.setTitle("Edit catalog");
            nameField.setString(catalog.name);
            urlField.setString(catalog.url);
            editForm.addCommand(saveCommand);
        } else {
            editForm.setTitle("New catalog");
            nameField.setString(EMPTY_TEXT);
            // A new entry starts from a placeholder URL for the user to overwrite.
            urlField.setString("http://host/catalog.xml");
            editForm.addCommand(saveCommand);
        }
        app.getDisplay().setCurrent(editForm);
    }
    
    /**
     * Removes the installed catalog. It closes the shared handle, deletes the folders store and
     * clears the contacts, root id and current folder. It then saves the config so the config no
     * longer refers to deleted records.
     */
    private final void clearStore() throws RecordStoreException {
        if (app.recordStore != null) {
            try {
                app.recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                // close the store through a fresh handle
                try {
                    RecordStore rs = RecordStore.openRecordStore(FOLDERS_STORE, false);
                    rs.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
        }
        // Deletion fails while a handle is still open or when the store doesn't exist; both
        // failures are ignored.
        try {
            RecordStore.deleteRecordStore(FOLDERS_STORE);
        } catch (RecordStoreException e3) {
        }
        app.recordStore = null;
        app.catalogData.contacts.clear();
        app.currentFolder = null;
        app.catalogData.rootRecordId = -1;
        app.catalogData.rootTitle = null;
        app.catalogData.rewriteStore();
    }
    
    /**
     * Called with the parser on a Folder start tag, and returns after the matching end. Children
     * are saved first, so this folder's record can list their record ids and titles. A nested
     * folder then drops its items through reset, while the root keeps them.
     */
    public final FolderItem parseFolder(XmlPullParser xml, boolean root)
    throws XmlPullParserException, IOException, RecordStoreException {
        FolderItem folder = new FolderItem(app);
        String title = xml.getAttributeValue(null, ATTR_TITLE);
        // detailItem exists because run() passes a non-null detail text to showProgress before
        // parsing starts.
        detailItem.setText(title);
        folder.setTitle (title);
        // parseSms and nested parseFolder read through their own end tags, so the next END_TAG
        // seen here is taken as this folder's end.
        while (true) {
            int event = xml.next();
            if (event == XmlPullParser.START_TAG) {
                String name = xml.getName();
                if (name.equals(TAG_SMS)) {
                    folder.addItem(parseSms(xml));
                } else if (name.equals(TAG_FOLDER)) {
                    folder.addItem(parseFolder(xml, false));
                } else if (name.equals(TAG_CALL)) {
                    CallScreen call = new CallScreen(app);
                    call.parseFrom(xml, app.recordStore);
                    folder.addItem(call);
                }
            } else if (event == XmlPullParser.END_TAG) {
                break;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        try {
            folder.save(app.recordStore);
        } catch (OutOfMemoryError e) {
            System.out.println("Get " + e.toString());
            System.gc();
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            folder.save(app.recordStore);
        }
        if (! root) {
            folder.reset();
        }
        return folder;
    }
    
    /**
     * Reads the attributes and joins all text up to the closing SMS tag into the template. It then
     * saves the record and calls reset before returning the screen.
     */
    public final SmsScreen parseSms(XmlPullParser xml)
    throws XmlPullParserException, IOException, RecordStoreException {
        SmsScreen sms = new SmsScreen(app);
        sms.setTitle (xml.getAttributeValue(null, ATTR_TITLE));
        sms.setCustomTitle(xml.getAttributeValue(null, ATTR_DESCRIPTION));
        sms.setContactKey(xml.getAttributeValue(null, ATTR_CENTER));
        sms.setPrice(xml.getAttributeValue(null, ATTR_PRICE));
        sms.setNumber(xml.getAttributeValue(null, ATTR_NUMBER));
        String edit = xml.getAttributeValue(null, ATTR_EDIT);
        // Only "1" or "yes" set editFirst; any other value, or a missing attribute, leaves the
        // default.
        if (edit != null && (edit.equals("1") || edit.equals("yes"))) {
            sms.editFirst = true;
        }
        StringBuffer text = new StringBuffer();
        int event;
        while (true) {
            event = xml.next();
            // Text can arrive as several TEXT events, so each piece is appended.
            if (event == XmlPullParser.TEXT) {
                text.append(xml.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String name = xml.getName();
                if (name.equals(TAG_SMS)) {
                    break;
                }
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        sms.setTemplate(text.toString());
        sms.save(app.recordStore);
        sms.reset();
        return sms;
    }
    
    /**
     * Stores a Center's id, number, price and title in contacts under its id, for getCenter
     * lookups. It then skips everything up to the closing Center tag.
     */
    public final void parseCenter(XmlPullParser xml)
    throws XmlPullParserException, IOException, RecordStoreException {
        ContactRecord center = new ContactRecord();
        center.key = xml.getAttributeValue(null, "id");
        center.number = xml.getAttributeValue(null, ATTR_NUMBER);
        center.price = xml.getAttributeValue(null, ATTR_PRICE);
        center.title = xml.getAttributeValue(null, ATTR_TITLE);
        app.catalogData.contacts.put(center.key, center);
        int event;
        do {
            event = xml.next();
            if (event == XmlPullParser.END_TAG) {
                String name = xml.getName();
                if (name.equals(TAG_CENTER)) {
                    break;
                }
            }
        } while (event != XmlPullParser.END_DOCUMENT);
    }
    
    /**
     * A null text argument or a max of -1 leaves that part unchanged. The form, status item, gauge
     * and detail item are each created on first need and appended in the order they are first
     * needed.
     */
    public void showProgress(String title, String text, String detail, long value, long max) {
        if (progressForm == null) {
            progressForm = new Form(EMPTY_TEXT);
            statusItem = new StringItem(null, EMPTY_TEXT);
            progressForm.append(statusItem);
            // The form is made current as soon as it exists; Thread.yield gives the display a
            // chance to show it.
            app.display.setCurrent(progressForm);
            Thread.yield();
        }
        if (max != -1) {
            if (progressGauge == null) {
                // The maximum is fixed at creation; later calls with another max only move the
                // value.
                progressGauge = new Gauge(null, false, (int) max, 0);
                progressForm.append(progressGauge);
            }
            progressGauge.setValue((int) value);
        }
        if (title != null) {
            progressForm.setTitle(title);
        }
        if (text != null) {
            // Example: a 4-character text gets ten spaces and becomes 14 characters, while
            // "Connecting..." has 13 and is left as is.
            if (text.length() < 12) {
                text += PADDING;
            }
            statusItem.setText(text);
        }
        if (detail != null) {
            if (detailItem == null) {
                detailItem = new StringItem(null, EMPTY_TEXT);
                progressForm.append(detailItem);
            }
            detailItem.setText(detail);
        }
    }
    
    /**
     * Opens the existing folders store without creating it, so it throws when the store doesn't
     * exist.
     */
    public final RecordStore openStore() throws RecordStoreException {
        return RecordStore.openRecordStore(FOLDERS_STORE, false);
    }
    
    /**
     * Routes commands by the screen they came from.
     */
    public final void commandAction(Command c, Displayable d) {
        if (d == catalogList) {
            if (c == cancelCommand) {
                backTarget.show(null);
            } else if (c == quitCommand) {
                app.exit();
            } else if (c == newCommand) {
                showEditForm(null);
            } else if (c == editCommand) {
                // Row indexes match catalogs because showList appends the entries in order.
                int index = catalogList.getSelectedIndex();
                showEditForm((CatalogEntry) app.catalogData.catalogs.elementAt(index));
            } else if (c == deleteCommand) {
                int index = catalogList.getSelectedIndex();
                catalogList.setTitle("Saving config...");
                // The entry is removed in memory before the save, so a failed save is ignored and
                // the rebuilt list still omits it.
                app.catalogData.catalogs.removeElementAt(index);
                try {
                    app.catalogData.rewriteStore();
                } catch (RecordStoreException e) {
                }
                catalogList.setTitle("Download catalog");
                showList(backTarget);
            } else if (c == aboutCommand) {
                new AboutForm(app).show(catalogList);
            } else if (c == List.SELECT_COMMAND) {
                int index = catalogList.getSelectedIndex();
                CatalogEntry prev = app.catalogData.getSelected();
                // When selectEntry returns false and a back target exists, no install runs and the
                // previous screen returns. Otherwise the previous selection is kept in
                // selectedCatalog so run can restore it.
                if (!app.catalogData.selectEntry(index) && backTarget != null) {
                    backTarget.show(null);
                } else {
                    selectedCatalog = prev;
                    startInstall();
                }
            }
        } else if (d == editForm) {
            if (c == cancelCommand) {
                showList(backTarget);
            } else if (c == saveCommand) {
                // Save updates the edited entry in place, or appends a new one when the form was
                // opened for a new catalog.
                if (editedCatalog != null) {
                    editedCatalog.name = nameField.getString();
                    editedCatalog.url = urlField.getString();
                } else {
                    CatalogEntry entry = new CatalogEntry();
                    entry.name = nameField.getString();
                    entry.url = urlField.getString();
                    app.catalogData.catalogs.addElement(entry);
                }
                try {
                    app.catalogData.rewriteStore();
                } catch (RecordStoreException e) {
                }
                catalogList.setTitle("Download catalog");
                showList(backTarget);
            }
        } else if (d == progressForm) {
            // Any command on the progress form means Cancel. The flag is set first, then the
            // status text changes only if run hasn't yet discarded the form, checked under the
            // lock run uses.
            cancelled = true;
            System.out.println("Cancel request...");
            synchronized (this) {
                if (progressForm != null) {
                    showProgress(null, "Cancelling...", GSMServices.defaultStatus, -1, -1);
                }
            }
        }
    }
}
