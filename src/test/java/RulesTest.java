/*
 * Tests the rules, branches and error paths beneath the job tests, some through the Phone helpers
 * and some by calling ConfigStore, RecordBuffer and TextStreamReader directly. installRules writes
 * a catalog of edge cases to a file URL and installs it as the second list entry. Later tests pick
 * its items by their index in the written order.
 */
import static java.util.Arrays.asList;
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.Writer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest {
    /** Installs a catalog of edge cases from a file:// URL. */
    static void installRules() throws Exception {
        // Item indexes are Twice 0, Title as text 1, Free 2, Empty 3, Unpriced 4, No number 5; the
        // last has no number attribute, so its send fails.
        String url = file("rules.xml", "<Folder title=\"Rules\">"
                + "<SMS title=\"Twice\" number=\"1\">A DDMMYY B DDMMYY</SMS>"
                + "<SMS title=\"Title as text\" number=\"2\"></SMS>"
                + "<Call title=\"Free\" number=\"3\" price=\"0\"/>"
                + "<Call title=\"Empty\" number=\"4\" price=\"\"/>"
                + "<Call title=\"Unpriced\" number=\"5\"/>"
                + "<SMS title=\"No number\" center=\"none\">X</SMS>"
                + "</Folder>");
        start("memory");
        await("Download catalog");
        addCatalog("Rules", url);
        // Index 1, since the descriptor's demo catalog is entry 0.
        select(1);
        await("Rules");
    }

    @Test
    public void failedInstall_emptyOrUnreachableUrlStopsWithAnAlert() throws Exception {
        start("memory");
        await("Download catalog");
        // Tries an empty URL, then one on local port 1; each must end in the "Load stopped" alert.
        for (String url : asList("", "http://127.0.0.1:1/none.xml")) {
            addCatalog("Bad", url);
            select(1);
            Alert alert = (Alert) await("Load stopped");
            assertNotNull(alert.getString());
            press("OK");
            await("Download catalog");
            // Nothing was installed before, so a failed install leaves no selection.
            assertNull(JobsTest.app().catalogData.getSelected());
            // Deleting the bad entry keeps the next added entry at index 1.
            press("Delete");
        }
    }

    @Test
    public void sms_editYesAndEditAndSendOpenATextBox() throws Exception {
        // Entry 1 is the greeting card: Send opens the Customize text box instead of sending, and
        // Back returns to the SMS form.
        JobsTest.installBundled();
        printed();
        select(1);
        await("SMS");
        assertEquals(asList("5678", "1.00 EUR"), texts().subList(1, 3));
        press("Send");
        await("Customize");
        press("Back");
        await("SMS");
        press("Edit & Send");
        ((TextBox) await("Customize")).setString("CARD hi");
        press("Send");
        await("Services");
        assertTrue(printed().contains("SMS to 5678: CARD hi"));
    }

    @Test
    public void sms_onlyTheFirstDateIsReplacedAndTheTitleStandsForNoText() throws Exception {
        installRules();
        printed();
        select(0);
        await("SMS");
        press("Send");
        await("Rules");
        // An empty SMS body makes the title the text, giving "SMS to 2: Title as text".
        select(1);
        await("SMS");
        press("Send");
        await("Rules");
        String sent = printed();
        // Only the first DDMMYY becomes today's date, so "A DDMMYY B DDMMYY" is sent as "A <today>
        // B DDMMYY".
        assertTrue(sent, sent.contains("SMS to 1: A " + JobsTest.today() + " B DDMMYY"));
        assertTrue(sent, sent.contains("SMS to 2: Title as text"));
    }

    @Test
    public void sms_aFailedSendShowsAnAlertAndStays() throws Exception {
        installRules();
        // With no number, both Send from the form and Send from Customize show "SMS not sent", and
        // OK returns to the screen it was pressed on.
        select(5);
        await("SMS");
        press("Send");
        await("SMS not sent");
        press("OK");
        await("SMS");
        press("Edit & Send");
        await("Customize");
        press("Send");
        await("SMS not sent");
        press("OK");
        await("Customize");
    }

    @Test
    public void call_priceIsHiddenWhenZeroEmptyOrAbsent() throws Exception {
        installRules();
        // Indexes 2 to 4 are the calls priced "0", "" and none; each shows neither a price label
        // nor a price text.
        for (int i = 2; i < 5; i++) {
            select(i);
            Form form = (Form) await("Call");
            assertNull(form.get(2).getLabel());
            assertNull(texts().get(2));
            press("Back");
            await("Rules");
        }
    }

    @Test
    public void descriptor_linesWithoutASemicolonGiveNoEntryAndGapsAreSkipped() throws Exception {
        String jad = "target/lines.jad";
        Writer out = new FileWriter(jad);
        out.write("MIDlet-Name: GSMServices\nMIDlet-Vendor: John Smith\nMIDlet-Version: 1.0.4\n"
                + "MIDlet-1: GSMServices, , GSMServices\n"
                + "Catalog-URL-1: Plain;http://a/1.xml\nCatalog-URL-2: Labelled;http://a/2.xml;x;y\n"
                + "Catalog-URL-3: No separator\nCatalog-URL-5: After a gap;http://a/5.xml\n");
        out.close();
        start("memory", jad);
        await("Download catalog");
        assertEquals(asList("Plain", "Labelled", "After a gap"), entries());
        CatalogEntry plain = (CatalogEntry) JobsTest.app().catalogData.catalogs.elementAt(0);
        CatalogEntry labelled = (CatalogEntry) JobsTest.app().catalogData.catalogs.elementAt(1);
        assertEquals("http://a/1.xml", plain.url);
        assertNull(plain.label);
        assertEquals("http://a/2.xml", labelled.url);
        assertEquals("x;y", labelled.label);
    }

    @Test
    public void configStore_roundTripsTheRootSelectionCatalogsAndCenters() throws Exception {
        start("memory");
        await("Download catalog");
        // Works on the MIDlet's live ConfigStore, and reads it back through a second instance.
        ConfigStore config = JobsTest.app().catalogData;
        config.selectEntry(0);
        ContactRecord center = new ContactRecord();
        center.key = "k";
        center.number = "99";
        center.price = "2 EUR";
        config.contacts.put("k", center);
        // No root installed: the R record keeps -1 and the selection is not written.
        config.rewriteStore();
        ConfigStore back = new ConfigStore(JobsTest.app());
        back.load();
        assertEquals(-1, back.rootRecordId);
        assertNull(back.getSelected());
        assertEquals("99", ((ContactRecord) back.contacts.get("k")).number);
        assertEquals("2 EUR", ((ContactRecord) back.contacts.get("k")).price);

        // Setting a root id directly, without installing, is enough for rewriteStore to write the
        // selection too, so it reads back as entry 0.
        config.rootRecordId = 300;
        config.rootTitle = "Root";
        config.rewriteStore();
        back.load();
        assertEquals(300, back.rootRecordId);
        assertEquals("Root", back.rootTitle);
        assertTrue(back.getSelected().sameAs((CatalogEntry) back.catalogs.elementAt(0)));
        assertEquals(1, back.catalogs.size());
    }

    @Test
    public void recordBuffer_nullAndEmptyReadAsNull_shortsKeepTheirSign_andItGrows() {
        // Capacity 2 is exceeded by the later writes, so the buffer must grow; null and "" both
        // read back as null, -2 keeps its sign, and 300 needs more than one byte.
        RecordBuffer out = new RecordBuffer(2);
        out.writeString(null);
        out.writeString("");
        out.writeShort(-2);
        out.writeShort(300);
        out.writeString("longer than two");
        out.writeChar('T');
        RecordBuffer in = new RecordBuffer(out.getData());
        assertNull(in.readString());
        assertNull(in.readString());
        assertEquals(-2, in.readShort());
        assertEquals(300, in.readShort());
        assertEquals("longer than two", in.readString());
        assertEquals('T', in.readChar());
    }

    @Test
    public void textStreamReader_stopsAtTheLengthMapsLineEndsAndThrowsOnCancel() throws Exception {
        start("memory");
        await("Download catalog");
        CatalogManager owner = JobsTest.app().catalogManager;
        // The gauge's maximum matches the reader's 5-byte limit, so the reader's progress can be
        // read back from it.
        owner.progressGauge = new Gauge(null, false, 5, 0);
        TextStreamReader reader = new TextStreamReader(new ByteArrayInputStream("a\r\nb\nrest".getBytes()), 5, 2, owner);
        char[] chars = new char[16];
        assertEquals(5, reader.read(chars, 0, 16));
        // The first 5 bytes "a\r\nb\n" map \r to a space and \n to \r, giving "a \rb\r", and the
        // gauge reaches 5.
        assertEquals("a \rb\r", new String(chars, 0, 5));
        assertEquals(5, owner.progressGauge.getValue());
        // The length limit ends the stream at -1 though "rest" is still unread.
        assertEquals(-1, reader.read(chars, 0, 16));

        owner.cancelled = true;
        // With cancelled set and no known length (-1), the first read throws CancelException.
        reader = new TextStreamReader(new ByteArrayInputStream("x".getBytes()), -1, 2, owner);
        try {
            reader.read(chars, 0, 16);
            fail("no CancelException");
        } catch (CancelException e) {
        }
    }
}
