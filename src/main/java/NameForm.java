/*
 * Shows a form with an info line and a name field of up to 20 characters. Pressing ok copies the
 * typed text into the game's playerName and sets submitted.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class NameForm  extends Form implements CommandListener {
 Command okCommand = new Command("ok", Command.SCREEN, 1);
 StringItem infoItem = null;
 TextField nameField = new TextField("Record! Input your name：", null, 20, 0);
 /**
  * Stays false until ok is pressed and is never reset in this class.
  */
 boolean submitted = false;
 GameLoopThread game;

 public NameForm(GameLoopThread game, String title, String info) {
	 super(title);
	 infoItem = new StringItem("", info);
	 append(infoItem);
	 append(nameField);
	 this.game = game;
	 addCommand(okCommand);
	 setCommandListener(this);
 }

 public void commandAction(Command c, Displayable s) {
	 if (c == okCommand) {
		 // The text is whatever the field holds at that moment and may be empty if nothing was
		 // typed.
		 game.playerName = nameField.getString(); 
		 this.submitted = true;
	 }
 }
}
