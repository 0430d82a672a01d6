/*
 * Drives the game through Play's key presses to check how play ends or pauses: being caught by
 * either guard kind or a laser, the pause menu's entries and an interruption, saving on exit with
 * Continue resuming that stage, and the 2005 immunity code. Tests share a game host, and
 * LevelScene.immune is static, so its state would carry from one test into the next unless it is
 * reset after each.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Issue: caught, pause, save and continue, and the immunity code, in play. */
public class OutcomesTest {

	/** Walks the first stage's hero through the hall door to the guard's row. */
	private void toTheGuard(Play p) throws Exception {
		p.walkTo(5, 8);
		p.openDoor(Canvas.DOWN);
		p.walkTo(5, 15);
	}

	/**
	 * Holds right until the game reaches state 4, the numbered story steps, and checks that the
	 * row shown is the expected one. It then presses OK once per half of that row's table length,
	 * so a row of length 6 takes 3 presses, which must return the game to the main menu (state 2,
	 * mode 0).
	 */
	private void caughtShows(Play p, int row) throws Exception {
		p.hold(p.code(Canvas.RIGHT), () -> p.game.state == 4);
		assertEquals(row, p.game.stepIndex);
		for (int i = 0; i < OlsenBanden.stepTable[row].length / 2; i++)
			p.press(Play.OK);
		assertEquals(2, p.game.state);
		assertEquals(0, p.game.mode);
	}

	@Test
	public void aGuardOfKindZeroCatchesAndNewGameStartsAfresh() throws Exception {
		Play p = Play.start();
		p.newGame();
		toTheGuard(p);
		caughtShows(p, OlsenBanden.secondLastStep);
		p.newGame();
		assertEquals(0, p.level().stage);
		// New game puts the hero back at the centre of tile (3, 4): 3*32+16 = 112 and 4*32+16 =
		// 144.
		assertEquals(3 * 32 + 16, p.px(0));
		assertEquals(4 * 32 + 16, p.px(1));
		assertEquals(0, p.level().fadeOutStep);
	}

	@Test
	public void aGuardOfAnotherKindCatchesTheFirstCharacter() throws Exception {
		// A saved game at stage 2 with action mask 6 and ammo 5, continued straight into play.
		Play p = Play.continueAt(2, 6, 5);
		p.lasersOffAndDoor();
		// lasersOffAndDoor ends on the partner, so '*' hands control back to the first character,
		// who then walks into the wing.
		p.press('*');
		p.toTheWing(32);
		caughtShows(p, OlsenBanden.lastStep);
	}

	@Test
	public void theLaserBeamCatches() throws Exception {
		Play p = Play.continueAt(2, 6, 5);
		// The lasers are left on here, so walking down through the opened door ends on the laser's
		// caught row.
		p.press('*');
		p.walkTo(4, 5);
		p.walkTo(6, 8);
		p.openDoor(Canvas.DOWN);
		p.hold(p.code(Canvas.DOWN), () -> p.game.state == 4);
		assertEquals(OlsenBanden.thirdLastStep, p.game.stepIndex);
	}

	/** Moves the pause menu's pointer down to an entry and chooses it. */
	private void choose(Play p, int entry) throws Exception {
		while (p.game.selected != entry)
			p.press('8');
		// The key is sent directly instead of through press, because the chosen entry may leave
		// the pause menu or stop the game before a frame records the key.
		p.game.canvas.keyPressed(Play.OK);
		p.until(() -> p.game.mode != 2 || p.game.state != 2 || !p.game.canvas.running, 3000);
		// The key is released only on a live canvas; after Exit, the test waits for the host to
		// drop the game so that the next start does not meet it.
		if (p.game.canvas.running)
			p.up(Play.OK);
		else
			p.exited();
	}

	@After
	public void immunityOff() {
		LevelScene.immune = false;
	}

	private void pauseMenu(Play p) throws Exception {
		p.press(Play.BACK);
		assertEquals(2, p.game.state);
		assertEquals(2, p.game.mode);
	}

