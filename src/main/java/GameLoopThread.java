/*
 * Runs the game as a thread: run wakes about every 50 ms and performs one step of the current
 * state, from level setup through play, clearing, scoring, falling and level-up to game over.
 * handleKey is fed key codes and moves the cursor, rotates or slides tiles, and switches states.
 * Both work on the shared 7×7 board, the state and subState fields and the timers, and
 * findMatches, which both call, is synchronized. A path of connected tiles from a left-edge tile
 * to a right-edge tile is found by flood fill, burned away outward, and resets the heat of each
 * row whose right-edge tile it reaches. Best scores and saves go to record stores, and uploads go
 * out as an HTTP request.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameLoopThread extends Thread{
	/**
	 * State codes that run and handleKey switch on; in run, INIT_LEVEL falls through into
	 * START_LEVEL.
	 */
	final static byte GAME_SETUP = 29;
    final static byte FALLING = 21;
    final static byte CLEARING = 19;
    final static byte PLAYING_GAME = 18;
    final static byte GAME_OVER = 22;
    final static byte PAUSED = 24;
    final static byte PAUSE_MENU = 25;
    final static byte INIT_LEVEL = 16;
    final static byte START_LEVEL = 17;
    final static byte LEVEL_UP = 23;
    final static byte SELECT_GAME_STAGE = 15;
    final static byte ABOUT = 13;
    final static byte MAIN_MENU = 10;
    final static byte SELECT_GAME_MODE = 14;
    final static byte BESTSCORE = 11;
    final static byte HELP_INFORMATION = 12;
    final static byte INFOSCREEN = 28;
    final static byte FIRES_OUT = 20;
    final static byte ASKFORUPLOAD = 26;
    final static byte ASKFORUPLOAD_LEVEL = 27;
    /**
     * Set by updateHeat when a row reaches heat 20; while it is set, run ends the game once any
     * such row has stayed at 20 or more for over 25 seconds.
     */
    boolean fireWarning;
    /**
     * Step counter within the current state: a tick count in FIRES_OUT and LEVEL_UP, a phase in
     * FALLING, and in the upload states the dialog step (0 ask, 1 upload, 2 success, 3 failure).
     */
    int subState;
    int returnState;
    byte[] soundExplode;
    Vector history;
    FireGameCanvas canvas;
    byte[] soundBonus;
    int comboLevel;
    /**
     * Cursor cell; handleKey keeps cursorRow within 0 to 6 and cursorColumn within 1 to 5.
     */
    int cursorRow;
    /**
     * In world 1, true while the tile under the cursor is picked up, so that left or right slides
     * it instead of moving the cursor.
     */
    boolean selecting;
    int soundPriority;
    int cursorColumn;
    int stage;
    Display display;
    /**
     * Per-row heat: below 10 the row is cool, 10 or more counts as a fire when a path reaches that
     * row's right-edge tile, and 20 can end the game in world 0 stage 1.
     */
    int[] heat;
    /**
     * Time in milliseconds at which each row's heat last changed; updateHeat measures its 5 s and
     * 25 s delays from it.
     */
    long[] heatTimes;
    byte[] soundGameOver;
    byte[] soundClear;
    boolean hasSave;
    /**
     * One best score and one name per mode, indexed world * 2 + stage, which gives four slots.
     */
    int[] bestScores;
    String[] playerNames;
    String playerName;
    long lastTickTime;
    /**
     * Fires still to put out; reaching 0 wins the level.
     */
    int remainingFires;
    /**
     * Countdown in milliseconds, used only in world 0; startLevel sets 200 s and a bonus 5 tile
     * adds 10 s.
     */
    long timeLeft;
    int state = MAIN_MENU;
    int level;
    int speed;
    int lastScore;
    byte[] soundLevelUp;
    byte[] soundTick;
    /**
     * 7×7 grid: columns 0 and 6 hold fixed edge tiles and columns 1 to 5 hold the play tiles. In
     * this code a tile's ready value means 0 empty, 1 idle, 2 reached from the left edge, 3
     * reached from the right edge, 4 being cleared, 5 waiting for FALLING to remove it, 6 an
     * exploded bomb.
     */
    Tetromino[][] board;
    /**
     * Set to true by findMatches and to false by START_LEVEL and FALLING, so the next PLAYING_GAME
     * tick scans the board again.
     */
    boolean boardSettled;
    int bestChain;
    int matchCount;
    FiremanMIDlet midlet;
    int world;
    Tetromino fallingTile;
    /**
     * Pixel position of the falling tile in world 1; (drawX - 29) / 12 gives its column, so 41 is
     * column 1.
     */
    int drawX;
    /**
     * Vertical pixel offset of the falling tile; (animOffset - 20) / 12 gives the row it is
     * entering.
     */
    int animOffset;
    long nowTime;
    /**
     * Play time in milliseconds; in world 1 the game ends once it passes 999 s.
     */
    long elapsedTime;
    /**
     * Tiles on paths found by findMatches, which CLEARING removes from the list as it burns them.
     */
    Vector matches;
    Sound player;
    NameForm nameDialog;
    Random rng;
    int score;
    boolean soundOn;
    /**
     * Static and false by default, so vibration only happens if it is switched on elsewhere.
     */
    static boolean vibrateOn = false;
    boolean lowTime;
    boolean onlineMode;

    /**
     * Sets the defaults and the tone data, creates the canvas and shows it, then checks for a
     * saved game and loads the four score records or creates them.
     */
    GameLoopThread(FiremanMIDlet fireMIDlet, Display display2)
    {
        returnState = 0;
        soundOn = true;
        onlineMode = false;
        world = 0;
        stage = 0;
        level = 0;
        score = 0;
        lastScore = 0;
        hasSave = false;
        boardSettled = false;
        fireWarning = false;
        lowTime = false;
        cursorColumn = 0;
        cursorRow = 0;
        selecting = false;
        board = null;
        rng = null;
        matches = null;
        history = null;
        comboLevel = 0;
        subState = 0;
        fallingTile = null;
        // drawX 41 is column 1 and animOffset 8 lies above row 0; advance and refillBoard reset
        // the falling tile to this same start.
        drawX = 41;
        animOffset = 8;
        speed = 0;
        matchCount = 0;
        bestChain = 0;
        bestScores = new int[4];
        playerNames = new String[4];
        playerName = null;
        nameDialog = null;
        player = null;
        soundPriority = 0;
        // Tone sequences for playSound, one per event, passed to the sound player unchanged.
        soundBonus = (new byte[] {
            2, 74, 58, 64, 4, 0, 13, 28, -126, 52, 
            43, 68, -111, -128, 0
        });
        soundTick = (new byte[] {
            2, 74, 58, 64, 4, 0, 9, 24, -126, -84, 
            34, -64, 0
        });
        soundGameOver = (new byte[] {
            2, 74, 58, 64, 4, 0, 17, 30, -125, 12, 
            33, 3, 80, 56, -60, -111, 72, 0
        });
        soundExplode = (new byte[] {
            2, 74, 58, 64, 4, 0, 7, 24, -126, 104, 
            0
        });
        soundClear = (new byte[] {
            2, 74, 58, 64, 4, 0, 13, 24, -126, -76, 
            49, 4, -111, 104, 0
        });
        soundLevelUp = (new byte[] {
            2, 74, 58, 64, 4, 0, 41, 30, -126, 48, 
            33, 2, 48, 35, 2, 112, 33, 2, -80, 33, 
            2, -48, 33, 3, 16, 33, 3, 80, 
            33, 3, -112, 33, 4, -111, 32, 0
        });
        midlet = fireMIDlet;
        display = display2;
        canvas = new FireGameCanvas(this);
        display.setCurrent(canvas);
        hasSave = hasSave();
        // On first run, four placeholder entries are added (append true), and later saves overwrite
        // them in place. The slot for a mode is world * 2 + stage.
        if(hasScores())
            loadScores(playerNames, bestScores);
        else
        {
            bestScores[3] = bestScores[2] = bestScores[1] = bestScores[0] = 0;
            playerNames[3] = playerNames[2] = playerNames[1] = playerNames[0] = "null";
            saveScores(playerNames, bestScores, true);
        }
    }

    // Moves the falling tile down; when it lands it is copied onto the board and a new one is spawned.
    void advance()
    {
        // Landing is checked only when the offset is 0, 1 or 11 past a 12-pixel row boundary, so
        // steps of speed that pass close to the boundary are still caught. For example, animOffset
        // 56 and drawX 65 give row 3, column 3.
        if(animOffset >= 20 && ((animOffset - 20) % 12 == 0 || (animOffset - 20) % 12 == 11 || (animOffset - 20) % 12 == 1))
        {
            int k = (animOffset - 20) / 12;
            int j = (drawX - 29) / 12;
            // Falling goes on while row k is on the board and empty; k = 7 means the tile has
            // passed the bottom, and the last branch then lands it in row 6.
            if(k <= 6 && board[k][j].ready == 0)
            {
                animOffset += speed;
            } else
            if(k - 1 < 0)
            {
                // Being blocked at row 0 means the column is full, which ends the game.
                state = GAME_OVER;
            } else
            {
            	// The tile lands in the row above the blocker. Its data is copied so fallingTile
            	// can be respawned, and the next drop uses the column to the right, wrapping from
            	// column 5 back to 1.
            	board[k - 1][j].copyFrom(fallingTile);
                findMatches();
                drawX += 12;
                if(drawX >= 101)
                    drawX = 41;
                animOffset = 8;
                fallingTile.spawn(world, stage, level);
            }
        } else
        {
            animOffset += speed;
        }
    }

    // Walks the connected tiles from (i, j), marking them with mode l and distance k;
    // returns true once a right-edge tile is reached.
    boolean floodFill(Stack stack, int i, int j, int k, int l)
    {
        int k1 = 0;
        int l1 = 0;
        boolean reached[] = new boolean[4];
        board[i][j].ready = l;
        board[i][j].marks = k;
        stack.addElement(board[i][j]);
        // A right-edge tile ends the walk in mode 2; a mode 3 walk starts on the right edge, so it
        // does not stop there.
        if(board[i][j].shape == 5 && l != 3)
            return true;
        // Directions 0 to 3 are up, left, down and right, and canMove checks that both tiles open
        // toward each other.
        for(int i1 = 0; i1 < 4; i1++)
        {
            switch(i1)
            {
            case 0:
                k1 = i - 1;
                l1 = j;
                break;

            case 1:
                k1 = i;
                l1 = j - 1;
                break;

            case 2:
                k1 = i + 1;
                l1 = j;
                break;

            case 3:
                k1 = i;
                l1 = j + 1;
                break;
            }
            if(!canMove(i, j, i1, k1, l1))
                continue;
            reached[i1] = floodFill(stack, k1, l1, k + 1, l);
        }

        // All four branches run even after one succeeds, so every reachable tile gets marked and
        // pushed.
        return reached[0] || reached[1] || reached[2] || reached[3];
    }

    /**
     * Sets up a world 1 level: the bottom j rows of the play columns are filled and the rest are
     * emptied, with j = (level - 1) / 10 + stage + 1 capped at 4. Level 1 stage 0 fills one row,
     * and level 21 stage 1 fills four. The falling tile goes back to its start.
     */
    void refillBoard()
    {
        int j = (level - 1) / 10 + stage + 1;
        if(j > 4)
            j = 4;
        for(int k = 0; k < 7 - j; k++)
        {
            for(int i = 1; i < 6; i++)
                board[k][i].ready = 0;

        }

        for(int l = 7 - j; l < 7; l++)
        {
            for(int i1 = 1; i1 < 6; i1++)
                board[l][i1].spawn(world, stage, level);

        }

        drawX = 41;
        animOffset = 8;
        fallingTile.spawn(world, stage, level);
    }

    /**
     * Fills all 35 play cells with new tiles for world 0; the edge columns are left alone.
     */
    void refreshBoard()
    {
        for(int i = 0; i < 7; i++)
        {
            for(int j = 1; j < 6; j++)
            {
                board[i][j].spawn(world, stage, level);
            }
        }
    }

    /**
     * Resets the level: it loads the icon sheet once per block of six levels (level 7 loads image
     * 2, since 7 / 6 + 1 = 2), gives 200 s of time, adds one speed step at level 15, and sets 9 +
     * level fires, so level 1 needs 10.
     */
    void startLevel(int i)
    {
        if(canvas.iconSheet == null || i % 6 == 1)
            try
            {
                canvas.iconSheet = Image.createImage((new StringBuffer()).append("/images/fireman").append(i / 6 + 1).append(".png").toString());
            }
            catch(Exception _ex) { }

        timeLeft = 200000L;
        elapsedTime = 0L;
        if(i == 15)
        {
            speed++;
        }
        remainingFires = 9 + i;
        if(world == 0)
            refreshBoard();
        else
            refillBoard();
        // Re-spawn the middle column until the board starts without ready-made matches.
        do
        {
            matches.removeAllElements();
            findMatches();
            if(!matches.isEmpty())
            {
                for(int j = 0; j < 7; j++)
                    board[j][3].spawn(world, stage, i);

            }
        } while(!matches.isEmpty());
        // Each row gets a random starting heat, and its timer starts now.
        for(int k = 0; k < 7; k++)
        {
            heat[k] = Math.abs(rng.nextInt()) % 20;
            heatTimes[k] = System.currentTimeMillis();
        }

        selecting = false;
        matchCount = 0;
        bestChain = 0;
        // lastScore keeps the score at the start of the level, which saveGame stores.
        lastScore = score;
        lowTime = false;
        fireWarning = false;
    }

    /**
     * Returns true when the Save store exists and holds a record. Opening without create fails if
     * the store is missing; the exception is caught and read as no save.
     */
    boolean hasSave()
    {
        int i = 0;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Save", false);
            i = recordstore.getNumRecords();
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        if(i == 0)
            return false;
        else
            return true;
    }

    /**
     * Same check as hasSave, for the Score store.
     */
    boolean hasScores()
    {
        int i = 0;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Score", false);
            i = recordstore.getNumRecords();
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
        if(i == 0)
            return false;
        else
            return true;
    }

    /**
     * Builds a fresh board. Every row gets a left-edge tile (shape 4) open to the right and a
     * right-edge tile (shape 5) open to the left, both idle, plus new play tiles whose contents
     * startLevel spawns next. Buffers and images are created only if they are missing, so repeated
     * calls keep them.
     */
    void initialize()
    {
        rng = new Random();
        if(board == null)
            board = new Tetromino[7][7];
        for(int i = 0; i < 7; i++)
        {
            board[i][0] = new Tetromino();
            board[i][0].shape = 4;
            board[i][0].cells[3] = true;
            board[i][0].rotation = 0;
            board[i][0].ready = 1;
            board[i][6] = new Tetromino();
            board[i][6].shape = 5;
            board[i][6].cells[1] = true;
            board[i][6].rotation = 0;
            board[i][6].ready = 1;

            for(int j = 1; j < 6; j++)
            {
            	board[i][j] = new Tetromino();
            	
            	// Each tile starts with its own row and column.
            	board[i][j].row = i;
            	board[i][j].column = j;
            }
        }

        if(heat == null)
            heat = new int[7];
        if(heatTimes == null)
            heatTimes = new long[7];
        if(matches == null)
            matches = new Vector();
        if(history == null)
            history = new Vector();
        // fallingTile is created only in world 1, where advance and the level start use it.
        if(fallingTile == null && world == 1)
            fallingTile =new Tetromino();
        playerName = null;
        try
        {
            if(canvas.backgroundImage == null)
                canvas.backgroundImage = Image.createImage("/images/main.png");
            if(canvas.tileSheet == null)
                canvas.tileSheet = Image.createImage("/images/item.png");
        }
        catch(Exception _ex) { }
    }

    /**
     * Tells whether the walk may go from (i, j) in direction k to (l, i1). The target must be on
     * the board and not empty, the source must open in direction k, and the target must open in
     * the opposite direction, (k + 2) % 4. A marked tile is entered again only outside mode 3 and
     * only by a shorter path, so marks end up as the least distance; a tile marked 6 is re-entered
     * from a source marked 3, since 3 + 1 < 6.
     */
    boolean canMove(int i, int j, int k, int l, int i1)
    {
        if(l < 0 || l > 6 || i1 < 0 || i1 > 6)
            return false;
        if(board[l][i1].ready == 0)
            return false;
        int j1 = (k + 2) % 4;
        if(board[i][j].cells[k] && board[l][i1].cells[j1])
            if(board[l][i1].marks == 0)
                return true;
            else
                return board[i][j].ready != 3 && board[i][j].marks + 1 < board[l][i1].marks;
        else
            return false;
    }

    /**
     * Handles one key code for the current state. Each negative code is paired with digit 2, 4, 6
     * or 8 for the same move, and -6 and -7 open the pause menu and pause.
     */
    protected void handleKey(int i) {

		switch (state) {
		case PLAYING_GAME:
			switch (i) {
			case -3:
			// Left and right change the column (cursorColumn) within play columns 1 to 5. While
			// selecting, they instead push the tile one column, slide it to higher rows until
			// blocked, and start the fall step.
			case '4':
				if (selecting) {
					if (moveLeft()) {
						while (moveDown());
						state = FALLING;
						subState = 1;
					}
				} else if (cursorColumn != 1)
					cursorColumn--;
				selecting = false;
				break;

			case -4:
			case '6':
				if (selecting) {
					if (moveRight()) {
						while (moveDown());
						state = FALLING;
						subState = 1;
					}
				} else if (cursorColumn != 5)
					cursorColumn++;
				selecting = false;
				break;

			case -1:
			case '2':
				// Up and down change the row (cursorRow) within 0 to 6 and cancel a selection.
				if (cursorRow != 0)
					cursorRow--;
				selecting = false;
				break;

			case -2:
			case '8':
				if (cursorRow != 6)
					cursorRow++;
				selecting = false;
				break;

			case Canvas.KEY_NUM0:
				// In world 1, 0 toggles picking up the tile under the cursor; an empty cell cannot
				// be picked up.
				if (world == 1 && board[cursorRow][cursorColumn].ready != 0)
					selecting = !selecting;
				break;

			case Canvas.KEY_NUM5:
				// 5 rotates a tile that is idle or lit (ready 1 to 3) and rescans at once; tiles
				// being cleared or removed are left alone.
				if (board[cursorRow][cursorColumn].ready != 0
						&& board[cursorRow][cursorColumn].ready < 4) {
					board[cursorRow][cursorColumn].rotate();
					findMatches();
				}
				break;

			case -6:
				canvas.menuIndex = 0;
				state = PAUSE_MENU;
				break;

			case -7:
				state = PAUSED;
				break;
			}
			canvas.repaint();
			break;

		case PAUSED:
			if (i == -7) {
				// Resuming resets lastTickTime, so the paused time is neither taken off timeLeft
				// nor added to elapsedTime.
				nowTime = lastTickTime = System.currentTimeMillis();
				state = PLAYING_GAME;
			}
			canvas.repaint();
			break;

		case LEVEL_UP:
			if (i == -6 || i == -7) {
				// Skips the level-up animation to its closing steps, which run continues from 41.
				subState = 40;
			}
			break;

		case ASKFORUPLOAD:
			switch (subState) {
			case 0:
				// 1 chooses to upload, which run carries out in subState 1; 2 skips the upload.
				if (i == Canvas.KEY_NUM1)
					subState = 1;
				else if (i == Canvas.KEY_NUM2) {
					canvas.menuIndex = 0;
					state = MAIN_MENU;
				}
				break;

			case 2:
			case 3:
				// Once the result screen is shown, any key returns to the main menu.
				canvas.menuIndex = 0;
				state = MAIN_MENU;
				break;
			}
			canvas.repaint();
			break;

		// Either result screen goes on to the next level.
		case ASKFORUPLOAD_LEVEL:
			switch (subState) {
			case 0:
				if (i == Canvas.KEY_NUM1) {
					subState = 1;
					return;
				}
				if (i == Canvas.KEY_NUM2) {
					state = START_LEVEL;
				}
				return;

			case 2:
			case 3:
				state = START_LEVEL;
				break;
			}
			return;
		}
	}

    /**
     * Reads the first Save record in the layout saveGame writes: world, stage and level as bytes,
     * then the score as an int. If reading fails partway, the fields already read keep their new
     * values.
     */
    void loadGame()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Save", false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, true);
            int i = recordenumeration.nextRecordId();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(i));
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            world = datainputstream.readByte();
            stage = datainputstream.readByte();
            level = datainputstream.readByte();
            score = datainputstream.readInt();
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    /**
     * Fills the four slots from the Score records in enumeration order, each record holding a UTF
     * name followed by an int score, the layout saveScores writes.
     */
    void loadScores(String names[], int scores[])
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Score", false);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, true);
            for(int i = 0; i < 4; i++)
            {
                int j = recordenumeration.nextRecordId();
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(j));
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                names[i] = datainputstream.readUTF();
                scores[i] = datainputstream.readInt();
            }

            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    /**
     * Moves the cursor tile one row down into an empty cell by swapping the two tile objects. It
     * returns false at row 6 or when the cell below is taken, which ends the while loop in
     * handleKey.
     */
    boolean moveDown()
    {
        int i = cursorRow + 1;
        int j = cursorColumn;
        if(i > 6 || board[i][j].ready != 0)
        {
            return false;
        } else
        {
            Tetromino empty = board[i][j];
            board[i][j] = board[cursorRow][cursorColumn];
            // The two tiles swap cells, so the row follows the cell: the moved tile takes the
            // target's row, and the empty one takes the row before it.
            board[i][j].row = empty.row;
            empty.row--;
            board[cursorRow][cursorColumn] = empty;
            empty.ready = 0;
            cursorRow = i;
            return true;
        }
    }

    /**
     * Swaps the cursor tile with an empty cell on its left, never past play column 1; the cursor
     * follows the tile.
     */
    boolean moveLeft()
    {
        int i = cursorRow;
        int j = cursorColumn - 1;
        if(j < 1 || board[i][j].ready != 0)
        {
            return false;
        } else
        {
            Tetromino empty = board[i][j];
            board[i][j] = board[cursorRow][cursorColumn];
            board[i][j].column = empty.column;
            empty.column++;
            board[cursorRow][cursorColumn]=empty;
            // The vacated cell is marked 5 so that the fall step handleKey starts next pulls it
            // out of its column. moveDown instead leaves an empty cell (0) behind the sliding
            // tile.
            empty.ready = 5;
            cursorColumn = j;
            return true;
        }
    }

    /**
     * Mirror of moveLeft: swaps into an empty cell on the right, up to column 5. The vacated cell
     * takes the next lower column and ready 5.
     */
    boolean moveRight()
    {
        int i = cursorRow;
        int j = cursorColumn + 1;
        if(j > 5 || board[i][j].ready != 0)
        {
            return false;
        } else
        {
            Tetromino empty = board[i][j];
            board[i][j] = board[cursorRow][cursorColumn];
            board[i][j].column = empty.column;
            empty.column--;
            
            board[cursorRow][cursorColumn]=empty;
            empty.ready = 5;
            cursorColumn = j;
            return true;
        }
    }

    // A sound that is still playing is only interrupted by one of higher priority.
    void playSound(int priority, byte tones[], int loops)
    {
        try
        {
            // A new Sound is made when none exists or the current one is not playing; the 1
            // selects tone-format data. For example, a bomb (4) cuts off a bonus sound (3), but a
            // bonus cannot cut off a bomb.
            if(player == null || player.getState() != 0)
            {
                player = new Sound(tones, 1);
                player.setGain(128);
                player.play(loops);
                soundPriority = priority;
            } else
            if(priority > soundPriority)
            {
                player.stop();
                player.init(tones, 1);
                player.play(loops);
                soundPriority = priority;
            }
        }
        catch(Exception _ex)
        {
            // A failure resets the priority so the next sound is not held back.
            soundPriority = 0;
        }
    }

    /**
     * Raises each row's heat over time: a row below 10 jumps to 10 after 5 s. In world 0 stage 1
     * only, a row at 10 to 19 jumps to 20 after a further 25 s and sets fireWarning, as long as
     * fewer rows are at 20 than allowed. The allowance is 1 below level 4 and otherwise (level -
     * 4) / 7 + 2, capped at 5, so level 11 allows 3.
     */
    void updateHeat(int i)
    {
        for(int j = 0; j < 7; j++)
            if(heat[j] < 10)
            {
                if(System.currentTimeMillis() - heatTimes[j] > 5000L)
                {
                    heat[j] = 10;
                    heatTimes[j] = System.currentTimeMillis();
                }
            } else
            if(world == 0 && stage == 1 && heat[j] < 20)
            {
                int k = 0;
                int l;
                if(i < 4)
                    l = 1;
                else
                    l = (i - 4) / 7 + 2;
                if(l > 5)
                    l = 5;
                for(int i1 = 0; i1 < 7; i1++)
                    if(heat[i1] >= 20)
                        l--;

                if(l > 0)
                {
                    if(System.currentTimeMillis() - heatTimes[j] > 25000L)
                    {
                        heat[j] = 20;
                        heatTimes[j] = System.currentTimeMillis();
                        fireWarning = true;
                    }
                }
            }

    }

    /**
     * Each pass sleeps 50 ms, runs one step of the current state, then asks for garbage
     * collection; a continue skips that last call.
     */
    public void run() {
		gameLoop:
		for (;;) {
			
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			switch (state) {
			case INIT_LEVEL:
				initialize();
			case START_LEVEL:
				boardSettled = false;
				startLevel(level);
				// World 0 starts the cursor in the middle of the board; world 1 starts it on the
				// bottom row and spawns the first falling tile.
				if (world == 0) {
					cursorColumn = 3;
					cursorRow = 3;
				} else {
					cursorColumn = 3;
					cursorRow = 6;
					fallingTile.spawn(world, stage, level);
				}
				lastTickTime = System.currentTimeMillis();
				state = PLAYING_GAME;
				break;

			case PLAYING_GAME:
				nowTime = System.currentTimeMillis();
				if (world == 0) {
					long tmpTime = timeLeft;
					timeLeft -= nowTime - lastTickTime;
					// The tick sound plays once per whole second below 15 s; timeLeft going from
					// 14050 to 13990 drops from 14 to 13 whole seconds and ticks.
					if (soundOn && tmpTime < 15000L && tmpTime / 1000 != timeLeft / 1000)
						playSound(1, soundTick, 1);
					if (timeLeft < 0L) {
						state = GAME_OVER;
						continue;
					}
					lowTime = timeLeft < 15000L;
					if (fireWarning) {
						for (int i = 0; i < 7; i++) {
							if (heat[i] >= 20 && System.currentTimeMillis() - heatTimes[i] > 25000L) {
								state = GAME_OVER;
								continue gameLoop;
							}
						}
					}
				}
				elapsedTime += nowTime - lastTickTime;
				lastTickTime = nowTime;
				if (world == 1 && elapsedTime > 999000L) {
					state = GAME_OVER;
					continue;
				}
				// With all fires out the level is won, and this is checked before any further fall
				// or clear.
				if (remainingFires <= 0) {
					state = LEVEL_UP;
					subState = 0;
					continue;
				}
				if (world == 1)
					advance();
				updateHeat(level);
				// The board is scanned only after it has changed; rotation in handleKey runs its
				// own scan.
				if (!boardSettled)
					findMatches();
				if (!matches.isEmpty()) {
					// matchCount keeps the largest match seen, not counting the two edge tiles;
					// one path made of an edge, four play tiles and an edge gives 4.
					matchCount = Math.max(matchCount, matches.size() - 2);
					// comboLevel 1 makes the first CLEARING pass take the tiles at distance 1 and
					// 2 from the left edge.
					comboLevel = 1;
					state = CLEARING;
					break;
				}

				canvas.repaint();
				break;

			case CLEARING:
				// Each pass burns the matched tiles within distance comboLevel + 1 and then raises
				// comboLevel by 2, so the path burns two steps per tick: distances 1 to 2, then 3
				// to 4, and so on. Burned tiles leave matches, and the state ends when matches is
				// empty.
				if (matches.isEmpty()) {
					subState = 0;
					selecting = false;
					state = FIRES_OUT;
					break;
				} else {
					int i = 0;
					// Removing an element shrinks j and leaves i on the next tile, so no tile is
					// skipped.
					for (int j = matches.size(); i < j;) {
						Tetromino tile = (Tetromino) matches.elementAt(i);
						if (tile.marks <= comboLevel + 1) {
							tile.ready = 4;
							// Edge tiles (shapes 4 and 5) are cleared but score nothing.
							if (tile.shape < 4)
								score += 5;
							switch (tile.bonus) {
							default:
								break;

							case 1:
								score += 10;
								break;

							case 2:
								score += 50;
								break;

							case 3:
								score += 100;
								break;

							case 4:
								// The bomb goes off at the tile's row and column. Every cell in
								// the 3×3 area around it is marked for removal, except edge
								// columns 0 and 6 and cells off the board.
								for (int k = tile.row - 1; k <= tile.row + 1; k++) {
									for (int j1 = tile.column - 1; j1 <= tile.column + 1; j1++)
										if (k < 7 && k >= 0 && j1 < 6 && j1 > 0)
											board[k][j1].ready = 5;
									
								}	
								// The bomb tile gets ready 6 instead of 4; FALLING removes both
								// the same way.
								tile.ready = 6;
								if (soundOn)
									playSound(4, soundExplode, 1);
								if (vibrateOn)
									try {
										DeviceControl.startVibra(1, 100L);
									} catch (Exception _ex) {
									}
								break;

							case 5:
								timeLeft += 10000L;
								break;
							}
							if (soundOn && tile.bonus > 0 && tile.bonus < 4)
								playSound(3, soundBonus, 1);
							// Each bonus pays out only once, even though the tile stays on the
							// board until FALLING.
							tile.bonus = 0;
							matches.removeElementAt(i);
							j--;
						} else {
							i++;
						}
					}
					comboLevel += 2;
				}
				canvas.repaint();
				break;

			case FIRES_OUT:
				// Counts ticks. On tick 5, each reached right-edge tile (ready 4) puts out its
				// row's fire if the heat was 10 or more, and that row's heat restarts from 0. On
				// tick 9 the board falls.
				subState++;
				if (subState == 5) {
					if (soundOn)
						playSound(2, soundClear, 1);
					int i = 0;
					for (int k = 0; k < 7; k++)
						if (board[k][6].ready == 4) {
							if (heat[k] >= 10)
								i++;
							heat[k] = 0;
							heatTimes[k] = System.currentTimeMillis();
						}

					remainingFires -= i;
					// Fires put out together score by their square: three at once give 3 × 3 × 10
					// = 90.
					score += i * i * 10;
					bestChain = Math.max(bestChain, i);
					break;
				} else
				if (subState == 9) {
					subState = 0;
					state = FALLING;
					break;
				}
				canvas.repaint();
				break;

			case FALLING:
				// Phase 0 turns burned and exploded play tiles into cells to remove; edge tiles
				// keep ready 4 until the next findMatches resets them. handleKey enters phase 1
				// directly after a slide, whose vacated cell is already 5.
				if (subState == 0) {
					for (int r = 0; r < 7; r++) {
						for (int l = 1; l < 6; l++)
							if (board[r][l].ready == 4 || board[r][l].ready == 6)
								board[r][l].ready = 5;
					}

					subState = 1;
					canvas.repaint();
					break;
				} else
				if (subState != 1)
					break;
				// Drop the columns over every cleared cell; the same row is checked again after each shift.
				for (int s = 1; s < 6; s++) {
					int l1 = 6;
					while (l1 >= 0) {
						// Removing a cell shifts every tile above it down one row and puts the
						// removed object at row 0, refilled in world 0 or left empty in world 1.
						if (board[l1][s].ready == 5) {
							Tetromino removed = board[l1][s];
							int i1 = l1 - 1;
							while (i1 >= 0) {
								board[i1 + 1][s] = board[i1][s];
								board[i1 + 1][s].row++;
								i1--;
							}
							if (world == 0)
								removed.spawn(world, stage, level);
							else
								removed.ready = 0;
							
							board[0][s] = removed;
							removed.row = 0;
							continue;
						}
						l1--;
					}
				}

				canvas.repaint();
				// The next tick rescans the changed board, and resetting lastTickTime keeps the
				// time spent clearing and falling off the clock.
				boardSettled = false;
				lastTickTime = nowTime = System.currentTimeMillis();
				state = PLAYING_GAME;
				break;

			case GAME_OVER:
				if (soundOn)
					playSound(5, soundGameOver, 1);
				canvas.repaint();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException _ex) {
				}
				// A new best for this mode's slot asks for a name. The loop checks the form's
				// submitted flag every millisecond, then writes all four slots over the existing
				// records.
				if (score > bestScores[world * 2 + stage]) {
					nameDialog = new NameForm(this, "新记录", "新纪录！");
					nameDialog.nameField.setString("");
					display.setCurrent(nameDialog);
					for (; !nameDialog.submitted;) {
						try {
							Thread.sleep(1L);
						} catch (Exception _ex) {
						}
					}
					nameDialog = null;
					playerNames[world * 2 + stage] = playerName;
					bestScores[world * 2 + stage] = score;
					saveScores(playerNames, bestScores, false);
					display.setCurrent(canvas);
					// In online mode the player is offered an upload before going back to the
					// menu.
					if (onlineMode) {
						subState = 0;
						state = ASKFORUPLOAD;
					} else {
						state = MAIN_MENU;
					}
				} else {
					state = MAIN_MENU;
					canvas.menuIndex = 0;
					canvas.repaint();
				}
				break;

			case LEVEL_UP:
				// Plays a timed animation, with an extra 250 ms per tick. Tick 1 loads the
				// level-up images, ticks 13 and 14 vibrate, and tick 14 plays the sound. From 15
				// to 26 only ticks divisible by 3 repaint, and 27 wraps back to 14, so the
				// animation loops until a key sets 40. Tick 41 restores the play images, and tick
				// 42 moves on to the next level.
				subState++;
				if (vibrateOn && subState == 13)
					try {
						DeviceControl.startVibra(1, 100L);
					} catch (Exception _ex) {
					}
				if (vibrateOn && subState == 14)
					try {
						DeviceControl.startVibra(1, 100L);
					} catch (Exception _ex) {
					}
				if (soundOn && subState == 14)
					playSound(5, soundLevelUp, 1);
				if (subState == 1) {
					try {
						canvas.backgroundImage = Image.createImage("/images/levelup.png");
						canvas.tileSheet = Image.createImage("/images/bigfire.png");
						canvas.characterSheet = Image.createImage("/images/fireman.png");
					} catch (Exception _ex) {
					}
				} else if (subState >= 15 && (subState >= 27
						|| subState % 3 != 0)) {
					if (subState == 27)
						subState = 14;
					else if (subState == 41)
						try {
							canvas.backgroundImage = Image
									.createImage("/images/main.png");
							canvas.tileSheet = Image.createImage("/images/item.png");
							canvas.characterSheet = null;
						} catch (Exception _ex) {
						}
					else if (subState == 42) {
						subState = 0;
						// level is raised here, which is why the level upload sends level - 1.
						level++;
						if (onlineMode) {
							subState = 0;
							state = ASKFORUPLOAD_LEVEL;
						} else {
							state = START_LEVEL;
						}
					}
				} else {
					canvas.repaint();
				}
				try {
					Thread.sleep(250L);
				} catch (InterruptedException _ex) {
				}
				break;

			case ASKFORUPLOAD_LEVEL:
			case ASKFORUPLOAD:
				// subState 1 means the player chose to upload. A name is asked for if none is
				// known yet, then the score is sent and the reply picks the result screen.
				if (subState == 1) {
					if (playerName == null) {
						if (state == ASKFORUPLOAD)
							nameDialog = new NameForm(this, "新记录", "新记录！");
						else
							nameDialog = new NameForm(this, "成绩上传", "本关成绩上传");
						nameDialog.nameField.setString("");
						display.setCurrent(nameDialog);
						for (; !nameDialog.submitted;)
							try {
								Thread.sleep(1L);
							} catch (Exception _ex) {
							}
						nameDialog = null;
					}
					display.setCurrent(canvas);
					StringBuffer stringbuffer = new StringBuffer();
					stringbuffer.append("http://www.scores.example/gamscore/addscore.asp?GameName=rocket&PlayerName=");
					// A character that would end or split the query goes as %XX.
					for (int k = 0; k < playerName.length(); k++) {
						char c = playerName.charAt(k);
						// For example, a space (code 32) becomes %20 and & becomes %26.
						if (" #%&+=?".indexOf(c) >= 0)
							stringbuffer.append('%').append(Integer.toHexString(c).toUpperCase());
						else
							stringbuffer.append(c);
					}
					stringbuffer.append("&Score=");
					stringbuffer.append(score);
					stringbuffer.append("&Gate=");
					// Gate is -1 for a game-over upload and the finished level for a level upload;
					// Kind holds world and stage separated by |.
					if (state == ASKFORUPLOAD)
						stringbuffer.append(-1);
					else
						stringbuffer.append(level - 1);
					stringbuffer.append("&Kind=");
					stringbuffer.append(world);
					stringbuffer.append("|");
					stringbuffer.append(stage);
					// Only a reply body of exactly OK counts as success; anything else, including
					// the ERROR! text from fetchUrl, shows the failure screen.
					if(fetchUrl(stringbuffer.toString()).equals("OK"))
						subState = 2;
					else
						subState = 3;
				}
				canvas.repaint();
				break;
			}
			System.gc();
		}
	}

    /**
     * Writes world, stage, level and lastScore, the score when the level began, in the layout
     * loadGame reads. When hasSave is true it overwrites the first record; otherwise it adds one.
     */
    void saveGame()
    {
        int i = 0;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Save", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, true);
            if(hasSave)
                i = recordenumeration.nextRecordId();
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(world);
            dataoutputstream.writeByte(stage);
            dataoutputstream.writeByte(level);
            dataoutputstream.writeInt(lastScore);
            byte record[] = bytearrayoutputstream.toByteArray();
            if(hasSave)
                recordstore.setRecord(i, record, 0, record.length);
            else
                recordstore.addRecord(record, 0, record.length);
            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    /**
     * Writes the four slots, each as a UTF name and an int score, the layout loadScores reads.
     */
    void saveScores(String names[], int scores[], boolean append)
    {
        int i = 0;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("Score", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, true);
            for(int j = 0; j < 4; j++)
            {
                // With append true, four new records are appended. With false, the records are
                // overwritten in enumeration order, so the store must already hold four.
                if(!append)
                    i = recordenumeration.nextRecordId();
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                dataoutputstream.writeUTF(names[j]);
                dataoutputstream.writeInt(scores[j]);
                byte record[] = bytearrayoutputstream.toByteArray();
                if(append)
                    recordstore.addRecord(record, 0, record.length);
                else
                    recordstore.setRecord(i, record, 0, record.length);
            }

            recordstore.closeRecordStore();
        }
        catch(Exception _ex) { }
    }

    // Collects every tile on a path from the left edge to the right edge into matches.
    synchronized void findMatches()
    {
        int i = 0;
        // All non-empty tiles go back to idle with no distance, so each scan starts fresh.
        for(int j = 0; j < 7; j++)
        {
            for(int k = 0; k < 7; k++)
                if(board[j][k].ready != 0)
                {
                    board[j][k].ready = 1;
                    board[j][k].marks = 0;
                }

        }

        Stack stack = new Stack();
        matches.removeAllElements();
        // A walk starts from each row's left-edge tile with distance 1 in mode 2. Marks are kept
        // between rows, so a later walk re-enters a tile only by a shorter path. When a walk
        // succeeds, its whole stack, dead-end branches included, goes into matches without
        // duplicates; when it fails, the stack is dropped.
        for(int l = 0; l < 7; l++)
            if(floodFill(stack, l, 0, 1, 2))
            {
                while(!stack.isEmpty()) 
                {
                    Tetromino tile = (Tetromino) stack.elementAt(0);
                    if(!matches.contains(tile))
                        matches.addElement(tile);
                    stack.removeElementAt(0);
                }
            } else
            {
                stack.removeAllElements();
            }

        // Each right-edge tile that no path reached starts a mode 3 walk, which gives the tiles
        // joined to it ready 3. Such a walk never re-enters a marked tile, and its result is not
        // used.
        for(int i1 = 0; i1 < 7; i1++)
            if(board[i1][6].ready == 1)
                floodFill(stack, i1, 6, 1, 3);

        boardSettled = true;
    }
    
    
    // Requests the URL and returns the response body, or "ERROR!" on failure.
    String fetchUrl(String url) {
        HttpConnection connection = null;
        DataInputStream dis = null;
        StringBuffer sb = new StringBuffer();

        try {
            connection = (HttpConnection) Connector.open(url
                    , Connector.READ_WRITE);
            dis = new DataInputStream(connection.openDataInputStream());
            // Up to the reported length is read, one byte per char with no charset decoding, and
            // the loop stops early if the stream ends. With no reported length (-1), nothing is
            // read and the result is an empty string.
            long len = connection.getLength();
            int ch;
            if (len != -1) {
                for (int i = 0; (i < len); i++) {
                    if ((ch = dis.read()) != -1)
                    {
                        sb.append((char) ch);
                    }
                    else
                    {
                        while ((ch = dis.read()) != -1) {
                            sb.append((char) ch);
                        }
                        break;
                    }
                }
            }

            dis.close();
        } catch (Exception e) {
            // Any failure replaces whatever was read with ERROR!.
            sb = new StringBuffer("ERROR!");
        } finally {
            // The connection and the stream are closed whether or not the request worked.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }

            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }

        return sb.toString();
    }
   
}
