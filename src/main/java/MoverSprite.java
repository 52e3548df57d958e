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
		if (((x1 >= Game.viewX || x2 >= Game.viewX) && (x1 <= Game.viewX+Game.screenWidth || x2 <= Game.viewX+Game.screenWidth)) &&
				((y1 >= Game.viewY || y2 >= Game.viewY) && (y1 <= Game.viewY+Game.screenHeight || y2 <= Game.viewY+Game.screenHeight) )) {
			Game.graphics.drawLine(x1, y1, x2, y2);
		}
		if (next != null) next.draw();
	}
}
