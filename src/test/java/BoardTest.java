/*
 * Tests the board rules directly. Each test loads a shipped level, edits cells with put or moves
 * the robot with placeRobot, advances time by calling Board.update through tick and step, and then
 * checks tile types, flag bits and Player fields. Input goes through the static Game.gameAction
 * field. Prompts that wait for a key are answered from a daemon thread by pressWhenShown. All
 * tests share static state in Board, Player and LevelData; each test starts from loadLevel except
 * the records test, which uses LevelData and the "times" store directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a level, on the shipped levels. The game's loop stays in the main menu, where it
 * leaves the board alone, and the test ticks Board.update() itself, as the loop does in a level.
 * Level 0 (10 x 8) is padded to 15 x 15 and moved by (2, 3); level 1 (20 x 18) is not; level 2
 * (16 x 9) is moved by (0, 3).
 */
public class BoardTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Board.update();
        }
    }

    /** Holds a direction for one tick, then lets the robot finish its step. */
    static void step(int gameAction) {
        // Clearing the action after one update limits the robot to a single cell; the loop then
        // keeps updating until Player.moveDir is back to DIR_NONE.
        Game.gameAction = gameAction;
        Board.update();
        Game.gameAction = -1;
        while (Player.moveDir != Player.DIR_NONE) {
            Board.update();
        }
    }

    static void placeRobot(int col, int row) {
        Player.gridCol = col;
        Player.gridRow = row;
        // Keeps the pixel position matched to the cell, as loadLevel leaves it (robotX is 3 *
        // CELL_SIZE at column 3 in level 0).
        Player.robotX = col * Board.CELL_SIZE;
        Player.robotY = row * Board.CELL_SIZE;
    }

    static void put(int col, int row, int value) {
        // Goes through the Tile constructor so raw values are mapped: 10 becomes type 4 with flag
        // 1, while 2 and 6 keep their types.
        Board.tiles[col][row] = new Tile((byte) value, col, row);
    }

    static boolean lit(int col, int row) {
        // Bit 2 of a cell's flags is what these tests take as a beam crossing it.
        return (Board.tiles[col][row].flags & 2) != 0;
    }

    /** Holds a key down while the board shows each of the given states in turn. */
    static void pressWhenShown(final int... states) {
        // For each given state in turn, the thread waits until Board.state reaches it, then writes
        // KEY_NUM5 to Game.keyCode until the state changes, while the main thread stays inside
        // step.
        Thread presser = new Thread() {
            public void run() {
                for (int i = 0; i < states.length; i++) {
                    while (Board.state != states[i]) {
                        Thread.yield();
                    }
                    while (Board.state == states[i]) {
                        Game.keyCode = Canvas.KEY_NUM5;
                        Thread.yield();
                    }
                }
            }
        };
        // As a daemon, a presser waiting for a state that never comes does not keep the JVM
        // running.
        presser.setDaemon(true);
        presser.start();
    }

    @Test
    public void levelsLoadPaddedCentredAndWithWallPieces() {
        Board.loadLevel(0);
        assertEquals(15, Board.mapWidth);
        assertEquals(15, Board.mapHeight);
        // Moving by (2, 3) puts level 0's start cell (1, 1) at (3, 4).
        assertEquals(3, Player.gridCol);
        assertEquals(4, Player.gridRow);
        assertEquals(3 * Board.CELL_SIZE, Player.robotX);
        assertEquals(0, Board.tiles[0][0].type);
        // the top left corner has walls to its right and below it
        assertEquals(1, Board.tiles[2][3].type);
        // Index 4 + 8 combines the neighbour bits for the walls to the right and below.
        assertEquals(Board.WALL_PIECES[4 + 8], Board.tiles[2][3].flags);
        assertEquals(3, Board.tiles[9][5].type);
        // Raw value 3 gets flag 4 in the Tile constructor.
        assertEquals(4, Board.tiles[9][5].flags);
        assertEquals(2, Board.tiles[6][6].type);

        Board.loadLevel(1);
        assertEquals(20, Board.mapWidth);
        assertEquals(18, Board.mapHeight);
        assertEquals(1, Player.gridCol);
        assertEquals(1, Player.gridRow);
        assertEquals(3, Board.emitters.length);
    }

    @Test
    public void robotWalksCellByCellAndStopsAtWalls() {
        Board.loadLevel(0);
        step(Canvas.RIGHT);
        assertEquals(4, Player.gridCol);
        assertEquals(4 * Board.CELL_SIZE, Player.robotX);
        // The second LEFT meets the wall at column 2, so the robot stays at column 3 and the count
        // stays at 2.
        assertEquals(1, Player.moveCount);
        step(Canvas.LEFT);
        step(Canvas.LEFT);
        assertEquals(3, Player.gridCol);
        assertEquals(2, Player.moveCount);
    }

    @Test
    public void robotPushesIntoFreeCellsOnly() {
        Board.loadLevel(0);
        put(4, 4, 2);
        Tile box = Board.tiles[4][4];
        step(Canvas.RIGHT);
        // The box moves in both the tiles array and its pixel x, and controlTile is null again
        // once the push ends.
        assertSame(box, Board.tiles[5][4]);
        assertEquals(5 * Board.CELL_SIZE, box.x);
        assertEquals(0, Board.tiles[4][4].type);
        assertEquals(4, Player.gridCol);
        assertNull(Player.controlTile);
        // a wall behind it
        step(Canvas.RIGHT);
        assertSame(box, Board.tiles[5][4]);
        assertEquals(4, Player.gridCol);
        // another object behind it
        put(4, 5, 6);
        put(4, 6, 10);
        step(Canvas.DOWN);
        assertEquals(6, Board.tiles[4][5].type);
        assertEquals(4, Player.gridRow);
        // the edge of the map behind it
        Board.loadLevel(1);
        put(0, 1, 2);
        step(Canvas.LEFT);
        assertEquals(2, Board.tiles[0][1].type);
        assertEquals(1, Player.gridCol);
        assertEquals(0, Player.moveCount);
    }

    @Test
    public void beamsCrossFreeCellsAndMirrorsTurnThem() {
        Board.loadLevel(1);
        assertTrue(lit(2, 5));
        assertTrue(lit(9, 5));
        assertTrue(lit(8, 11));
        put(8, 10, 10);
        // Set so that the next tick retraces beams over the edited grid.
        Board.needsRedraw = true;
        tick(1);
        assertTrue(lit(7, 10));
        assertFalse(lit(8, 11));

        // a mirror being pushed stops the beam it turned
        put(3, 5, 10);
        placeRobot(4, 5);
        Board.needsRedraw = true;
        tick(1);
        assertTrue(lit(3, 4));
        // Holding LEFT for one tick starts the push, and the turned beam at (3, 4) goes out at
        // once. Three more ticks land the mirror at (2, 5) and bring busyTicks back to 0.
        Game.gameAction = Canvas.LEFT;
        tick(1);
        Game.gameAction = -1;
        assertFalse(lit(3, 4));
        tick(3);
        assertEquals(4, Board.tiles[2][5].type);
        assertEquals(0, Player.busyTicks);
    }

    @Test
    public void pushedEmitterCastsNoBeamUntilItStands() {
        Board.loadLevel(2);
        assertTrue(lit(5, 6));
        placeRobot(6, 7);
        Game.gameAction = Canvas.LEFT;
        tick(1);
        Game.gameAction = -1;
        assertFalse(lit(5, 6));
        // After four more ticks the emitter stands at (4, 7) and lights (4, 6) above it, not its
        // old cell (5, 6).
        tick(4);
        assertTrue(lit(4, 6));
        assertFalse(lit(5, 6));
    }

    @Test
    public void beamOnTheRobotKillsItAndRestartsTheLevel() {
        Board.loadLevel(1);
        placeRobot(7, 9);
        step(Canvas.RIGHT);
        assertSame(Player.deathAnim, Player.currentAnim);
        assertTrue(Player.busyTicks > 0);
        // Running out busyTicks restarts level 1 at (1, 1) with no moves; one more tick brings
        // back the idle animation.
        tick(Player.busyTicks);
        assertEquals(1, Player.gridCol);
        assertEquals(1, Player.gridRow);
        assertEquals(0, Player.moveCount);
        tick(1);
        assertSame(Player.idleAnim, Player.currentAnim);
    }

    @Test
    public void emittersFacingEachOtherBothBlinkAndVanish() {
        Board.loadLevel(2);
        Tile up = Board.tiles[5][7];
        Tile down = Board.tiles[3][4];
        placeRobot(6, 7);
        // Two pushes move the emitter from (5, 7) to (3, 7), facing the emitter at (3, 4). Both
        // get bit 4, become floor after BLINK_TICKS, and lose their sprites VANISH_TICKS later.
        step(Canvas.LEFT);
        step(Canvas.LEFT);
        assertSame(up, Board.tiles[3][7]);
        assertEquals(4, up.flags & 4);
        assertEquals(4, down.flags & 4);
        tick(Tile.BLINK_TICKS);
        assertEquals(0, up.type);
        assertEquals(0, down.type);
        assertFalse(lit(3, 6));
        tick(Tile.VANISH_TICKS);
        assertNull(up.sprite);
        assertNull(down.sprite);
    }

    @Test
    public void litBombBlowsUpAndSetsOffItsNeighbours() {
        Board.loadLevel(2);
        put(13, 8, 6);
        put(12, 8, 6);
        Tile emitter = Board.tiles[14][8];
        Board.needsRedraw = true;
        // The emitter at (14, 8) lights only the nearer bomb. When its fuse runs out, it sets off
        // the other bomb and the emitter; the emitter goes after BLINK_TICKS (30), which leaves 40
        // - 30 = 10 ticks on the second fuse.
        tick(1);
        assertEquals(4, Board.tiles[13][8].flags & 4);
        assertEquals(0, Board.tiles[12][8].flags & 4);
        tick(Tile.FUSE_TICKS);
        assertEquals(0, Board.tiles[13][8].type);
        assertEquals(4, Board.tiles[12][8].flags & 4);
        assertEquals(4, emitter.flags & 4);
        tick(Tile.BLINK_TICKS);
        assertEquals(0, emitter.type);
        assertEquals(6, Board.tiles[12][8].type);
        tick(Tile.FUSE_TICKS - Tile.BLINK_TICKS);
        assertEquals(0, Board.tiles[12][8].type);
    }

    @Test
    public void exitLeadsToTheNextLevelAndTheLastOneToTheMenu() throws Exception {
        Board.loadLevel(0);
        placeRobot(8, 5);
        pressWhenShown(Board.STATE_TIMER);
        // The presser answers the timer prompt shown on reaching the exit at (9, 5), and level 1
        // follows.
        step(Canvas.RIGHT);
        assertEquals(1, Board.currentLevel);

        Board.loadLevel(2);
        placeRobot(2, 7);
        // Level 2 is the last of levelCounts' three, so after the timer and win prompts the game
        // returns to the main menu.
        pressWhenShown(Board.STATE_TIMER, Board.STATE_WIN);
        step(Canvas.LEFT);
        assertTrue(Game.menuActive);
        assertEquals(Board.STATE_MENU, Game.screenMode);
        assertSame(Game.mainMenu, Game.currentMenu);
    }

    @Test
    public void fasterTimesAreRecordsAndKept() throws Exception {
        // These times go to the same "times" store that LevelData's static block reads.
        assertTrue(LevelData.recordTime(5000, 1));
        assertFalse(LevelData.recordTime(6000, 1));
        assertTrue(LevelData.recordTime(4000, 1));
        assertEquals(4000, LevelData.bestTimes[1]);
        RecordStore store = RecordStore.openRecordStore("times", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Skips level 0's entry; the second long is level 1's.
        in.readLong();
        assertEquals(4000, in.readLong());
        store.closeRecordStore();
    }
}
