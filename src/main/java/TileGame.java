/*
 * Runs a cell-clearing match game on a MIDP canvas: one object holds all game state, loads packed
 * image resources, advances the game each tick and paints each frame through the public entry
 * points handleKeys, updateState and render, which all branch on the byte field state. In play, a
 * press on a cell fires a special tile, starts a chain when both neighbours match, or plays a
 * rejected-press wiggle. tickTiles then steps each tile's animation kind through fixed
 * successions, frees absorbed tiles, slides the rest inward and refills the holes, and finishLevel
 * runs once every cell is clear again. The board arrays, popup slots and score fields are shared
 * by the update and paint paths. initGame must run before anything else, and each state's images
 * must be loaded before that state is painted.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileGame {
	GameCanvas canvas;

	SoundPlayer sound;

	/**
	 * Right soft-key label index last passed to drawSoftKeys; -1 means no right label was drawn.
	 */
	int rightSoftKey = -1;

	/**
	 * Current screen. Values handled here: 0 splash, 1 loading bar, 2 play, 3 menu, 5 score
	 * count-up, 6 life-lost message, 7 world intro text, 8 level-select board, 9 message after
	 * level index 12 is requested, 10 game-over message.
	 */
	byte state;

	/**
	 * Screen that was active when showDialog switched to the menu.
	 */
	byte previousState;

	/**
	 * Tick counter whose meaning depends on state: splash and loading progress, or in play the
	 * ticks since the last move, where tick 6 triggers the slide-and-refill step.
	 */
	int stateTimer;

	/**
	 * Page of the level-select sequence, indexing levelInfo; paging past either end leaves the
	 * sequence.
	 */
	int levelIndex = 0;

	/**
	 * Frame of pulseSprite drawn at the goal cell of a level-select page; wraps at the sprite's
	 * frame count.
	 */
	byte animFrame = 0;

	/**
	 * True once the level-select goal was pressed and the follow-up text is shown; it blocks
	 * cursor moves and board presses on that page.
	 */
	boolean hintVisible = false;

	/**
	 * Set when the level-select cursor presses the goal cell; tickTiles shows the follow-up text
	 * once the board is idle again.
	 */
	boolean levelComplete = false;

	/**
	 * Becomes true when every score row has finished counting up; only then does a confirm key
	 * leave the score screen and the left label appear.
	 */
	boolean resultReady = false;

	/**
	 * Set by syncFrame(false) so the next render paints only the loading banner; syncFrame(true),
	 * called from render, clears it.
	 */
	boolean redrawRequested = false;

	boolean menuRequested = false;

	/**
	 * Wrapped lines of the current text panel; drawTextLines reads from index scrollPos onward.
	 */
	String[] textLines;

	/**
	 * Headline drawn above textLines by drawCenteredMessage.
	 */
	String message;

	/**
	 * Board activity: 0 means idle and presses are accepted, 4 is set when a board is loaded, 1
	 * after a chain or special, 2 after a rejected press, 3 while the board shakes. Any non-zero
	 * value makes the tick run tickTiles until all tiles settle.
	 */
	byte phase;

	byte savedState;

	int savedTimer;

	/**
	 * Full-screen fill colour per world for the level-select screen.
	 */
	int[] colors = { 6930182, 8106203, 11230779, 3909318 };

	/**
	 * Level index 0 to 11 while playing; world is level / 3 and requesting 12 ends the game.
	 * finishLevel increments it before the score screen, so there it already names the next level.
	 */
	byte level = 0;

	/**
	 * World whose images are loaded, or -1 before any; loadLevel compares against it to decide
	 * whether to swap image sets.
	 */
	byte world = -1;

	/**
	 * Remaining time: starts at timeLimits[level], a kind-8 special adds 30 capped at that limit,
	 * and below zero with uncleared cells it costs a life.
	 */
	int timeLeft = 0;

	/**
	 * Cycles 0 to 4 while the clock is near its end; it picks the clock shake frame and a sound
	 * plays each time it wraps to 0.
	 */
	int pulseCounter = 0;

	byte highlightIndex = 0;

	/**
	 * Background animation: 1 after a chain or special (animCounter runs 1 to 17), 2 after a
	 * rejected press (18 to 28), 0 when still; render uses animCounter directly as the background
	 * sprite frame.
	 */
	byte animPhase;

	byte animCounter;

	/**
	 * Score banked across levels; pendingScore is the current level's clearing and chain score
	 * until finishLevel or enterState(10) adds it in.
	 */
	long totalScore = 0;

	long pendingScore = 0;

	/**
	 * Score since the last world intro; setupResults and startAutoPlay zero it.
	 */
	long sessionScore = 0;

	/**
	 * Lives including the one in play; the HUD shows livesLeft - 1.
	 */
	byte livesLeft = 0;

	/**
	 * Board size in cells. rows runs across the screen (X) and columns down it (Y), because
	 * layoutBoard steps X per row and Y per column.
	 */
	int columns = 0;

	int rows = 0;

	/**
	 * rows * columns, at most 49, the size of every per-tile array.
	 */
	int tileCount = 0;

	int boardX = 0;

	int boardY = 0;

	/**
	 * Shake offset added to every drawn board element; set randomly each tick while phase is 3.
	 */
	int offsetX = 0;

	int offsetY = 0;

	/**
	 * Ordinary piece kinds for the world from pieceCounts; ordinary kinds are 0 to pieceTypes - 1.
	 */
	int pieceTypes = 0;

	/**
	 * Per-cell lighting: 0 clear, 1 lighting up, 3 lit, 2 clearing. States 1 and 2 last four
	 * ticks, counted in tileTimer, and drawBoard maps them to cell frames 0 to 3. Only a lit cell
	 * can be cleared, and a level ends when every cell is 0.
	 */
	byte[][] tileState;

	byte[][] tileTimer;

	/**
	 * Top-left screen coordinates of each cell, filled by layoutBoard.
	 */
	int[][] tileScreenX;

	int[][] tileScreenY;

	/**
	 * Tile id occupying each cell, or -1 for an empty cell; ids index the per-tile arrays.
	 */
	byte[][] tileIndex;

	int cellHeight = 0;

	int cellWidth = 0;

	/**
	 * Cell whose press completes a level-select page.
	 */
	byte goalRow = 0;

	byte goalCol = 0;

	/**
	 * Text panel rectangle. With textY (first line's offset inside the panel), visibleLines (rows
	 * drawn) and maxScroll (largest scrollPos) it defines how textLines scrolls.
	 */
	int panelX = 0;

	int panelY = 0;

	int panelW = 0;

	int panelH = 0;

	int textY = 0;

	int maxScroll = 0;

	int scrollPos = 0;

	int visibleLines = 0;

	/**
	 * Cell under the player cursor, moved by moveCursor.
	 */
	byte cursorRow = 0;

	byte cursorCol = 0;

	/**
	 * Cell of the last press; chain, slide and collapse steps work outward from it.
	 */
	byte selRow = 0;

	byte selCol = 0;

	/**
	 * Score screen rows: column 0 holds the target, column 1 the value shown, which updateState
	 * steps toward the target.
	 */
	long[][] scoreTable = new long[6][2];

	String[] scoreLabels = new String[6];

	/**
	 * Score rows shown: 4 in demo mode, else 6.
	 */
	int scoreRows = 0;

	/**
	 * Animation kind of each tile id, indexing framesByType; 19 marks a free id that refillBoard
	 * may reuse.
	 */
	byte[] tileType;

	/**
	 * Position in tileFrames for each id; tickTiles advances it and changes kind when it reaches
	 * the array's length.
	 */
	byte[] tileAnim;

	/**
	 * Piece kind of each id. Values below 8 are ordinary kinds; 8 to 12 are specials, recognised
	 * by bit 8, whose effects activateTile applies.
	 */
	byte[] tileFlags;

	/**
	 * Slide direction: 0 and 1 move along X toward smaller and larger X, 2 and 3 along Y;
	 * chainTiles picks the one pointing back at the pressed cell.
	 */
	byte[] tileDir;

	/**
	 * Cells a tile slides, or for an absorbed tile its distance from the pressed cell.
	 */
	byte[] tileDist;

	/**
	 * Frame array of each id's current kind, set together with it by setTileKind.
	 */
	byte[][] tileFrames;

	/**
	 * Progress toward the next special tile, raised by one per tile beyond two in a chain;
	 * refillBoard spends it against stepThresholds and bonusThresholds, and finishLevel turns the
	 * rest into score.
	 */
	int pendingBonus = 0;

	/**
	 * Snapshots of pendingBonus and comboCount taken when the chain animation ends, so the
	 * progress bar and badge change only after it.
	 */
	int savedBonus = 0;

	int savedLevelStep = 0;

	/**
	 * Index into stepThresholds of the next special to place; its value plus 8 is that special's
	 * kind.
	 */
	byte comboCount = 0;

	/**
	 * True while a random level plays as a demo: it skips the world intro, hides lives, shortens
	 * the score table and changes where the end screens lead.
	 */
	boolean demoMode = false;

	/**
	 * Set when the life-lost message is shown, so reloading that level skips its world intro;
	 * finishLevel and resetGame clear it.
	 */
	boolean showingIntro = false;

	/**
	 * Five floating score texts; a timer of 20 marks a free slot, and each play tick adds 2 while
	 * the text rises above its cell.
	 */
	String[] popupTexts;

	int[] popupX;

	int[] popupY;

	byte[] popupTimer;

	/**
	 * Cheat entry: -2 idle, -1 after the star key, 0 to 2 the row of cheatCode being matched.
	 */
	int codeState = -2;

	/**
	 * Digits of the chosen row matched so far.
	 */
	int codeIndex;

	boolean debugMode = false;

	/**
	 * Three three-digit sequences, one per group of three entries; checkCheatCode gives each its
	 * effect.
	 */
	int[] cheatCode = { 1, 1, 0, 2, 2, 0, 4, 4, 0 };

	/**
	 * Five high scores, highest first; enterState inserts into it and resetHighScores refills it.
	 */
	public int[] highScores;

	/**
	 * Slot of the newest high score, or -1.
	 */
	public int newHighScoreIndex = -1;

	SpriteFrames playerSprite;

	SpriteFrames[] tileSprites;

	SpriteFrames[][] pieceSprites;

	SpriteFrames[] markerSprites;

	SpriteFrames scrollArrow;

	SpriteFrames logoSprite;

	SpriteFrames sparkSprite;

	SpriteFrames clockSprite;

	SpriteFrames clockHandSprite;

	SpriteFrames backgroundSprite;

	/**
	 * Border strips per world: [1] is drawn above and below the board, [2] left and right of it.
	 */
	SpriteFrames[][] borderSprites;

	SpriteFrames levelBadgeSprite;

	/**
	 * Corner size for drawRoundBox; arcWidth also trims the width used when wrapping panel text.
	 */
	int arcHeight = 0;

	int arcWidth = 0;

	SpriteFrames pulseSprite;

	/**
	 * [0] to [4] come from resource m and frame the menu screens; [5] is the title image from
	 * resource a, freed when the loading screen is left.
	 */
	Image[] headerImages;

	/**
	 * Per-world backgrounds at [0] to [3]; [4] is the strip at the screen bottom, loaded with the
	 * board sprites.
	 */
	Image[] backgroundImages;

	SpriteFrames progressBar;

	/**
	 * Three splash images, freed together with the array by releaseSplash.
	 */
	Image[] splashImages;

	Font largeFont;

	Font textFont;

	// tile animations
	static final byte[] idleFrames = { 0 };

	static byte[] flipFrames = { 5, 7, 8 };

	static byte[] bounceFrames = { 59, 60 };

	static byte[] shakeFrames = { 10, 11 };

	static byte[] fallFrames = { 5, 7, 11 };

	static byte[] slideLeftFrames = { 37, 41 };

	static byte[] slideRightFrames = { 32, 36 };

	static byte[] slideUpFrames = { 42, 46 };

	static byte[] slideDownFrames = { 47, 51 };

	static byte[] spinFrames = { 55, 57, 5, 11 };

	static byte[] holdFrames = { 0, 0, 0 };

	static byte[] dirFrameUp = { 2 };

	static byte[] dirFrameDown = { 4 };

	static byte[] dirFrameLeft = { 3 };

	static byte[] dirFrameRight = { 1 };

	static byte[] blinkFrames = { 52, 54 };

	static byte[] moveUpFrames = { 17, 21 };

	static byte[] moveDownFrames = { 12, 16 };

	static byte[] moveLeftFrames = { 22, 26 };

	static byte[] moveRightFrames = { 27, 31 };

	static byte[] cycleFrames = { 0, 1, 2, 3 };

	static byte[] restFrame = { 0 };

	/**
	 * Frame arrays indexed by tile kind 0 to 18. Kind 19 is assigned to tileType directly when an
	 * id is freed and is never passed to setTileKind, so it needs no entry.
	 */
	static byte[][] framesByType = { idleFrames, flipFrames, bounceFrames, shakeFrames, dirFrameUp,

	slideLeftFrames, holdFrames, dirFrameUp, moveUpFrames, spinFrames, restFrame, spinFrames, restFrame, dirFrameUp,

	fallFrames, restFrame, fallFrames, blinkFrames, cycleFrames };

	/**
	 * Seconds allowed per level index 0 to 11; also the cap for the time special.
	 */
	static int[] timeLimits = { 90, 90, 120, 120, 150, 150, 150, 180, 180, 210, 240, 240 };

	/**
	 * Side of the square board per level, at most 7 to fit the 7 by 7 arrays.
	 */
	static byte[] tileSizes = { 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 7, 7 };

	/**
	 * Ordinary piece kinds per world; also the number of piece sprites read from that world's
	 * resource.
	 */
	static byte[] pieceCounts = { 2, 3, 3, 4 };

	/**
	 * pendingBonus totals at which the next special appears, indexed by comboCount; the progress
	 * bar fills between consecutive entries.
	 */
	static byte[] stepThresholds = { 5, 10, 13, 13, 15 };

	/**
	 * Per-world cap on pendingBonus after which comboCount restarts at 0; refillBoard shows how a
	 * low cap keeps later specials from ever appearing.
	 */
	static byte[] bonusThresholds = { 5, 10, 13, 15 };

	/**
	 * Length of the clock shake cycle; clockFrames and clockOffsets have this many entries.
	 */
	static byte pulseModulus = 5;

	static byte[] clockFrames = { 0, 1, 0, 2, 0 };

	static byte[] clockOffsets = { 0, -1, 0, 2, 0 };

	/**
	 * Level-select pages: {levelDims and levelLayouts index, or -1 for a text-only page; text
	 * string index; follow-up string shown after the goal}.
	 */
	static int[][] levelInfo = { { -1, 25, 0 }, { 0, 26, 27 }, { 1, 28, 29 }, { 2, 30, 31 }, { 3, 32, 33 },

	{ -1, 34, 0 }, { 4, 35, 36 }, { -1, 37, 0 }};

	/**
	 * Per scripted board: {rows, columns, board placement bits, text panel placement bits}, read
	 * by loadLevelLayout.
	 */
	static int[][] levelDims = {

	{ 5, 1, 1, 2 },

	{ 5, 1, 1, 2 },

	{ 1, 4, 9, 4 },

	{ 3, 3, 1, 2 },

	{ 5, 1, 1, 2 }

	};

	/**
	 * Cells of each scripted board at index r * columns + c; bit 1 puts the cursor there, 2 a
	 * kind-0 tile, 4 a kind-1 tile, 8 a kind-10 special and 0x10 the goal.
	 */
	static int[][] levelLayouts = {

	{ 2, 2, 0x15, 2, 2 },

	{ 2, 4, 0x15, 4, 2 },

	{ 2, 0x15, 2, 2 },

	{ 4, 2, 2, 4, 0x15, 4, 2, 2, 4 },

	{ 2, 4, 0x19, 2, 4 }

	};

	// auto play
	public final void startAutoPlay() { // display a demo game

		int randomLevel = canvas.nextRandom(12);
		// Set before loadLevel so that it skips the world intro for the demo.
		demoMode = true;
		totalScore = 0;
		pendingScore = 0;
		sessionScore = 0;
		// World is set and its images loaded first, so loadLevel sees no world change and does not
		// unload and reload.
		world = (byte) (randomLevel / 3);
		loadWorldImages(world, true);
		loadLevel((byte) randomLevel);
		// loadLevel clears demoMode at its end, so it is set again for the demo to run.
		demoMode = true;
	}

	// resetgame
	public final void resetGame() {
		showingIntro = false;
		// Blocks until the loading banner is on screen before the resource loads below.
		syncFrame(false);
		state = 2;
		loadHudImages(false);
		loadBoardSprites(true);
		loadWorldImages(0, true);
		livesLeft = 3;
		totalScore = 0;
		loadLevel((byte) 0);
	}

	public final void loadLevel(byte lvl) {
		menuRequested = false;
		// Level indices run 0 to 11, so 12 means all levels are done and the game-complete message
		// is shown instead.
		if (lvl == 12) {
			enterState((byte) 9);
			return;
		}
		byte newWorld;
		// World is level / 3, e.g. level 7 is world 2. Only on a change are the old world's images
		// freed, which loadWorldImages does by the world field, so that happens before world is
		// updated.
		if ((newWorld = (byte) (lvl / 3)) != world) {
			syncFrame(false);
			loadWorldImages(world, false);
			loadWorldImages(newWorld, true);
			world = newWorld;
		}
		sound.stopSound();
		cursorRow = 0;
		cursorCol = 0;
		pendingScore = 0;
		level = lvl;
		pulseCounter = 0;
		animPhase = 0;
		animCounter = 0;
		// Boards are square: level 0 is 4 by 4, levels 7 to 11 are 7 by 7.
		columns = tileSizes[level];
		rows = tileSizes[level];
		tileCount = columns * rows;
		cellHeight = tileSprites[world].originY;
		cellWidth = tileSprites[world].originX;
		// Centres the board horizontally; its width is cellWidth * rows because rows run along X.
		boardX = GameCanvas.screenWidth - cellWidth * rows >> 1;
		// Centres the board vertically between the bottom of the world background and the top of
		// the bottom strip: (top + bottom - board height) / 2, with top the world background
		// height and bottom screenHeight minus the strip height.
		boardY = GameCanvas.screenHeight + backgroundImages[world].getHeight() - backgroundImages[4].getHeight() - cellHeight
				* columns >> 1;
		layoutBoard();
		pieceTypes = pieceCounts[world];
		timeLeft = timeLimits[level];
		// Phase 4 makes the following ticks run tickTiles, which plays every tile's spin-in before
		// input is accepted.
		phase = 4;
		stateTimer = 0;
		for (int i = 0; i < 5; i++) {
			popupTexts[i] = "";
			popupX[i] = 0;
			popupY[i] = 0;
			popupTimer[i] = 20;
		}
		fillBoardCells();
		// The first level of each world (0, 3, 6, 9) opens with the world intro text, except in a
		// demo or when reloading after a lost life.
		if (lvl % 3 == 0 && !demoMode && !showingIntro) {
			setupResults();
		}
		demoMode = false;
	}

	public final void loadWorldImages(int index, boolean load) {
		// Unloading ignores index and frees the images of the world held in the field.
		if (!load) {
			if (world == -1)
				return;
			this.backgroundImages[world] = null;
			pieceSprites[0][world] = null;
			pieceSprites[1][world] = null;
			pieceSprites[2][world] = null;
			pieceSprites[3][world] = null;
			borderSprites[0][world] = null;
			borderSprites[1][world] = null;
			borderSprites[2][world] = null;
			this.tileSprites[world] = null;
			System.gc();
			return;
		}
		try {
			// One resource per world, named by a letter counted up from 'c' for world 0.
			String path = "/" + (char) ('c' + index);
			InputStream in = path.getClass().getResourceAsStream(path);
			byte count = pieceCounts[index];
			// The table holds 7 + 2 * count sizes, stored as that many plus one little-endian
			// 16-bit offsets; e.g. 4 piece kinds give 15 sizes from 16 offsets.
			int total = 7 + (count << 1);
			int[] sizes = new int[total];
			int[] offsets = new int[total + 1];
			for (int k = 0; k <= total; k++) {
				offsets[k] = in.read() + (in.read() << 8);
			}
			for (int k = 0; k < total; k++) {
				// Each chunk size is the gap between successive offsets plus 2.
				sizes[k] = offsets[k + 1] - offsets[k] + 2;
			}
			int pos = 0;
			byte[] data = new byte[sizes[0]];
			new DataInputStream(in).readFully(data);
			pos++;
			backgroundImages[index] = Image.createImage(data, 0, sizes[0]);

			// Only entries 1, 3 and 5 size the next three chunks; pos steps over the even entries,
			// which are never read from the stream.
			pos++;
			borderSprites[1][index] = new SpriteFrames(in, sizes[1]);
			pos++;

			pos++;
			borderSprites[2][index] = new SpriteFrames(in, sizes[3]);
			pos++;

			pos++;
			tileSprites[index] = new SpriteFrames(in, sizes[5]);
			pos++;

			// each piece sprite is followed by an unused table entry
			for (int k = 0; k < count; k++) {
				int size = sizes[pos++];
				pos++;
				pieceSprites[k][index] = new SpriteFrames(in, size);
			}
			in.close();
		} catch (Exception ex) {
		}
	}

	private void layoutBoard() {
		cellHeight = tileSprites[world].originY;
		cellWidth = tileSprites[world].originX;
		byte index = 0;
		int tileX = boardX;
		int tileY = boardY;
		// The inner loop steps down (Y) per column and the outer loop across (X) per row, e.g.
		// cell (2,1) is at (boardX + 2 * cellWidth, boardY + cellHeight).
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				tileScreenX[row][col] = tileX;
				tileScreenY[row][col] = tileY;
				tileIndex[row][col] = index++;
				tileY += cellHeight;
			}
			tileX += cellWidth;
			tileY = boardY;
		}
		selRow = 0;
		selCol = 0;
		comboCount = 0;
		savedLevelStep = 0;
		// Every cell starts empty and clear so fillBoardCells or a layout can place ids.
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				tileIndex[row][col] = -1;
				tileState[row][col] = 0;
				tileTimer[row][col] = 0;
			}
		}
		// Every id starts as kind 11 (spin); when the spin ends tickTiles starts lighting its
		// cell, so a new board lights up as its tiles finish spinning.
		for (int row = 0; row < tileCount; row++) {
			tileDir[row] = 2;
			tileFrames[row] = spinFrames;
			tileDist[row] = 0;
			tileType[row] = 0x0b;
			tileFlags[row] = 0;
			tileAnim[row] = 0;
		}
	}

	// enter states
	public final void setupResults() {
		// Shows the world's intro text (string 39 + world) full-screen in state 7.
		sound.playSound(9);
		state = 7;
		stateTimer = 0;
		sessionScore = 0;
		panelY = 0;
		panelH = GameCanvas.screenHeight;
		panelX = 0;
		panelW = GameCanvas.screenWidth;
		textLines = GameCanvas.wrapText(canvas.strings[39 + world], textFont, panelW - arcWidth);
		scrollPos = 0;
		// Two font heights are kept free. If the text fits it is centred in the rest, e.g.
		// available 288 with a 16-pixel font holds 18 lines and 10 lines start at (288 - 160) / 2
		// = 64; otherwise it starts one line down and scrolls.
		int available = panelH - (textFont.getHeight() << 1);
		visibleLines = available / textFont.getHeight();
		maxScroll = textLines.length - visibleLines;
		if (maxScroll <= 0) {
			textY = available - textFont.getHeight() * textLines.length >> 1;
			visibleLines = textLines.length;
			return;
		}
		textY = textFont.getHeight();
	}

	public final void enterState(byte next) {
		state = next;
		stateTimer = 0;
		String headline = "";
		String body = "";
		// Game complete and game over show a headline with or without body text; the life-lost
		// screen shows only body text.
		if (next == 9) {
			headline = canvas.strings[73];
			body = canvas.strings[74];
		} else if (next == 6) {
			headline = "";
			body = canvas.strings[71];
			showingIntro = true;
		} else if (next == 10) {
			headline = canvas.strings[72];
			body = "";
			// Game over banks the level's pending score so it counts for the high-score table.
			totalScore += pendingScore;
			sessionScore += pendingScore;
		}
		panelY = 0;
		panelH = GameCanvas.screenHeight;
		panelX = 0;
		panelW = GameCanvas.screenWidth;
		textLines = GameCanvas.wrapText(body, textFont, panelW - arcWidth);
		message = headline;
		scrollPos = 0;
		visibleLines = textLines.length;
		maxScroll = 0;
		textY = GameCanvas.screenHeight >> 1;
		// With lives left only the message is shown; score, level and lives are kept.
		if (next == 6) {
			return;
		}
		if (!demoMode) {
			int hasHigh = 0;
			for (int k = 0; k < 5; k++) {
				if (totalScore >= highScores[k]) {
					hasHigh = 1;
				}
			}
			if (hasHigh != 0) {
				int slot;
				// Finds the first slot the score reaches; e.g. table 250, 200, 150, 100, 50 and
				// score 180 give slot 2, 150 and 100 move down one and 50 drops off.
				for (slot = 0; slot < 5 && totalScore < highScores[slot]; slot++) {
				}
				// A score equal to the one in that slot is not inserted, though the table is still
				// saved.
				if (totalScore > highScores[slot]) {
					for (int j = 4; j > slot; j--) {
						highScores[j] = highScores[j - 1];
					}
					highScores[slot] = (int) totalScore;
					newHighScoreIndex = slot;
				}
				canvas.saveState((byte) 4);
			}
			// After game complete or game over the run restarts at level 0 with 3 lives, and that
			// is saved as record 2.
			level = 0;
			totalScore = 0;
			livesLeft = 3;
			canvas.saveState((byte) 2);
			return;
		}
		// In demo mode no high score is kept and saved record 2 is loaded instead.
		canvas.loadState((byte) 2);
	}

	public TileGame(GameCanvas canvas) {
		this.canvas = canvas;
		// Starts at the splash; initGame must run before any other method, as it creates the
		// arrays and resources.
		state = 0;
		stateTimer = 0;
	}

	/**
	 * Splits the tileCount ids into pieceTypes near-equal groups: e.g. 16 cells with 2 kinds put
	 * ids 0 to 7 as kind 0 at random empty cells, then the 8 still-empty cells get ids 8 to 15 as
	 * kind 1.
	 */
	private void fillBoardCells() {
		int filled = 0;
		int randRow = 0;
		int randCol = 0;
		for (int stage = 0; stage < pieceTypes - 1; stage++) {
			for (; filled < tileCount * (stage + 1) / pieceTypes; filled++) {
				// Draws random cells until an empty one is found; the first try is always cell
				// (0,0), which is empty on a fresh board, so id 0 always lands there.
				for (; tileIndex[randRow][randCol] != -1; randRow = canvas.nextRandom(rows), randCol = canvas
						.nextRandom(columns)) {
				}
				tileIndex[randRow][randCol] = (byte) filled;
				tileFlags[filled] = (byte) stage;
			}
		}
		for (int r = 0; r < rows; r++) {
			for (int col = 0; col < columns; col++) {
				if (tileIndex[r][col] == -1) {
					tileIndex[r][col] = (byte) filled;
					tileFlags[filled] = (byte) (pieceTypes - 1);
					filled++;
				}
			}
		}
	}

	/**
	 * Changing kind restarts the animation at frame 0; kind must be 0 to 18, the indices of
	 * framesByType.
	 */
	private void setTileKind(byte kind, byte index) {
		tileType[index] = kind;
		tileAnim[index] = 0;
		tileFrames[index] = framesByType[kind];
	}

	/**
	 * A cell starts a chain when its two neighbours on opposite sides along either axis exist, are
	 * occupied and hold the same ordinary kind; two specials (bit 8) never count as a match.
	 */
	private boolean hasMatchNeighbor(byte row, byte col) {
		boolean match = false;
		if (row > 0 && row < rows - 1 && tileIndex[row - 1][col] != -1 && tileIndex[row + 1][col] != -1
				&& tileFlags[tileIndex[row - 1][col]] == tileFlags[tileIndex[row + 1][col]]
				&& (tileFlags[tileIndex[row + 1][col]] & 8) == 0) {
			match = true;
		}
		if (col > 0 && col < columns - 1 && tileIndex[row][col - 1] != -1 && tileIndex[row][col + 1] != -1
				&& tileFlags[tileIndex[row][col - 1]] == tileFlags[tileIndex[row][col + 1]]
				&& (tileFlags[tileIndex[row][col + 1]] & 8) == 0) {
			match = true;
		}
		return match;
	}

	/**
	 * Press with nothing to match: the tile plays the short kind-14 animation and, in play, the
	 * background runs its second animation.
	 */
	private void selectTile(byte row, byte col) {
		sound.playSound(6);
		selRow = row;
		selCol = col;
		setTileKind((byte) 14, tileIndex[selRow][selCol]);
		phase = 2;
		stateTimer = 0;
		if (state != 8) {
			animPhase = 2;
			animCounter = 18;
		}
	}

	/**
	 * Fires a special. The pressed cell is cleared first, then the effect depends on the special's
	 * kind, and last the special itself plays kind 18, drawn with sparks, and is freed when that
	 * ends.
	 */
	private void activateTile(byte row, byte col) {
		sound.playSound(1);
		selRow = row;
		selCol = col;
		phase = 1;
		stateTimer = 0;
		breakTile(row, col);
		if (state != 8) {
			animCounter = 1;
			animPhase = 1;
		}
		byte id = tileIndex[selRow][selCol];
		switch (tileFlags[id]) {
		// Kind 8 adds 30 seconds capped at the limit, e.g. 70 of 90 left becomes 90.
		case 8:
			timeLeft += 30;
			if (timeLeft > timeLimits[level]) {
				timeLeft = timeLimits[level];
			}
			showPopup(row, col, canvas.strings[63]);
			break;
		// Kind 9 makes every tile sharing the pressed row or col index slide one cell toward it
		// and shakes the board, then removes and clears the 3 by 3 block around the press, which
		// those slides fill.
		case 9:
			for (int r = 0; r < rows; r++) {
				byte nb = tileIndex[r][col];
				setTileKind((byte) 6, nb);
				tileDist[nb] = 1;
				tileDir[nb] = r > row ? (byte) 0 : (byte) 1;
				phase = 3;
			}
			for (int c2 = 0; c2 < columns; c2++) {
				byte nb = tileIndex[row][c2];
				setTileKind((byte) 6, nb);
				tileDist[nb] = 1;
				tileDir[nb] = c2 > col ? (byte) 2 : (byte) 3;
			}
			for (int dr = -1; dr < 2; dr++) {
				for (int dc = -1; dc < 2; dc++) {
					if (row + dr < rows && row + dr >= 0 && col + dc < columns && col + dc >= 0) {
						setTileKind((byte) 17, tileIndex[row + dr][col + dc]);
						breakTile(row + dr, col + dc);
					}
				}
			}
			break;
		// Kind 10 removes and clears every cell with the pressed col index; kind 11 below does the
		// same for the row index.
		case 10:
			for (int r = 0; r < rows; r++) {
				byte nb = tileIndex[r][col];
				setTileKind((byte) 17, nb);
				tileDist[nb] = 0;
				breakTile(r, col);
			}
			break;
		case 11:
			for (int c2 = 0; c2 < columns; c2++) {
				byte nb = tileIndex[row][c2];
				setTileKind((byte) 17, nb);
				tileDist[nb] = 0;
				breakTile(row, c2);
			}
			break;
		// Kind 12 picks a random ordinary kind, removes and clears every tile of it, and shakes
		// the board.
		case 12:
			byte target = (byte) canvas.nextRandom(pieceTypes);
			for (int r = 0; r < rows; r++) {
				for (int c2 = 0; c2 < columns; c2++) {
					byte nb = tileIndex[r][c2];
					if (tileFlags[nb] == target) {
						setTileKind((byte) 17, nb);
						tileDist[nb] = 0;
						breakTile(r, c2);
					}
				}
			}
			phase = 3;
			break;
		}
		// Set after the effects so the special's own animation is not overwritten by them.
		setTileKind((byte) 18, tileIndex[selRow][selCol]);
	}

	/**
	 * Only a lit cell (state 3) is cleared, worth 50 + 5 * world, e.g. 65 in world 3; a cell in
	 * any other state is left alone, so a cell hit twice scores once.
	 */
	private void breakTile(int r, int c) {
		if (tileState[r][c] == 3) {
			tileState[r][c] = 2;
			tileTimer[r][c] = 0;
			pendingScore += 50 + world * 5;
		}
	}

	private void chainTiles(byte row, byte col) {
		// stop counts the matching tiles found on the current side; tiles past the first mismatch
		// slide that many cells inward to close the gap.
		int stop = 0;
		int chained = 0;
		phase = 1;
		stateTimer = 0;
		selRow = row;
		selCol = col;
		setTileKind((byte) 1, tileIndex[row][col]);
		breakTile(row, col);
		// Restarts every tile's animation so the chain's kinds play in step with the fixed tick
		// timing in tickTiles.
		for (int i = 0; i < tileCount; i++) {
			tileAnim[i] = 0;
		}
		// Along the row axis, walk outward from the press on both sides. Matching tiles become
		// kind 4, absorbed toward the press and later freed; from the first mismatch on, tiles
		// become kind 6 and later slide stop cells inward. A special ends the walk, so tiles
		// beyond it stay put.
		if (row > 0 && row < rows - 1
				&& tileFlags[tileIndex[row - 1][col]] == tileFlags[tileIndex[row + 1][col]]
				&& (tileFlags[tileIndex[row - 1][col]] & 8) == 0) {
			byte target = tileFlags[tileIndex[row - 1][col]];
			// E.g. kinds B, A, pressed, A, A at row indices 0 to 4 with the press at 2: the upward
			// walk absorbs one A and marks B to slide 1, the downward walk absorbs two, and
			// chained ends at 3.
			int extendUp = 1;
			for (int upStep = 1; row - upStep >= 0; upStep++) {
				byte cell = tileIndex[row - upStep][col];
				if ((tileFlags[cell] & 8) != 0) {
					break;
				}
				if (extendUp != 0 && tileFlags[cell] != target) {
					extendUp = 0;
					stop = upStep - 1;
				}
				if (extendUp != 0) {
					chained++;
				}
				setTileKind(extendUp != 0 ? (byte) 4 : (byte) 6, cell);
				tileDist[cell] = extendUp != 0 ? (byte) upStep : (byte) stop;
				tileDir[cell] = 1;
			}
			int extendDown = 1;
			for (int downStep = 1; row + downStep < rows; downStep++) {
				byte cell = tileIndex[row + downStep][col];
				if ((tileFlags[cell] & 8) != 0) {
					break;
				}
				if (extendDown != 0 && tileFlags[cell] != target) {
					extendDown = 0;
					stop = downStep - 1;
				}
				if (extendDown != 0) {
					chained++;
				}
				setTileKind(extendDown != 0 ? (byte) 4 : (byte) 6, cell);
				tileDist[cell] = extendDown != 0 ? (byte) downStep : (byte) stop;
				tileDir[cell] = 0;
			}
		}
		if (col > 0 && col < columns - 1
				&& tileFlags[tileIndex[row][col - 1]] == tileFlags[tileIndex[row][col + 1]]
				&& (tileFlags[tileIndex[row][col - 1]] & 8) == 0) {
			byte target = tileFlags[tileIndex[row][col - 1]];
			int extendLeft = 1;
			for (int leftStep = 1; col - leftStep >= 0; leftStep++) {
				byte cell = tileIndex[row][col - leftStep];
				if ((tileFlags[cell] & 8) != 0) {
					break;
				}
				if (extendLeft != 0 && tileFlags[cell] != target) {
					extendLeft = 0;
					stop = leftStep - 1;
				}
				if (extendLeft != 0) {
					chained++;
				}
				setTileKind(extendLeft != 0 ? (byte) 4 : (byte) 6, cell);
				tileDist[cell] = extendLeft != 0 ? (byte) leftStep : (byte) stop;
				tileDir[cell] = 3;
			}
			int extendRight = 1;
			for (int rightStep = 1; col + rightStep < columns; rightStep++) {
				byte cell = tileIndex[row][col + rightStep];
				if ((tileFlags[cell] & 8) != 0) {
					break;
				}
				if (extendRight != 0 && tileFlags[cell] != target) {
					extendRight = 0;
					stop = rightStep - 1;
				}
				if (extendRight != 0) {
					chained++;
				}
				setTileKind(extendRight != 0 ? (byte) 4 : (byte) 6, cell);
				tileDist[cell] = extendRight != 0 ? (byte) rightStep : (byte) stop;
				tileDir[cell] = 2;
			}
		}
		if (state != 8) {
			animCounter = 1;
			animPhase = 1;
			// Chain score is (5 + 5 * world) per absorbed tile, e.g. 3 tiles in world 0 make 15.
			pendingScore += (5 + world * 5) * chained;
			int bonus = 0;
			// The popup total also adds the clear value of each absorbed tile on a lit cell, which
			// breakTile pays when that tile reaches kind 5, and of the pressed cell if it was just
			// cleared.
			for (int r = 0; r < rows; r++) {
				for (int c2 = 0; c2 < columns; c2++) {
					byte cell;
					if ((cell = tileIndex[r][c2]) != -1 && tileType[cell] == 4 && tileState[r][c2] == 3) {
						bonus += 50 + world * 5;
					}
				}
			}
			if (tileState[row][col] == 2) {
				bonus += 50 + world * 5;
			}
			showPopup(row, col, "" + ((5 + world * 5) * chained + bonus));
			// Chains of three or more add chained - 2 to pendingBonus, e.g. 5 tiles add 3.
			if (chained <= 2) {
				sound.playSound(4);
				return;
			}
			pendingBonus += chained - 2;
			sound.playSound(5);
		} else {
			sound.playSound(4);
		}
	}

	/**
	 * Takes the first slot whose timer is not 0, so a popup started this same tick is not
	 * replaced. The text is centred over the cell and kept 5 pixels inside both screen edges.
	 */
	private void showPopup(int row, int col, String text) {
		int slot = -1;
		while (popupTimer[++slot] == 0) {
		}
		popupTexts[slot] = text;
		popupX[slot] = tileScreenX[row][col] + (cellWidth - textFont.stringWidth(text) >> 1);
		if (popupX[slot] < 5) {
			popupX[slot] = 5;
		}
		if (popupX[slot] + textFont.stringWidth(text) > GameCanvas.screenWidth - 5) {
			popupX[slot] = GameCanvas.screenWidth - 5 - textFont.stringWidth(text);
		}
		popupY[slot] = tileScreenY[row][col];
		popupTimer[slot] = 0;
	}

	private void tickTiles() {
		stateTimer++;
		int allIdle = 1;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				// States 1 and 2 each last four ticks before settling at 3 and 0.
				if (tileState[r][c] == 1) {
					tileTimer[r][c]++;
					if (tileTimer[r][c] == 4) {
						tileState[r][c] = 3;
						tileTimer[r][c] = 0;
					}
				}
				if (tileState[r][c] == 2) {
					tileTimer[r][c]++;
					if (tileTimer[r][c] == 4) {
						tileState[r][c] = 0;
						tileTimer[r][c] = 0;
					}
				}
				byte id;
				// When an id's frame array is used up its kind moves on: 1, 2, 3, 0 for the
				// pressed tile of a chain; 4, 5, 17 for absorbed tiles, clearing their cell on
				// entering 5; 6, 7, 8 for sliders; 9, 13 and 14 return to 0; 11 and 16 start
				// lighting the cell; 17 and 18 free the id. Kind 8 has no case and waits for
				// collapseColumn.
				if ((id = tileIndex[r][c]) != -1) {
					tileAnim[id]++;
					if (tileAnim[id] == tileFrames[id].length) {
						tileAnim[id] = 0;
						switch (tileType[id]) {
						case 1:
							setTileKind((byte) 2, id);
							tileState[selRow][selCol] = 0;
							break;
						case 2:
							setTileKind((byte) 3, id);
							break;
						case 3:
							setTileKind((byte) 0, id);
							break;
						case 4:
							setTileKind((byte) 5, id);
							breakTile(r, c);
							break;
						case 5:
							setTileKind((byte) 17, id);
							break;
						case 6:
							setTileKind((byte) 7, id);
							break;
						case 7:
							setTileKind((byte) 8, id);
							break;
						case 9:
							setTileKind((byte) 0, id);
							break;
						case 10:
							setTileKind((byte) 0x0b, id);
							break;
						case 11:
							tileState[r][c] = 1;
							tileTimer[r][c] = 0;
							setTileKind((byte) 12, id);
							break;
						case 12:
							setTileKind((byte) 0, id);
							break;
						case 13:
							setTileKind((byte) 0, id);
							break;
						case 14:
							setTileKind((byte) 0, id);
							break;
						case 15:
							setTileKind((byte) 16, id);
							break;
						case 16:
							tileState[r][c] = 1;
							tileTimer[r][c] = 0;
							setTileKind((byte) 12, id);
							break;
						case 17:
						case 18:
							tileType[id] = 19;
							tileIndex[r][c] = -1;
							break;
						}
					}
					if (tileType[id] != 0) {
						allIdle = 0;
					}
				}
			}
		}
		// From tick 11 on, once every tile is at kind 0 the board goes idle; in play, if every
		// cell is also clear, the level ends.
		if (stateTimer > 10 && allIdle != 0) {
			phase = 0;
			stateTimer = 0;
			if (state != 8 && isBoardIdle()) {
				finishLevel();
			}
		}
		// Chain timing: absorbed tiles free their cells on tick 5, and sliders reach kind 8 on
		// tick 4 and finish its two frames on tick 6, so at tick 6 the gaps are empty and
		// collapseColumn can move sliders into them before refillBoard fills the rest.
		if (stateTimer == 6) {
			collapseColumn();
			refillBoard();
			offsetX = 0;
			offsetY = 0;
		}
		// Level select: once the goal was pressed and the board is idle, the follow-up text
		// replaces the page text.
		if (state == 8 && levelComplete && phase == 0) {
			this.hintVisible = true;
			textLines = GameCanvas.wrapText(canvas.strings[levelInfo[levelIndex][2]], textFont, panelW
					- (arcWidth >> 2));
			updateScroll();
		}
	}

	/**
	 * Fits textLines into the panel. If all lines fit they are centred and scrolling is off, e.g.
	 * panel 100 with a 15-pixel font holds 6 rows and 4 lines start at (100 - 60) / 2 = 20;
	 * otherwise the visible rows are centred and maxScroll lines are reachable.
	 */
	private void updateScroll() {
		scrollPos = 0;
		visibleLines = panelH / textFont.getHeight();
		maxScroll = textLines.length - visibleLines;
		if (maxScroll <= 0) {
			textY = panelH - textFont.getHeight() * textLines.length >> 1;
			visibleLines = textLines.length;
			maxScroll = 0;
			return;
		}
		textY = panelH - textFont.getHeight() * visibleLines >> 1;
	}

	/**
	 * Moves each kind-8 tile on the pressed cell's row and column tileDist cells toward it and
	 * lands it as kind 13. Scanning outward from the press means each destination was vacated by a
	 * nearer tile or a freed one before it is written.
	 */
	private void collapseColumn() {
		byte row = this.selRow;
		byte col = this.selCol;
		for (int step = 1; row - step >= 0; step++) {
			byte id;
			if ((id = tileIndex[row - step][col]) != -1 && tileType[id] == 8) {
				tileIndex[row - step + tileDist[id]][col] = id;
				setTileKind((byte) 13, id);
				tileIndex[row - step][col] = -1;
			}
		}
		for (int step = 1; row + step < rows; step++) {
			byte id;
			if ((id = tileIndex[row + step][col]) != -1 && tileType[id] == 8) {
				tileIndex[row + step - tileDist[id]][col] = id;
				setTileKind((byte) 13, id);
				tileIndex[row + step][col] = -1;
			}
		}
		for (int step = 1; col - step >= 0; step++) {
			byte id;
			if ((id = tileIndex[row][col - step]) != -1 && tileType[id] == 8) {
				tileIndex[row][col - step + tileDist[id]] = id;
				setTileKind((byte) 13, id);
				tileIndex[row][col - step] = -1;
			}
		}
		for (int step = 1; col + step < columns; step++) {
			byte id;
			if ((id = tileIndex[row][col + step]) != -1 && tileType[id] == 8) {
				tileIndex[row][col + step - tileDist[id]] = id;
				setTileKind((byte) 13, id);
				tileIndex[row][col + step] = -1;
			}
		}
	}

	private void finishLevel() {
		showingIntro = false;
		sound.stopSound();
		sound.playSound(7);
		scoreLabels[0] = canvas.strings[65];
		scoreLabels[1] = canvas.strings[66];
		scoreLabels[2] = canvas.strings[67];
		scoreLabels[3] = canvas.strings[68];
		scoreLabels[4] = canvas.strings[69];
		scoreLabels[5] = canvas.strings[70];
		// The demo's table stops after the level total.
		scoreRows = demoMode ? 4 : 6;
		// level now names the next level, used by the score title and loaded by the continue key.
		level++;
		// E.g. 40 seconds left in world 0 gives 40 * 15 = 600.
		int timeBonus = timeLeft * (15 + world * 5);
		int specialCount = 0;
		int bonusBase;
		// Progress already passed on the current special step is subtracted, e.g. comboCount 1 and
		// pendingBonus 7 give 7 - 5 = 2.
		if (comboCount > 0) {
			bonusBase = pendingBonus - stepThresholds[comboCount - 1];
		} else {
			bonusBase = pendingBonus;
		}
		// Every id among the first tileCount whose kind is special adds 3 to the base.
		for (int idx = 0; idx < tileCount; idx++) {
			if ((tileFlags[idx] & 8) != 0) {
				specialCount++;
			}
		}
		// E.g. base 2 and one special in world 0: (2 + 3) * 20 = 100.
		int specialBonus = (bonusBase + 3 * specialCount) * (20 + world * 5);
		totalScore += pendingScore + timeBonus + specialBonus;
		sessionScore += pendingScore + timeBonus + specialBonus;
		scoreTable[0][0] = pendingScore;
		scoreTable[1][0] = specialBonus;
		scoreTable[2][0] = timeBonus;
		scoreTable[3][0] = pendingScore + timeBonus + specialBonus;
		scoreTable[4][0] = sessionScore;
		scoreTable[5][0] = totalScore;
		// Shown values start at 0 and count up in updateState.
		for (int r = 0; r < 6; r++) {
			scoreTable[r][1] = 0;
		}
		state = 5;
		resultReady = false;
		if (!demoMode) {
			canvas.saveState((byte) 2);
		}
	}

	/**
	 * Fills every empty cell with a free id (kind 19) as a spinning kind-9 tile. matches, counted
	 * before filling, decides whether new kinds should create matches (2 or fewer on the board) or
	 * avoid them.
	 */
	private void refillBoard() {
		byte nextIdx = -1;
		byte matches = countMatches();
		byte emptyCount = 0;
		for (byte row = 0; row < rows; row++) {
			for (byte col = 0; col < columns; col++) {
				if (tileIndex[row][col] == -1) {
					emptyCount++;
				}
			}
		}
		// pick chooses which empty cell gets the special when one is due: emptyCount falls by one
		// per filled cell and the cell where emptyCount - 1 equals pick is the one.
		int pick = canvas.nextRandom(emptyCount);
		while (nextIdx < tileCount - 1 && tileType[++nextIdx] != 19) {
		}
		for (byte row = 0; row < rows; row++) {
			for (byte col = 0; col < columns; col++) {
				if (tileIndex[row][col] == -1) {
					// A special is due once pendingBonus reaches stepThresholds[comboCount]; it is
					// never placed on the level-select board.
					if (state != 8 && pendingBonus >= stepThresholds[comboCount]) {
						if (emptyCount - 1 == pick) {
							// Step 2 yields kind 10 or 11 at random; either way comboCount is 4
							// afterwards, because kind 10 leaves 3 and that is bumped to 4.
							if (comboCount + 8 == 10) {
								comboCount += canvas.nextRandom(2);
							}
							sound.playSound(0);
							tileFlags[nextIdx] = (byte) (comboCount + 8);
							comboCount++;
							if (comboCount + 8 == 11) {
								comboCount++;
							}
							// Per-world cap: in world 0 the cap 5 equals the first step, so each
							// kind-8 special also resets the step to 0 and refill only ever
							// creates kind 8; world 3's cap 15 equals the last step and allows
							// kind 12.
							if (pendingBonus >= bonusThresholds[world]) {
								comboCount = 0;
								pendingBonus -= bonusThresholds[world];
							}
						} else {
							tileFlags[nextIdx] = pickPieceKind(row, col, matches <= 2);
						}
					} else {
						tileFlags[nextIdx] = pickPieceKind(row, col, matches <= 2);
					}
					tileIndex[row][col] = nextIdx;
					setTileKind((byte) 9, nextIdx);
					// Moves to the next free id for the next empty cell.
					while (nextIdx < tileCount - 1 && tileType[++nextIdx] != 19) {
					}
					emptyCount--;
				}
			}
		}
	}

	/**
	 * Tries each ordinary kind once from a random start. found is true when a tile two cells away
	 * along either axis has the candidate kind, which would give the cell between them matching
	 * neighbours. The first kind whose found equals matchWanted is returned; if none does, the
	 * loop has wrapped back to the random start kind.
	 */
	private byte pickPieceKind(byte row, byte col, boolean matchWanted) {
		boolean found = false;
		byte kind = (byte) canvas.nextRandom(pieceTypes);
		for (int attempt = 0; attempt < pieceTypes; attempt++) {
			if (row > 1 && tileIndex[row - 2][col] != -1
					&& tileFlags[tileIndex[row - 2][col]] == kind) {
				found = true;
			}
			if (row < rows - 2 && tileIndex[row + 2][col] != -1
					&& tileFlags[tileIndex[row + 2][col]] == kind) {
				found = true;
			}
			if (col > 1 && tileIndex[row][col - 2] != -1
					&& tileFlags[tileIndex[row][col - 2]] == kind) {
				found = true;
			}
			if (col < columns - 2 && tileIndex[row][col + 2] != -1
					&& tileFlags[tileIndex[row][col + 2]] == kind) {
				found = true;
			}
			if (found == matchWanted) {
				break;
			}
			kind = (byte) ((kind + 1) % pieceTypes);
			found = false;
		}
		return kind;
	}

	/**
	 * Counts cells that could start a chain right now; refillBoard uses it to decide whether to
	 * add matches.
	 */
	private byte countMatches() {
		byte count = 0;
		for (byte r = 0; r < rows; r++) {
			for (byte c = 0; c < columns; c++) {
				if (hasMatchNeighbor(r, c)) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * True when every cell is clear; play uses it both as the level-cleared test and in the
	 * time-out test.
	 */
	private boolean isBoardIdle() {
		boolean idle = true;
		for (byte r = 0; r < rows; r++) {
			for (byte c = 0; c < columns; c++) {
				if (tileState[r][c] != 0) {
					idle = false;
				}
			}
		}
		return idle;
	}

	private void updateAnimations() {
		// Running out of time costs a life only while some cell is not clear; the life-lost
		// message needs a spare life and no demo, otherwise the game-over message.
		if (timeLeft < 0 && !isBoardIdle()) {
			livesLeft--;
			if (!demoMode) {
				canvas.saveState((byte) 2);
			}
			enterState(livesLeft != 0 && !demoMode ? (byte) 6 : (byte) 10);
			return;
		}
		if (phase != 0) {
			tickTiles();
		}
		if (phase == 3) {
			offsetX = canvas.nextRandom(3) - 1;
			offsetY = canvas.nextRandom(3) - 1;
		}
		if (animPhase != 0) {
			animCounter++;
			if (animPhase == 1) {
				if (animCounter > 17) {
					animCounter = 0;
					animPhase = 0;
					// When the chain animation ends, if pendingBonus is past the threshold of the
					// step shown so far that threshold is spent, and the snapshot used by the
					// progress bar and badge is updated.
					if (pendingBonus > stepThresholds[savedLevelStep]) {
						pendingBonus -= stepThresholds[savedLevelStep];
					}
					savedBonus = pendingBonus;
					savedLevelStep = comboCount;
				}
			} else if (animPhase == 2 && animCounter > 28) {
				animCounter = 0;
				animPhase = 0;
			}
		}
		for (int i = 0; i < 5; i++) {
			if (popupTimer[i] < 20) {
				popupTimer[i] += 2;
			}
		}
	}

	// handle keys
	public final void handleKeys() {
		// One of -6, -5 or 5 ends the pause and is consumed, so it does not also act on the screen
		// beneath.
		if (canvas.paused && GameCanvas.keyPending
				&& (GameCanvas.lastKey == -6 || GameCanvas.lastKey == GameCanvas.KEY_NUM5 || GameCanvas.lastKey == -5)) {
			canvas.paused = false;
			GameCanvas.keyPending = false;
		}
		try {
			if (GameCanvas.keyPending && !canvas.paused) {
				switch (state) {
				case 0:
					if (GameCanvas.lastKey != -5 && GameCanvas.lastKey != GameCanvas.KEY_NUM5) {
						break;
					}
					// The first press on the splash skips to its second half (tick 24); a press
					// after that leaves the splash.
					if (stateTimer < 24) {
						stateTimer = 24;
						break;
					}
					releaseSplash();
					break;
				case 1:
					// The loading screen accepts 5 or -5 only once the bar is full at tick 7.
					if (GameCanvas.lastKey != GameCanvas.KEY_NUM5 && GameCanvas.lastKey != -5 || stateTimer < 7) {
						break;
					}
					// The title image is not drawn after this, so it is freed.
					headerImages[5] = null;
					state = 3;
					break;
				case 2:
					handlePlayKeys();
					break;
				case 3:
					canvas.menu.handleInput();
					break;
				case 5:
					if (resultReady
							&& (GameCanvas.lastKey == -6 || GameCanvas.lastKey == GameCanvas.KEY_NUM5 || GameCanvas.lastKey == -5)) {
						// A demo's score screen restores saved record 2 and returns to menu 1.
						if (demoMode) {
							canvas.loadState((byte) 2);
							showDialog((byte) 1);
							demoMode = false;
						} else {
							// level was already advanced by finishLevel, so this loads the next
							// level.
							state = 2;
							loadLevel(level);
						}
					}
					if (GameCanvas.lastKey == -7) {
						menuRequested = true;
						showDialog((byte) 2);
					}
					break;
				case 6:
					// After a lost life the same level reloads; showingIntro keeps its world intro
					// from showing again.
					if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == GameCanvas.KEY_NUM5 || GameCanvas.lastKey == -5) {
						state = 2;
						loadLevel(level);
					}
					if (GameCanvas.lastKey == -7) {
						showDialog((byte) 2);
					}
					break;
				case 7:
					if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == GameCanvas.KEY_NUM5 || GameCanvas.lastKey == -5) {
						// The board was already loaded behind the world intro, so play continues
						// from it.
						state = 2;
						stateTimer = 0;
						sound.stopSound();
					}
					if ((GameCanvas.lastKey == -1 || GameCanvas.lastKey == GameCanvas.KEY_NUM2) && scrollPos > 0) {
						scrollPos--;
					}
					if ((GameCanvas.lastKey == -2 || GameCanvas.lastKey == GameCanvas.KEY_NUM8) && scrollPos < maxScroll) {
						scrollPos++;
					}
					if (GameCanvas.lastKey == -7) {
						showDialog((byte) 2);
					}
					break;
				case 8:
					handleLevelSelectKeys();
					break;
				case 9:
				case 10:
					if (demoMode) {
						if (GameCanvas.lastKey != -6 && GameCanvas.lastKey != -7 && GameCanvas.lastKey != -5
								&& GameCanvas.lastKey != GameCanvas.KEY_NUM5) {
							break;
						}
						showDialog((byte) 1);
						demoMode = false;
						break;
					}
					// With a new high score, menu 1 is opened and pushState(14, 13) is then called
					// on the menu.
					if (GameCanvas.lastKey == -6 || GameCanvas.lastKey == GameCanvas.KEY_NUM5 || GameCanvas.lastKey == -5) {
						if (newHighScoreIndex != -1) {
							showDialog((byte) 1);
							canvas.menu.pushState((byte) 14, (byte) 13);
						} else {
							showDialog((byte) 1);
						}
					}
					if (GameCanvas.lastKey == -7) {
						showDialog((byte) 2);
					}
					break;
				default:
					break;
				}
				// Cleared after any state's handling so each key acts once.
				GameCanvas.keyPending = false;
			}
			return;
		} catch (Exception ex) {
		}
	}

	/**
	 * cursorRow runs along X and cursorCol along Y, as in layoutBoard; keys -4 and KEY_NUM6 raise
	 * the row, -3 and KEY_NUM4 lower it, -2 and KEY_NUM8 raise the column, -1 and KEY_NUM2 lower
	 * it, each clamped to the board.
	 */
	private void moveCursor() {
		switch (GameCanvas.lastKey) {
		case -4:
		case GameCanvas.KEY_NUM6:
			if (cursorRow < rows - 1) {
				cursorRow++;
			}
			break;
		case -3:
		case GameCanvas.KEY_NUM4:
			if (cursorRow > 0) {
				cursorRow--;
			}
			break;
		case -2:
		case GameCanvas.KEY_NUM8:
			if (cursorCol < columns - 1) {
				cursorCol++;
			}
			break;
		case -1:
		case GameCanvas.KEY_NUM2:
			if (cursorCol > 0) {
				cursorCol--;
			}
			break;
		}
	}

	/**
	 * Star starts an entry; the next digit picks the row of cheatCode starting with it, and the
	 * next two digits must follow that row. On the third digit row 0 loads the next level, row 1
	 * finishes the current one and row 2 toggles debugMode. A wrong digit or other key abandons
	 * the entry; a first digit matching no row leaves it waiting at -1. Numeric movement keys
	 * count as digits here.
	 */
	private void checkCheatCode() {
		int digit = GameCanvas.lastKey - GameCanvas.KEY_NUM0;
		if (GameCanvas.lastKey == GameCanvas.KEY_STAR) {
			codeState = -1;
			return;
		}
		if (digit >= 0 && digit < 10 && codeState != -2) {
			if (codeState == -1) {
				for (int i1 = 0; i1 < 3; i1++) {
					if (cheatCode[i1 * 3] == digit) {
						codeState = i1;
						codeIndex = 1;
					}
				}
				return;
			}
			if (cheatCode[codeState * 3 + codeIndex] != digit) {
				codeState = -2;
				return;
			}
			codeIndex++;
			if (codeIndex == 3) {
				if (codeState == 0) {
					loadLevel(++level);
				}
				if (codeState == 1) {
					finishLevel();
				}
				if (codeState == 2) {
					debugMode = !debugMode;
				}
				codeState = -2;
				return;
			}
		} else {
			codeState = -2;
		}
	}

	/**
	 * Presses act only while the board is idle: a special fires, else a chain if the neighbours
	 * match, else the rejected-press animation.
	 */
	private void handlePlayKeys() {
		moveCursor();
		checkCheatCode();
		switch (GameCanvas.lastKey) {
		case -7:
			showDialog((byte) 2);
			break;
		case -5:
		case GameCanvas.KEY_NUM5:
			if (phase == 0) {
				if ((tileFlags[tileIndex[cursorRow][cursorCol]] & 8) != 0) {
					activateTile(cursorRow, cursorCol);
					break;
				}
				if (hasMatchNeighbor(cursorRow, cursorCol)) {
					chainTiles(cursorRow, cursorCol);
					break;
				}
				selectTile(cursorRow, cursorCol);
			}
			break;
		}
		GameCanvas.keyPending = false;
	}

	/**
	 * Leaves play or a message for a menu: waits for the loading banner, frees the board sprites
	 * and the current world's images whatever index is passed, then loads the menu images. The
	 * flag call passes 1 only while level is 0.
	 */
	private void showDialog(byte kind) {
		sound.stopSound();
		syncFrame(false);
		loadBoardSprites(false);
		loadWorldImages(0, false);
		canvas.menu.clearStack();
		canvas.menu.setMenu(kind);
		previousState = state;
		state = 3;
		loadHudImages(true);
		canvas.menu.setFlag(1, 5, level == 0 ? 1 : 0);
	}

	/**
	 * -8 leaves the sequence and -7 and -6 page back and forward. On a board page before the goal,
	 * 5 or -5 play the board like handlePlayKeys; otherwise they page forward. -2/8 and -1/2
	 * scroll the text and on board pages also move the cursor.
	 */
	private void handleLevelSelectKeys() {
		if (levelInfo[levelIndex][0] != -1 && !hintVisible) {
			moveCursor();
		}
		switch (GameCanvas.lastKey) {
		case -8:
			exitLevelSelect();
			break;
		case -7:
			// Paging back from page 0 gives -1, which loadLevelLayout treats as leaving.
			loadLevelLayout(--levelIndex);
			break;
		case -6:
			loadLevelLayout(++levelIndex);
			break;
		case -5:
		case GameCanvas.KEY_NUM5:
			if (!hintVisible && levelInfo[levelIndex][0] != -1) {
				if (phase == 0) {
					// The goal is noted before the press is resolved, so the hint appears after
					// the press's animation.
					if (cursorRow == goalRow && cursorCol == goalCol) {
						levelComplete = true;
					}
					if ((tileFlags[tileIndex[cursorRow][cursorCol]] & 8) != 0) {
						activateTile(cursorRow, cursorCol);
						break;
					}
					if (hasMatchNeighbor(cursorRow, cursorCol)) {
						chainTiles(cursorRow, cursorCol);
						break;
					}
					selectTile(cursorRow, cursorCol);
				}
				break;
			}
			loadLevelLayout(++levelIndex);
			break;
		case -2:
		case GameCanvas.KEY_NUM8:
			if (scrollPos < maxScroll) {
				scrollPos++;
			}
			break;
		case -1:
		case GameCanvas.KEY_NUM2:
			if (scrollPos > 0) {
				scrollPos--;
			}
			break;
		}
		GameCanvas.keyPending = false;
	}

	// moves the shown value one step toward the target, at its lowest differing digit
	private static long addCarry(long first, long second) {
		// digitA and digitB are remainders offset by the same amount while lower places agree, so
		// comparing them compares the current place. E.g. first 345 from second 0: calls give 1 to
		// 5, then 15 to 45, then 145 to 345, 12 in all. Values equal in all ten places return
		// unchanged.
		long base = 10;
		long unit = 1;
		long digitA = 0;
		long digitB = 0;
		long result = second;
		int digit = 0;
		while (digit < 10) {
			digitA = first % base - digitA;
			digitB = second % base - digitB;
			if (digitA == digitB) {
				base *= 10;
				unit *= 10;
				digit++;
				continue;
			}
			if (digitA > digitB) {
				result += unit;
			} else {
				result -= unit;
			}
			break;
		}
		return result;
	}

	/**
	 * Leaves the splash for the loading screen and frees the splash images, which no later state
	 * draws.
	 */
	private void releaseSplash() {
		state = 1;
		stateTimer = 0;
		splashImages[2] = null;
		splashImages[1] = null;
		splashImages[0] = null;
		splashImages = null;
		sound.playSound(8);
		System.gc();
	}

	// update state
	public final void updateState() {
		try {
			sound.playPending();
			switch (state) {
			case 0:
				// The splash lasts 48 ticks: render shows one image for the first 24 and reveals
				// another over the next 24.
				if (stateTimer < 48) {
					stateTimer++;
				} else {
					releaseSplash();
				}
				break;
			case 1:
				// Menu layout runs once, on the first loading tick.
				if (stateTimer == 0) {
					try {
						canvas.menu.layout();
					} catch (Exception ex) {
						System.out.println("ProcessGame on Const.EGS_SPLASH");
					}
				}
				// The bar fills over 7 ticks; after that sound 8 is requested every tick until a
				// key leaves.
				if (stateTimer < 7) {
					stateTimer++;
				} else {
					sound.playSound(8);
				}
				break;
			case 2:
				updateAnimations();
				break;
			case 3:
				// In the menu, sound 8 is requested unless menu 2 is shown or at the bottom of the
				// stack.
				if (canvas.menu.menuId != 2) {
					if (canvas.menu.stackIds[0] != 2) {
						sound.playSound(8);
						break;
					}
					break;
				}
				return;
			case 5:
				int index;
				// Only the first row still short of its target moves, one addCarry step per tick,
				// so rows finish in order; resultReady is set once every shown row matches.
				for (index = 0; index < scoreRows && scoreTable[index][0] == scoreTable[index][1]; index++) {
				}
				if (index < scoreRows) {
					scoreTable[index][1] = addCarry(scoreTable[index][0], scoreTable[index][1]);
					break;
				}
				resultReady = true;
				break;
			case 8:
				if (phase != 0) {
					tickTiles();
					break;
				}
				return;
			}
		} catch (Exception ex) {
		}
	}

	// paint game
	public final void render() {

		// painted and paintDone are the flags syncFrame waits on; paintDone is set only after
		// everything below is drawn.
		canvas.painted = true;
		canvas.paintDone = false;
		if (canvas.paused) {

			showBanner(83);

			GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.graphics.setColor(1873487);
			GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			drawRoundBox(GameCanvas.screenWidth * 10 / 100, GameCanvas.screenHeight * 10 / 100,
					GameCanvas.screenWidth * 80 / 100, GameCanvas.screenHeight * 75 / 100);

			GameCanvas.graphics.setColor(38132);

			GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.graphics.setFont(textFont);

			GameCanvas.graphics.drawString(canvas.strings[84], GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight * 35 / 100, Graphics.HCENTER | Graphics.TOP);

			drawSoftKeys(11, -1);

		} else if (redrawRequested) {
			syncFrame(true);
		} else {
			try {

				switch (state) {
				case 1:
					drawHeader(true);
					GameCanvas.graphics.drawImage(this.headerImages[5], GameCanvas.screenWidth
							- headerImages[5].getWidth() >> 1, headerImages[3].getHeight(),
							Graphics.TOP | Graphics.LEFT);
					// The bar fills stateTimer / 7 of its width, e.g. 3/7 after three ticks; its
					// label changes once full.
					int barX = GameCanvas.screenWidth * 10 / 100;
					int barW = GameCanvas.screenWidth * 80 / 100;
					int barY = GameCanvas.screenHeight * 90 / 100 - 2;
					int barH = textFont.getHeight() + 4;
					GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					GameCanvas.graphics.setColor(2531676);
					GameCanvas.graphics.fillRoundRect(barX, barY, barW, barH, 10, 10);
					GameCanvas.graphics.setColor(6271837);
					GameCanvas.graphics.fillRoundRect(barX, barY, barW * stateTimer / 7, barH, 10, 10);
					GameCanvas.graphics.setColor(0xFFFF00);
					GameCanvas.graphics.setFont(textFont);
					GameCanvas.graphics.drawString(canvas.strings[stateTimer == 7 ? 83 : 60], GameCanvas.screenWidth >> 1,
							barY + 2, Graphics.TOP | Graphics.HCENTER);
					break;
				case 0:
					GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					// After tick 24 the second image is revealed left to right by a clip whose
					// width reaches the full screen at tick 48.
					if (stateTimer > 24) {
						GameCanvas.graphics.setColor(0xFFFFFF);
						GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						GameCanvas.graphics.drawImage(this.splashImages[1], GameCanvas.screenWidth >> 1,
								GameCanvas.screenHeight - splashImages[1].getHeight() >> 1, Graphics.HCENTER
										| Graphics.TOP);
						GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth * (stateTimer - 24) / 24,
								GameCanvas.screenHeight);
						GameCanvas.graphics.drawImage(this.splashImages[2], GameCanvas.screenWidth >> 1,
								GameCanvas.screenHeight + splashImages[1].getHeight() >> 1, Graphics.HCENTER
										| Graphics.TOP);
					} else {
						GameCanvas.graphics.setColor(0x000000);
						GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
						GameCanvas.graphics.drawImage(this.splashImages[0], GameCanvas.screenWidth >> 1,
								GameCanvas.screenHeight + splashImages[0].getHeight() >> 1, Graphics.BOTTOM
										| Graphics.HCENTER);
					}
					break;
				case 2:
					drawBackground();
					backgroundSprite.currentFrame = animCounter;
					backgroundSprite.draw(0, 0);
					// The progress bar covers savedBonus between the previous and current step
					// thresholds; e.g. step 1 (5 to 10) with savedBonus 7 moves the clip top by
					// 2/5 of the sprite height.
					byte barBase = savedLevelStep > 0 ? stepThresholds[savedLevelStep - 1] : 0;
					GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					progressBar.drawClipped(0, 0, progressBar.offsetX[0], progressBar.offsetY[0]
							+ progressBar.heights[0] - progressBar.heights[0] * (savedBonus - barBase)
							/ (stepThresholds[savedLevelStep] - barBase), progressBar.widths[0], progressBar.heights[0]);
					levelBadgeSprite.currentFrame = savedLevelStep;
					levelBadgeSprite.draw(32, 19);
					drawBoard();
					int clockX = GameCanvas.screenWidth - clockSprite.originX >> 1;
					int clockY = GameCanvas.screenHeight - clockSprite.originY;
					int timeFrame;
					// timeFrame is elapsed time in 17ths of the limit, e.g. 80 of 90 seconds used
					// gives 15. Past 13 the clock shakes and a sound plays every fifth frame; 17
					// and above, reached once time is out, is clamped to 16.
					if ((timeFrame = (timeLimits[level] - timeLeft) * 17 / timeLimits[level]) > 13) {
						pulseCounter = (pulseCounter + 1) % pulseModulus;
						if (pulseCounter == 0) {
							sound.playSound(3);
						}
					}
					if (timeFrame >= 17) {
						timeFrame = 16;
					}
					clockSprite.currentFrame = clockFrames[pulseCounter];
					clockSprite.draw(clockX, clockY);
					clockHandSprite.currentFrame = timeFrame;
					clockHandSprite.draw(clockX + clockOffsets[pulseCounter], clockY);
					drawPopups();
					// The score shown includes the current level's pending score.
					String s = (totalScore + pendingScore) + " ";
					resetPaint();
					GameCanvas.graphics.setColor(0xFF0000);
					int textBaseY = GameCanvas.screenHeight - 1;
					// Anchor 40 is RIGHT|BOTTOM; the outline is drawn in one colour and the text
					// again on top in another.
					drawOutlinedText(s, GameCanvas.screenWidth - 10, textBaseY, 40);

					GameCanvas.graphics.setColor(0xFFFF00);
					GameCanvas.graphics.drawString(s, GameCanvas.screenWidth - 10, textBaseY, 40);

					if (!demoMode) {
						String livesText = "x" + (livesLeft - 1);
						GameCanvas.graphics.setColor(0xFF0000);
						drawOutlinedText(livesText, 15, textBaseY, 36);
						GameCanvas.graphics.setColor(0xFFFF00);
						GameCanvas.graphics.drawString(livesText, 15, textBaseY, 36);
					}

					break;
				case 3:
					canvas.menu.paint();
					break;
				case 6:
				case 9:
				case 10:
					drawCenteredMessage();
					break;
				case 5:
					drawScoreScreen();
					break;
				case 7:
					drawListScreen();
					break;
				case 8:
					// Entering level select stops track 8 if it is the loaded one.
					if (sound.loadedTrack == 8) {
						sound.stopSound();
					}
					drawBoardScreen();
					break;
				}
			} catch (Exception ex) {
			}
		}
		canvas.paintDone = true;
	}

	/**
	 * Menu frame: image 0 at the top right with the strip to its left filled in, images 1 and 2
	 * side by side beneath it, and when show is true image 3 centred and image 4 at the top left.
	 */
	public final void drawHeader(boolean show) {
		GameCanvas.graphics.setColor(8438000);
		GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth - headerImages[0].getWidth(), headerImages[0]
				.getHeight());
		GameCanvas.graphics.drawImage(this.headerImages[0], GameCanvas.screenWidth - headerImages[0].getWidth(), 0,
				Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawImage(this.headerImages[1], 0, headerImages[0].getHeight(), Graphics.TOP
				| Graphics.LEFT);
		GameCanvas.graphics.drawImage(this.headerImages[2], headerImages[1].getWidth(),
				headerImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
		if (show) {
			GameCanvas.graphics.drawImage(this.headerImages[3], GameCanvas.screenWidth
					- headerImages[3].getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			GameCanvas.graphics.drawImage(this.headerImages[4], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Labels are string indices and -1 draws nothing on that side. Anchors 36 (LEFT|BOTTOM) and 40
	 * (RIGHT|BOTTOM) pin them to the bottom corners; label 61 sits 7 pixels in. The colour differs
	 * on the level-select screen.
	 */
	public final void drawSoftKeys(int leftKey, int rightKey) {
		rightSoftKey = rightKey;
		GameCanvas.graphics.setColor(state == 8 ? 0xFF0000 : 0xFFFF00);
		GameCanvas.graphics.setFont(textFont);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (leftKey != -1) {
			if (leftKey != 61) {
				GameCanvas.graphics.drawString(" " + canvas.strings[leftKey], 0, GameCanvas.screenHeight - 2, 36);
			} else {
				GameCanvas.graphics.drawString(" " + canvas.strings[leftKey], 7, GameCanvas.screenHeight - 2, 36);
			}
		}
		if (rightKey == -1) {
			return;
		}
		GameCanvas.graphics.drawString(canvas.strings[rightKey] + " ", GameCanvas.screenWidth, GameCanvas.screenHeight - 2, 40);
	}

	/**
	 * Two rounded boxes, sized to the word MENU plus padding, behind the soft-key labels in both
	 * bottom corners.
	 */
	private void drawMenuButtons() {
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int buttonW = textFont.stringWidth("MENU") + 10;
		int buttonH = textFont.getHeight() + 4;
		GameCanvas.graphics.setColor(6215167);
		GameCanvas.graphics.fillRoundRect(0, GameCanvas.screenHeight - buttonH, buttonW, buttonH, 10, 10);
		GameCanvas.graphics.fillRoundRect(GameCanvas.screenWidth - buttonW, GameCanvas.screenHeight - buttonH,
				buttonW, buttonH, 10, 10);
		GameCanvas.graphics.setColor(1487359);
		GameCanvas.graphics.drawRoundRect(0, GameCanvas.screenHeight - buttonH, buttonW, buttonH, 10, 10);
		GameCanvas.graphics.drawRoundRect(GameCanvas.screenWidth - buttonW, GameCanvas.screenHeight - buttonH,
				buttonW, buttonH, 10, 10);
	}

	/**
	 * Samples the pixel at the bottom centre of the world background and fills the screen with it,
	 * so a screen taller than the image continues its colour; then draws the image at the top and
	 * the shared strip at the bottom.
	 */
	private void drawBackground() {
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int[] sample = { 0 };
		backgroundImages[world].getRGB(sample, 0, 1, backgroundImages[world].getWidth() >> 1, backgroundImages[world]
				.getHeight() - 1, 1, 1);
		GameCanvas.graphics.setColor(sample[0]);
		GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.drawImage(backgroundImages[world], 0, 0, Graphics.TOP | Graphics.LEFT);
		GameCanvas.graphics.drawImage(backgroundImages[4], 0, GameCanvas.screenHeight
				- backgroundImages[4].getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	private void drawListScreen() {
		drawBackground();
		drawRoundBox(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawTextLines();
		drawMenuButtons();
		drawSoftKeys(61, 5);
	}

	public final void drawRoundBox(int x, int y, int w, int h) {
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setColor(15530239);
		GameCanvas.graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
		GameCanvas.graphics.setColor(0xFF);
		GameCanvas.graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
	}

	/**
	 * Draws visibleLines rows from textLines[scrollPos] with anchor 17 (HCENTER|TOP). The first
	 * row becomes scroll-arrow frame 1 when scrolled down and the last row frame 0 when more text
	 * follows, so those rows' text shows only after scrolling.
	 */
	public final void drawTextLines() {
		int y = textY + panelY + 1;
		int x = panelX + (panelW >> 1);
		GameCanvas.graphics.setColor(38132);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setFont(textFont);
		for (int line = 0; line < visibleLines; line++) {
			if (scrollPos > 0 && line == 0) {
				scrollArrow.currentFrame = 1;
				scrollArrow.draw(x - (scrollArrow.originX >> 1), y);
			} else if (scrollPos < maxScroll && line == visibleLines - 1) {
				scrollArrow.currentFrame = 0;
				scrollArrow.draw(x - (scrollArrow.originX >> 1), y);
			} else {
				GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				GameCanvas.graphics.drawString(textLines[line + scrollPos], x, y, 17);
			}
			y += textFont.getHeight();
		}
	}

	/**
	 * Draws the text at the four diagonal one-pixel offsets in the current colour; callers then
	 * draw it once more on top in another colour to get an outline.
	 */
	public static void drawOutlinedText(String text, int x, int y, int anchor) {
		GameCanvas.graphics.drawString(text, x + 1, y + 1, anchor);
		GameCanvas.graphics.drawString(text, x - 1, y + 1, anchor);
		GameCanvas.graphics.drawString(text, x + 1, y - 1, anchor);
		GameCanvas.graphics.drawString(text, x - 1, y - 1, anchor);
	}

	/**
	 * Level-select page: world colour, text panel, and on board pages the board, with the goal
	 * marker animating until the goal is reached. The right label is string 78 on the first page,
	 * else string 10.
	 */
	private void drawBoardScreen() {
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setColor(colors[world]);
		GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawRoundBox(panelX, panelY, panelW, panelH);
		drawTextLines();
		drawSoftKeys(77, levelIndex == 0 ? 78 : 10);
		if (levelInfo[levelIndex][0] != -1) {
			drawBoard();
			if (!hintVisible) {
				animFrame++;
				if (animFrame >= pulseSprite.frameCount) {
					animFrame = 0;
				}
				pulseSprite.currentFrame = animFrame;
				GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				pulseSprite.draw(tileScreenX[goalRow][goalCol] + cellWidth, tileScreenY[goalRow][goalCol] + cellHeight);
			}
		}
	}

	/**
	 * Top and bottom strips are drawn once per row index (along X), left and right strips once per
	 * column index (along Y), all moved with the shake offsets.
	 */
	private void drawBoardBorder() {
		int x = tileScreenX[0][0] + offsetX;
		int topY = tileScreenY[0][0] - borderSprites[1][world].originY + offsetY;
		int bottomY = tileScreenY[0][columns - 1] + cellHeight + offsetY;
		for (int r = 0; r < rows; r++) {
			borderSprites[1][world].currentFrame = 0;
			borderSprites[1][world].draw(x, topY);
			borderSprites[1][world].currentFrame = 1;
			borderSprites[1][world].draw(x, bottomY);
			x += cellWidth;
		}
		int rowY = tileScreenY[0][0] + offsetY;
		int leftX = tileScreenX[0][0] - borderSprites[2][world].originX + offsetX;
		int rightX = tileScreenX[rows - 1][0] + cellWidth + offsetX;
		for (int c = 0; c < columns; c++) {
			borderSprites[2][world].currentFrame = 0;
			borderSprites[2][world].draw(leftX, rowY);
			borderSprites[2][world].currentFrame = 1;
			borderSprites[2][world].draw(rightX, rowY);
			rowY += cellHeight;
		}
	}

	private void drawCenteredMessage() {
		drawBackground();
		drawRoundBox(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int centerX = GameCanvas.screenWidth >> 1;
		int height;
		// The headline sits one font height from the top, drawn one pixel down-right in a shadow
		// colour and then in its own colour.
		int y = height = textFont.getHeight();
		resetPaint();
		GameCanvas.graphics.setColor(10756112);
		GameCanvas.graphics.drawString(message, centerX + 1, y + 1, 17);
		GameCanvas.graphics.setColor(16150784);
		GameCanvas.graphics.drawString(message, centerX, y, 17);
		drawTextLines();
		drawMenuButtons();
		drawSoftKeys(61, 5);
	}

	private void drawScoreScreen() {
		drawRoundBox(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// E.g. after finishing level index 4, level is 5 and world 1, so the title shows 2-2.
		String title = canvas.strings[64]
				+ (demoMode ? " " : " " + (world + 1) + "-" + ((level - 1) % 3 + 1) + " ")
				+ canvas.strings[62];
		int centerX = GameCanvas.screenWidth >> 1;
		int height;
		int y = height = textFont.getHeight();
		resetPaint();
		GameCanvas.graphics.setColor(10756112);
		GameCanvas.graphics.drawString(title, centerX + 1, y + 1, 17);
		GameCanvas.graphics.setColor(16150784);
		GameCanvas.graphics.drawString(title, centerX, y, 17);
		GameCanvas.graphics.setColor(12076055);
		int rowY = y + (height << 1);
		// Labels start at 1/10 and values end at 9/10 of the background width (anchors 20 LEFT|TOP
		// and 24 RIGHT|TOP).
		int labelX = backgroundImages[world].getWidth() / 10;
		int valueX = backgroundImages[world].getWidth() * 9 / 10;
		for (int r = 0; r < scoreRows; r++) {
			// A row appears once its counter has started, or at once when its target is 0, so rows
			// appear one by one as updateState reaches them.
			if (scoreTable[r][1] > 0 || scoreTable[r][0] == 0) {
				GameCanvas.graphics.drawString(scoreLabels[r], labelX, rowY, 20);
				String value = "" + scoreTable[r][1];
				GameCanvas.graphics.drawString(value, valueX, rowY, 24);
				rowY += height;
			}
		}
		if (demoMode) {
			int hintY = (scoreRows + 4) * height;
			GameCanvas.graphics.drawString(canvas.strings[85], GameCanvas.screenWidth >> 1, hintY, 17);
			GameCanvas.graphics.drawString(canvas.strings[38] + "!",
					GameCanvas.screenWidth >> 1, hintY + height, 17);
		}
		drawMenuButtons();
		drawSoftKeys(resultReady ? 61 : -1, 5);
	}

	/**
	 * Each active popup is drawn timer pixels above its cell top, so over timer 0 to 18 it rises
	 * 18 pixels before its slot frees.
	 */
	private void drawPopups() {
		resetPaint();
		for (int i = 0; i < 5; i++) {
			if (popupTimer[i] < 20) {
				GameCanvas.graphics.setColor(0xFF0000);
				drawOutlinedText(popupTexts[i], popupX[i], popupY[i] - popupTimer[i], 20);
				GameCanvas.graphics.setColor(0xFFFF00);
				GameCanvas.graphics.drawString(popupTexts[i], popupX[i], popupY[i] - popupTimer[i], 20);
			}
		}
	}

	/**
	 * Paints in layers: cell frames from the lighting state (state 1 counts up 0 to 3, state 2
	 * counts down, lit is frame 3), the border, ordinary pieces, the cursor, and specials last so
	 * they lie on top.
	 */
	private void drawBoard() {
		int frame = 0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				byte timer = tileTimer[r][c];
				switch (tileState[r][c]) {
				case 0:
					frame = 0;
					break;
				case 1:
					frame = timer;
					break;
				case 2:
					frame = 3 - timer;
					break;
				case 3:
					frame = 3;
					break;
				}
				tileSprites[world].currentFrame = frame;
				tileSprites[world].draw(tileScreenX[r][c] + offsetX, tileScreenY[r][c] + offsetY);
			}
		}
		drawBoardBorder();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				byte id;
				if ((id = tileIndex[r][c]) != -1) {
					if ((tileFlags[id] & 8) != 0) {
						continue;
					}
					int dx = 0;
					int dy = 0;
					byte anim = tileAnim[id];
					// The kind's own array gives the default frame; some kinds swap in a direction
					// array read with the same anim index, so both must have the same length.
					byte frameIdx = tileFrames[id][anim];
					switch (tileType[id]) {
					case 4:
						switch (tileDir[id]) {
						case 0:
							frameIdx = dirFrameUp[anim];
							break;
						case 1:
							frameIdx = dirFrameDown[anim];
							break;
						case 2:
							frameIdx = dirFrameLeft[anim];
							break;
						case 3:
							frameIdx = dirFrameRight[anim];
							break;
						}
						break;
					// Absorbed tiles move cellWidth * tileDist * anim / (8 * tileDist), an eighth
					// of a cell per frame toward the press whatever their distance.
					case 5: {
						int scale = 1;
						if ((tileFlags[id] & 8) == 0) {
							scale = tileDist[id] << 2;
						}
						switch (tileDir[id]) {
						case 0:
							frameIdx = moveUpFrames[anim];
							dx = -cellWidth * tileDist[id] * tileAnim[id] / (2 * scale);
							break;
						case 1:
							frameIdx = moveDownFrames[anim];
							dx = cellWidth * tileDist[id] * tileAnim[id] / (2 * scale);
							break;
						case 2:
							frameIdx = moveLeftFrames[anim];
							dy = -cellHeight * tileDist[id] * tileAnim[id] / (2 * scale);
							break;
						case 3:
							frameIdx = moveRightFrames[anim];
							dy = cellHeight * tileDist[id] * tileAnim[id] / (2 * scale);
							break;
						}
						break;
					}
					case 7:
						switch (tileDir[id]) {
						case 0:
							frameIdx = dirFrameDown[anim];
							break;
						case 1:
							frameIdx = dirFrameUp[anim];
							break;
						case 2:
							frameIdx = dirFrameRight[anim];
							break;
						case 3:
							frameIdx = dirFrameLeft[anim];
							break;
						}
						break;
					// Sliders cover tileDist cells over their two frames: on frame 1 they are
					// drawn halfway, e.g. 24 pixels for a 2-cell slide with 24-pixel cells, before
					// collapseColumn moves them.
					case 8:
						switch (tileDir[id]) {
						case 0:
							frameIdx = slideLeftFrames[anim];
							dx = -cellWidth * tileDist[id] * tileAnim[id] / 2;
							break;
						case 1:
							frameIdx = slideRightFrames[anim];
							dx = cellWidth * tileDist[id] * tileAnim[id] / 2;
							break;
						case 2:
							frameIdx = slideUpFrames[anim];
							dy = -cellHeight * tileDist[id] * tileAnim[id] / 2;
							break;
						case 3:
							frameIdx = slideDownFrames[anim];
							dy = cellHeight * tileDist[id] * tileAnim[id] / 2;
							break;
						}
						break;
					// Tiles that were absorbed (tileDist above 0) keep a quarter-cell offset and
					// others none; scale is forced to 1 for tileDist 0 so the division is defined.
					case 17: {
						int scale = 1;
						if ((tileFlags[id] & 8) == 0) {
							scale = tileDist[id] << 2;
						}
						if (scale == 0) {
							scale = 1;
						}
						switch (tileDir[id]) {
						case 0:
							dx = -cellWidth * tileDist[id] / scale;
							break;
						case 1:
							dx = cellWidth * tileDist[id] / scale;
							break;
						case 2:
							dy = -cellHeight * tileDist[id] / scale;
							break;
						case 3:
							dy = cellHeight * tileDist[id] / scale;
							break;
						}
						break;
					}
					}
					// Kind 10 is not drawn; pieces are centred in the cell by half the size
					// difference.
					if (tileType[id] != 0x0a) {
						byte kindIdx = tileFlags[id];
						int padX = cellWidth - pieceSprites[kindIdx][world].originX >> 1;
						int padY = cellHeight - pieceSprites[kindIdx][world].originY >> 1;
						pieceSprites[kindIdx][world].currentFrame = frameIdx;
						pieceSprites[kindIdx][world].draw(
								tileScreenX[r][c] + padX + dx + offsetX,
								tileScreenY[r][c] + padY + dy + offsetY);
					}
				}
			}
		}
		int playerPadX = cellWidth - playerSprite.originX >> 1;
		int playerPadY = cellHeight - playerSprite.originY >> 1;
		playerSprite.currentFrame = 0;
		playerSprite.draw(tileScreenX[cursorRow][cursorCol] + playerPadX, tileScreenY[cursorRow][cursorCol]
				+ playerPadY);
		// Specials: a marker frame and then badge frame kind - 8, both moved with a kind-8 slide;
		// kind 18 adds 15 sparks at random offsets each frame.
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				byte id;
				if ((id = tileIndex[r][c]) != -1) {
					if ((tileFlags[id] & 8) == 0) {
						continue;
					}
					int dx = 0;
					int dy = 0;
					if (tileType[id] == 8) {
						switch (tileDir[id]) {
						case 0:
							dx = -cellWidth * tileDist[id] * tileAnim[id] / 2;
							break;
						case 1:
							dx = cellWidth * tileDist[id] * tileAnim[id] / 2;
							break;
						case 2:
							dy = -cellHeight * tileDist[id] * tileAnim[id] / 2;
							break;
						case 3:
							dy = cellHeight * tileDist[id] * tileAnim[id] / 2;
							break;
						}
					}
					int flagIdx = tileFlags[id] - 8;
					int markPadX = cellWidth - markerSprites[0].originX >> 1;
					int markPadY = cellHeight - markerSprites[0].originY >> 1;
					markerSprites[0].currentFrame = highlightIndex;
					markerSprites[0].draw(tileScreenX[r][c] + markPadX + dx + offsetX, tileScreenY[r][c]
							+ markPadY + dy + offsetY);
					int badgePadX = cellWidth - levelBadgeSprite.originX >> 1;
					int badgePadY = cellHeight - levelBadgeSprite.originY >> 1;
					levelBadgeSprite.currentFrame = flagIdx;
					levelBadgeSprite.draw(tileScreenX[r][c] + badgePadX + dx + offsetX, tileScreenY[r][c] + badgePadY
							+ dy + offsetY);
					if (tileType[id] == 18) {
						int sparkPadX = cellWidth - sparkSprite.originX >> 1;
						int sparkPadY = cellHeight - sparkSprite.originY >> 1;
						for (int p = 0; p < 15; p++) {
							int sparkDx = canvas.nextRandom(30) - 15;
							int sparkDy = canvas.nextRandom(30) - 15;
							int sparkFrame = canvas.nextRandom(4);
							sparkSprite.currentFrame = sparkFrame;
							sparkSprite.draw(tileScreenX[r][c] + sparkPadX + sparkDx, tileScreenY[r][c] + sparkPadY
									+ sparkDy);
						}
					}
				}
			}
		}
	}

	private void resetPaint() {
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.setFont(textFont);
	}

	/**
	 * Resource b lists 21 sizes; only the even entries size chunks, read in order as ten sprites
	 * and then the bottom strip image. Unloading drops all of them.
	 */
	public final void loadBoardSprites(boolean load) {
		if (load) {
			try {
				InputStream in = "/b".getClass().getResourceAsStream("/b");
				int[] sizes = new int[21];
				int[] offsets = new int[22];
				for (int i = 0; i <= 21; i++) {
					offsets[i] = in.read() + (in.read() << 8);
				}
				for (int i = 0; i < 21; i++) {
					sizes[i] = offsets[i + 1] - offsets[i] + 2;
				}
				playerSprite = new SpriteFrames(in, sizes[0]);
				markerSprites[0] = new SpriteFrames(in, sizes[2]);
				clockHandSprite = new SpriteFrames(in, sizes[4]);
				levelBadgeSprite = new SpriteFrames(in, sizes[6]);
				clockSprite = new SpriteFrames(in, sizes[8]);
				scrollArrow = new SpriteFrames(in, sizes[10]);
				progressBar = new SpriteFrames(in, sizes[12]);
				backgroundSprite = new SpriteFrames(in, sizes[14]);
				pulseSprite = new SpriteFrames(in, sizes[16]);
				sparkSprite = new SpriteFrames(in, sizes[18]);
				byte[] data = new byte[sizes[20]];
				new DataInputStream(in).readFully(data);
				backgroundImages[4] = Image.createImage(data, 0, sizes[20]);
				in.close();
			} catch (Exception ex) {
			}
		} else {
			playerSprite = null;
			markerSprites[0] = null;
			clockHandSprite = null;
			levelBadgeSprite = null;
			clockSprite = null;
			scrollArrow = null;
			progressBar = null;
			backgroundSprite = null;
			pulseSprite = null;
			sparkSprite = null;
			backgroundImages[4] = null;
		}
	}

	// init game
	public final void initGame() {
		try {
			largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			sound = new SoundPlayer(canvas);
			textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			sound.loadTracks();
			tileSprites = new SpriteFrames[4];
			backgroundImages = new Image[5];
			markerSprites = new SpriteFrames[5];
			pieceSprites = new SpriteFrames[4][4];
			borderSprites = new SpriteFrames[3][4];
			this.headerImages = new Image[6];
			splashImages = new Image[3];

			// Resource a: title image, then three splash images, sized from a five-offset table.
			InputStream in = "/a".getClass().getResourceAsStream("/a");
			int[] sizes = new int[4];
			int[] offsets = new int[5];
			for (int i = 0; i <= 4; i++) {
				offsets[i] = in.read() + (in.read() << 8);
			}
			for (int i = 0; i < 4; i++) {
				sizes[i] = offsets[i + 1] - offsets[i] + 2;
			}
			int i = 0;
			byte[] data = new byte[sizes[0]];
			new DataInputStream(in).readFully(data);
			// i tracks the next chunk's entry: entry 0 was the title, entries 1 to 3 are the
			// splash images.
			i++;
			headerImages[5] = Image.createImage(data, 0, sizes[0]);

			for (int i1 = 0; i1 < 3; i1++) {
				byte[] data2 = new byte[sizes[i]];
				new DataInputStream(in).readFully(data2);
				splashImages[i1] = Image.createImage(data2, 0, sizes[i++]);
			}
			in.close();

			loadHudImages(true);
			popupTexts = new String[5];
			popupX = new int[5];
			popupY = new int[5];
			popupTimer = new byte[5];
			highScores = new int[5];
			// Sized for the largest board, 7 by 7, and its 49 tile ids.
			tileState = new byte[7][7];
			tileTimer = new byte[7][7];
			tileScreenX = new int[7][7];
			tileScreenY = new int[7][7];
			tileIndex = new byte[7][7];
			tileType = new byte[49];
			tileFlags = new byte[49];
			tileDir = new byte[49];
			tileDist = new byte[49];
			tileFrames = new byte[49][];
			tileAnim = new byte[49];
			textLines = new String[100];
			for (int i1 = 0; i1 < 5; i1++) {
				popupTexts[i1] = "";
				popupX[i1] = 0;
				popupY[i1] = 0;
				popupTimer[i1] = 20;
			}
			arcHeight = 20;
			arcWidth = 20;
			// If saved record 7 cannot be loaded, the saved data is reset.
			if (!canvas.loadState((byte) 7)) {
				canvas.resetState();
			}
		} catch (Exception ex) {
		}
	}

	// hud
	public final void loadHudImages(boolean load) {
		// Resource m: five images into headerImages[0] to [4], then the logo sprite from entry 5.
		// Unloading leaves headerImages[5], the title image, alone.
		if (load) {
			try {
				InputStream in = "/m".getClass().getResourceAsStream("/m");
				int[] sizes = new int[7];
				int[] offsets = new int[8];
				for (int i = 0; i <= 7; i++) {
					offsets[i] = in.read() + (in.read() << 8);
				}
				for (int i = 0; i < 7; i++) {
					sizes[i] = offsets[i + 1] - offsets[i] + 2;
				}
				int i = 0;
				for (int i1 = 0; i1 < 5; i1++) {
					byte[] data = new byte[sizes[i]];
					new DataInputStream(in).readFully(data);
					headerImages[i1] = Image.createImage(data, 0, sizes[i++]);
				}
				logoSprite = new SpriteFrames(in, sizes[i]);
				in.close();
			} catch (Exception ex) {
			}
		} else {
			headerImages[0] = null;
			headerImages[2] = null;
			headerImages[1] = null;
			headerImages[3] = null;
			headerImages[4] = null;
			logoSprite = null;
			System.gc();
		}
	}

	/**
	 * With sync false, asks for a repaint showing only the loading banner and polls every 10 ms
	 * until render has started and finished that frame, so the banner is visible before a slow
	 * load. The loops end only when render sets both flags, so the caller must run apart from
	 * render. With sync true, called from render, it draws the banner and clears the request.
	 */
	public final void syncFrame(boolean sync) {
		if (sync) {
			redrawRequested = false;
			showBanner(60);
			return;
		}
		redrawRequested = true;
		canvas.repaint();
		try {
			while (!canvas.painted) {
				Thread.sleep(10);
			}
			while (!canvas.paintDone) {
				Thread.sleep(10);
			}
		} catch (InterruptedException ex) {
		}
		canvas.painted = false;
	}

	/**
	 * Rounded box sized to the string plus 5 pixels of padding per side, centred on screen.
	 */
	private void showBanner(int textIndex) {
		GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.graphics.setColor(15530239);
		int boxH = textFont.getHeight() + 10;
		int boxW = textFont.stringWidth(canvas.strings[textIndex]) + 10;
		int boxX = GameCanvas.screenWidth - boxW >> 1;
		int boxY = GameCanvas.screenHeight - boxH >> 1;
		GameCanvas.graphics.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
		GameCanvas.graphics.setColor(0xFF);
		GameCanvas.graphics.drawRoundRect(boxX, boxY, boxW, boxH, 10, 10);
		GameCanvas.graphics.setColor(12076055);
		GameCanvas.graphics.setFont(textFont);
		GameCanvas.graphics.drawString(canvas.strings[textIndex], boxX + 5, boxY + 5, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Keeps the current state and timer for exitLevelSelect, then opens page 0 with world 0
	 * graphics, whose tile and border sprites must already be loaded.
	 */
	public final void enterLevelSelect() {
		savedTimer = stateTimer;
		savedState = state;
		state = 8;
		stateTimer = 0;
		levelIndex = 0;
		world = 0;
		loadLevelLayout(levelIndex);
	}

	/**
	 * Descending defaults 250, 200, 150, 100, 50, saved as record 4.
	 */
	public final void resetHighScores() {
		for (int i = 0; i < 5; i++) {
			highScores[i] = 50 * (5 - i);
		}
		newHighScoreIndex = -1;
		canvas.saveState((byte) 4);
	}

	/**
	 * Frees the board and world graphics, reloads the menu images and restores the state kept on
	 * entry.
	 */
	private void exitLevelSelect() {
		loadBoardSprites(false);
		loadWorldImages(0, false);
		loadHudImages(true);
		levelIndex = 0;
		hintVisible = false;
		stateTimer = savedTimer;
		state = savedState;
	}

	private void loadLevelLayout(int idx) {
		// levelInfo.length or -1 means paging past either end, which leaves the sequence.
		if (idx != levelInfo.length && idx != -1) {
			this.hintVisible = false;
			levelComplete = false;
			columns = 0;
			rows = 0;
			tileCount = 0;
			phase = 4;
			pieceTypes = pieceCounts[world];
			int info;
			// Text-only pages keep an empty 0-cell board and a full-screen panel.
			if ((info = levelInfo[idx][0]) != -1) {
				columns = levelDims[info][1];
				rows = levelDims[info][0];
				tileCount = columns * rows;
				cellHeight = tileSprites[world].originY;
				cellWidth = tileSprites[world].originX;
				// Bit 1 puts the board just under the top border, else it is centred vertically;
				// bit 8 aligns it left and bit 4 right, else it is centred horizontally.
				if ((levelDims[info][2] & 1) != 0) {
					boardY = 3 + borderSprites[1][world].originY;
				} else {
					boardY = GameCanvas.screenHeight - cellHeight * columns >> 1;
				}
				if ((levelDims[info][2] & 8) != 0) {
					boardX = 3 + borderSprites[2][world].originX;
				} else if ((levelDims[info][2] & 4) != 0) {
					boardX = GameCanvas.screenWidth - cellWidth * rows - 3 - borderSprites[2][world].originX;
				} else {
					boardX = GameCanvas.screenWidth - cellWidth * rows >> 1;
				}
				// layoutBoard empties every cell, so only the tiles the layout lists are placed.
				layoutBoard();
				// Ids are numbered in scan order; e.g. layout 0 on its 5 by 1 board gives kinds 0,
				// 0, 1, 0, 0, with cursor and goal on the middle cell, so pressing there chains
				// all four others.
				byte nextIdx = 0;
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < columns; c++) {
						int cell;
						if (((cell = levelLayouts[info][r * columns + c]) & 1) != 0) {
							cursorRow = selRow = (byte) r;
							cursorCol = selCol = (byte) c;
						}
						if ((cell & 0x10) != 0) {
							goalRow = (byte) r;
							goalCol = (byte) c;
						}
						if ((cell & 2) != 0) {
							tileFlags[nextIdx] = 0;
							tileIndex[r][c] = nextIdx;
							nextIdx++;
						}
						if ((cell & 4) != 0) {
							tileFlags[nextIdx] = 1;
							tileIndex[r][c] = nextIdx;
							nextIdx++;
						}
						if ((cell & 8) != 0) {
							tileFlags[nextIdx] = 10;
							tileIndex[r][c] = nextIdx;
							nextIdx++;
						}
					}
				}
				// Panel placement: bit 2 puts it below the board, else at the top; bit 4 to the
				// right of the board, bit 8 to its left, else full width.
				if ((levelDims[info][3] & 2) != 0) {
					panelY = boardY + cellHeight * columns + 3 + borderSprites[1][world].originY;
					panelH = GameCanvas.screenHeight - panelY - 3 - textFont.getHeight();
				} else {
					panelY = 3;
					panelH = GameCanvas.screenHeight - panelY - 3 - textFont.getHeight();
				}
				if ((levelDims[info][3] & 4) != 0) {
					panelX = boardX + cellWidth * rows + 3 + borderSprites[2][world].originX;
					panelW = GameCanvas.screenWidth - panelX - 3;
				} else if ((levelDims[info][3] & 8) != 0) {
					panelX = 3;
					panelW = boardX - 3 - panelX - borderSprites[2][world].originX;
				} else {
					panelX = 3;
					panelW = GameCanvas.screenWidth - panelX - 3;
				}
			} else {
				panelY = 3;
				panelX = 3;
				panelW = GameCanvas.screenWidth - 3 - 3;
				panelH = GameCanvas.screenHeight - textFont.getHeight() - 6;
			}
			// The wrap width leaves a quarter of the arc width as margin.
			textLines = GameCanvas.wrapText(canvas.strings[levelInfo[idx][1]], textFont, panelW
					- (arcWidth >> 2));
			updateScroll();
			return;
		}
		exitLevelSelect();
	}

}
