/*
 * Tests drive the GSMServices MIDlet the way a user would, through the Phone helpers: start it in
 * the headless host, wait for a screen by its title, press commands or select list entries, then
 * check screen texts, record store contents and printed SMS or call lines. Each test starts its
 * own MIDlet. installBundled is the common setup: it installs the descriptor's first catalog and
 * waits for its root folder, "Services". The cancel test serves a catalog from a local HTTP server
 * that stalls partway through. The persistence test uses file-backed record stores so that its
 * second start sees what the first one stored.
 */
import static java.util.Arrays.asList;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** One test for each job in ../shared/JOBS.md, worked through the MIDlet in its host. */
public class JobsTest {
    /**
     * Valid only while a GSMServices instance is current; after Quit, midlet() is no longer one,
     * which waitUntilQuit relies on.
     */
    static GSMServices app() {
        return (GSMServices) midlet();
    }

    /**
     * Gives six digits, day, month and two-digit year, each zero-padded, the same form the sent
     * SMS text is checked for.
     */
    static String today() {
        return new SimpleDateFormat("ddMMyy").format(new Date());
    }

    /** Starts on empty record stores and installs the bundled catalog. */
    static void installBundled() throws Exception {
        start("memory");
        await("Download catalog");
        // Entry 0 is the descriptor's only catalog, "Demo catalog"; "Services" is the title of its
        // root folder.
        select(0);
        await("Services");
    }

