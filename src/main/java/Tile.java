/**
 * Models one board cell as a type byte, flag bits, a pixel position and an optional sprite. The
 * constructor folds raw values 7 to 9 into type 5 with flags 1 to 3, and value 10 into type 4 with
 * flag 1. Sprites come from static fields, so loadSprites must run before tiles are built. Bit 8
 * hides a tile, and trigger ignores a tile whose bit 4 is set or that has no sprite. Otherwise it
 * sets bit 4 and starts a MoveNode countdown for types 5, 6 and 0 only. While Player.controlTile
 * points at the tile, render draws it one cell beyond the robot in Player.lastDir.
 */
public class Tile {

    // countdowns, in ticks: an emitter blinks, a bomb's fuse burns, a cleared cell fades
    public static final int BLINK_TICKS = 30;
    public static final int FUSE_TICKS = 40;
    public static final int VANISH_TICKS = 10;

    // background pieces, indexed by flags: 0 floor, 4 exit, the rest walls
    public static Sprite[] sprites = new Sprite[20];
    public static Sprite[] emitterSprites = new Sprite[4];
    public static Sprite boxSprite, bombSprite;
    public static Sprite[] mirrorSprites = new Sprite[2];

    public byte type;
    public byte flags;
    public int x, y;
    public Sprite sprite;

    public Tile(byte value, int col, int row) {
        type = value;
        if (value >= 7 && value <= 9) {
            // emitters facing right, up and left
            type = 5;
            flags = (byte)(value - 6);
        } else if (value == 10) {
            type = 4;
            flags = 1;
        } else if (value == 3) {
            flags = 4;
        }
        if (type == 2) {
            sprite = boxSprite;
        } else if (type == 4) {
            sprite = mirrorSprites[flags];
        } else if (type == 5) {
            sprite = emitterSprites[flags];
        } else if (type == 6) {
            sprite = bombSprite;
        }
        setPos(col, row);
    }

    public static void loadSprites() {
        boxSprite = new Sprite("box");
        bombSprite = new Sprite("bomb");
        mirrorSprites[0] = new Sprite("mirror0");
        mirrorSprites[1] = new Sprite("mirror1");
        for (int i = 0; i < emitterSprites.length; i++) {
            emitterSprites[i] = new Sprite("emitter" + i);
        }
    }

    public static void setTileset(int index) {
        Sprite strip = new Sprite("tiles" + index, sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new Sprite(strip);
            sprites[i].animated = false;
            sprites[i].frameIndex = i;
        }
    }

    public void render() {
        if ((flags & 8) != 0) {
            return;
        }
        if (this == Player.controlTile) {
            int dir = Player.lastDir;
            int drawX = Player.robotX;
            int drawY = Player.robotY;
            if (dir == Player.DIR_LEFT) {
                drawX -= Board.CELL_SIZE;
            } else if (dir == Player.DIR_RIGHT) {
                drawX += Board.CELL_SIZE;
            } else if (dir == Player.DIR_UP) {
                drawY -= Board.CELL_SIZE;
            } else if (dir == Player.DIR_DOWN) {
                drawY += Board.CELL_SIZE;
            }
            sprite.draw(drawX, drawY);
        } else {
            sprite.draw(x, y);
        }
    }

    public void clearDirty() {
    }

    public void setPos(int col, int row) {
        x = col * Board.CELL_SIZE;
        y = row * Board.CELL_SIZE;
    }

    public void startPush() {
        Player.controlTile = this;
    }

    public void finishPush() {
        Player.controlTile = null;
    }

    public void trigger(int col, int row) {
        if ((flags & 4) != 0 || sprite == null) {
            return;
        }
        int ticks;
        if (type == 5) {
            ticks = BLINK_TICKS;
        } else if (type == 6) {
            ticks = FUSE_TICKS;
        } else if (type == 0) {
            ticks = VANISH_TICKS;
        } else {
            return;
        }
        flags |= 4;
        new MoveNode(col, row, this, ticks);
    }

    public static void wake(int col, int row) {
        if (col >= 0 && row >= 0 && col < Board.mapWidth && row < Board.mapHeight) {
            Board.tiles[col][row].trigger(col, row);
        }
    }
}
