/*
 * Holds the whole level as static state and runs the laser-and-mirror play field: loadLevel
 * unpacks a level stream into the tiles grid and the parallel emitter arrays, update advances one
 * game tick, and render draws whichever screen state selects. Emitter beams are rebuilt by
 * castBeams, which traces each one cell by cell through traceBeam and chains its segments as
 * MoverSprites. Map cells are drawn into the off-screen tileImage by redrawDirty, which
 * followPlayer triggers after moving the camera. initGame must run before any level loads, because
 * the view sizes it computes are used to pad maps and size the buffer. runLoop shows the
 * level-complete screen and then loads the next level.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {

    /**
     * Side of one map cell in pixels; a grid coordinate times this gives a pixel position, so
     * column 5 starts at x = 60.
     */
    public static final int CELL_SIZE = 12;
    /**
     * Distance between neighbouring cells in both the map and tileImage; it equals CELL_SIZE, so
     * cells have no gaps.
     */
    public static final int CELL_STEP = CELL_SIZE;
    
    /**
     * Screen modes kept in state; render draws a different screen for each one, and update and
     * castBeams set it back to STATE_GAME.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_GAME = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_PAUSE = 3;
    public static final int STATE_TIMER = 4;
    public static final int STATE_LOADING = 5;
    public static final int STATE_WIN = 6;

    /**
     * Off-screen buffer of map cells, one cell larger than the view on each axis, so a view origin
     * that falls between cells never shows an undrawn edge.
     */
    public static Image tileImage;
    
    static int pendingMoves;
    
    static int lastFrameTime;
    
    /**
     * Tile origin that tileImage was last drawn for; loadLevel sets -1 so redrawDirty knows the
     * buffer holds nothing worth reusing.
     */
    static int lastViewTileX;
    static int lastViewTileY;

    /**
     * Indexed tiles[x][y], column first, with mapWidth columns of mapHeight cells each.
     */
    public static Tile[][] tiles;
    /**
     * Emitter tiles in the order loadLevel finds them; emitterCol, emitterRow, beamPhase,
     * beamPhaseStep and beams share the same index for each emitter.
     */
    public static Tile[] emitters;
    public static short[] emitterCol;
    public static short[] emitterRow;
    /**
     * Colour phase in the range 0 to 254, used as the red channel of the beam, with 255 minus it
     * as the blue channel.
     */
    public static int[] beamPhase;
    public static int[] beamPhaseStep;
    public static int mapWidth;
    public static int mapHeight;
    
    /**
     * Half the screen size in pixels; followPlayer subtracts it from the robot position to centre
     * the camera.
     */
    static int halfViewX;
    static int halfViewY;
    /**
     * Whole cells that fit on screen plus one; for a 176-pixel-wide screen this is 176 / 12 + 1 =
     * 15.
     */
    static int viewTilesX;
    static int viewTilesY;

    /**
     * Set after manual scrolling; while true, followPlayer no longer pulls the camera back toward
     * the robot.
     */
    public static boolean viewDirty;

    public static int currentLevel = 1;
    
    /**
     * Set by traceBeam when a beam enters another emitter travelling against that emitter's
     * facing; castBeams resets it before each beam.
     */
    public static boolean emittersFacing = false;
    
    /**
     * Requests a call to castBeams at the end of the next update after a tile has changed type.
     */
    public static boolean needsRedraw = true;

    /**
     * Time in milliseconds when the level became playable; zero means the completion screen has
     * already used it.
     */
    public static long levelStartTime;

    public static long lastElapsed;

    public static Sprite clockSprite;
    public static Sprite statusSprite;
    
    public static byte state = STATE_GAME;

    /**
     * Head of a doubly linked list of tiles with running countdowns; update ticks each node and
     * unlinks it when its timer reaches zero.
     */
    static MoveNode moveHead;
    
    /**
     * viewTileX and viewTileY give the map cell at the top-left of tileImage, and viewPixelX and
     * viewPixelY give the same corner in map pixels; followPlayer keeps the two pairs equal up to
     * a factor of CELL_STEP.
     */
    public static int viewTileX;
    public static int viewTileY;
    public static int viewPixelX;
    public static int viewPixelY;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    
    /**
     * Wall piece for each 4-bit neighbour mask built in loadLevel (left 1, up 2, right 4, down 8);
     * an entry of 1 is later swapped for a random value from 1 to 3.
     */
    public static final int[] WALL_PIECES = {
        1, 17, 19, 14, 16, 1, 7, 11,
        18, 10, 6, 12, 5, 9, 8, 13
    };

    /**
     * Head segment of each emitter's beam, or null when that emitter currently casts nothing.
     */
    public static MoverSprite[] beams = null;
    /**
     * Last segment of the beam being traced; traceBeam extends it and appends mirror segments
     * after it.
     */
    public static MoverSprite currentBeam;

    public static int frameCounter;
    public static int frameDelay;

    /**
     * Loads sprites and derives the view geometry from the screen size. It must run before
     * loadLevel, which pads maps to viewTilesX by viewTilesY.
     */
    public static void initGame() {
        Player.initAnimations();
        Tile.loadSprites();
        clockSprite = new Sprite("clock", 3);
        statusSprite = new Sprite(Player.spriteName);
        viewTilesX = Game.screenWidth / CELL_STEP + 1;
        viewTilesY = Game.screenHeight / CELL_STEP + 1;
        halfViewX = Game.screenWidth >> 1;
        halfViewY = Game.screenHeight >> 1;
        // Example: a 176 by 208 screen gives 15 by 18 view cells and a buffer of 16 * 12 by 19 *
        // 12 = 192 by 228 pixels.
        tileImage = Image.createImage((viewTilesX + 1) * CELL_STEP, (viewTilesY + 1) * CELL_STEP);
    }

    /**
     * Runs one game tick: manual scrolling, countdown tiles, beam colour cycling, player logic,
     * and then beam recasting if a tile changed during the tick.
     */
    public static void update() {
        boolean scrolledView = false;
        
        // Keys 1, 3, 7 and 9 scroll diagonally by 4 pixels: 1 and 3 move up, 1 and 7 move left, 7
        // and 9 move down, and 3 and 9 move right.
        if ((Game.keyCode == Canvas.KEY_NUM1 || Game.keyCode == Canvas.KEY_NUM3) && Game.cameraY > 0) {
            Game.cameraY -= 4;
            if (Game.cameraY < 0) {
                Game.cameraY = 0;
            }
            scrolledView = true;
        }
        
        if ((Game.keyCode == Canvas.KEY_NUM1 || Game.keyCode == Canvas.KEY_NUM7) && Game.cameraX > 0) {
            Game.cameraX -= 4;
            if (Game.cameraX < 0) {
                Game.cameraX = 0;
            }
            scrolledView = true;
        }
        
        // (mapHeight << 3) + (mapHeight << 2) is mapHeight * 12, the map height in pixels; with 20
        // rows and a 208-pixel screen, cameraY stops at 240 - 208 - 1 = 31.
        if ((Game.keyCode == Canvas.KEY_NUM7 || Game.keyCode == Canvas.KEY_NUM9) 
                && Game.cameraY + Game.screenHeight < (mapHeight << 3) + (mapHeight << 2) - 1) {
            Game.cameraY += 4;
            if (Game.cameraY + Game.screenHeight >= (mapHeight << 3) + (mapHeight << 2)) {
                Game.cameraY = (mapHeight << 3) + (mapHeight << 2) - Game.screenHeight - 1;
            }
            scrolledView = true;
        }
        
        if ((Game.keyCode == Canvas.KEY_NUM3 || Game.keyCode == Canvas.KEY_NUM9) 
                && Game.cameraX + Game.screenWidth < (mapWidth << 3) + (mapWidth << 2) - 1) {
            Game.cameraX += 4;
            if (Game.cameraX + Game.screenWidth >= (mapWidth << 3) + (mapWidth << 2)) {
                Game.cameraX = (mapWidth << 3) + (mapWidth << 2) - Game.screenWidth - 1;
            }
            scrolledView = true;
        }
        
        // Marking the view dirty stops followPlayer from snapping back to the robot, while it
        // still realigns and redraws the tile buffer for the new camera.
        if (scrolledView) {
            viewDirty = true;
            followPlayer();
        }
        
        MoveNode node = moveHead;
        
        // Nodes are unlinked during the loop; this still works because an unlinked node keeps its
        // own next pointer, which the loop reads after the body.
        for (; node != null; node = node.next) {
            Tile tile = node.tile;
            
            if (node.timer != 0) {
                node.timer--;
                
                // A vanishing cell plays its sound while more than 5 ticks remain and loses its
                // sprite on the final tick.
                if (tile.type == 0) {
                    if (node.timer == 0) {
                        tile.sprite = null;
                    } else if (node.timer > 5) {
                        Game.playSound(Game.vanishSound);
                    }
                }
                
                // An emitter that is counting down toggles flag bit 8 every tick to blink. When it
                // finishes, it clears bits 4 and 8, becomes an empty cell and notifies its tile,
                // and the beams are recast.
                if (tile.type == 5) {
                    tile.flags ^= 8;
                    
                    if (node.timer > 10) {
                        Game.playSound(Game.blinkSound);
                    } else if (node.timer == 0) {
                        node.tile.flags &= ~0xc;
                        tile.type = 0;
                        tile.trigger(node.tileX, node.tileY);
                        needsRedraw = true;
                    }
                }
                
                // When its timer runs out, a type 6 cell wakes its four orthogonal neighbours,
                // becomes an empty cell, and requests a beam recast.
                if (node.timer == 0 && tile.type == 6) {
                    int destX = node.tileX;
                    int destY = node.tileY;
                    
                    Tile.wake(destX - 1, destY);
                    Tile.wake(destX + 1, destY);
                    Tile.wake(destX, destY - 1);
                    Tile.wake(destX, destY + 1);
                    
                    node.tile.flags &= ~0xc;
                    tile.type = 0;
                    tile.trigger(destX, destY);
                    needsRedraw = true;
                }
            }
            
            // Any node whose timer is zero, including one that arrived at zero, is cleared of
            // flags 4 and 8 and spliced out, moving moveHead forward when it was first.
            if (node.timer == 0) {
                node.tile.flags &= ~0xc;
                
                if (node.next != null) {
                    node.next.prev = node.prev;
                }
                
                if (node.prev != null) {
                    node.prev.next = node.next;
                }
                
                if (node == moveHead) {
                    moveHead = node.next;
                }
            }
        }
        
        int idx = emitters.length;
        
        // bounce each beam's colour phase between 0 and 255
        while (idx != 0) {
            idx--;
            int phaseVal = beamPhase[idx] + beamPhaseStep[idx];
            
            // Values outside the open range reverse the step without being stored; phase 253 with
            // step 3 gives 256, so the step becomes -3 and the next tick gives 250.
            if (phaseVal > 0 && phaseVal < 255) {
                beamPhase[idx] = phaseVal;
            } else {
                beamPhaseStep[idx] = -beamPhaseStep[idx];
            }
        }
        
        Player.update();
        
        // Recasting only when needed keeps beam tracing off most ticks; loadLevel and update are
        // where the beams are rebuilt.
        if (needsRedraw) {
            castBeams();
        }
        
        // Restores the game screen in case anything during the tick changed state.
        state = STATE_GAME;
    }

    /**
     * Moves the camera so the robot stays at least 40 pixels from each screen edge, then shifts
     * the buffer origin in whole cells until it lies within one cell of the camera, and redraws
     * the buffer.
     */
    public static void followPlayer() {
        if (!viewDirty) {
            // When the robot enters the 40-pixel margin, the camera re-centres on it fully instead
            // of following it pixel by pixel.
            if (Player.robotX - Game.cameraX < 40 
                    || Player.robotX + 40 > Game.cameraX + Game.screenWidth) {
                Game.cameraX = Player.robotX - halfViewX;
            }
            
            if (Player.robotY - Game.cameraY < 40 
                    || Player.robotY + 40 > Game.cameraY + Game.screenHeight) {
                Game.cameraY = Player.robotY - halfViewY;
            }
            
            if (Game.cameraX < 0) {
                Game.cameraX = 0;
            }
            
            if (Game.cameraY < 0) {
                Game.cameraY = 0;
            }
            
            // Clamping to mapPixelWidth and mapPixelHeight works because loadLevel pads every map
            // to at least the view size, so these limits never fall below zero.
            if (Game.cameraX + Game.screenWidth > mapPixelWidth) {
                Game.cameraX = mapPixelWidth - Game.screenWidth;
            }
            
            if (Game.cameraY + Game.screenHeight > mapPixelHeight) {
                Game.cameraY = mapPixelHeight - Game.screenHeight;
            }
        }
        
        // Each step moves viewPixelX by CELL_STEP and viewTileX by one together, keeping
        // viewPixelX == viewTileX * 12; camera 30 from origin 0 ends at viewTileX 2, pixel 24.
        while (Game.cameraX < viewPixelX) {
            viewPixelX -= CELL_STEP;
            viewTileX--;
        }
        
        while (Game.cameraX > viewPixelX + CELL_STEP) {
            viewPixelX += CELL_STEP;
            viewTileX++;
        }
        
        while (Game.cameraY < viewPixelY) {
            viewPixelY -= CELL_STEP;
            viewTileY--;
        }
        
        while (Game.cameraY > viewPixelY + CELL_STEP) {
            viewPixelY += CELL_STEP;
            viewTileY++;
        }
        
        redrawDirty();
    }

    /**
     * Repaints tileImage for a new tile origin. A cell is skipped when the cell that was
     * previously drawn at the same buffer position already shows what this cell would show, which
     * saves redrawing while scrolling.
     */
    public static void redrawDirty() {
        // An unchanged origin means the buffer is already correct, so no drawing happens.
        if (viewTileX == lastViewTileX && viewTileY == lastViewTileY) {
            return;
        }
        
        boolean reusePrevious = true;
        
        // A -1 origin, set by loadLevel, marks the buffer contents as unrelated to the map, so
        // every cell must be drawn.
        if (lastViewTileX < 0 || lastViewTileY < 0) {
            reusePrevious = false;
        }
        
        Graphics g = tileImage.getGraphics();
        // After a shift, the buffer cell that now shows map cell x last showed x + deltaX; moving
        // from origin 5 to 6 gives deltaX -1, so cell 10 reuses what cell 9 drew.
        int deltaX = lastViewTileX - viewTileX;
        int deltaY = lastViewTileY - viewTileY;
        
        lastViewTileX = viewTileX;
        lastViewTileY = viewTileY;
        
        Tile[] col = null;
        Tile tile = null;
        Sprite sprite = null;
        int flags;
        int drawX = 0;
        int drawY = 0;
        
        // The drawn area is capped at the map edge, so a view near the right or bottom border
        // leaves the last buffer columns or rows untouched.
        int tilesX = lastViewTileX + viewTilesX + 1;
        if (tilesX > mapWidth) tilesX = mapWidth;
        int tilesY = lastViewTileY + viewTilesY + 1;
        if (tilesY > mapHeight) tilesY = mapHeight;
        
        for (int x = lastViewTileX; x < tilesX; x++) {
            drawY = 0;
            col = tiles[x];
            
            for (int y = lastViewTileY; y < tilesY; y++) {
                tile = col[y];
                sprite = tile.sprite;
                flags = tile.flags;
                
                // Only walls (types 1 and 3) keep their flags as the piece index; every other cell
                // draws Tile.sprites[0].
                if (tile.type != 1 && tile.type != 3) {
                    flags = 0;
                }
                
                boolean shouldDraw = true;
                
                // skip cells whose previous content already matches what would be drawn
                if (reusePrevious) {
                    int srcX = deltaX + x;
                    int srcY = deltaY + y;
                    
                    if (srcX >= 0 && srcY >= 0 && srcX < mapWidth && srcY < mapHeight) {
                        Tile srcTile = tiles[srcX][srcY];
                        int srcFlags = srcTile.flags;
                        
                        if (srcTile.type != 1 && srcTile.type != 3) {
                            srcFlags = 0;
                        }
                        
                        // Reuse needs equal piece indexes. Cells of type 2 also need the same
                        // sprite on both sides, and a type 2 cell never reuses a cell of another
                        // type.
                        if (flags == srcFlags && (tile.type != 2 
                                && srcTile.type != 2 
                                || tile.type == 2 
                                && srcTile.sprite == sprite)) {
                            shouldDraw = false;
                        }
                    }
                }
                
                if (shouldDraw) {
                    Tile.sprites[flags].draw(g, drawX, drawY);
                    tile.clearDirty();
                }
                
                drawY += CELL_STEP;
            }
            
            drawX += CELL_STEP;
        }
    }

    /**
     * Draws the screen selected by state. In the game state, the map is drawn in map coordinates
     * by translating the graphics by the camera, and the translation is reset afterwards.
     */
    public static void render() {
        if (state == STATE_GAME) {
            Game.graphics.translate(-Game.cameraX, -Game.cameraY);
            // The buffer is placed at its map pixel origin, so the translation shifts it into
            // screen position.
            Game.graphics.drawImage(tileImage, viewPixelX, viewPixelY, Graphics.TOP | Graphics.LEFT);
            
            int tilesX = lastViewTileX + viewTilesX + 1;
            if (tilesX > mapWidth) tilesX = mapWidth;
            int tilesY = lastViewTileY + viewTilesY + 1;
            if (tilesY > mapHeight) tilesY = mapHeight;
            
            Tile[] col = null;
            Tile tile = null;
            
            // Sprites of individual tiles are drawn over the buffer, but only for cells inside the
            // buffered view.
            for (int x = lastViewTileX; x < tilesX; x++) {
                col = tiles[x];
                for (int y = lastViewTileY; y < tilesY; y++) {
                    tile = col[y];
                    if (tile.sprite != null) {
                        tile.render();
                    }
                }
            }
            
            int idx = emitters.length;
            while (idx != 0) {
                idx--;
                if (beams[idx] != null) {
                    // The colour moves from blue (phase 0) to red (phase 254) with green fixed at
                    // 89, so each beam pulses as update bounces its phase.
                    Game.graphics.setColor(beamPhase[idx], 89, 255 - beamPhase[idx]);
                    beams[idx].draw();
                }
            }
            
            Player.draw();
            // Undoes whatever total translation is in effect, including any the player drawing
            // added, so the next frame starts at the origin.
            Game.graphics.translate(-Game.graphics.getTranslateX(), -Game.graphics.getTranslateY());
            
        } else if (state == STATE_TIMER) {
            // Level-complete screen. Its text is drawn once, on the first repaint while
            // levelStartTime is set; later repaints in runLoop only redraw the sprites and the
            // blinking prompt over it.
            int clockOffsetX = (Game.screenWidth >> 1) - 28;
            
            if (levelStartTime != 0) {
                long elapsed = System.currentTimeMillis() - levelStartTime;
                // recordTime receives the elapsed time and level and reports whether it became the
                // new best, which chooses between the record banner and the stored best time.
                boolean isNewRecord = LevelData.recordTime(elapsed, currentLevel);
                
                StringBuffer timeStr = new StringBuffer();
                timeStr.append(Game.timeLabel);
                timeStr.append(' ');
                
                // Splits milliseconds into minutes and leftover seconds; 125000 ms gives 2 minutes
                // and 5 seconds.
                int mins = (int)(elapsed / 60000);
                int secs = (int)(elapsed % 60000 / 1000);
                
                if (mins < 10) {
                    timeStr.append('0');
                }
                timeStr.append(Integer.toString(mins));
                timeStr.append(':');
                
                if (secs < 10) {
                    timeStr.append('0');
                }
                timeStr.append(Integer.toString(secs));
                
                Game.graphics.setColor(0xFFFFFF);
                Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
                
                Game.graphics.setColor(0);
                // currentLevel counts from zero, so the heading shows it plus one.
                Game.graphics.drawString(Game.levelLabel + " " + (currentLevel + 1) + " " + Game.completeLabel, 
                        Game.screenWidth >> 1, 30, Graphics.HCENTER | Graphics.TOP);
                
                if (mins > 0) {
                    Game.graphics.drawString(mins + " " + Game.minutesLabel + " " + secs + " " + Game.secondsLabel, 
                            clockOffsetX + 16, 50, Graphics.LEFT | Graphics.TOP);
                } else {
                    Game.graphics.drawString(secs + " " + Game.secondsLabel, 
                            clockOffsetX + 16, 50, Graphics.LEFT | Graphics.TOP);
                }
                
                Game.graphics.drawString(Player.moveCount + " " + Game.movesLabel, 
                        clockOffsetX + 16, 75, Graphics.LEFT | Graphics.TOP);
                
                // Clearing the start time means the record is checked and stored only once per
                // completion, however many times runLoop repaints.
                levelStartTime = 0;
                
                if (isNewRecord) {
                    Game.graphics.setColor(0xFF0000);
                    Game.graphics.drawString(Game.newRecordLabel, Game.screenWidth >> 1, 100, 
                            Graphics.HCENTER | Graphics.TOP);
                    Game.graphics.setColor(0);
                } else {
                    // Formatted like the elapsed time, as zero-padded mm:ss; a best time of 65000
                    // ms gives 01:05.
                    long bestTime = LevelData.bestTimes[currentLevel];
                    StringBuffer bestStr = new StringBuffer();
                    bestStr.append(Game.timeLabel);
                    bestStr.append(' ');
                    
                    int bestMins = (int)(bestTime / 60000);
                    int bestSecs = (int)(bestTime % 60000 / 1000);
                    
                    if (bestMins < 10) {
                        bestStr.append('0');
                    }
                    bestStr.append(Integer.toString(bestMins));
                    bestStr.append(':');
                    
                    if (bestSecs < 10) {
                        bestStr.append('0');
                    }
                    bestStr.append(Integer.toString(bestSecs));
                    
                    Game.graphics.drawString(bestStr.toString(), Game.screenWidth >> 1, 100, 
                            Graphics.HCENTER | Graphics.TOP);
                }
            }
            
            clockSprite.draw(clockOffsetX, 47);
            statusSprite.draw(clockOffsetX, 72);
            
            // The prompt is drawn black on clock frame 0 and white on frame 1, where white over
            // the white background erases it, so it blinks with the clock.
            if (clockSprite.frameIndex == 0) {
                Game.graphics.setColor(0);
                Game.graphics.drawString(Game.pressKeyLabel, Game.screenWidth >> 1, Game.screenHeight - 1, 
                        Graphics.HCENTER | Graphics.BOTTOM);
            } else if (clockSprite.frameIndex == 1) {
                Game.graphics.setColor(0xFFFFFF);
                Game.graphics.drawString(Game.pressKeyLabel, Game.screenWidth >> 1, Game.screenHeight - 1, 
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
            
        } else if (state == STATE_LOADING) {
            Game.graphics.setColor(0xFFFFFF);
            Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Game.graphics.setColor(0);
            Game.graphics.drawString(Game.loadingLabel, Game.screenWidth >> 1, Game.screenHeight >> 1, 
                    Graphics.HCENTER | Graphics.TOP);
                    
        } else if (state == STATE_WIN) {
            Game.graphics.setColor(0xFFFFFF);
            Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            Sprite winSprite = new Sprite("win");
            // Shift binds more weakly than minus, so this is (screenWidth - width) / 2, which
            // centres the sprite.
            winSprite.draw(Game.screenWidth - winSprite.width >> 1, Game.screenHeight - winSprite.frameHeight >> 1);
            System.gc();
        }
    }

    /**
     * Called once a level is finished: it keeps repainting the completion screen about every 100
     * ms until a key arrives, then loads the next level.
     */
    public static void runLoop() {
        Game.playSound(Game.levelDoneSound);
        Game.keyCode = -1;
        
        while (Game.keyCode == -1) {
            state = STATE_TIMER;
            Game.canvas.repaint();
            Game.canvas.serviceRepaints();
            
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
        
        loadLevel(currentLevel + 1);
        Game.keyCode = -1;
    }

    /**
     * Drops the previous level's arrays before allocating, then either shows the win screen when
     * the pack has no further level, or reads and builds the next map and makes it playable.
     */
    public static void loadLevel(int level) {
        tiles = null;
        emitters = null;
        emitterRow = null;
        emitterCol = null;
        beamPhaseStep = null;
        beamPhase = null;
        beams = null;
        moveHead = null;
        
        System.gc();
        
        // Levels count from zero, so reaching the pack's level count means the last level was
        // completed.
        if (level == LevelData.levelCounts[LevelData.selectedPack]) {
            Game.keyCode = -1;
            Game.playSound(Game.transitionSound);
            state = STATE_WIN;
            Game.canvas.repaint();
            Game.canvas.serviceRepaints();
            
            // Spins until the key handler sets keyCode, then hands control to the main menu.
            while (Game.keyCode == -1) {
            }
            
            Game.menuSelection = 0;
            Game.menuActive = true;
            Game.screenMode = STATE_MENU;
            Game.currentMenu = Game.mainMenu;
            Game.keyCode = -1;
            
        } else {
            // The loading screen is painted right away with serviceRepaints, so it stays visible
            // while the stream is parsed.
            state = STATE_LOADING;
            Game.canvas.repaint();
            Game.canvas.serviceRepaints();
            Game.playSound(Game.transitionSound);
            state = STATE_LOADING;
            
            int emitterCount = 0;
            System.gc();
            InputStream inputStream = null;
            
            try {
                inputStream = LevelData.openLevel(level);
                
                if (inputStream != null) {
                    // The stream starts with a width byte, a height byte and a tileset byte,
                    // followed by nibble-packed cells in column order.
                    mapWidth = inputStream.read();
                    mapHeight = inputStream.read();
                    int tilesetIndex = inputStream.read();
                    Tile.setTileset(tilesetIndex);
                    
                    int offsetX = 0;
                    int offsetY = 0;
                    int originalWidth = mapWidth;
                    int originalHeight = mapHeight;
                    
                    // maps smaller than the screen are padded and centred
                    if (mapWidth < viewTilesX) {
                        mapWidth = viewTilesX;
                        // Example: a 10-column map on a 15-column view becomes 15 wide with
                        // offsetX = 5 >> 1 = 2, so the stored cells fill columns 2 to 11.
                        offsetX = mapWidth - originalWidth >> 1;
                    }
                    
                    if (mapHeight < viewTilesY) {
                        mapHeight = viewTilesY;
                        offsetY = mapHeight - originalHeight >> 1;
                    }
                    
                    tiles = new Tile[mapWidth][mapHeight];
                    mapPixelWidth = mapWidth * CELL_SIZE;
                    mapPixelHeight = mapHeight * CELL_SIZE;
                    
                    int nibbleBuffer = 0;
                    boolean useHighNibble = false;
                    
                    for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight; y++) {
                            // Cells outside the stored area are padding and are created as type 0
                            // without reading from the stream.
                            if (x >= offsetX && y >= offsetY && x < offsetX + originalWidth && y < offsetY + originalHeight) {
                                int tileValue = 0;
                                
                                // two cells are packed per byte, high nibble first
                                if (!useHighNibble) {
                                    nibbleBuffer = inputStream.read();
                                    // At end of stream read() returns -1, which this turns into
                                    // 255, so both nibbles read as 15.
                                    if (nibbleBuffer < 0) {
                                        nibbleBuffer += 256;
                                    }
                                    tileValue = (nibbleBuffer & 0xF0) >> 4;
                                    useHighNibble = true;
                                } else {
                                    tileValue = nibbleBuffer & 0x0F;
                                    useHighNibble = false;
                                }
                                
                                // cell value 11 marks the player's start position
                                if (tileValue == 11) {
                                    Player.gridCol = x;
                                    Player.gridRow = y;
                                    Player.robotX = x * CELL_SIZE;
                                    Player.robotY = y * CELL_SIZE;
                                    // The start cell is stored as an empty cell, so the player
                                    // stands on open ground.
                                    tileValue = 0;
                                }
                                
                                tiles[x][y] = new Tile((byte)tileValue, x, y);
                                
                                if (tiles[x][y].type == 5) {
                                    emitterCount++;
                                }
                            } else {
                                tiles[x][y] = new Tile((byte)0, x, y);
                            }
                        }
                    }
                    
                    inputStream.close();
                }
                
            } catch (Exception ex) {
            }
            
            // The arrays are sized from the count even when reading failed, so a failed load
            // leaves zero emitters rather than null arrays.
            emitters = new Tile[emitterCount];
            emitterCol = new short[emitterCount];
            emitterRow = new short[emitterCount];
            beamPhase = new int[emitterCount];
            beamPhaseStep = new int[emitterCount];
            beams = new MoverSprite[emitterCount];
            
            int index = 0;
            Random random = new Random();
            // The fixed seed makes wall variants come out the same every time a level loads, while
            // emitter phases use an unseeded generator.
            Random wallRandom = new Random(1456017315L);
            
            for (int x = mapWidth; x != 0; ) {
                x--;
                Tile[] col = tiles[x];
                
                for (int y = mapHeight; y != 0; ) {
                    y--;
                    Tile tile = col[y];
                    
                    if (tile.type == 5) {
                        emitters[index] = tile;
                        // Gives each emitter a start phase from 0 to 254 and a step from 1 to 5,
                        // so beams pulse out of step with each other.
                        int phase = random.nextInt() % 255;
                        if (phase < 0) phase = -phase;
                        beamPhase[index] = phase;
                        int speed = random.nextInt() % 5;
                        if (speed < 0) speed = -speed;
                        speed++;
                        beamPhaseStep[index] = speed;
                        emitterCol[index] = (short)x;
                        emitterRow[index] = (short)y;
                        index++;
                    } else if (tile.type == 1) {
                        int left = isWall(x - 1, y);
                        int up = isWall(x, y - 1);
                        int right = isWall(x + 1, y);
                        int down = isWall(x, y + 1);
                        
                        // pick the wall piece from its four neighbours
                        int wallType = WALL_PIECES[(left << 0) + (up << 1) + (right << 2) + (down << 3)];
                        
                        if (wallType == 1) {
                            wallType = wallRandom.nextInt() % 3;
                            if (wallType < 0) wallType = -wallType;
                            wallType++;
                        }
                        
                        // Walls store their piece in flags, which redrawDirty uses as the index
                        // into Tile.sprites.
                        tile.flags = (byte)wallType;
                    }
                }
            }
            
            currentLevel = level;
            // The -1 origin and zeroed view force followPlayer's redrawDirty to repaint the entire
            // buffer for the new map.
            lastViewTileY = -1;
            lastViewTileX = -1;
            viewTileX = 0;
            viewTileY = 0;
            viewPixelX = 0;
            viewPixelY = 0;
            
            // With viewDirty false, this centres the camera on the start cell found while parsing.
            followPlayer();
            
            Player.moveDir = Player.DIR_NONE;
            Player.idleTimer = 0;
            Player.homeX = Player.homeY;
            Player.moveFrame = 0;
            Player.moveCount = 0;
            
            // Beams are traced once before play, so lit cells and beam sprites exist for the first
            // frame.
            castBeams();
            
            state = STATE_GAME;
            Game.keyCode = -1;
            System.gc();
            // The clock starts only after all loading work, so load time is not part of the level
            // time.
            levelStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns 1 for an in-bounds wall of type 1 or 3 and 0 otherwise, so cells beyond the map edge
     * count as open when picking wall pieces.
     */
    public static int isWall(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 0;
        } else if (tiles[x][y].type == 1 || tiles[x][y].type == 3) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Builds a beam segment starting half a cell past the centre of the cell at x, y in the
     * direction of travel, which is the cell edge; x = 24, y = 36 heading right gives a start of
     * 36, 42.
     */
    public static MoverSprite createBeam(int x, int y, int dirX, int dirY, int diagonal) {
        MoverSprite sprite = new MoverSprite(x + CELL_SIZE / 2 + dirX * (CELL_SIZE / 2), 
                                             y + CELL_SIZE / 2 + dirY * (CELL_SIZE / 2));
        
        // For mirror segments (diagonal 0 or 1), some directions move the start back by 6 pixels
        // to the cell centre; emitters pass -1 and always start at the edge.
        if (diagonal != -1) {
            if (dirY == 1) {
                sprite.y1 -= 6;
            } else if (dirX == 1 && diagonal == 1) {
                sprite.x1 -= 6;
            } else if (dirX == -1 && diagonal == 0) {
                sprite.x1 += 6;
            }
        }
        
        return sprite;
    }

    /**
     * Rebuilds every beam. First it clears the lit bit (2) on empty and mirror cells, then it
     * traces a fresh beam from each emitter that is still type 5 and not held by the player.
     */
    public static void castBeams() {
        state = STATE_GAME;
        int idx = mapWidth;
        Tile tile;
        Tile[] col;
        
        while (idx != 0) {
            idx--;
            col = tiles[idx];
            int idy = mapHeight;
            while (idy != 0) {
                idy--;
                tile = col[idy];
                // Lit marks from the previous trace must go first, or cells a beam no longer
                // crosses would stay marked.
                if (tile.type == 0 || tile.type == 4) {
                    tile.flags &= ~2;
                }
            }
        }
        
        needsRedraw = false;
        idx = emitters.length;
        
        while (idx != 0) {
            idx--;
            
            // An emitter that has left type 5 or is in the player's control gets a null beam and
            // is not drawn.
            if (emitters[idx].type == 5 && Player.controlTile != emitters[idx]) {
                emittersFacing = false;
                short startX = emitterCol[idx];
                short startY = emitterRow[idx];
                // The two low flag bits give the emitter's facing: 0 down, 1 right, 2 up, 3 left.
                int dir = emitters[idx].flags & 3;
                int dx = 0;
                int dy = 0;
                
                if (dir == 0) {
                    dy = 1;
                } else if (dir == 1) {
                    dx = 1;
                } else if (dir == 2) {
                    dy = -1;
                } else if (dir == 3) {
                    dx = -1;
                }
                
                currentBeam = createBeam(emitters[idx].x, emitters[idx].y, dx, dy, -1);
                beams[idx] = currentBeam;
                // Tracing starts in the next cell, so the emitter never hits itself.
                traceBeam(startX + dx, startY + dy, dx, dy);
                
                // If the beam reached another emitter head-on, the source emitter is also
                // notified, so both sides of a face-to-face hit react.
                if (emittersFacing) {
                    tiles[startX][startY].trigger(startX, startY);
                }
            } else {
                beams[idx] = null;
            }
        }
    }

    /**
     * Follows a beam recursively one cell per call until it leaves the map or hits a cell that
     * stops it. Empty and mirror cells are marked lit and extend or bend currentBeam; emitters and
     * type 6 cells are notified; walls and other types end the beam without effect.
     */
    public static void traceBeam(int x, int y, int dx, int dy) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return;
        }
        
        int tileType = tiles[x][y].type;
        
        // A player who is standing still on a beam cell dies; a player who is in motion is not hit
        // in that cell.
        if (tileType == 0 && Player.gridCol == x && Player.gridRow == y && Player.moveDir == Player.DIR_NONE) {
            Player.die();
        } else if (tileType == 0) {
            tiles[x][y].flags |= 2;
            // Each empty cell lengthens the current segment's end point by one cell in the travel
            // direction.
            currentBeam.x2 += CELL_SIZE * dx;
            currentBeam.y2 += CELL_SIZE * dy;
            traceBeam(x + dx, y + dy, dx, dy);
            
        } else if (tileType == 4) {
            Tile tile = tiles[x][y];
            
            // A mirror the player is holding blocks the beam, and it is neither lit nor reflected.
            if (tile == Player.controlTile) {
                return;
            }
            
            tile.flags |= 2;
            
            // Moves the end of the incoming segment by half a cell for some direction and diagonal
            // pairs, matching the start adjustment createBeam makes for the outgoing segment.
            if (dy == -1) {
                currentBeam.y2 -= 6;
            } else if (dx == 1 && (tile.flags & 1) == 0) {
                currentBeam.x2 += 6;
            } else if (dx == -1 && (tile.flags & 1) == 1) {
                currentBeam.x2 -= 6;
            }
            
            // the low flag bit selects which diagonal the beam is reflected on
            int newDX, newDY;
            // With bit 0 set, travel (dx, dy) becomes (-dy, -dx), so moving right (1, 0) turns up
            // (0, -1); with bit 0 clear it becomes (dy, dx), so moving right turns down (0, 1).
            if ((tile.flags & 1) == 1) {
                newDX = -dy;
                newDY = -dx;
            } else {
                newDX = dy;
                newDY = dx;
            }
            
            currentBeam.next = createBeam(tile.x, tile.y, newDX, newDY, tile.flags & 1);
            currentBeam = currentBeam.next;
            
            traceBeam(x + newDX, y + newDY, newDX, newDY);
            
        } else if (tileType == 5) {
            int dir = tiles[x][y].flags & 3;
            int checkDX = 0, checkDY = 0;
            
            if (dir == 0) {
                checkDY = -1;
            } else if (dir == 1) {
                checkDX = -1;
            } else if (dir == 2) {
                checkDY = 1;
            } else if (dir == 3) {
                checkDX = 1;
            }
            
            // The check direction is the opposite of the hit emitter's facing, so the flag is set
            // only when the beam travels straight into the emitter's front.
            if (checkDX == dx && checkDY == dy) {
                emittersFacing = true;
            }
            
            tiles[x][y].trigger(x, y);
            
        } else if (tileType == 6) {
            // Type 6 cells absorb the beam and are notified, and the trace ends here.
            tiles[x][y].trigger(x, y);
        }
    }
}
