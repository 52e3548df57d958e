/*
 * Checks the running MIDlet end to end through its canvas. Startup shows the main menu with
 * translated labels. Key presses then move the selection and start level 0, the right soft command
 * goes back, and Exit stops the loop. The steps depend on their order, because the menu selection
 * carries over between presses.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDlet started as the phone starts it, its loop running, driven through its canvas. */
public class GameTest {

    /** Presses a key until the menu has taken it, then lets it go. */
    static void press(int gameAction) throws InterruptedException {
        int code = Game.canvas.getKeyCode(gameAction);
        Game.canvas.keyPressed(code);
        // Waiting until the loop resets gameAction to -1 makes each press count once. waitFor
        // polls every 25 ms up to 200 times and then asserts.
        Phone.waitFor(() -> Game.gameAction == -1);
        Game.canvas.keyReleased(code);
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheMainMenuWithTranslatedLabels() {
        assertEquals(Board.STATE_MENU, Game.screenMode);
        assertEquals("Play", Game.mainMenu[0]);
        assertEquals("Exit", Game.mainMenu[1]);
        assertEquals("Loading...", Game.loadingLabel);
        assertEquals(null, Translator.translate("no such label"));
    }

    @Test
    public void menuPlaysLevelZeroGoesBackAndExits() throws Exception {
        press(Canvas.DOWN);
        assertEquals(1, Game.menuSelection);
        press(Canvas.UP);
        assertEquals(0, Game.menuSelection);
        press(Canvas.FIRE);
        Phone.waitFor(() -> !Game.menuActive && Board.state == Board.STATE_GAME);
        assertEquals(0, Board.currentLevel);
        assertEquals(Board.STATE_GAME, Game.screenMode);

        Game.canvas.commandAction(GameCanvas.rightCommand, Game.canvas);
        Phone.waitFor(() -> Game.menuActive);
        assertEquals(Board.STATE_MENU, Game.screenMode);

        // DOWN selects Exit at index 1, and FIRE then stops the loop.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        Phone.waitFor(() -> !Game.running);
    }
}
