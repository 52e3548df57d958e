/*
 * A MIDlet that builds the canvas and translated labels once, then drives a single background
 * thread that ticks about every 50 ms. Each tick either steers the menu, returns to the menu on
 * the right command key, or advances the Board, and then repaints synchronously. The loop reads
 * and clears the shared static keyCode and gameAction. Clearing the running flag ends the loop and
 * destroys the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {

    /**
     * Target tick length; at 50 ms, the 40 idle ticks below come to about two seconds.
     */
    public static final int TICK_MS = 50;
    // menu ticks without a key before the arrows animate again
    public static final int IDLE_ARROW_TICKS = 40;

    // sounds, as tone notes
    public static final int stepSound = 60;
    public static final int pushSound = 48;
    public static final int slideSound = 55;
    public static final int deathSound = 36;
    public static final int blinkSound = 84;
    public static final int vanishSound = 72;
    public static final int levelDoneSound = 76;
    public static final int transitionSound = 67;

    public static GameCanvas canvas;
    public static Graphics graphics;
    public static int screenWidth, screenHeight;
    public static int cameraX, cameraY;

    /**
     * Both hold -1 when no input is waiting; steerMenu clears them after acting, so each press is
     * handled once.
     */
    public static int gameAction = -1;
    public static volatile int keyCode = -1;
    public static int idleTicks;

    public static String levelLabel, completeLabel, timeLabel, minutesLabel, secondsLabel;
    public static String movesLabel, newRecordLabel, pressKeyLabel, loadingLabel;

    public static String[] mainMenu;
    public static String[] currentMenu;
    public static int menuSelection;
    public static boolean menuActive;
    /**
     * Holds Board.STATE_MENU or Board.STATE_GAME and picks what paintFrame draws.
     */
    public static int screenMode;

    public static Sprite upKeySprite, downKeySprite;

    public static volatile boolean running;

    public void startApp() {
        // The platform may call startApp again after pauseApp; returning keeps it to one canvas
        // and one game thread.
        if (canvas != null) {
            return;
        }
        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        levelLabel = Translator.translate("level");
        completeLabel = Translator.translate("complete");
        timeLabel = Translator.translate("time");
        minutesLabel = Translator.translate("minutes");
        secondsLabel = Translator.translate("seconds");
        movesLabel = Translator.translate("moves");
        newRecordLabel = Translator.translate("newRecord");
        pressKeyLabel = Translator.translate("pressKey");
        loadingLabel = Translator.translate("loading");
        mainMenu = new String[] {Translator.translate("play"), Translator.translate("exit")};
        Board.state = Board.STATE_LOADING;
        upKeySprite = new Sprite("arrowUp", 5);
        downKeySprite = new Sprite("arrowDown", 5);
        running = true;
        new Thread(this).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        Board.initGame();
        showMenu();
        while (running) {
            long start = System.currentTimeMillis();
            if (menuActive) {
                steerMenu();
            } else if (keyCode == GameCanvas.RIGHT_COMMAND_CODE) {
                keyCode = -1;
                showMenu();
            } else {
                Board.update();
            }
            canvas.repaint();
            // Waits until the frame is painted, so the sleep below is measured from a finished
            // frame.
            canvas.serviceRepaints();
            // If a tick took 30 ms, the thread sleeps 20; a tick of 50 ms or more skips the sleep.
            long wait = TICK_MS - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached when steerMenu or destroyApp clears running, after the current tick ends.
        notifyDestroyed();
    }

    public static void showMenu() {
        currentMenu = mainMenu;
        menuSelection = 0;
        menuActive = true;
        screenMode = Board.STATE_MENU;
    }

    public static void steerMenu() {
        // The counter is only incremented here and never reset in this code.
        if (++idleTicks > IDLE_ARROW_TICKS) {
            upKeySprite.animated = true;
            downKeySprite.animated = true;
        }
        // the up key's code is -1 on some phones, the same as no key
        if (keyCode == -1 && gameAction != Canvas.UP) {
            // Nothing was pressed, so the keys are left as they are.
            return;
        }
        if (keyCode == GameCanvas.RIGHT_COMMAND_CODE) {
            running = false;
        } else if (gameAction == Canvas.UP && menuSelection > 0) {
            menuSelection--;
        } else if (gameAction == Canvas.DOWN && menuSelection < currentMenu.length - 1) {
            menuSelection++;
        } else if (gameAction == Canvas.FIRE || keyCode == GameCanvas.LEFT_COMMAND_CODE) {
            // Entry 0 of mainMenu is play, which starts level 0; any other entry exits.
            if (menuSelection == 0) {
                menuActive = false;
                screenMode = Board.STATE_GAME;
                Board.loadLevel(0);
            } else {
                running = false;
            }
        }
        keyCode = -1;
        gameAction = -1;
    }

    public static void paintFrame() {
        if (screenMode != Board.STATE_MENU) {
            Board.render();
            return;
        }
        // Relies on the static graphics having been assigned before painting.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int lineHeight = graphics.getFont().getHeight() + 4;
        // Centers the block vertically: height 320 with font 16 gives lineHeight 20 and top
        // (320-40)/2=140, and the down arrow then sits at 140+40+4=184.
        int top = (screenHeight - lineHeight * currentMenu.length) >> 1;
        upKeySprite.draw((screenWidth - upKeySprite.width) >> 1, top - upKeySprite.frameHeight - 4);
        for (int i = 0; i < currentMenu.length; i++) {
            graphics.setColor(i == menuSelection ? 0xFF0000 : 0);
            graphics.drawString(currentMenu[i], screenWidth >> 1, top + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        downKeySprite.draw((screenWidth - downKeySprite.width) >> 1, top + lineHeight * currentMenu.length + 4);
    }

    public static void tickLoading() {
        // The null check lets this be called before startApp has created the canvas.
        if (canvas != null && Board.state == Board.STATE_LOADING) {
            canvas.repaint();
        }
    }

    public static void playSound(int sound) {
        try {
            // Plays an 80 ms tone at volume 60; any failure is ignored so sound never stops the
            // game.
            Manager.playTone(sound, 80, 60);
        } catch (Exception e) {
        }
    }
}
