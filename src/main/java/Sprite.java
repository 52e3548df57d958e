/*
 * Loads images as vertical strips of equal-height frames and draws one frame at a time by
 * clipping. When animated, the frame advances once every frameDelay draws. The named constructors
 * load /data/<name>.png and register at most 43 sprites in a static table. A load failure is
 * rethrown as a RuntimeException.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public Image image;
	public int frameCount;
	public byte[] sequence; 
	public int[] frameOffsets; // y offset of each frame in the vertical strip

	/**
	 * frameIndex then walks the sequence, and each entry selects a frame offset, so every entry
	 * must be below the strip's real frame count.
	 */
	public void setSequence(byte[] sequence) {
		frameCount = sequence.length;
		this.sequence = sequence;
	}

	public int frameIndex;
	public int frameTick;

	public boolean animated = true;

	public int frameDelay = 2;

	public int cycles;

	public int width, frameHeight;

	public Sprite(Image image) {
		this.image = image;
		this.frameCount = 1;
		this.animated = false;
		width = image.getWidth();
		frameHeight = image.getHeight();
	}

	/**
	 * The image and the offset and sequence arrays are shared, but frameIndex and frameTick start
	 * at 0, so each copy animates on its own.
	 */
	public Sprite(Sprite sprite) {
		image = sprite.image;
		frameCount = sprite.frameCount;
		frameOffsets = sprite.frameOffsets;
		sequence = sprite.sequence;
		animated = sprite.animated;
		frameDelay = sprite.frameDelay;
		width = sprite.width;
		frameHeight = sprite.frameHeight;
	}
	
	public static Sprite[] sprites = new Sprite[43]; 
	
	public static String[] spriteNames = new String[sprites.length];
	public static int spriteCount = 0;
	
	public Sprite(String src, int fcount) {
		Game.tickLoading();
		// Past 43 sprites, registration is skipped but the image still loads.
		if (spriteCount < sprites.length) {
			sprites[spriteCount] = this;
			spriteNames[spriteCount] = src;
			spriteCount++;
		}
		animated = true;
		frameCount = fcount;
		try {
			image = Image.createImage("/data/" + src + ".png");
		} catch (Exception e) {
			throw new RuntimeException("/data/" + src + ".png: " + e);
		}
		System.gc();
		width = image.getWidth();
		// For example, a 96-pixel-tall image with fcount 4 gives frameHeight 24 and offsets 0, 24,
		// 48, 72; integer division drops leftover rows.
		frameHeight = image.getHeight() / frameCount;
		if (frameCount > 1) {
			frameOffsets = new int[frameCount];
			for(int i=1;i<frameCount;i++) {
				frameOffsets[i] = frameOffsets[i-1]+frameHeight;
			}
		}
	}

	public Sprite(String src) {
		Game.tickLoading();
		if (spriteCount < sprites.length) {
			sprites[spriteCount] = this;
			spriteNames[spriteCount] = src;
			spriteCount++;
		}
		frameCount = 1;
		try {
			image = Image.createImage("/data/" + src + ".png");
		} catch (Exception e) {
			throw new RuntimeException("/data/" + src + ".png: " + e);
		}
		System.gc();
		width = image.getWidth();
		frameHeight = image.getHeight() / frameCount;
		animated = false;
	}

	/**
	 * One static scratch value shared by every sprite's draw call.
	 */
	public static int drawOffset;

	public void draw(Graphics g, int x, int y) {
		if (frameCount == 1) {
			g.drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
		}
		else { 
			// clip to one frame of the strip and shift the image up to it
			if (sequence != null) drawOffset = frameOffsets[sequence[frameIndex]];
			else drawOffset = frameOffsets[frameIndex];
			g.setClip(x, y, width, frameHeight);
			g.drawImage(image, x, y-drawOffset, Graphics.TOP|Graphics.LEFT);
			// Restores the clip to the full screen in untranslated coordinates.
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), Game.screenWidth, Game.screenHeight);
			if (animated) {
				// With the default frameDelay of 2, the frame advances on every second draw and
				// wraps to 0 after the last frame.
				if (++frameTick == frameDelay) {
					frameIndex++;
					if (frameIndex == frameCount) {
						frameIndex = 0;
					}
					frameTick = 0;
				}
			}
		}
	}

	/**
	 * Uses Game.graphics, which GameCanvas.paint sets before each frame is painted.
	 */
	public void draw(int x, int y) {
		draw(Game.graphics, x, y);
	}
	
	public String toString() {
		return null;
	}
}
