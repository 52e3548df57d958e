/*
 * Drives the single robot of a grid puzzle on a MIDP Canvas, keeping all state in static fields
 * shared with Board and Game. Each tick, update() either counts down a death, or turns a key into
 * a direction, asks tryMove() whether the neighbouring cell accepts it, then slides robotX/robotY
 * 3 pixels toward targetPixel. Pushed tiles are swapped in Board.tiles on arrival. With no input,
 * an idle timer plays random animations, which draw() shows as a growing thought cloud above the
 * robot. initAnimations() must run before update() or draw(), since both dereference currentAnim.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Holds no instances; every member is static, so there is exactly one robot.
 */
public class Player {

    /**
     * Frame sequences; each index stays below the frame count that initAnimations gives the
     * matching sprite, e.g. wave peaks at 4 with 5 frames.
     */
    public static final byte WAVE_FRAMES[] = {0, 1, 2, 3, 4, 3, 2, 3, 4, 3, 2, 1, 0};
    public static final byte THINK_FRAMES[] = {0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1, 0};
    public static final byte GRIMACE_FRAMES[] = {0, 1, 2, 3, 2, 3, 2, 3, 2, 1, 0};
    public static final byte WALK_FRAMES[] = {0, 1, 2, 1, 0, 3, 4, 3};
    public static final byte PUSH_FRAMES[] = {0, 0, 1, 1, 2, 3, 3, 1};
    public static final byte YAWN_FRAMES[] = {0, 1, 2, 3, 4, 3, 4, 3, 4, 3, 4, 1, 0};
    public static final byte LOVE_FRAMES[] = {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 3, 2, 1, 0,
            1, 2, 3, 4, 3, 2, 1, 0};

    /**
     * Pixel coordinate where the current step ends: an x value for left/right steps, a y value for
     * up/down steps.
     */
    public static int targetPixel;
    public static int robotX;
    public static int robotY;
    /**
     * Grid cell of the robot; it is updated when a step starts, so during a step it already names
     * the destination.
     */
    public static int gridCol;
    public static int gridRow;

    public static final int STEP_SPEED = 3;
    /**
     * Direction of the step in progress, DIR_NONE while standing.
     */
    public static int moveDir;

    public static Sprite idleAnim;
    public static Sprite currentAnim;
    public static Sprite walkLeftAnim, walkRightAnim, walkUpAnim, walkDownAnim;
    public static Sprite pushLeftAnim, pushRightAnim, pushUpAnim, pushDownAnim;
    public static Sprite deathAnim;
    public static Sprite grimaceAnim, thinkAnim, waveAnim, sleepAnim, yawnAnim, cloudAnim;
    public static Sprite zzzAnim, loveAnim, loveGirlAnim, pathAnim;
    /**
     * Ticks without input; reaching 120 picks a random idle action.
     */
    public static int idleTimer;
    public static int moveCount;
    /**
     * Direction of the last accepted step, used after a push to find the cell the tile moved into.
     */
    public static int lastDir = 0;
    /**
     * Death countdown; while nonzero, input and movement are blocked.
     */
    public static int busyTicks;

    // Reverse direction for each direction, indexed by direction
    public static int oppositeDir[] = {0, 2, 1, 4, 3};
    public static boolean pushing;
    public static Tile controlTile;
    /**
     * Idle routine state: 0 to 5 are picked at random, 6 means sleeping, 7 shows hearts and 8
     * means frozen asleep.
     */
    public static int randomAction;
    public static boolean active;
    public static String spriteName = "moves";
    public static int homeX, homeY, moveFrame;

