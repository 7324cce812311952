import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	static Graphics graphics;
	Thread thread;
	String version = "";
	boolean soundOn = false;
	boolean soundSupport = true;
	boolean finished = false;
	boolean paused = false;
	boolean painted = false;
	boolean paintDone = false;
	boolean slow = false;
	static int lastKey = 0;
	static boolean keyPending = false;
	long lastTime = 0;
	long now = 0;
	long elapsed = 0;
	int frames = 0;
	static int screenHeight = 0;
	static int screenWidth = 0;
	String[] strings;
	static boolean soundFlag = false;
	TileGame game;
	MenuPanel menu;
	int rngW = 123456789, rngX = 362436069, rngY = 521288629, rngZ = 88675123;

	// xorshift generator, returns a value in [0, n)
	final int nextRandom(int n) {
		if (0 == n)
			return 0;
		int t = (rngW ^ (rngW << 11));
		rngW = rngX;
		rngX = rngY;
		rngY = rngZ;
		rngZ = (rngZ ^ (rngZ >> 19) ^ (t ^ (t >> 8)));
		return Math.abs(rngZ % n);
	}

	GameCanvas() {
		screenHeight = getHeight();
		screenWidth = getWidth();

		loadStrings();
		now = System.currentTimeMillis();
		game = new TileGame(this);
		game.initGame();
		menu = new MenuPanel(this, game);
	}

	public final void keyPressed(int keyCode) {
		keyPending = true;
		lastKey = keyCode;
	}

	protected final void paint(Graphics g) {
		painted = true;
		paintDone = false;
		graphics = g;
		game.render();
		if (game.debugMode) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.setFont(game.textFont);
			byte thr = game.comboCount > 0 ? TileGame.stepThresholds[game.comboCount - 1]
					: 0;
			graphics.drawString("t=" + game.timeLeft + " bi="
					+ (game.pendingBonus - thr) + " S=" + (game.world + 1)
					+ " L=" + (game.levelIndex + 1), 0, 0, 0);
		}

		paintDone = true;

	}

	public final void start() {
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		long st = 0;
		long slept = 0;
		// Reseeds one of the four state words from the clock so each run gives a different
		// sequence.
		rngW = (int) System.currentTimeMillis();
		slow = false;
		updateScreenSize();
		while (!finished) {
			long ct = System.currentTimeMillis();
			if (!paused) {
				updateTimer();
				game.updateState();
			}
			game.handleKeys();
			if (!slow) {
				repaint();
				try {
					// Waits until paint has started and then finished, so the next updateState
					// never runs while render is drawing.
					while (!painted)
						Thread.sleep(10);
					while (!paintDone)
						Thread.sleep(10);
					// Pads each frame to 120 ms; a frame that already took longer does not sleep.
					if ((st = 120 - (System.currentTimeMillis() - ct)) > 0)
						Thread.sleep(st);
				} catch (InterruptedException e) {
				}
				// Cleared so the next frame waits for a fresh paint.
				painted = false;
			}
		}
		game.sound.stopSound();
		ThePooh.exitApp();
	}

	private void updateTimer() {
		lastTime = now;
		now = System.currentTimeMillis();
		// A gap over 200 ms skips the repaint and sleep in run, so the game state catches up at
		// once.
		slow = ((now - lastTime) > 200);
		elapsed += now - lastTime;
		++frames;
		// Roughly once a second: toggles highlightIndex between 0 and 1 and, in state 2, takes one
		// off timeLeft. Time past 1000 ms is dropped.
		if (elapsed > 1000) {
			elapsed = 0;
			frames = 0;
			game.highlightIndex = (byte) ((game.highlightIndex + 1) % 2);
			if (game.state == 2) {
				--game.timeLeft;
			}
		}
	}

	// resource "/t": count byte, then per string a 16-bit length and UTF-8 bytes
	private void loadStrings() {
		InputStream stream = getClass().getResourceAsStream("/t");
		try {
			short count = (short) stream.read();
			// Strings are stored from index 1, so slot 0 stays null.
			strings = new String[count + 1];
			for (int i = 0; i < count; i++) {
				// Length is two bytes, high byte first: 0x01 0x2C gives 300.
				byte[] buf = new byte[(stream.read() << 8) | stream.read()];
				int offset = 0;
				int bytesRead = 0;
				do {
					bytesRead = stream.read(buf, offset, buf.length - offset);
					offset += bytesRead;
				} while (bytesRead != -1 && offset < buf.length);
				strings[i + 1] = new String(buf, "UTF-8");
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	static String[] wrapText(String text, Font font, int maxWidth) {
		String[] lines = new String[100];
		int lineCount = 0;
		int start = 0;
		int end = 0;
		int lastBreak = 0;
		int len = text.length();

		while (end < len) {
			if (text.charAt(end) == 10)
				end++;

			while (end < len && text.charAt(end) == 32)
				end++;

			start = end;
			int accWidth = 0;

			while (accWidth < maxWidth && end < len) {
				char c = text.charAt(end);
				if (c == 10) {
					lastBreak = end;
					break;
				}
				if (c == 32) {
					lastBreak = end;
				}
				accWidth += font.charWidth(c);
				end++;
			}

			if ((lastBreak - start) > 0 && end != len) {
				end = lastBreak;
			}

			if (start == end) {
				lines[lineCount] = " ";
			} else {
				lines[lineCount] = text.substring(start, end);
			}
			lineCount++;
			graphics.getFont().getHeight();
		}

		String[] result = new String[lineCount];
		for (int i = 0; i < lineCount; i++) {
			result[i] = lines[i];
		}
		return result;
	}

	private static boolean saveRecord(byte[] data) {
		RecordStore store = null;
		boolean saved = true;
		try {
			store = RecordStore.openRecordStore("winni", true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			saved = false;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return saved;
	}

	private static byte[] loadRecord() {
		byte[] result = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("winni", false);
			int size = store.getRecordSize(1);
			if (store.getNumRecords() >= 1 && size > 0) {
				// Only a record of exactly 27 bytes is used; any other size counts as no save.
				if (size == 27)
					result = store.getRecord(1);
			}
		} catch (Exception e) {
			result = null;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return result;
	}

	// mask bits: 1 = sound flag, 2 = lives/level/score, 4 = high scores
	public final void saveState(byte mask) {
		byte[] data;
		// Starts from the stored record so fields outside the mask keep their saved values.
		if ((data = loadRecord()) == null)
			data = new byte[27];

		if ((mask & 0x01) != 0)
			data[0] = (byte) (soundFlag ? 1 : 0);

		if ((mask & 0x02) != 0) {
			data[1] = game.livesLeft;
			data[2] = game.level;
			data[3] = (byte) (game.totalScore & 0xFF);
			data[4] = (byte) ((game.totalScore >> 8) & 0xFF);
			data[5] = (byte) ((game.totalScore >> 16) & 0xFF);
			data[6] = (byte) ((game.totalScore >> 24) & 0xFF);
		}

		if ((mask & 0x04) != 0) {
			int idx = 7;
			for (int i = 0; i < 5; i++) {
				data[idx++] = (byte) (game.highScores[i] & 0xFF);
				data[idx++] = (byte) ((game.highScores[i] >> 8) & 0xFF);
				data[idx++] = (byte) ((game.highScores[i] >> 16) & 0xFF);
				data[idx++] = (byte) ((game.highScores[i] >> 24) & 0xFF);
			}
		}

		saveRecord(data);
	}

	/**
	 * Returns false when there is no valid record, and then no field is changed.
	 */
	final boolean loadState(byte mask) {
		byte[] data;
		if ((data = loadRecord()) == null)
			return false;
		if (((mask & 1) != 0))
			soundFlag = (data[0] != 0);
		if (((mask & 2) != 0)) {
			game.livesLeft = data[1];
			game.level = data[2];
			game.totalScore = (data[3] & 0xFF) + ((data[4] & 0xFF) << 8)
					+ ((data[5] & 0xFF) << 16) + ((data[6] & 0xFF) << 24);
		}
		if (((mask & 4) != 0)) {
			int idx = 7;
			for (int i = 0; i < 5; i++) {
				game.highScores[i] = (data[idx++] & 0xFF)
						+ ((data[idx++] & 0xFF) << 8)
						+ ((data[idx++] & 0xFF) << 16)
						+ ((data[idx++] & 0xFF) << 24);
			}
		}
		return true;
	}

	final void resetState() {
		soundFlag = soundOn;
		game.livesLeft = 3;
		game.levelIndex = 0;
		game.totalScore = 0L;
		for (int i = 0; i < 5; i++) {
			// Default table is 250, 200, 150, 100, 50.
			game.highScores[i] = 50 * (5 - i);
		}
		saveState((byte) 0x07);
	}

	public final void hideNotify() {
		ThePooh._this.pauseApp();
	}

	public final void showNotify() {
	}

	private void updateScreenSize() {
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
	}

}
