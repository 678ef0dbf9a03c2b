/*
 * Draws every screen of a fireman pipe-puzzle game on a full-screen canvas and handles key presses
 * for its menu screens. paint shifts the origin by 24,40 and picks a drawing routine from the
 * shared GameLoopThread's state. Gameplay screens stack the background, HUD, board, fires and
 * cursor, while menu screens draw a striped panel with a list. keyPressed writes that same state,
 * menuIndex and the game settings for menu screens, and passes every other state to the game
 * thread's handleKey. menuIndex is shared by all menus and by help paging, so the handlers reset
 * it or aim it at a chosen item when they switch screens, and the animation counters advance once
 * per paint.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only drawing counters, the menu cursor and loaded images; all game data is read from and
 * written to the GameLoopThread passed to the constructor.
 */
public class FireGameCanvas extends FullCanvas
{
	/**
	 * Shared with the game thread: paint reads its state, board, timers and scores, and keyPressed
	 * writes state, settings and timestamps directly into it.
	 */
	GameLoopThread game;
	
	/**
	 * The order of each menu array is the index keyPressed switches on, so reordering an entry
	 * also means changing the matching case numbers and the %7 or %2 wrap.
	 */
	static final String mainMenuItems[] = {"New game", "Resume game", " Hi-Score", "Setup", "Game Help", "About", "Quit"};
	static final String modeItems[] = {"Time Mode", " Survival Mode"};
	static final String difficultyItems[] = {" Normal Difficulty", "Hard Difficulty"};
	static final String pauseMenuItems[] = { "Resume game", "Try Again", "Save game", "Setup", "Game Help", "To main menu", "Quit"};
	/**
	 * drawHelpScreen pages these six lines at a time; 64 lines give 11 pages, the last holding
	 * four, and the page count follows the array length automatically.
	 */
	static final String helpLines[] = {
		"Game Introduction:",
		" You are Bob the ",
		" fireman The water ",
		" hoses are a mess.  ",
		" Can you help ",
		" untangle pipes and ",
		" put out the fire? ",
		" Hurry! Time is ",
		" pressing! ",
		" ",
		" ",
		" ",
		"Item Information:",
		"Clock. Adds 10 secs",
		"Bomb.Destroy a ",
		"section of pipes.",
		"Diamond: +100 pts ",
		"Yellow Gem: +50 pts",
		"Coin: +10 pts",
		" ",
		"Game Rules:",
		"There is a variety  ",
		"of pipe sections in",
		"the middle of the ",
		"screen. The player ",
		"needs to manipulate",
		"them to form a link",
		"between the water  ",
		"tank and the hose",
		"head to put out the",
		"fires.",
		"You pass a level",
		"everytime a certain",
		"number of fires are",
		"put out. ",
		"Time Mode",
		"You have limited",
		"time to put out ",
		"all flames. ",
		"Normal Difficulty:",
		"More items will ",
		"appear.",
		"Hard Difficulty:",
		"Less items but ",
		"critical fires  ",
		"need to be put",
		"out first or the",
		"game will end.",
		"Survival Mode:.",
		"Pipe sections will",
		"keep falling from",
		"the top and your",
		"goal is not to let",
		"the sections reach ",
		"the top.",
		" ",
		"Game Controls:",
		"Direction Keys",
		"or 2,4,6,8 to move",
		"the cursor. ",
		"In survival mode ",
		"0 key picks up ",
		"section of pipe ",
		"under our cursor."};

	/**
	 * Cursor row for whichever menu is shown, the high-score page (0 time mode, otherwise
	 * survival), the setup row, or the help page; the help key handler does not bound it, and it
	 * is wrapped only when the help screen paints.
	 */
	int menuIndex = 0;
	int screenWidth, screenHeight;
	
	/**
	 * Only menuImage and cursorImage are loaded in the constructor; the other images start null
	 * here and are drawn by the gameplay and stage screens, so they must be assigned before those
	 * states paint.
	 */
	Image characterSheet = null;
	Image menuImage = null;
	Image tileSheet = null;
	Image backgroundImage = null;
	Image iconSheet = null;
	Image cursorImage = null;
	
	/**
	 * Per-paint animation counters: pulseFrame and blinkFrame animate HUD icons and
	 * cursorBlinkPhase toggles the board cursor.
	 */
	int pulseFrame = 0, blinkFrame = 0, cursorBlinkPhase = 0, frameCounter = 0;


	/**
	 * Animates the flame beside each of the seven rows by stepping game.heat within its own block
	 * of ten: a value ending in 9 drops back by 9 and anything else goes up by one, so 20 runs
	 * through 29 and wraps to 20. This changes game state on every paint.
	 */
	void drawFires(Graphics g)
	{
		int i, offset;
		for( i = 0; i < 7; i++ )
		{
			if( game.heat[i] % 10 == 9 )
			{
				game.heat[i] -= 9;
			}else
			{
				game.heat[i]++;
			}
			// The decade stays fixed while the ones digit picks one of two frames: heat/5 is 4 for
			// 20..24 and 5 for 25..29, giving source x 4*13+48 = 100 and 113.
			offset = (game.heat[i]/5)*13;
			drawSprite(  g, 114, 24+i*12, tileSheet, offset+48, 21, 13, 19, 0 );
			
		}
	}

