/*
 * Checks play: tile turning and scoring, a bomb bonus, the timer, row heat, the survival mode's
 * falling sections, level up, and tile shapes and rotation. Tests lay out the board with lay and
 * quietBoard while paused, so the loop does not move tiles, then resume and press keys.
 * findMatches and updateHeat are also called directly, and spawn and rotate are checked on a
 * Tetromino alone.
 */
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PlayTest {
	GameLoopThread g;

	/** Lays tile (r, c) ready, with no bonus, open on the sides named by "ULDR" letters. */
	void lay(int r, int c, String open) {
		// cells holds the sides in the order up, left, down, right, so "LR" gives {false, true,
		// false, true}; a single open side uses shape 6, all others shape 0.
		Tetromino t = g.board[r][c];
		t.ready = 1;
		t.bonus = 0;
		t.shape = open.length() == 1 ? 6 : 0;
		for (int i = 0; i < 4; i++)
			t.cells[i] = open.indexOf("ULDR".charAt(i)) >= 0;
	}

	/** Pauses, then fills columns 1-5 with tiles open only upward, which join nothing; all rows cool. */
	void quietBoard() {
		Phone.pause();
		for (int r = 0; r < 7; r++) {
			for (int c = 1; c < 6; c++)
				lay(r, c, "U");
			// Zero heat and a fresh heat time keep every row from warming during the test.
			g.heat[r] = 0;
			g.heatTimes[r] = System.currentTimeMillis();
		}
		// A fixed seed makes the tiles that replace cleared ones the same on each run.
		Tetromino.random.setSeed(3);
	}

	/**
	 * A tile still at its own row number means nothing fell while the test ran.
	 */
	void assertRowsKept() {
		for (int r = 0; r < 7; r++)
			for (int c = 1; c < 6; c++)
				assertEquals(r, g.board[r][c].row);
	}

	@Test
	public void newGameChoosesModeAndDifficulty() {
		g = Phone.menu();
		Phone.press(Phone.SELECT);
		assertEquals(GameLoopThread.SELECT_GAME_MODE, g.state);
		Phone.press(Phone.BACK);
		Phone.assertOnMenuItem(0);
		Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
		assertEquals(GameLoopThread.SELECT_GAME_STAGE, g.state);
		Phone.press(Phone.BACK);
		assertEquals(GameLoopThread.SELECT_GAME_MODE, g.state);
		// The second mode and second difficulty start world 1, stage 1, at speed 2 with 10 fires
		// to put out.
		Phone.press(Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
		Phone.waitFor(() -> g.state == GameLoopThread.PLAYING_GAME);
		assertEquals(1, g.world);
		assertEquals(1, g.stage);
		assertEquals(2, g.speed);
		assertEquals(10, g.remainingFires);
		assertNotNull(g.fallingTile);
	}

	@Test
	public void timeModeTurnsAPipeClearsTheRunAndScores() {
		g = Phone.play(0, 0);
		assertTrue(g.timeLeft > 190000);
		quietBoard();
		// Row 3 is a left-right pipe broken by one up-down tile at column 3, so no match exists
		// until that tile is turned.
		for (int c = 1; c < 6; c++)
			lay(3, c, "LR");
		lay(3, 3, "UD");
		g.board[3][1].bonus = 1;
		g.board[3][2].bonus = 2;
		g.board[3][4].bonus = 3;
		g.board[3][5].bonus = 5;
		g.heat[3] = 10;
		g.findMatches();
		assertTrue(g.matches.isEmpty());
		long time = g.timeLeft;
		// Up and left keys move the cursor to the top-left cell, row 0 and column 1, however far
		// they are pressed.
		Phone.press(Phone.BACK, Phone.UP, '2', '2', '2', Phone.LEFT, '4', '4');
		assertEquals(0, g.cursorRow);
		assertEquals(1, g.cursorColumn);
		// Three steps down reach row 3, one right reaches column 3, and '5' turns the tile to
		// close the row.
		Phone.press(Phone.DOWN, '8', '8', Phone.RIGHT, '6', '5');
		Phone.waitFor(() -> g.remainingFires == 9 && g.state == GameLoopThread.PLAYING_GAME);
		// 195 points in all: the five-tile run plus the amounts that the four bonuses and the
		// row's heat add.
		assertEquals(5 * 5 + 10 + 50 + 100 + 10, g.score);
		assertTrue(g.timeLeft > time);
		assertRowsKept();
		for (int c = 1; c < 6; c++)
			assertTrue(g.board[0][c].ready != 0 && g.board[3][c].cells[0]);
	}

	@Test
	public void bombAfterADropClearsTheSquareAroundItsNewRow() {
		g = Phone.play(0, 0);
		quietBoard();
		for (int c = 1; c < 6; c++) {
			lay(3, c, "LR");
			lay(2, c, c == 4 ? "UD" : "LR");
		}
		g.board[2][2].bonus = 4;
		// Marking the board unsettled lets the loop move row 2 down into row 3, carrying the bomb
		// bonus with it.
		g.boardSettled = false;
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> g.board[3][2].bonus == 4 && g.state == GameLoopThread.PLAYING_GAME);
		// Turning the tile at column 4 completes the row; the bomb at row 3, column 2 then marks
		// rows 2 to 4 in columns 1 to 3 with ready 5.
		Phone.press(Phone.RIGHT, '5');
		Phone.waitFor(() -> g.state == GameLoopThread.FIRES_OUT);
		for (int c = 1; c < 6; c++) {
			assertEquals(c < 4, g.board[2][c].ready == 5);
			assertEquals(c < 4, g.board[4][c].ready == 5);
			assertTrue(g.board[1][c].ready != 5 && g.board[5][c].ready != 5);
		}
	}

	@Test
	public void timerWarnsUnder15sAndGameOverReturnsToTheMenu() {
		g = Phone.play(0, 0);
		assertFalse(g.lowTime);
		Phone.pause();
		// 15300 ms drops below 15 s within a second, which sets lowTime; 100 ms then ends the
		// game, and the loop goes back to the menu.
		g.timeLeft = 15300;
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> g.lowTime);
		Phone.pause();
		g.timeLeft = 100;
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> g.state == GameLoopThread.GAME_OVER);
		Phone.waitFor(() -> g.state == GameLoopThread.MAIN_MENU);
		assertSame(g.canvas, Phone.midlet.display.getCurrent());
	}

	@Test
	public void hardRowTurnsCriticalAndLeftBurningEndsTheGame() {
		g = Phone.play(0, 1);
		quietBoard();
		// Heat timed 26 s ago lets a row of heat 10 reach 20, the critical level; at level 1 only
		// one row may, so row 4 stays below.
		long old = System.currentTimeMillis() - 26000;
		g.heat[2] = g.heat[4] = 10;
		g.heatTimes[2] = g.heatTimes[4] = old;
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> g.fireWarning);
		assertTrue(g.heat[2] >= 20 && g.heat[4] < 20);
		assertEquals(GameLoopThread.PLAYING_GAME, g.state);
		// Aging row 2 again keeps it burning until the game ends.
		g.heatTimes[2] = old;
		Phone.waitFor(() -> g.state == GameLoopThread.GAME_OVER);
	}

	@Test
	public void criticalRowsAreCappedByLevelAndOnlyInHardTimeMode() {
		g = Phone.play(0, 1);
		Phone.pause();
		// Each entry is level, stage and the expected count of critical rows; stage 0 allows none
		// at any level.
		int[][] levelStageCap = {{1, 1, 1}, {4, 1, 2}, {11, 1, 3}, {40, 1, 5}, {40, 0, 0}};
		for (int[] row : levelStageCap) {
			for (int r = 0; r < 7; r++) {
				g.heat[r] = 10;
				g.heatTimes[r] = System.currentTimeMillis() - 26000;
			}
			g.stage = row[1];
			g.updateHeat(row[0]);
			int critical = 0;
			for (int r = 0; r < 7; r++)
				if (g.heat[r] >= 20)
					critical++;
			assertEquals(row[2], critical);
		}
	}

	@Test
	public void survivalSectionLandsIsPushedAsideAndAFullColumnEndsTheGame() {
		g = Phone.play(1, 0);
		Phone.pause();
		for (int r = 0; r < 7; r++)
			for (int c = 1; c < 6; c++)
				g.board[r][c].ready = 0;
		for (int c = 1; c < 6; c++)
			lay(6, c, "U");
		// Column is (drawX - 29) / 12: drawX 41 is column 1, where the section lands on row 5, and
		// 53 is column 2.
		g.drawX = 41;
		g.animOffset = 80;
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> g.board[5][1].ready != 0 && g.drawX == 53);
		Tetromino landed = g.board[5][1];
		assertTrue(g.elapsedTime > 0);
		// UP, then LEFT twice and '0' start selecting the landed tile, and RIGHT pushes it from
		// column 1 to column 2.
		Phone.press(Phone.UP, Phone.LEFT, Phone.LEFT, '0');
		assertTrue(g.selecting);
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> g.state == GameLoopThread.PLAYING_GAME && g.board[5][2] == landed);
		assertEquals(0, g.board[5][1].ready);
		assertEquals(2, landed.column);
		Phone.pause();
		// Filling the column under drawX to the top means the next section, due soon with
		// animOffset 19, cannot land, which ends the game.
		for (int r = 0; r < 7; r++)
			lay(r, (g.drawX - 29) / 12, "U");
		g.animOffset = 19;
		Phone.press(Phone.BACK);
		Phone.waitFor(() -> g.state == GameLoopThread.GAME_OVER);
	}

	@Test
	public void levelUpScreenEndsOnASoftKeyAndTheNextLevelStarts() {
		g = Phone.play(0, 0);
		Phone.pause();
		g.remainingFires = 0;
		Phone.press(Phone.BACK);
		// subState 3 is where the level-up screen has its character sheet loaded; a soft key frees
		// it and starts level 2 with 11 fires.
		Phone.waitFor(() -> g.state == GameLoopThread.LEVEL_UP && g.subState >= 3);
		assertNotNull(g.canvas.characterSheet);
		Phone.press(Phone.SELECT);
		Phone.waitFor(() -> g.state == GameLoopThread.PLAYING_GAME);
		assertEquals(2, g.level);
		assertEquals(11, g.remainingFires);
		assertNull(g.canvas.characterSheet);
	}

	@Test
	public void spawnOpensTheShapesSidesAndRotateTurnsThemAQuarter() {
		// Open sides per shape index; shape 0 has up equal to down, so its two sides face each
		// other, while shape 1's two sides are adjacent.
		int[] sides = {2, 2, 3, 4, 0, 0, 1};
		Map<String, String> seen = new HashMap<>();
		Tetromino t = new Tetromino();
		Tetromino.random.setSeed(1);
		for (int i = 0; i < 2000; i++) {
			t.spawn(0, 0, 10);
			String cells = "";
			int open = 0;
			for (boolean side : t.cells) {
				cells += side ? 1 : 0;
				open += side ? 1 : 0;
			}
			assertEquals(sides[t.shape], open);
			if (t.shape == 0 || t.shape == 1)
				assertEquals(t.shape == 0, t.cells[0] == t.cells[2]);
			seen.put(t.shape + "/" + t.rotation, cells);
		}
		// Two thousand seeded spawns should meet all 20 shape and rotation pairs.
		assertEquals(20, seen.size());
		for (String key : seen.keySet()) {
			String[] sr = key.split("/");
			String cells = seen.get(key);
			t.shape = Integer.parseInt(sr[0]);
			for (int i = 0; i < 4; i++)
				t.cells[i] = cells.charAt(i) == '1';
			t.rotation = Integer.parseInt(sr[1]);
			// Each pair turned once must equal the cells recorded for the pair that rotate moves
			// it to.
			t.rotate();
			String turned = "";
			for (boolean side : t.cells)
				turned += side ? 1 : 0;
			assertEquals(key, seen.get(t.shape + "/" + t.rotation), turned);
		}
	}
}