    /**
     * Builds every sprite; idleAnim is constructed from walkDownAnim with animation off and
     * becomes the starting animation.
     */
    public static void initAnimations()
    {
        deathAnim = new Sprite("roboDeath", 9);
        deathAnim.frameDelay = 2;
        grimaceAnim = new Sprite("roboGrimace", 4);
        grimaceAnim.setSequence(GRIMACE_FRAMES);
        grimaceAnim.frameDelay = 5;
        thinkAnim = new Sprite("roboThink", 4);
        thinkAnim.setSequence(THINK_FRAMES);
        thinkAnim.frameDelay = 5;
        waveAnim = new Sprite("roboWave", 5);
        waveAnim.setSequence(WAVE_FRAMES);
        waveAnim.frameDelay = 5;
        sleepAnim = new Sprite("roboSleep", 3);
        sleepAnim.frameDelay = 5;
        yawnAnim = new Sprite("roboYawn", 5);
        yawnAnim.setSequence(YAWN_FRAMES);
        yawnAnim.frameDelay = 5;
        cloudAnim = new Sprite("cloud");
        zzzAnim = new Sprite("sleeping", 3);
        zzzAnim.frameDelay = 4;
        loveAnim = new Sprite("love", 4);
        loveAnim.frameDelay = 4;
        loveGirlAnim = new Sprite("loveGirl", 5);
        loveGirlAnim.setSequence(LOVE_FRAMES);
        loveGirlAnim.frameDelay = 1;
        pathAnim = new Sprite("path", 5);
        pathAnim.frameDelay = 20;
        walkLeftAnim = new Sprite("roboGoLeft", 5);
        walkLeftAnim.setSequence(WALK_FRAMES);
        walkRightAnim = new Sprite("roboGoRight", 5);
        walkRightAnim.setSequence(WALK_FRAMES);
        walkUpAnim = new Sprite("roboGoUp", 5);
        walkUpAnim.setSequence(WALK_FRAMES);
        walkDownAnim = new Sprite("roboGoDown", 5);
        walkDownAnim.setSequence(WALK_FRAMES);
        pushLeftAnim = new Sprite("roboPushLeft", 8);
        pushRightAnim = new Sprite("roboPushRight", 8);
        pushUpAnim = new Sprite("roboPushUp", 8);
        pushDownAnim = new Sprite("roboPushDown", 4);
        pushDownAnim.setSequence(PUSH_FRAMES);
        idleAnim = new Sprite(walkDownAnim);
        idleAnim.animated = false;
        currentAnim = idleAnim;
    }

