/**
 * Chain of line segments, each starting as a point. draw renders every segment whose bounding box
 * overlaps the camera rectangle, then recurses down next.
 */
public class MoverSprite {
	int x1, y1, x2, y2;
	MoverSprite next = null;
	
	public MoverSprite(int x, int y) {
		x2 = x;
		x1 = x;
		y2 = y;
		y1 = y;
	}

	public void draw() {
		if (((x1 >= Game.cameraX || x2 >= Game.cameraX) && (x1 <= Game.cameraX+Game.screenWidth || x2 <= Game.cameraX+Game.screenWidth)) &&
				((y1 >= Game.cameraY || y2 >= Game.cameraY) && (y1 <= Game.cameraY+Game.screenHeight || y2 <= Game.cameraY+Game.screenHeight) )) {
			Game.graphics.drawLine(x1, y1, x2, y2);
		}
		if (next != null) next.draw();
	}
}
