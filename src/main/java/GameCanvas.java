/*
 * Turns device key events and soft-key commands into a bitmask that the game polls, and runs the
 * fixed-rate update and paint loop. Key callbacks set or clear bits in keyMask and record a
 * digit's facing in digitDir. updateState copies that state into the game once per frame and
 * derives the newly pressed bits. run calls game.updateFrame, repaints, then waits on lock for the
 * rest of a 50 ms frame. Key presses and releases notify lock so a waiting frame ends early.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Written by stopLoop and read by the loop thread, so it is volatile.
	 */
	volatile boolean running = true;
	Object lock = new Object();
	OlsenBanden game;
	/**
	 * Bits: 1 left, 2 right, 4 up, 8 down, 512 ok, 1024 back, 2048 fire, 4096 shifted by the digit
	 * for 0-9, 4194304 pound, 8388608 star.
	 */
	int keyMask = 0;
	int digitDir = -1;
	/**
	 * Maps digit keys 0-9 to facing directions (0 up, 2 right, 4 down, 6 left), where -1 means
	 * none. For example, digit 2 gives 0.
	 */
	int[] digitDirs = { -1, 7, 0, 1, 6, -1, 2, 5, 4, 3 };

	Command okCommand;
	Command backCommand;

	int currentKey;
	/**
	 * Stays 0, so a nonzero currentKey marks a command press that has not been released yet.
	 */
	int nextKey = 0;

	final int okKeyCode = -6;
	final int backKeyCode = -7;
	private int digitBuffer = 0;

	GameCanvas(OlsenBanden g) {
		super();
		this.game = g;

		// Both commands route through commandAction to the ok and back key codes.
		this.okCommand = new Command(" ", Command.OK, 0);
		this.backCommand = new Command(" ", Command.BACK, 0);

		addCommand(this.okCommand);
		addCommand(this.backCommand);
		setCommandListener(this);
	}

	protected final void paint(Graphics g) {
		this.game.paint(g);
		if (LevelScene.immune) {
			// The level leaves its clip on the view below the HUD, which would hide the mark.
			g.setClip(0, 0, 176, 176);
			g.setColor(0);
			g.drawString("G", 5, 5, 20);
		}
	}

	final void updateState() {
		this.game.heldKeys = this.keyMask;
		// Only bits set now but not at the last update count as pressed, e.g. last 4, now 6 gives
		// 2.
		this.game.pressedKeys = (this.keyMask & ~this.game.lastKeys);
		this.game.lastKeys = this.keyMask;
		this.game.digitDir = this.digitDir;

		// a command-triggered key press is released on the next update
		if (currentKey != nextKey) {
			keyReleased(currentKey);
			currentKey = nextKey;
		}
	}

	final void reset() {
		this.keyMask = 0;
		this.digitDir = -1;
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (currentKey != nextKey)
			return;

		// The first command sets currentKey, and further commands are ignored until updateState
		// releases it.
		if (cmd == okCommand)
			currentKey = okKeyCode;

		if (cmd == backCommand)
			currentKey = backKeyCode;

		keyPressed(currentKey);
	}

	protected final void keyPressed(int key) {
		switch (key) {
		case backKeyCode:
			this.keyMask |= 1024;
			return;
		case okKeyCode:
			this.keyMask |= 512;
			return;
		}

		if (key < 0) {
			// Other negative codes become Canvas game actions for the switch below.
			key = getGameAction(key);
		}

		if (key >= KEY_NUM0 && key <= KEY_NUM9) {
			// Digit 3 sets 4096 << 3 = 32768.
			this.keyMask |= 4096 << key - KEY_NUM0;
			// Digits accumulate in decimal and only a non-digit key clears them, so 2005 matches
			// only with no other digit typed before it since then.
			digitBuffer = digitBuffer * 10 + key - KEY_NUM0;

			// typing the digits 2005 toggles the immunity; the run starts again after it
			if (digitBuffer == 2005) {
				LevelScene.immune = !LevelScene.immune;
				digitBuffer = 0;
				// play repaints the HUD strip, where the mark stands, only on a full redraw
				if (game.level != null)
					game.level.needsFullRedraw = true;
			}

			this.digitDir = this.digitDirs[(key - KEY_NUM0)];
			// Digits return before the notify below, so they do not cut a frame wait short.
			return;
		}

		digitBuffer = 0;
		switch (key) {
		case UP:
			// Setting one direction clears its opposite, so up and down are never held together.
			this.keyMask &= ~8;
			this.keyMask |= 4;
			break;
		case DOWN:
			this.keyMask &= ~4;
			this.keyMask |= 8;
			break;
		case LEFT:
			this.keyMask &= ~2;
			this.keyMask |= 1;
			break;
		case RIGHT:
			this.keyMask &= ~1;
			this.keyMask |= 2;
			break;
		case KEY_STAR:
			this.keyMask |= 8388608;
			break;
		case KEY_POUND:
			this.keyMask |= 4194304;
			break;
		case FIRE:
			this.keyMask |= 2048;
		}
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	protected final void keyReleased(int key) {
		switch (key) {
		case backKeyCode:
			this.keyMask &= ~1024;
			return;
		case okKeyCode:
			this.keyMask &= ~512;
			return;
		}

		if (key < 0) {
			key = getGameAction(key);
		}

		if (key >= KEY_NUM0 && key <= KEY_NUM9) {
			// Clears only this digit's bit.
			this.keyMask &= ~(4096 << key - KEY_NUM0);
			// Any digit release clears the facing, even if another digit is still held.
			this.digitDir = -1;
			return;
		}

		switch (key) {
		case UP:
			this.keyMask &= ~4;
			break;
		case DOWN:
			this.keyMask &= ~8;
			break;
		case LEFT:
			this.keyMask &= ~1;
			break;
		case RIGHT:
			this.keyMask &= ~2;
			break;
		case KEY_STAR:
			this.keyMask &= ~8388608;
			break;
		case KEY_POUND:
			this.keyMask &= ~4194304;
			break;
		case FIRE:
			this.keyMask &= ~2048;
		}
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	final void stop() {
		// Only ends the loop; run exits after finishing its current frame.
		stopLoop();
		System.gc();
	}

	protected final void hideNotify() {
		this.game.onPause();
	}

	private final synchronized void stopLoop() {
		this.running = false;
	}

	/**
	 * Each frame waits 50 ms minus the time spent, e.g. 20 ms of work leaves a 30 ms wait; slower
	 * frames do not wait at all.
	 */
	public final void run() {
		while (this.running) {
			long t = System.currentTimeMillis();

			this.game.updateFrame();

			LevelScene.loadStep = "tick";
			this.repaint();
			this.serviceRepaints();

			long dt = System.currentTimeMillis() - t;

			long frameDelay = 50L;

			LevelScene.loadStep = "Before sleeep";

			this.repaint();
			this.serviceRepaints();

			if (dt < frameDelay)
				try {
					synchronized (this.lock) {
						this.lock.wait(frameDelay - dt);
					}
				} catch (Exception e) {
				}
		}
	}
}