    public static void update()
    {
        // During a death only the countdown runs: it requests a redraw at 10 and reloads the
        // current level at 0.
        if(busyTicks != 0)
        {
            if(active)
                Game.playSound(Game.deathSound);

            busyTicks--;
            if(busyTicks == 0)
                Board.loadLevel(Board.currentLevel);

            if(busyTicks == 10)
                Board.needsRedraw = true;

            Board.state = Board.STATE_GAME;
            return;
        }
        // Later checks overwrite earlier ones, so with several keys at once RIGHT beats LEFT,
        // which beats DOWN, which beats UP.
        int dir = DIR_NONE;
        if(Game.gameAction == Canvas.UP || Game.keyCode == '2')
            dir = DIR_UP;
        if(Game.gameAction == Canvas.DOWN || Game.keyCode == '8')
            dir = DIR_DOWN;
        if(Game.gameAction == Canvas.LEFT || Game.keyCode == '4')
            dir = DIR_LEFT;
        if(Game.gameAction == Canvas.RIGHT || Game.keyCode == '6')
            dir = DIR_RIGHT;
        // The idle routine runs only when no key is pressed and no step is under way.
        if(dir == DIR_NONE && moveDir == DIR_NONE)
        {
            idleTimer++;
            if(idleTimer == 1 && currentAnim != idleAnim)
                currentAnim = idleAnim;
            if(idleTimer == 120)
            {
                // nextInt() % 6 lies in -5..5, so negating gives 0..5; for example -4 becomes
                // action 4.
                randomAction = (new Random()).nextInt() % 6;
                if(randomAction < 0)
                    randomAction = -randomAction;
                if(randomAction == 0)
                    currentAnim = thinkAnim;
                else
                if(randomAction == 1)
                    currentAnim = grimaceAnim;
                else
                if(randomAction == 2)
                    currentAnim = waveAnim;
                else
                if(randomAction == 3)
                    currentAnim = yawnAnim;
                else
                if(randomAction == 4)
                    loveGirlAnim.animated = true;
                else
                if(randomAction == 5)
                {
                    pathAnim.animated = true;
                    pathAnim.frameIndex = 0;
                }
            }
            // && binds before ||: think, grimace and wave end once their sequence returns to frame
            // 0 after tick 130, while actions 5 to 8 end at tick 251 and go back to idle.
            if(randomAction < 3 && idleTimer > 130 && currentAnim.frameIndex == 0 || randomAction >= 5 && idleTimer > 250)
            {
                currentAnim = idleAnim;
                idleTimer = 0;
            } else
            if(randomAction == 3 && idleTimer > 125 && currentAnim.frameIndex == 0)
            {
                randomAction = 6;
                sleepAnim.animated = true;
                sleepAnim.frameIndex = 0;
                currentAnim = sleepAnim;
                idleTimer = 120;
            } else
            if(randomAction == 6 && idleTimer > 125 && currentAnim.frameIndex == 0)
            {
                currentAnim.frameIndex = 2;
                currentAnim.animated = false;
                randomAction = 8;
                idleTimer = 120;
            } else
            if(randomAction == 4 && idleTimer == 185)
            {
                randomAction = 7;
                loveAnim.frameIndex = 0;
                loveAnim.animated = true;
            } else
            if(randomAction == 4 && idleTimer > 145 && loveGirlAnim.frameIndex == 0)
            {
                loveGirlAnim.frameIndex = 0;
                loveGirlAnim.animated = false;
            } else
            if(randomAction == 5 && idleTimer > 180 && pathAnim.frameIndex == 0)
            {
                pathAnim.frameIndex = pathAnim.frameCount - 1;
                pathAnim.animated = false;
            } else
            if(randomAction == 7 && idleTimer > 195 && loveAnim.frameIndex == 0)
            {
                loveAnim.animated = false;
                loveAnim.frameIndex = loveAnim.frameCount - 1;
            }
        }
        // A key press cancels idling and recentres the view before the move is tested.
        if(dir != DIR_NONE)
        {
            idleTimer = 0;
            Board.viewDirty = false;
            Board.followPlayer();
            // tryMove may accept a reversal mid-step; then gridCol/gridRow step back and
            // targetPixel is recomputed, so the robot turns around on the spot.
            if(tryMove(dir))
            {
                lastDir = dir;
                moveDir = dir;
                if(dir == DIR_NONE)
                    return;
                moveCount++;
                // Cells are 12 pixels wide: n * 8 + n * 4
                if(dir == DIR_LEFT)
                {
                    if(pushing)
                        currentAnim = pushLeftAnim;
                    else
                        currentAnim = walkLeftAnim;
                    gridCol--;
                    // Cell n starts at pixel n*12; for example column 3 gives 24 + 12 = 36.
                    targetPixel = ((gridCol << 3) + (gridCol << 2));
                } else
                if(dir == DIR_RIGHT)
                {
                    if(pushing)
                        currentAnim = pushRightAnim;
                    else
                        currentAnim = walkRightAnim;
                    gridCol++;
                    targetPixel = ((gridCol << 3) + (gridCol << 2));
                } else
                if(dir == DIR_UP)
                {
                    if(pushing)
                        currentAnim = pushUpAnim;
                    else
                        currentAnim = walkUpAnim;
                    gridRow--;
                    targetPixel = ((gridRow << 3) + (gridRow << 2));
                } else
                if(dir == DIR_DOWN)
                {
                    if(pushing)
                        currentAnim = pushDownAnim;
                    else
                        currentAnim = walkDownAnim;
                    gridRow++;
                    targetPixel = ((gridRow << 3) + (gridRow << 2));
                }
            }
        }
        // At 3 pixels per tick a cell takes 4 ticks; a reversal from x = 30 toward 24 arrives
        // after 27 and 24.
        if(moveDir != DIR_NONE)
        {
            boolean arrived = false;

            if(moveDir == DIR_LEFT)
            {
                robotX -= STEP_SPEED;
                // The <= and >= tests also stop a step that overshoots the target.
                if(robotX <= targetPixel)
                    arrived = true;
            } else if(moveDir == DIR_RIGHT)
            {
                robotX += STEP_SPEED;
                if(robotX >= targetPixel)
                    arrived = true;
            } else if(moveDir == DIR_UP)
            {
                robotY -= STEP_SPEED;
                if(robotY <= targetPixel)
                    arrived = true;
            } else if(moveDir == DIR_DOWN)
            {
                robotY += STEP_SPEED;
                if(robotY >= targetPixel)
                    arrived = true;
            }
            Board.viewDirty = false;
            Board.followPlayer();
            if(arrived)
            {
                targetPixel = 0;
                moveDir = DIR_NONE;
                // gridCol/gridRow now name the cell the tile sat in, and lastDir locates the cell
                // beyond it, which tryMove required to be type 0.
                if(pushing)
                {
                    pushing = false;
                    int col = gridCol;
                    int row = gridRow;
                    if(lastDir == DIR_LEFT)
                        col--;
                    else if(lastDir == DIR_RIGHT)
                        col++;
                    else if(lastDir == DIR_UP)
                        row--;
                    else
                    if(lastDir == DIR_DOWN)
                        row++;
                    // Swapping the two references moves the pushed tile ahead and puts the empty
                    // tile under the robot.
                    Tile pushed = Board.tiles[gridCol][gridRow];
                    Tile target = Board.tiles[col][row];
                    Board.tiles[gridCol][gridRow] = target;
                    Board.tiles[col][row] = pushed;
                    // Type 5 tiles are also listed in Board.emitters, so the matching entry, found
                    // by identity, gets the new column and row.
                    if(pushed.type == 5)
                    {
                        for(int i = Board.emitters.length - 1; i >= 0; i--)
                            if(Board.emitters[i] == pushed)
                            {
                                Board.emitterCol[i] = (short)col;
                                Board.emitterRow[i] = (short)row;
                                break;
                            }

                    }
                    target.setPos(gridCol, gridRow);
                    target.flags = 0;
                    pushed.setPos(col, row);
                    pushed.finishPush();
                    Board.needsRedraw = true;
                    return;

                } else
                {
                    // A plain step onto a tile with flag bit 2 requests a redraw and returns
                    // before the state is set below.
                    if((Board.tiles[gridCol][gridRow].flags & 2) != 0)
                    {
                        Board.needsRedraw = true;
                        return;
                    }
                }
            }
            // Reached only mid-step, since arrival has already cleared moveDir.
            if(moveDir != DIR_NONE)
                Board.state = Board.STATE_GAME;
        }
    }

