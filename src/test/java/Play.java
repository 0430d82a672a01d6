import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator with no display and plays it through the canvas's
 * own key handlers. Each press waits until a frame has seen it, so it counts exactly once.
 */
class Play {
	static final int OK = -6, BACK = -7;
	OlsenBanden game;
	static Play last;

	static Play start() throws Exception {
		return start("memory");
	}

	/** rms "file" keeps record stores under user.home, across restarts. */
	static Play start(String rms) throws Exception {
		if (last != null)
			last.game.canvas.stop();
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "OlsenBanden" });
		Play p = new Play();
		p.until(() -> MIDletBridge.getCurrentMIDlet() instanceof OlsenBanden, 60000);
		p.game = (OlsenBanden) MIDletBridge.getCurrentMIDlet();
		p.until(() -> p.game.state == 2, 60000);
		return last = p;
	}

	interface Cond {
		boolean ok();
	}

	void until(Cond c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; state " + (game == null ? -1 : game.state));
			Thread.sleep(5);
		}
	}

	/**
	 * Waits for c while the level plays at most the given number of frames, so that a slow machine
	 * gives the same result; a game whose frames stop fails a minute after the frames' own time.
	 */
	void inFrames(int frames, Cond c) throws Exception {
		int end = level().count + frames;
		until(() -> c.ok() || level().count > end, 50L * frames + 60000);
		if (!c.ok())
			throw new AssertionError("not within " + frames + " frames; state " + game.state);
	}

	/** The bit that GameCanvas sets for a key code. */
	int bit(int key) {
		if (key == OK)
			return 0x200;
		if (key == BACK)
			return 0x400;
		if (key >= '0' && key <= '9')
			return 4096 << key - '0';
		if (key == '*')
			return 0x800000;
		if (key == '#')
			return 0x400000;
		switch (game.canvas.getGameAction(key)) {
		case Canvas.UP:
			return 4;
		case Canvas.DOWN:
			return 8;
		case Canvas.LEFT:
			return 1;
		case Canvas.RIGHT:
			return 2;
		default:
			return 0x800;
		}
	}

	int code(int gameAction) {
		return game.canvas.getKeyCode(gameAction);
	}

	void down(int key) throws Exception {
		game.canvas.keyPressed(key);
		until(() -> (game.lastKeys & bit(key)) != 0, 3000);
	}

	void up(int key) throws Exception {
		game.canvas.keyReleased(key);
		until(() -> (game.lastKeys & bit(key)) == 0, 3000);
	}

	void press(int... keys) throws Exception {
		for (int k : keys) {
			down(k);
			up(k);
		}
	}

	void hold(int key, Cond c) throws Exception {
		down(key);
		inFrames(600, c);
		up(key);
	}

	LevelScene level() {
		return game.level;
	}

	int[] hero() {
		return level().objs[level().heroIdx];
	}

	/** The hero's centre in pixels, x or y. */
	int px(int axis) {
		return hero()[5 + axis] >> 8;
	}

	/** Walks the hero in a straight line to the centre of a tile, x first, then y. */
	void walkTo(int tx, int ty) throws Exception {
		walkAxis(0, tx * 32 + 16, Canvas.LEFT, Canvas.RIGHT);
		walkAxis(1, ty * 32 + 16, Canvas.UP, Canvas.DOWN);
	}

	private void walkAxis(int axis, int target, int less, int more) throws Exception {
		if (Math.abs(px(axis) - target) <= 12)
			return;
		boolean back = px(axis) > target;
		hold(code(back ? less : more), () -> back ? px(axis) <= target + 12 : px(axis) >= target - 12);
		inFrames(60, () -> hero()[11] == 0);
	}

	/** Turns the hero to a game action's direction without moving it off its tile. */
	void face(int gameAction) throws Exception {
		press(code(gameAction));
		inFrames(60, () -> hero()[11] == 0);
	}

	void fire() throws Exception {
		press('5');
	}

	/** From the main menu: New game, then Back past the intro, into play at the first stage. */
	void newGame() throws Exception {
		until(() -> game.state == 2 && game.mode == 0, 5000);
		while (game.selected != 0)
			press('2');
		press(OK);
		until(() -> game.state == 4, 5000);
		press(BACK);
		until(() -> game.state == 8, 5000);
	}

	void sleepFrames(int n) throws Exception {
		int c = level().count;
		inFrames(n, () -> level().count >= c + n);
	}

	/** Presses OK until the given tool is chosen. */
	void tool(int t) throws Exception {
		for (int i = 0; i < 4 && level().selectedItem != t; i++)
			press(OK);
	}

	/** Fires facing a door and waits until it stands open. */
	void openDoor(int gameAction) throws Exception {
		face(gameAction);
		fire();
		int d = level().tileObjIdx[(hero()[6] >> 13) + (gameAction == Canvas.DOWN ? 1 : -1)][hero()[5] >> 13];
		inFrames(60, () -> level().switches[d][2] == 2);
	}

	/** Plays the first stage to its end: the tool, the item, the door, the exit. */
	void stage0() throws Exception {
		walkTo(6, 3);
		face(Canvas.UP);
		fire();
		walkTo(8, 3);
		face(Canvas.UP);
		fire();
		fire();
		walkTo(5, 8);
		openDoor(Canvas.DOWN);
		walkTo(5, 17);
		hold(code(Canvas.DOWN), () -> game.state == 6);
	}

	/** Back on a level-complete panel, then Back past the next briefing into play. */
	void nextStage() throws Exception {
		press(BACK);
		until(() -> game.state == 4, 3000);
		press(BACK);
		until(() -> game.state == 8, 3000);
	}

	/** Leaves a saved game at a stage, as Exit would, and starts again at the main menu. */
	static Play saved(int stage, int mask, int ammo) throws Exception {
		Play p = start("file");
		p.game.saveValues = new int[] { stage, 0, 0, 0, mask, ammo };
		p.exitFromMainMenu();
		return start("file");
	}

	/** A saved game continued: its stage's briefing skipped, in play. */
	static Play continueAt(int stage, int mask, int ammo) throws Exception {
		Play q = saved(stage, mask, ammo);
		q.press(OK);
		q.until(() -> q.game.state == 4, 3000);
		q.press(BACK);
		q.until(() -> q.game.state == 8, 3000);
		return q;
	}

	/**
	 * In the third stage the partner holds tool 1 and so opens no doors: the first character
	 * switches the lasers off at their crate, opens the hall's door, steps aside and hands back.
	 */
	void lasersOffAndDoor() throws Exception {
		press('*');
		walkTo(4, 5);
		walkTo(10, 3);
		face(Canvas.UP);
		tool(0);
		fire();
		inFrames(60, () -> level().objs[level().tileSpriteIdx[2][10]][2] == 1);
		walkTo(6, 8);
		openDoor(Canvas.DOWN);
		walkTo(8, 8);
		press('*');
	}

	/** Back on the main menu: the game saves and exits. */
	void exitFromMainMenu() throws Exception {
		game.canvas.keyPressed(BACK);
		exited();
	}

	/** Waits until the host has let the game go, so that a new start meets no exit still going. */
	void exited() throws Exception {
		until(() -> MIDletBridge.getMIDletContext(game) == null, 60000);
	}

	/** In the third stage, from below the hall's door down the corridor to row y of the wing. */
	void toTheWing(int y) throws Exception {
		walkTo(6, 11);
		walkTo(3, 11);
		walkTo(3, y);
	}
}