    static void waitUntilQuit() throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, for the host to drop the ended
        // MIDlet.
        for (int i = 0; i < 100 && midlet() instanceof GSMServices; i++) Thread.sleep(20);
        assertFalse(midlet() instanceof GSMServices);
    }

    @Test
    public void start_showsTheCatalogListFromTheDescriptor() throws Exception {
        start("memory");
        await("Download catalog");
        assertEquals(asList("Demo catalog"), entries());
    }

    @Test
    public void install_storesTheCatalogAndShowsItsRoot() throws Exception {
        installBundled();
        assertEquals(asList("Weather", "Greeting card", "Taxi"), entries());
        // Two folders, two SMS and a call
        assertEquals(5, app().getRecordStore().getNumRecords());
        // The center "info" carries the number that the SMS screen later shows as its second text.
        assertEquals("1234", app().getCenter("info").number);
    }

    @Test
    public void cancel_showsLoadCancelledAndReturnsToTheList() throws Exception {
        // The handler sends the first 10 bytes, then blocks on the latch for up to 10 seconds
        // before sending the rest, so the download is still running when Cancel is pressed.
        final byte[] body = "<Folder title=\"Slow\"><SMS title=\"A\" number=\"1\">A</SMS></Folder>".getBytes();
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back when the catalog URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.xml", exchange -> {
            // The declared length is the full body length, and the progress gauge's maximum is
            // checked against it.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, 10);
            out.flush();
            try {
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            out.write(body, 10, body.length - 10);
            out.close();
        });
        server.start();
        try {
            start("memory");
            await("Download catalog");
            addCatalog("Slow", "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.xml");
            // Index 1 is the new "Slow" entry, listed after the descriptor's "Demo catalog".
            select(1);
            Form progress = (Form) await("Installing catalog");
            // The length is known, so the form shows a gauge over it.
            for (int i = 0; i < 250 && progress.size() < 2; i++) Thread.sleep(20);
            assertEquals(body.length, ((Gauge) progress.get(1)).getMaxValue());
            press("Cancel");
            // The latch is released only after Cancel, so the server can finish and the handler
            // does not hold the server for the full timeout.
            cancelled.countDown();
            await("Load cancelled");
            press("OK");
            await("Download catalog");
            // Nothing was installed before, so cancelling leaves no current folder.
            assertNull(app().currentFolder);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void failedInstall_showsLoadStoppedAndKeepsTheSelection() throws Exception {
        installBundled();
        press("Change catalog");
        await("Download catalog");
        addCatalog("Missing", "resource:///missing.xml");
        select(1);
        Alert alert = (Alert) await("Load stopped");
        assertTrue(alert.getString(), alert.getString().contains("resource:///missing.xml not found"));
        press("OK");
        await("Services");
        // The failed load leaves the earlier selection in place, so "Services" returns.
        assertEquals("Demo catalog", app().catalogData.getSelected().name);
    }

    @Test
    public void newCatalog_isListedAndStored_cancelLeavesTheList() throws Exception {
        start("memory");
        await("Download catalog");
        addCatalog("Mine", "http://127.0.0.1/mine.xml");
        assertEquals(asList("Demo catalog", "Mine"), entries());
        // A fresh ConfigStore read from the record store shows that the entry was stored and not
        // only listed.
        ConfigStore stored = new ConfigStore(app());
        stored.load();
        assertEquals("http://127.0.0.1/mine.xml", ((CatalogEntry) stored.catalogs.elementAt(1)).url);

        press("New catalog");
        await("New catalog");
        // Cancel on the New catalog form adds no entry.
        press("Cancel");
        await("Download catalog");
        assertEquals(asList("Demo catalog", "Mine"), entries());
    }

    @Test
    public void editCatalog_changesTheEntry() throws Exception {
        start("memory");
        await("Download catalog");
        press("Edit");
        Form form = (Form) await("Edit catalog");
        ((TextField) form.get(0)).setString("Renamed");
        press("Save");
        await("Download catalog");
        assertEquals(asList("Renamed"), entries());
        press("New catalog");
        form = (Form) await("New catalog");
        // The New catalog form starts empty, so the edit form's values do not carry into it.
        assertEquals("", ((TextField) form.get(0)).getString());
    }

    @Test
    public void deleteCatalog_removesItAndEditAndDeleteWithTheLast() throws Exception {
        start("memory");
        await("Download catalog");
        // Delete acts on the selected, and here only, entry; with none left, the Edit and Delete
        // commands go too.
        press("Delete");
        assertTrue(entries().isEmpty());
        assertFalse(has("Edit"));
        assertFalse(has("Delete"));
        assertTrue(app().catalogData.catalogs.isEmpty());
    }

    @Test
    public void browse_opensASubFolderAndBackKeepsTheSelection() throws Exception {
        installBundled();
        // Entry 2 is the Taxi folder; Back must restore index 2 as the selection in the parent
        // list.
        select(2);
        await("Taxi");
        assertEquals(asList("City Taxi"), entries());
        press("Back");
        await("Services");
        assertEquals(2, ((List) current()).getSelectedIndex());
    }

    @Test
    public void sms_showsTheCentersNumberAndPriceAndSendsWithTodaysDate() throws Exception {
        installBundled();
        // Clears the captured output so that only this test's SMS line is searched afterwards.
        printed();
        select(0);
        await("SMS");
        assertEquals(asList("Weather        ", "1234", "0.50 EUR"), texts());
        press("Send");
        await("Services");
        assertTrue(printed().contains("SMS to 1234: WEATHER " + today()));
    }

    @Test
    public void call_showsTheNumberAndPriceAndDials() throws Exception {
        installBundled();
        select(2);
        await("Taxi");
        // Clears the output after browsing, so only the dial line is checked.
        printed();
        select(0);
        Form form = (Form) await("Call");
        assertEquals(asList("City Taxi        ", "+3580100", "0.20 EUR/min"), texts());
        // The price item carries the "Call Price" label; RulesTest checks that an unpriced call
        // has no label.
        assertEquals("Call Price", form.get(2).getLabel());
        press("Call");
        assertTrue(printed().contains("Call to +3580100"));
        press("Back");
        await("Taxi");

        // A call screen saved to the record store and rebuilt from its record id shows the same
        // title, number and price, without the padding the catalog-built title has.
        CallScreen saved = new CallScreen(app());
        saved.setNumber("+3580200");
        saved.setPrice("1 EUR");
        saved.setCustomTitle("Night Taxi");
        CallScreen back = new CallScreen(app());
        back.setRecordId(saved.save(app().getRecordStore()));
        back.show(null);
        await("Call");
        assertEquals(asList("Night Taxi", "+3580200", "1 EUR"), texts());
    }

    @Test
    public void changeCatalog_cancelAndTheInstalledOneReturnToTheFolder() throws Exception {
        installBundled();
        // Kept to check that choosing the installed catalog again returns to this same folder
        // object.
        FolderItem root = app().currentFolder;
        press("Change catalog");
        await("Download catalog");
        press("Cancel");
        await("Services");
        press("Change catalog");
        await("Download catalog");
        select(0);
        await("Services");
        // The same instance shows that reselecting the installed catalog returns to the folder
        // already in place instead of building a new one.
        assertSame(root, app().currentFolder);
    }

    @Test
    public void reload_downloadsTheSelectedCatalogAgain() throws Exception {
        String url = file("reload.xml", "<Folder title=\"Before\"><Call title=\"X\" number=\"1\"/></Folder>");
        start("memory");
        await("Download catalog");
        addCatalog("Local", url);
        select(1);
        await("Before");
        // Overwrites the same file, so the reload shows the new root title "After".
        file("reload.xml", "<Folder title=\"After\"><Call title=\"X\" number=\"1\"/></Folder>");
        press("Reload catalog");
        await("After");
        // A failed reload keeps the selection, so the next reload finds it.
        new File(System.getProperty("user.home"), ".microemulator/filesystem/c/reload.xml").delete();
        press("Reload catalog");
        await("Load stopped");
        press("OK");
        await("After");
        assertEquals("Local", app().catalogData.getSelected().name);
    }

    @Test
    public void about_returnsToTheListOrTheFolder() throws Exception {
        // About returns with OK to the catalog list, and with Back to the folder.
        start("memory");
        await("Download catalog");
        press("About");
        await("About");
        press("OK");
        await("Download catalog");
        select(0);
        await("Services");
        press("About");
        await("About");
        press("Back");
        await("Services");
    }

    @Test
    public void quit_endsTheMidletFromTheListOrAFolder() throws Exception {
        start("memory");
        await("Download catalog");
        press("Quit");
        waitUntilQuit();
        installBundled();
        press("Quit");
        waitUntilQuit();
    }

    @Test
    public void persist_listSelectionRootAndCentersSurviveARestart() throws Exception {
        // Removes the file-backed record stores left by earlier runs, so the first start sees
        // empty stores.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator/suite-null"));
        start("file");
        await("Download catalog");
        addCatalog("Mine", "http://127.0.0.1/mine.xml");
        // An entry with an empty name is still stored and comes back as "" in the list.
        addCatalog("", "http://127.0.0.1/unnamed.xml");
        select(0);
        await("Services");
        press("Quit");
        waitUntilQuit();

        // The stored selection and root let the second start open straight on "Services".
        start("file");
        await("Services");
        select(0);
        await("SMS");
        // The center number 1234 survives the restart.
        assertEquals("1234", texts().get(1));
        press("Back");
        await("Services");
        FolderItem root = app().currentFolder;
        press("Change catalog");
        await("Download catalog");
        assertEquals(asList("Demo catalog", "Mine", ""), entries());
        select(0);
        await("Services");
        assertSame(root, app().currentFolder);
    }

    /**
     * Deletes children before their directory, since a directory must be empty to delete;
     * listFiles returns null for a plain or missing file, which ends the recursion.
     */
    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }
}