	/**
	 * Copies a width by height region at sourceX,sourceY of image to targetX,targetY by clipping
	 * to the target rectangle and drawing the whole image shifted so that region lands inside the
	 * clip. For 90, 180 or 270 the image is drawn rotated through DirectGraphics, so the shift
	 * becomes the region's position inside the rotated image. The clip is then set back to a
	 * screenWidth by screenHeight rectangle, so later drawing is not confined to the sprite.
	 */
	void drawSprite( Graphics g, int targetX, int targetY, Image image,
										int sourceX, int sourceY, int width, int height, int degree )
	{
		g.setClip(targetX, targetY, width, height);
		if( degree == 0 )
		{
			g.drawImage(image, targetX - sourceX, targetY - sourceY, 0);
		}else
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			switch(degree)
			{
				// A quarter turn puts the region's source row offset on x and its distance from
				// the image's right edge on y; at 180 both shifts are measured from the far right
				// and bottom edges.
				case 90: targetX -= sourceY; targetY -= image.getWidth()-sourceX-width;
				break;
				case 180: targetX -= image.getWidth()-sourceX-width;
					targetY -=  image.getHeight()-sourceY-height;
				break;
				case 270: targetX -= image.getHeight()-sourceY-height;
					targetY -= sourceX;
				break;
			}
			dg.drawImage(image, targetX, targetY, 0, degree);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a non-negative integer with 8x7 digit sprites; zero and negative values both show a
	 * single 0 because str stays 0 unless n is positive. Digits are collected least significant
	 * first and drawn from the last entry back, so they read left to right.
	 */
	void drawNumber( Graphics g, int n, int type )
	{
		int  digit = 0, str = 0, ch = 0, count = 0;
		int x = 0, y = 0;
		if( n > 0 )
		{
			str = n;
		}	
		int temp[] = new int[9];
		
		if( str == 0 )
		{
			++count;
			temp[0] = 0;
		}else
		{
			do
			{
				temp[count++] = str%10;
				str /= 10;
			}while( str > 0 );
		}
 
		// Types 1 to 3 centre the digits on x 17 or 14 (each digit is 8 wide, so half the width is
		// count*4) in the HUD rows at y 26, 46 and 66. Type 4 right-aligns at x 98: 305 has count
		// 3, starts at x 74 and puts digits at 74, 82 and 90. Any other type draws at 0,0.
		switch( type )
		{
			case 1: x = 17 - count*4; y = 26;
			break;
			case 2: x = 14 - count*4; y = 46;
			break;
			case 3: x = 17 - count*4; y = 66;
			break;
			case 4: x = 98-count*8; y = 119;
			break;
		}


		for( ch = count - 1; ch >= 0; ch--, x+=8 )
		{
			digit = temp[ch];
			drawSprite( g, x, y, tileSheet, 50+digit*8, 41, 8, 7, 0 );
		}
	}

	/**
	 * Draws the 7 by 5 visible grid, columns 1 to 5, on a 12-pixel pitch starting at 41,32;
	 * columns 0 and 6 are not drawn here. Every cell first gets the empty-cell tile, then ready
	 * decides what covers it: 6 draws a 24x24 sprite offset 6 pixels up and left so it centres on
	 * the cell, 0 and 5 leave the cell empty, and other values draw a pipe.
	 */
	void drawBoard(Graphics g)
	{
		int row, col;
		for( row = 0; row < 7; row++ )
		{
			for( col = 1; col < 6; col++ )
			{			
				drawSprite(  g, 29+col*12, 32+row*12, tileSheet, 132, 35, 12, 12, 0 );
				if( game.board[row][col].ready == 6 )
				{
					drawSprite(  g, 23+col*12, 26+row*12, tileSheet, 129, 0, 24, 24, 0 );
				}else if( game.board[row][col].ready != 0 && game.board[row][col].ready != 5 )
				{
					// The pipe's source column comes from shape (shape 6 uses x 152 instead of
					// 72), its source row is (ready-1)*12, and it is rotated by the cell's
					// rotation in degrees.
					if( game.board[row][col].shape == 6 )
					{
						drawSprite(  g, 29+col*12, 32+row*12, tileSheet, 152, game.board[row][col].ready * 12 - 12, 12, 12, game.board[row][col].rotation );
					}else 
					{
						drawSprite(  g, 29+col*12, 32+row*12, tileSheet, game.board[row][col].shape*12, game.board[row][col].ready * 12 - 12, 12, 12, game.board[row][col].rotation );
					}
					// Bonus icons are 8x8 sprites inset 2 pixels into the cell, taken from source
					// x 40+bonus*8 and drawn after the pipe so they sit on top.
					if( game.board[row][col].bonus != 0 )
					{
						drawSprite(  g, 31+col*12, 34+row*12, tileSheet, 40+game.board[row][col].bonus*8, 0, 8, 8, 0 );
					}
				}				
			}
		}	
		// A world of 1 is the second mode-menu item (Survival Mode), set on mode select; only then
		// is the falling tile drawn.
		if( game.world == 1 )
		{
			// At speed 1 an odd animOffset is drawn one pixel higher, so the falling tile appears
			// only at even y values and moves in 2-pixel steps on screen.
			if( game.speed == 1 && game.animOffset % 2 != 0 )
			{
				drawSprite(  g, game.drawX, game.animOffset-1, tileSheet, game.fallingTile.shape*12, game.fallingTile.ready * 12 - 12, 12, 12,  game.fallingTile.rotation);
			}else
			{
				drawSprite(  g, game.drawX, game.animOffset, tileSheet, game.fallingTile.shape*12, game.fallingTile.ready * 12 - 12, 12, 12,  game.fallingTile.rotation);
			}
			if( game.fallingTile.bonus != 0 )
			{
				drawSprite(  g, game.drawX + 2, game.animOffset + 2, tileSheet, 40+game.fallingTile.bonus*8, 0, 8, 8, 0 );
			}
		}
	}

	/**
	 * Puts level, remaining fires and seconds as centred numbers down the left column and the
	 * score right-aligned along the bottom.
	 */
	void drawHud(Graphics g)
	{
		 drawNumber( g, game.level, 1 );
		 drawNumber( g, game.remainingFires, 2 );
		 
		 drawSprite(  g, 22, 45, tileSheet, 62, 11, 6, 8, 0 );
		 
		 // Time mode (world 0) counts down the time left and the other mode counts up the elapsed
		 // time. Both are in milliseconds and shown as whole seconds.
		 if( game.world == 0 )
		 {
			 drawNumber( g, (int)(game.timeLeft/1000), 3 );		
		 }else
		 {
			 drawNumber( g, (int)(game.elapsedTime/1000), 3 );
		 }
		
		 drawNumber( g, game.score, 4 );

		// pulseFrame runs 0..3 and /2 picks one of two 45-pixel-tall frames, so each frame stays
		// for two paints.
		pulseFrame = (pulseFrame+1)%4;
		drawSprite(  g, 2, 83, iconSheet, 0, (pulseFrame/2)*46, 28, 45, 0 );
		
		// The warning icon blinks only while fireWarning or lowTime is set: blinkFrame runs 0..9
		// and /5 switches source x between 86 and 103 every five paints, and the counter holds its
		// value while no warning shows.
		if( game.fireWarning || game.lowTime )
		{
			blinkFrame = (blinkFrame+1)%10;
			drawSprite(  g, 16, 0, tileSheet, (blinkFrame/5)*17+86, 9, 17, 12, 0 );
		}
	}

  /**
   * Draws the same centred string three times, each clipped to the next 5-pixel band below y with
   * a darker colour, giving a light-to-dark vertical gradient; anything below y+15 is cut off. The
   * clip is left as a 128x128 square at the translated origin.
   */
  void drawShadowText(Graphics g, String s, int x, int y )
  {
		g.setClip(0,y,128,5);
		g.setColor(255, 233, 172);
		g.drawString(s,x, y, Graphics.TOP | Graphics.HCENTER);
		g.setClip(0,y+5,128,5);
		g.setColor(255, 180, 21);
		g.drawString(s, x, y,  Graphics.TOP | Graphics.HCENTER);
		g.setClip(0,y+10,128,5);
		g.setColor(217, 128, 0);
		g.drawString(s, x,  y,  Graphics.TOP | Graphics.HCENTER);
		g.setClip(0, 0, 128, 128 );
  }


	/**
	 * Odd values of mode (the level number at every call here) paint three light bands, and even
	 * values paint three dark bands plus three single-pixel dots at new random spots each paint.
	 * The background image is drawn over the bands in both cases.
	 */
	void drawBackground(Graphics g, int mode)
	{
		int i, j, k;

		if( mode%2 == 1 )
		{
			g.setColor(9490942);
			g.fillRect(0, 0, 128, 75);		
			g.setColor(10937087);
			g.fillRect(0, 75, 128, 33 );
			g.setColor(12510717);
			g.fillRect(0, 108, 128, 20);
		}else
		{
			g.setColor(68122);
			g.fillRect(0, 0, 128, 67);
			g.setColor(6723);
			g.fillRect(0, 67, 128, 29);
			g.setColor(76137);
			g.fillRect(0, 96, 128,32);
			g.setColor(12568291);
			
			i = 0;
			j = 0;
			Random r = new Random();
			for( k = 0; k < 3; k++ )
			{
				i =  Math.abs(r.nextInt()) % 128;
				j =  Math.abs(r.nextInt()) % 128;
				g.drawLine(i,j,i,j);
			}
		}				
		// The -24,-40 undoes the paint translation, so the image starts at the screen corner.
		g.drawImage(backgroundImage, -24, -40, Graphics.TOP | Graphics.LEFT );
	}
	
	/**
	 * Draws the between-level screen chosen by game.subState. Cases 2/4/6 and 3/5/7 show two
	 * alternating frames, so each step of subState flips the frame; 8 to 14 draw character sprites
	 * (8 together with the first frame); 15, 18, 21 and 24 draw a text panel. Any other subState
	 * shows only the background.
	 */
	void drawStageInfo(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		g.drawImage(backgroundImage, -24, -40, 0 );
		
		switch( game.subState )
		{
		case 2:
		case 4:
		case 6:
			drawSprite( g, 56, 13, tileSheet, 0, 0, 47, 74, 0 );
		break;
		case 3:
		case 5:
		case 7:
			drawSprite( g, 56, 13, tileSheet, 47, 0, 45, 74, 0 );
		break;
		case 8:
			drawSprite( g, 56, 13, tileSheet, 0, 0, 47, 74, 0 );
			drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
			drawSprite( g, 39, 85, characterSheet, 67, 67, 19, 18, 0 );
		break;
			case 9:
			case 11:
				drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
				drawSprite( g, 49, 38, characterSheet, 46, 0, 56, 56, 0 );
			break;
			case 10:
			case 12:
				drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
				drawSprite( g, 44, 34, characterSheet, 0, 54, 64, 64, 0 );
			break;
		case 13:
		case 14:
			drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
		break;
		case 15:
			drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
			drawSprite( g, 40, 0, menuImage, 0, 0, 86, 86, 0 );
			g.setColor(0x000000);
			// The black box covers the 33x21 area of the panel at source 26,32, the same region
			// the PAUSED screen shows, before the text is written over it.
			g.fillRect(66,32,33,21);
			g.setColor(0xf0f0ff);
			g.drawString(  "Level", 82, 8, Graphics.TOP | Graphics.HCENTER );
			g.drawString( new Integer(game.level).toString(), 82, 24, Graphics.TOP | Graphics.HCENTER );
			g.drawString(  " Finish Time", 82, 44, Graphics.TOP | Graphics.HCENTER );
			g.drawString( new Integer((int)(game.elapsedTime/1000)).toString(), 82, 60, Graphics.TOP | Graphics.HCENTER );
		break;
		case 24:
			drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
			drawSprite( g, 40, 0, menuImage, 0, 0, 86, 86, 0 );
			g.setColor(0x000000);
			g.fillRect(66,32,33,21);
			g.setColor(0xf0f0ff);
			g.drawString(  " Next target", 82, 18, Graphics.TOP | Graphics.HCENTER );
			g.drawString( new Integer(game.level+10).toString(), 82, 46, Graphics.TOP | Graphics.HCENTER );
		break;
		case 18:
			drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
			drawSprite( g, 40, 0, menuImage, 0, 0, 86, 86, 0 );
			g.setColor(0x000000);
			g.fillRect(66,32,33,21);
			g.setColor(0xf0f0ff);
			g.drawString(  " Current score", 82, 18, Graphics.TOP | Graphics.HCENTER );
			g.drawString( new Integer(game.score).toString(), 82, 46, Graphics.TOP | Graphics.HCENTER );
		break;
		case 21:
			drawSprite( g, 3, 83, characterSheet, 0, 0, 46, 45, 0 );
			drawSprite( g, 40, 0, menuImage, 0, 0, 86, 86, 0 );
			g.setColor(0x000000);
			g.fillRect(66,32,33,21);
			g.setColor(0xf0f0ff);
			g.drawString(  " Single turn", 82, 8, Graphics.TOP | Graphics.HCENTER );
			g.drawString(  " Max# Pipes", 82, 25, Graphics.TOP | Graphics.HCENTER );
			g.drawString( new Integer(game.matchCount).toString(), 82, 40, Graphics.TOP | Graphics.HCENTER );
			g.drawString(  " Flames Out", 82, 55, Graphics.TOP | Graphics.HCENTER );
			g.drawString( new Integer(game.bestChain).toString(), 82, 70, Graphics.TOP | Graphics.HCENTER );
		break;
		}
	}

	/**
	 * Reads the screen size once and loads the two images the menus use; an I/O failure prints its
	 * message and leaves that image null.
	 */
	FireGameCanvas(GameLoopThread thread)
	{
		super();
		
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		game = thread;
		try
		{
			menuImage = Image.createImage("/images/menu1.png");
			cursorImage = Image.createImage("/images/cursor.png");
		}catch (java.io.IOException e)
		{
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Translates the origin by 24,40 so the layout coordinates below address a 128x128 area;
	 * full-screen fills use -24,-40 to reach the corner again. Each state draws its whole screen,
	 * and a state with no case draws nothing.
	 */
	protected void paint(Graphics g)
	{
		g.translate(24, 40);
		
		switch(game.state)
		{
			case GameLoopThread.LEVEL_UP: 	
					drawStageInfo( g );
			break;
			case GameLoopThread.PAUSE_MENU:	
					drawMenu( g, pauseMenuItems );
			break;
			case GameLoopThread.PLAYING_GAME:
			case GameLoopThread.CLEARING: 
					drawBackground( g, game.level );
					drawHud( g );
					drawBoard( g );
					drawFires( g );
					drawCursor( g );
			break;
			// FIRES_OUT paints the cursor before the fires, then, while subState is below 5,
			// overlays a sprite on each row whose column 6 cell has ready 4: subStates 1 and 3 use
			// one sprite, and 0, 2 and 4 the other.
			case GameLoopThread.FIRES_OUT:
					drawBackground( g, game.level );
					drawHud( g );
					drawBoard( g );
					drawCursor( g );
					drawFires( g );
					if( game.subState < 5 )
					{
						for( int i = 0; i < 7; i++ )
						{
							if( game.board[i][6].ready == 4 )
							{
								if( game.subState == 1 || game.subState == 3 )
								{
									drawSprite( g, 110, 33+i*12, tileSheet, 48, 10, 13, 9, 0 );
								}else
								{
									drawSprite( g, 108, 27+i*12, tileSheet, 71, 8, 15, 13, 0 );
								}
							}
						}
						
					}
			break;
			case GameLoopThread.FALLING:
					drawBoard( g ); 
			break;
			case GameLoopThread.PAUSED:
					drawSprite( g, 48, 44, menuImage, 26, 32, 33, 21, 0 );
			break;
			case GameLoopThread.GAME_OVER:
				{
					drawPanelBackground(g);
					g.setColor(0xf0f0ff);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE));
					g.drawString(  "Game over", 64, 64, Graphics.BOTTOM |Graphics.HCENTER );
				}
			break;
			case GameLoopThread.GAME_SETUP: 
					drawSetupScreen( g );
			break;		
			case GameLoopThread.BESTSCORE:
					drawHighScores( g );
			break;
			case GameLoopThread.HELP_INFORMATION:
					drawHelpScreen( g );
			break;
			case GameLoopThread.ABOUT:
					drawAboutScreen( g );
			break;
			case GameLoopThread.MAIN_MENU:
					drawMenu( g, mainMenuItems );
			break;
			case GameLoopThread.SELECT_GAME_MODE:
					drawMenu( g, modeItems );
			break;
			case GameLoopThread.SELECT_GAME_STAGE:
					drawMenu( g, difficultyItems );
			break;
			// Both upload prompts share the subState steps: 0 asks yes or no, 1 shows progress, 2
			// success and 3 failure; only the question text depends on the state.
			case GameLoopThread.ASKFORUPLOAD:
			case GameLoopThread.ASKFORUPLOAD_LEVEL:
					drawPanelBackground(g);
					switch(game.subState)
					{
						case 0:
							g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
							g.setColor(0xf0f0ff);
							if( game.state == GameLoopThread.ASKFORUPLOAD )
							{
								g.drawString(  "Upload Score? ", 64, 50, Graphics.TOP |Graphics.HCENTER );
							}else
							{
								g.drawString(  "Upload score in level?", 64, 50, Graphics.TOP |Graphics.HCENTER );
							}
							g.drawString(  "1 Yes,     2  No", 64, 80, Graphics.TOP |Graphics.HCENTER );
						break;
						case 1:
							g.setColor(0xf0f0ff);
							g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
							g.drawString(  "Score being uploaded" , 64, 60, Graphics.BOTTOM |Graphics.HCENTER );
						break;
						case 2:
							g.setColor(0xf0f0ff);
							g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
							g.drawString(  " Score uploaded.", 64, 50, Graphics.BOTTOM |Graphics.HCENTER );
							g.drawString(  " Press key to resume " , 64, 70, Graphics.BOTTOM |Graphics.HCENTER );
						break;
						case 3:
							g.setColor(0xf0f0ff);
							g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
							g.drawString(  "Error! Upload Failed" , 64, 50, Graphics.BOTTOM |Graphics.HCENTER );
							g.drawString(  "Press key to resume" , 64, 70, Graphics.BOTTOM |Graphics.HCENTER );
						break;
					}		
			break;
			case GameLoopThread.INFOSCREEN:
					drawPanelBackground(g);
					g.setColor(0xf0f0ff);
					g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
					g.drawString(  "Game Not Saved." , 64, 50, Graphics.BOTTOM |Graphics.HCENTER );
					g.drawString(  "Press key to resume " , 64, 70, Graphics.BOTTOM |Graphics.HCENTER );
			break;
		}
	}

	/**
	 * Two rows, sound and score upload, sit 32 pixels apart at y 44 and 76, so the cursor at
	 * 45+menuIndex*32 tracks the selected row.
	 */
	void drawSetupScreen(Graphics g)
	{
		drawPanelBackground(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
		drawShadowText( g, "Setup", 64, 13 );
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		drawShadowText( g, "Sound", 50, 44 );
		if( game.soundOn == true )
		{
			drawShadowText( g, "On", 95, 44 );		
		}
		else
		{
			drawShadowText( g, "Off", 95, 44 );
		}
		
		drawShadowText( g, "Upload Score", 50, 76 );
		if( game.onlineMode == true )
		{
			drawShadowText( g, "On", 95, 76 );
		}else
		{
			drawShadowText( g, "Off", 95, 76 );
		}	
		g.drawImage( cursorImage,5,45+menuIndex*32,0);
	}

	/**
	 * menuIndex 0 shows the time-mode entries (slots 0 and 1 of playerNames and bestScores) and
	 * any other value the survival entries (slots 2 and 3); each name is paired with its score,
	 * right-aligned at x 105.
	 */
	void drawHighScores(Graphics g)
	{
		drawPanelBackground(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
		drawShadowText( g, " Rank", 64, 13 );
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0xf0f0ff);
		
		if( menuIndex == 0 )
		{
			g.drawString( " Time Mode Normal", 8, 35, 0 );
			g.drawString( game.playerNames[0], 25, 50, 0 );
			g.drawString( new Integer(game.bestScores[0]).toString(), 105, 50, Graphics.TOP | Graphics.RIGHT );
			g.drawString( " Time Mode Hard", 8, 70, 0 );
			g.drawString( game.playerNames[1], 25, 85, 0 );
			g.drawString( new Integer(game.bestScores[1]).toString(), 105, 85, Graphics.TOP | Graphics.RIGHT );
		}else
		{
			g.drawString( " Survival Mode Normal", 8, 35, 0 );
			g.drawString( game.playerNames[2], 25, 50, 0 );
			g.drawString( new Integer(game.bestScores[2]).toString(), 105, 50, Graphics.TOP | Graphics.RIGHT );
			g.drawString( " Survival Mode Hard", 8, 70, 0 );
			g.drawString( game.playerNames[3], 25, 85, 0 );
			g.drawString( new Integer(game.bestScores[3]).toString(), 105, 85, Graphics.TOP | Graphics.RIGHT );
		}	
	}

	/**
	 * entries is the page count rounded up, (64-1)/6+1 = 11. A menuIndex one step outside 0..10,
	 * such as -1 or 11 from the key handler, is wrapped here to 10 or 0 during paint. An up
	 * triangle appears on every page but the first and a down triangle on every page but the last.
	 */
	void drawHelpScreen(Graphics g)
	{
		int entries = 0, i = 0, start = 0;
		
		entries = (helpLines.length - 1)/6 + 1;
		if( menuIndex >= entries || menuIndex < 0 )
		{
			menuIndex = (menuIndex + entries)%entries;
		}
		start = menuIndex*6;
		
		drawPanelBackground(g);

		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
		drawShadowText( g, "Game Help", 64, 7 );
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.setColor(0xf0f0ff);
		for( i = 0; i < 6; i++ )
		{
			if( start+i < helpLines.length )
			{
				g.drawString( helpLines[start+i], 10, 28 + i*15, 0 ); 
			}
		}
		if( menuIndex != 0 )
		{
			g.drawLine(59,120,55,124);
			g.drawLine(59,120,63,124);
			g.drawLine(63,124,55,124);
		}
		if( menuIndex != entries-1 )
		{
			g.drawLine(66,124,62,120);
			g.drawLine(66,124,70,120);
			g.drawLine(70,120,62,120);
		}	
	}
	
	void drawAboutScreen(Graphics g)
	{
		drawPanelBackground(g);
		g.setColor(0xf0f0ff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		g.drawString(  "Developer:Ember Soft" , 64, 50, Graphics.BOTTOM |Graphics.HCENTER );
		g.drawString(  "Website:www.embersoft.example" , 64, 70, Graphics.BOTTOM |Graphics.HCENTER );
	}

	/**
	 * Stacks items 16 pixels apart centred on y 64, with the first row at 64-n*8: 7 items run from
	 * y 8 to 104 and 2 items from 48 to 64. The cursor is drawn beside the row equal to menuIndex,
	 * so an out-of-range index shows none.
	 */
	void drawMenu(Graphics g, String [] items)
	{
		int i,y;
		drawPanelBackground(g);
		g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		
		for( i = 0; i < items.length; i++ )
		{
			y = 64-items.length*8 + i*16;
			drawShadowText( g, items[i], 64, y );
			if(i==menuIndex )
			{
				g.drawImage(cursorImage,15,y+6,Graphics.HCENTER | Graphics.VCENTER );
			}
		}
	}

	/**
	 * Fills the whole screen from the -24,-40 corner and draws horizontal stripes every 4 pixels,
	 * starting at y -46.
	 */
	void drawPanelBackground(Graphics g)
	{
		int i;
		g.setColor(0x556174);
		g.fillRect(-24, -40, screenWidth, screenHeight );
		g.setColor(0x354258);
		for( i = 2; i < screenHeight + 24; i+=4 )
		{
			g.drawLine(-24, i-48, screenHeight-1, i-48 );
		}
	}

/**
 * Handles the menu-style states here and passes the key to game.handleKey in every other state.
 * Key codes are the full-canvas ones: -1 up, -2 down, -6 left soft key (select) and -7 right soft
 * key (back).
 */
protected void keyPressed(int keyCode)
{
	switch(game.state)
	{
		case GameLoopThread.PAUSE_MENU:
		{
			switch(keyCode)
			{
			// (menuIndex+6)%7 steps up with wrap-around, so 0 goes to 6, and (menuIndex+1)%7 steps
			// down from 6 back to 0.
			case -1:menuIndex = (menuIndex+6)%7; repaint();break;
			case -2:menuIndex = (menuIndex+1)%7;repaint();break;
			case -6:	//Select
				switch (menuIndex)
				{
				case 0:	//Resume game
					// Both timestamps are set to the same current moment before play resumes, so
					// the first interval measured between them starts from zero.
					game.lastTickTime = game.nowTime = System.currentTimeMillis();
					game.state = GameLoopThread.PLAYING_GAME; 
				break;	
				case 1:	//Restart Game
					// Retrying restores the score kept in lastScore and restarts the level through
					// START_LEVEL.
					game.score = game.lastScore;
					game.state = GameLoopThread.START_LEVEL; 
				break;
				case 2:	//Save game
					// After saving, hasSave is set so the main menu's Resume game entry can load
					// it, and play then continues at once.
					game.saveGame();
					game.hasSave = true;
					game.lastTickTime = game.nowTime = System.currentTimeMillis();
					game.state = GameLoopThread.PLAYING_GAME; 
				break;
				case 3: //Setup
					menuIndex = 0;
					// game.returnState stores the state to return to. A value of 0 means the screen was
					// opened from the main menu.
					game.returnState = GameLoopThread.PAUSE_MENU;
					game.state = GameLoopThread.GAME_SETUP;
					repaint();
				break;
				case 4:	//Game Help
					menuIndex = 0;
					game.returnState = GameLoopThread.PAUSE_MENU;
					game.state = GameLoopThread.HELP_INFORMATION;
					repaint();
				break;
				case 5: //Main menu
					menuIndex = 0;
					game.state = GameLoopThread.MAIN_MENU;
					repaint();
				break;
				case 6: //Quit Game
					game.midlet.notifyDestroyed();	
				break;
				}
			break;
			case -7:
				game.lastTickTime = game.nowTime = System.currentTimeMillis();
				game.state = GameLoopThread.PLAYING_GAME;
			break;	
			}
		}
		break;
		case GameLoopThread.MAIN_MENU:
			{
				switch(keyCode)
				{
					case -1:menuIndex = (menuIndex+6)%7;break;
					case -2:menuIndex = (menuIndex+1)%7;break;
					case -6:	//Select
						switch (menuIndex)
						{
							case 0:	//New game
								game.state = GameLoopThread.SELECT_GAME_MODE;
								menuIndex = 0;
								game.level = 1;
								game.score = 0;
							break;
							case 1:
								// Resume game loads the save and derives speed from the loaded
								// stage the same way difficulty selection does: 1 for Normal
								// (stage 0) and 2 for Hard. Without a save, the not-saved message
								// is shown instead.
								if( game.hasSave )
								{
									game.loadGame();
									game.speed = (game.stage == 0) ? 1 : 2;
									game.state = GameLoopThread.INIT_LEVEL;
								}else
								{
									game.state = GameLoopThread.INFOSCREEN;
								}
								repaint();				
							break;
							case 2: //Hi-Score
								menuIndex = 0;
								game.state = GameLoopThread.BESTSCORE;						
							break;
							case 3: //Setup
								menuIndex = 0;
								game.state = GameLoopThread.GAME_SETUP;
							break;
							case 4: //Game Help
								menuIndex = 0;
								game.state = GameLoopThread.HELP_INFORMATION;
							break;							
							case 5: //About
								menuIndex = 0;
								game.state = GameLoopThread.ABOUT;
							break;
							case 6:
								game.midlet.notifyDestroyed();		
							break;							
						}
					break;
				}
				// Repaints after every key in this state, including the arrow moves, which do not
				// repaint in their own cases.
				repaint();
			}
		break;
		case GameLoopThread.SELECT_GAME_MODE:
		{
			switch(keyCode)
			{
				case -1:
				// With two items, both arrows just toggle the index between 0 and 1.
				case -2: menuIndex = (menuIndex+1)%2; break;
				// Mode menu order sets game.world: 0 is Time Mode and 1 is Survival Mode.
				case -6: game.world = menuIndex; menuIndex = 0;
						game.state = GameLoopThread.SELECT_GAME_STAGE;
				break;
				case -7: game.state = GameLoopThread.MAIN_MENU;
				menuIndex = 0;
				break;
			}
			repaint();	
		}
		break;
		case GameLoopThread.SELECT_GAME_STAGE:
		{
			switch(keyCode)
			{
				case -1:
				case -2: menuIndex = (menuIndex+1)%2;repaint();break;
				// The difficulty menu order sets stage, 0 Normal and 1 Hard, and the speed follows
				// from it; this case requests no repaint.
				case -6: game.stage = menuIndex; 
				game.speed = (game.stage == 0) ? 1 : 2;
				menuIndex = 0;
				game.state = GameLoopThread.INIT_LEVEL; break;
				case -7: game.state = GameLoopThread.SELECT_GAME_MODE;
				menuIndex = 0;
				repaint();
				break;
			}	
		}
		break;

		case GameLoopThread.BESTSCORE:
		{
			switch(keyCode)
			{
				case -1:
				// The arrows flip between the two high-score pages, and leaving puts the main-menu
				// cursor back on Hi-Score at index 2.
				case -2: menuIndex = (menuIndex+1)%2; break;
				case -6:
				case -7: game.state = GameLoopThread.MAIN_MENU;
				menuIndex = 2;
				break;
			}
			repaint();
		}
		break;
		case GameLoopThread.INFOSCREEN:
		{
			// Any key dismisses the not-saved message.
			menuIndex = 0;
			game.state = GameLoopThread.MAIN_MENU;
			repaint();
		}
		break;
		case GameLoopThread.ABOUT:
		{
			menuIndex = 5;
			game.state = GameLoopThread.MAIN_MENU;
			repaint();
		}
		break;		
		case GameLoopThread.HELP_INFORMATION:
		{
			switch(keyCode)
			{
				case -2:menuIndex++;break;
				case -1:menuIndex--;break;
				case -6:
				case -7:
					if( game.returnState == 0 )
					{
						game.state = GameLoopThread.MAIN_MENU;
						// Index 4 is Game Help in both the main and pause menus, so either way
						// back puts the cursor on the entry that opened help.
						menuIndex = 4;
					}else
					{
						// Returning to a paused game resets the timestamps and clears returnState, so a
						// later visit from the main menu goes back to the menu.
						game.lastTickTime = game.nowTime = System.currentTimeMillis();
						game.state = game.returnState;
						menuIndex = 4;
						game.returnState = 0;
					}
				break;
			}
			repaint();

		}
		break;
		case GameLoopThread.GAME_SETUP:
		{
			switch(keyCode)
			{
			case -1:
			case -2: menuIndex = (menuIndex+1)%2;break;
			case -6: 
				// Select toggles the highlighted setting: row 0 flips soundOn and row 1 flips
				// onlineMode. The screen is left only with -7.
				if( menuIndex == 0 )
				{
					game.soundOn = (game.soundOn == true) ? false : true;
				}else if( menuIndex == 1 )
				{
					game.onlineMode = (game.onlineMode == true) ? false : true;
				}else if( menuIndex == 2 )
				{
					game.onlineMode = (game.onlineMode == true) ? false : true;
				}
				break;
				case -7:
					if( game.returnState == 0 )
					{
						game.state = GameLoopThread.MAIN_MENU;
						// Index 3 is Setup in both the main and pause menus, so either way back
						// lands the cursor on the entry that opened this screen.
						menuIndex = 3;
					}else
					{
						game.lastTickTime = game.nowTime = System.currentTimeMillis();
						menuIndex = 3;
						game.state = game.returnState;
						game.returnState = 0;
					}
				break;
			}
			repaint();
		}	
		break;
		default:
		{
			game.handleKey(keyCode);
		}
		break;	
	}
}

	/**
	 * Outlines the cursor cell on the same 12-pixel grid origin that drawBoard uses.
	 * cursorBlinkPhase flips every paint and the outline is drawn only on phase 0, so it blinks at
	 * half the paint rate; while selecting, a purple cross also marks the cell.
	 */
	void drawCursor( Graphics g )
	{
		int x = game.cursorColumn*12+29, y = game.cursorRow*12+32;

		cursorBlinkPhase = (cursorBlinkPhase + 1) % 2;
		if( cursorBlinkPhase == 0 )
		{
			g.setColor(0xffff00);
			g.drawRect(x,y,11,11);
			if( game.selecting )
			{
				g.setColor(0x800080);
				g.drawLine(x,y,x+11,y+11);
				g.drawLine(x+11,y,x,y+11);
			}
		}
	}
}
