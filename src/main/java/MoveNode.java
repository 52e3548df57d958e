/**
 * Doubly linked list node; each new node is pushed onto the front of Board.moveHead's list,
 * holding a tile position, tile and timer.
 */
public class MoveNode {
	
	int tileX;
	int tileY;
	Tile tile;
	MoveNode prev;
	MoveNode next;
	int timer;
	
	MoveNode(int tileX, int tileY, Tile tile, int timer) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.tile = tile;
		this.timer = timer;
		
		if (Board.moveHead != null) {
			Board.moveHead.prev = this;
			this.next = Board.moveHead;
		}
		
		Board.moveHead = this; // newest node becomes the head
	}
}
