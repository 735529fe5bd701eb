package unnamed;

import com.mellato.CyberElk;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The last screen when the game loop ends with an exit code: 3 for an error, with its message,
 * or 2 for a plain exit. Its one command ends the MIDlet through destroyApp, which saves the
 * record.
 */
public class Alert implements CommandListener {

    private CyberElk midlet;

    public Alert(CyberElk midlet) {
        this.midlet = midlet;
    }

    public void show(int code, String text) {
        // Code 3 gets the title "Error"; any other code, 2 included, gets the game's name.
        Form form = new Form(code == 3 ? "Error" : "CyberElk");
        if (text != null) {
            form.append(text);
        }
        form.addCommand(new Command("Exit", Command.EXIT, 1));
        form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        // The form carries only Exit, so any command ends the MIDlet.
        this.midlet.destroyApp(true);
    }
}
