/*
 * Shows a fixed About form with version and support text. show remembers the screen it was opened
 * from, and either command returns there.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class AboutForm extends Form implements CommandListener {
    private GSMServices app;
    private Displayable returnScreen = null;
    
    public AboutForm(GSMServices app) {
        super("About");
        this.app = app;
        Command okCommand = new Command("OK", Command.SCREEN, 0);
        Command backCommand = new Command("Back", Command.BACK, 0);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        append("GSM Services Catalog, ver 1.0.4");
        append("Help, support and upgrades are at: ");
        append("http://support.example/catalog/");
        append("Copyright 2003");
        append("John Smith");
        append("author@mail.example");
        append("ICQ: 12345678");
    }
    
    public void show(Displayable screen) {
        returnScreen = screen;
        app.getDisplay().setCurrent(this);
    }
    
    /**
     * Both OK and Back land here without checking c, so each returns to the screen passed to show.
     * returnScreen stays null until show has been called.
     */
    public void commandAction(Command c, Displayable d) {
        app.getDisplay().setCurrent(returnScreen);
    }
}
