public class MoveNode {
	
	int tileX;
	int tileY;
	Tile tile;
	MoveNode prev;
	MoveNode next;
	int dir;
	
	MoveNode(int tileX, int tileY, Tile tile, int dir) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.tile = tile;
		this.dir = dir;
		
		if (Board.moveHead != null) {
			Board.moveHead.prev = this;
			this.next = Board.moveHead;
		}
		
		Board.moveHead = this; // newest node becomes the head
	}
}
