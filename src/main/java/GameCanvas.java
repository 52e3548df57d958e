/*
 * Connects the platform's painting and input callbacks to the static state in Game. paint hands
 * its Graphics to Game.graphics before calling Game.paintFrame, so drawing code reads that field.
 * Key handlers write Game.gameAction and Game.keyCode and set the frames of the up and down key
 * sprites. Both soft-key commands report FIRE and are told apart by their own key codes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener {

	public static Command leftCommand = new Command("",Command. OK , 1);
	public static Command rightCommand = new Command("", Command.CANCEL , 1);

	public GameCanvas() {
		addCommand(leftCommand);
		addCommand(rightCommand);
		setCommandListener(this);
	}
	
	protected void paint(Graphics g) {
		Game.graphics = g;
		Game.paintFrame();
	}
	
	protected void keyPressed(int keyCode){
		Game.gameAction = this.getGameAction(keyCode);
		// Keypad 5 is forced to FIRE, whatever getGameAction maps it to.
		if (keyCode == KEY_NUM5) Game.gameAction = FIRE;
		Game.keyCode = keyCode;
		// While up or down is held, that key sprite stays still on frame 4, and idleTicks is reset
		// to 0.
		if (Game.gameAction == DOWN) {
			Game.downKeySprite.animated = false;
			Game.downKeySprite.frameIndex = 4;
			Game.idleTicks = 0;
		} else if (Game.gameAction == UP) {
			Game.upKeySprite.animated = false;
			Game.upKeySprite.frameIndex = 4;
			Game.idleTicks = 0;
		}
	}
	
	protected void keyReleased(int keyCode){
		int gameAction = this.getGameAction(keyCode);
		if (gameAction == DOWN) {
			Game.downKeySprite.animated = false;
			Game.downKeySprite.frameIndex = 0;
		} else if (gameAction == UP) {
			Game.upKeySprite.animated = false;
			Game.upKeySprite.frameIndex = 0;
		}
		// Both values are cleared to -1 on any release, including keys other than up and down.
		Game.gameAction = -1;
		Game.keyCode = -1;
	}
	
	/**
	 * These go into Game.keyCode so code reading it can tell the left soft key from the right one,
	 * since both set FIRE.
	 */
	public static final int LEFT_COMMAND_CODE = 1048570;
	public static final int RIGHT_COMMAND_CODE = 1048571;

	public void commandAction(Command c, Displayable d) {
		if (c == leftCommand) {
				Game.keyCode = LEFT_COMMAND_CODE;
				Game.gameAction = FIRE;
		}
		else if (c == rightCommand) {
			Game.keyCode = RIGHT_COMMAND_CODE;
			Game.gameAction = FIRE;
		}	
	}

}