	@Test
	public void pauseResumesRestartsLeavesAndAnInterruptionPausesToo() throws Exception {
		Play p = Play.start();
		p.newGame();
		pauseMenu(p);
		long paused = p.level().pauseMillis;
		Thread.sleep(1000);
		p.press(Play.BACK);
		assertEquals(8, p.game.state);
		// The paused time is added to pauseMillis; the one-second sleep is checked against 900 ms
		// to allow for timer slack.
		assertTrue(p.level().pauseMillis - paused >= 900);

		pauseMenu(p);
		choose(p, 0);
		assertEquals(8, p.game.state);

		pauseMenu(p);
		choose(p, 1);
		assertEquals(3, p.game.state);
		p.press(Play.BACK);
		assertEquals(2, p.game.mode);
		choose(p, 1);
		p.press(Play.OK);
		assertEquals(4, p.game.state);
		assertEquals(OlsenBanden.newGameStep, p.game.stepIndex);
		p.press(Play.BACK);

		// hideNotify, which the host calls on an interruption, opens the same pause menu as Back.
		p.game.canvas.hideNotify();
		assertEquals(2, p.game.state);
		assertEquals(2, p.game.mode);
		p.press(Play.BACK);
		assertEquals(8, p.game.state);

		pauseMenu(p);
		choose(p, 2);
		assertEquals(0, p.game.mode);
		p.newGame();
		pauseMenu(p);
		choose(p, 3);
		assertFalse(p.game.canvas.running);
	}

	/**
	 * Deletes depth first, because a directory can only be removed once it is empty; listFiles
	 * returns null for a plain file, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File g : in)
				delete(g);
		f.delete();
	}

	@Test
	public void exitSavesTheStageAndContinueResumesIt() throws Exception {
		// Without stored records the menu starts with Continue hidden (slideIndex 1).
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		Play p = Play.start("file");
		assertEquals(1, p.game.slideIndex);
		p.newGame();
		p.stage0();
		p.nextStage();
		long total = p.level().totalMillis;
		pauseMenu(p);
		choose(p, 3);

		Play q = Play.start("file");
		// The save made by Exit brings Continue back, and OK on it opens stage 1's briefing with
		// the saved mask and time.
		assertEquals(0, q.game.slideIndex);
		q.press(Play.OK);
		assertEquals(4, q.game.state);
		assertEquals(1, q.game.stepIndex);
		assertEquals(1, q.level().stage);
		assertEquals(6, q.level().actionMask);
		assertEquals(total, q.level().totalMillis);
		q.press(Play.BACK);
		assertEquals(8, q.game.state);
	}

	/**
	 * Paints one frame and looks at a 10×15 block at (5, 5); a pixel whose top two bits are clear
	 * in every channel counts as dark, meaning the immunity mark is drawn.
	 */
	private boolean gShows(Play p) {
		Image img = Image.createImage(176, 176);
		p.game.canvas.paint(img.getGraphics());
		int[] px = new int[15 * 10];
		img.getRGB(px, 0, 10, 5, 5, 10, 15);
		for (int c : px)
			if ((c & 0xc0c0c0) == 0)
				return true;
		return false;
	}

	@Test
	public void typing2005TogglesImmunity() throws Exception {
		Play p = Play.start();
		p.newGame();
		// Typing the code twice switches immunity on and then off again.
		p.press('2', '0', '0', '5', '2', '0', '0', '5');
		assertFalse(LevelScene.immune);
		p.press('2', '0', '0', '5');
		assertTrue(LevelScene.immune);
		assertTrue(gShows(p));
		toTheGuard(p);
		int c = p.level().count;
		// While immune, 60 frames spent walking into the guard's row neither start a fade-out nor
		// catch the hero.
		p.hold(p.code(Canvas.RIGHT), () -> p.level().count > c + 60);
		assertEquals(0, p.level().fadeOutStep);
		assertFalse(p.level().caught);
		p.press('2', '0', '0', '5');
		assertFalse(LevelScene.immune);
		assertFalse(gShows(p));
		caughtShows(p, OlsenBanden.secondLastStep);
	}
}