    /**
     * Decides whether a step in dir is allowed; for pushes it also sets moveDir, starts the tile's
     * push and sets pushing. The current animation is set to the push sprite for dir even when the
     * step is refused; update replaces it for plain walks.
     */
    public static boolean tryMove(int dir)
    {
        // No steps are allowed during a death or while a push is under way, so a push can't be
        // reversed.
        if(busyTicks != 0)
            return false;
        if(pushing)
            return false;
        // While walking, only the opposite direction is accepted; standing still, any direction
        // passes.
        if(dir != oppositeDir[moveDir] && moveDir != DIR_NONE)
            return false;
        int col = gridCol;
        int row = gridRow;
        if(dir == DIR_LEFT)
        {
            col--;
            currentAnim = pushLeftAnim;
        } else
        if(dir == DIR_RIGHT)
        {
            col++;
            currentAnim = pushRightAnim;
        } else
        if(dir == DIR_UP)
        {
            row--;
            currentAnim = pushUpAnim;
        } else
        if(dir == DIR_DOWN)
        {
            row++;
            currentAnim = pushDownAnim;
        } else
        {
            return false;
        }
        if(col < 0 || row < 0 || col >= Board.mapWidth || row >= Board.mapHeight)
            return false;
        Tile target = Board.tiles[col][row];
        int targetType = target.type;
        // Type 0 is empty: the step is accepted and update changes the grid cell.
        if(targetType == 0)
        {
            Game.playSound(Game.stepSound);
            return true;
        }
        // Types 2, 4, 5 and 6 are pushable, but only into an empty cell inside the map.
        if(targetType == 2 || targetType == 4 || targetType == 5 || targetType == 6)
        {
            // Cell behind the pushed tile
            int behindCol = (col + col) - gridCol;
            int behindRow = (row + row) - gridRow;
            if((behindCol < 0 || behindRow < 0 || behindCol >= Board.mapWidth || behindRow >= Board.mapHeight) || Board.tiles[behindCol][behindRow].type != 0)
                return false;
            // Type 5 tiles, and type 4 tiles with flag bit 2, request a redraw.
            if(targetType == 5 || targetType == 4 && (target.flags & 2) != 0)
                Board.needsRedraw = true;
            moveDir = dir;
            Board.tiles[col][row].startPush();
            pushing = true;
            if(targetType == 2)
                Game.playSound(Game.pushSound);
            else
                Game.playSound(Game.slideSound);
            return true;
        }
        // Type 3 runs Board.runLoop but still refuses the step; any other type just blocks.
        if(targetType == 3)
            Board.runLoop();
        return false;
    }

