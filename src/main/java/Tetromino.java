/*
 * Models a square tile whose four sides are each open or closed, held in cells. spawn picks a
 * weighted random shape, a rotation that is a multiple of 90 and an occasional bonus, then sets
 * cells to match. rotate turns the tile a quarter turn. copyFrom copies the tile's state but
 * leaves x, y, row and column unchanged.
 */
import java.util.Random;

public class Tetromino{
	final static byte KIND_0 = 0;
	final static byte KIND_1 = 1;
	final static byte KIND_2 = 2;
	final static byte KIND_3 = 3;
	
	int shape;
	int rotation = 0;
	/**
	 * One flag per side at indexes 0 to 3, in the order rotate moves them.
	 */
	boolean cells[];         
	int ready;
	int marks;                     
	int bonus; 					 
	int x;
	int y;
	int row;
	int column;
	
	static Random random = new Random();

	public Tetromino() {
		cells = new boolean[4];
		ready = 0;
		marks = 0;
		bonus = 0;
	}
	
	void copyFrom(Tetromino t) {
		// cells is copied element by element, so each tile keeps its own array.
		this.shape 	 		= t.shape; 
		this.rotation 		= t.rotation;
		this.cells[0] 		= t.cells[0];
		this.cells[1] 		= t.cells[1];
		this.cells[2] 		= t.cells[2];
		this.cells[3] 		= t.cells[3];
		this.ready 			= t.ready;
		this.marks 			= t.marks;
		this.bonus 			= t.bonus;
	}
	
	void spawn (int special, int vagas, int level) {		

		// Draws 0 to 10, so shapes 0 and 1 each get 4 chances in 11, shape 2 gets 2 and shape 3
		// gets 1.
		shape = (Math.abs(random.nextInt()) % 11); 

		if (shape < 4) shape = 0;       // two opposite sides
		else if (shape < 8) shape = 1;  // two adjacent sides
		else if (shape < 10) shape = 2; // three sides
		else shape = 3;                 // all four sides

		if (level > 7) {
			// From level 8 on, a one-sided tile replaces the pick at odds of 1 in 300/(level-7):
			// level 8 gives 1 in 300, and level 10 gives 1 in 100.
			if (Math.abs(random.nextInt()) % (300/(level-7)) == 0) {
				shape = 6;             // one side only
			}
		}
		
		//random rotation                                         
		rotation = (Math.abs(random.nextInt()) % 4)*90;
		ready = 1;

		//occasional bonus block
		if (Math.abs(random.nextInt()) % 25 == 0) {
				// About one spawn in 25 gets a bonus from 1 to 5; otherwise bonus is 0.
				bonus = (Math.abs(random.nextInt()) % 5) + 1;
		} else 
			bonus = 0;
		
		//bonus 5 is not allowed in special mode
		if (special == 1) if (bonus==5) bonus=0; 

		//set open sides for shape and rotation
		switch (shape) {

		// Rotations 0 and 180 give the same sides, as do 90 and 270.
		case 0: //two opposite sides
			switch (rotation) {
			case 0:
			case 180:
				cells[0] = cells[2] = true;
				cells[1] = cells[3] = false;
				break;
			case 90:
			case 270:
				cells[0] = cells[2] = false;
				cells[1] = cells[3] = true;
				break;
			}
			break;
			
		case 1: //two adjacent sides
			switch (rotation) {
			case 0:
				cells[2] = cells[3] = true;
				cells[0] = cells[1] = false;
				break;
			case 90:
				cells[0] = cells[3] = true;
				cells[1] = cells[2] = false;
				break;
			case 180:
				cells[0] = cells[1] = true;
				cells[2] = cells[3] = false;
				break;
			case 270:
				cells[1] = cells[2] = true;
				cells[0] = cells[3] = false;
				break;
			}
			break;
			
		case 2: //three sides
			switch (rotation) {
			case 0:
				cells[1] = cells[2] = cells[0] = true;
				cells[3] = false;
				break;
			case 90:
				cells[3] = cells[2] = cells[1] = true;
				cells[0] = false;
				break;
			case 180:
				cells[0] = cells[3] = cells[2] = true;
				cells[1] = false;
				break;
			case 270:
				cells[3] = cells[1] = cells[0] = true;
				cells[2] = false;
				break;
			}
			break;
			
		case 3: //all four sides
			cells[3] = cells[1] = cells[2] = cells[0] = true;
			break;
			
		case 6: //one side only
			switch (rotation) {
			case 0:
				cells[0] = true;
				cells[3] = cells[1] = cells[2] = false;
				break;
			case 90:
				cells[1] = true;
				cells[3] = cells[2] = cells[0] = false;
				break;
			case 180:
				cells[2] = true;
				cells[3] = cells[1] = cells[0] = false;
				break;
			case 270:
				cells[3] = true;
				cells[1] = cells[2] = cells[0] = false;
				break;
			}
			break;
		}
		
	}


	// turn the open sides a quarter turn
	void rotate() {
		boolean t;

		// Each flag moves up one index and 3 wraps to 0. For example, open sides {2,3} become
		// {3,0}, which matches what spawn sets for shape 1 at rotation 90.
		t = cells[1];
		cells[1] = cells[0];
		cells[0] = cells[3];
		cells[3] = cells[2];
		cells[2] = t;

		// Keeps rotation at 0, 90, 180 or 270, the only values the switches in spawn handle.
		rotation = (rotation+90) % 360;
	}

}