    public static void draw()
    {
        // While dying, the animation is halted at frame 8, the last of deathAnim's nine frames.
        if(busyTicks > 0)
        {

            if(currentAnim.frameIndex == 8)
                currentAnim.animated = false;
        } else
        if(idleTimer > 120 && randomAction >= 4 && randomAction != 6)
        {
            // The clip reveals the cloud in stages: a 4x4 corner for ticks 121 to 126, then 9x8
            // for ticks 127 to 133; from tick 134 no clip is set here.
            if(idleTimer < 127)
                Game.graphics.setClip(robotX - 4, robotY - 4, 4, 4);
            else
            if(idleTimer < 134)
                Game.graphics.setClip(robotX - 9, robotY - 8, 9, 8);
            cloudAnim.draw(robotX - cloudAnim.width, robotY - cloudAnim.frameHeight);
            // The cloud's content appears from tick 141, offset inside the cloud by a few pixels
            // per picture.
            if(idleTimer >= 141)
                if(randomAction == 4)
                    loveGirlAnim.draw((robotX - cloudAnim.width) + 4, (robotY - cloudAnim.frameHeight) + 5);
                else
                if(randomAction == 5)
                    pathAnim.draw((robotX - cloudAnim.width) + 6, (robotY - cloudAnim.frameHeight) + 6);
                else
                if(randomAction == 7)
                    loveAnim.draw((robotX - cloudAnim.width) + 5, (robotY - cloudAnim.frameHeight) + 5);
                else
                if(randomAction == 8)
                    zzzAnim.draw((robotX - cloudAnim.width) + 9, (robotY - cloudAnim.frameHeight) + 4);
        }

        // The sprite is centred horizontally in the 12-pixel cell and bottom-aligned; for example
        // a 10-pixel-wide sprite is drawn 1 pixel right of robotX.
        int x = robotX + ((Board.CELL_SIZE - currentAnim.width) >> 1);
        int y = (robotY + Board.CELL_SIZE) - currentAnim.frameHeight;
        if(currentAnim == waveAnim)
            x++;
        currentAnim.draw(x, y);
    }

    /**
     * Starts the death sequence once; calls made while a countdown is running are ignored.
     */
    public static void die()
    {
        if(busyTicks != 0)
        {
            return;
        } else
        {
            active = true;
            Game.playSound(Game.deathSound);
            // The countdown covers the whole death animation plus 20 ticks; nine frames at delay 2
            // give 38 ticks.
            busyTicks = deathAnim.frameCount * deathAnim.frameDelay + 20;
            currentAnim = deathAnim;
            currentAnim.frameIndex = 0;
            currentAnim.cycles = 0;
            currentAnim.animated = true;
            moveDir = DIR_NONE;
            pushing = false;
            // With -1 as the game action, no Canvas direction constant matches on later ticks.
            Game.gameAction = -1;
            Board.state = Board.STATE_GAME;
            return;
        }
    }

    /**
     * Direction codes index oppositeDir; DIR_NONE means standing still.
     */
    public static final int DIR_NONE = 0;
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_UP = 3;
    public static final int DIR_DOWN = 4;
}
