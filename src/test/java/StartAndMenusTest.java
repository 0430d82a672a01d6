/*
 * Starts the game headless and checks the splash and loading counters, the main menu's wrapping
 * pointer and its entries, options that toggle sound (and the theme player) and cycle difficulty
 * and survive a restart, and help and about pages whose slider knob, read back from painted
 * pixels, follows the scrolling.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Issue: build the game, start it in its host, and the menus its start reads. */
public class StartAndMenusTest {

	@Test
	public void startShowsSplashesLoadsAndOpensTheMainMenu() throws Exception {
		Play p = Play.start();
		assertEquals(3, p.game.splashIndex);
		assertEquals(256, p.game.progress);
		assertEquals(0, p.game.mode);
		// Continue is hidden without saved progress: four entries from New game on.
		assertEquals(1, p.game.slideIndex);
		assertEquals(4, p.game.optionCount);
	}

	@Test
	public void mainMenuPointerWrapsOpensEntriesAndBackExits() throws Exception {
		Play p = Play.start();
		// With four entries and the pointer on 0, '2' wraps it to 3; then '8' twice goes 3 → 0 →
		// 1.
		p.press('2');
		assertEquals(3, p.game.selected);
		p.press('8', '8');
		assertEquals(1, p.game.selected);
		p.press(Play.OK);
		assertEquals(5, p.game.state);
		p.press(Play.BACK);
		assertEquals(2, p.game.state);
		p.exitFromMainMenu();
	}

	/** The state of SoundManager's theme player. */
	private int theme(Play p) throws Exception {
		// The theme player is private, so it is read by reflection.
		Field f = SoundManager.class.getDeclaredField("musicPlayer");
		f.setAccessible(true);
		return ((Player) f.get(p.game.soundManager)).getState();
	}

	@Test
	public void optionsToggleAndCycleAndAreSavedOnExit() throws Exception {
		Play p = Play.start("file");
		boolean sound = p.game.soundManager.enabled;
		int difficulty = p.game.saveValues[1];
		assertEquals(sound ? Player.STARTED : Player.PREFETCHED, theme(p));
		// selected is counted from the first entry shown, so slideIndex is added to find the same
		// entry whether or not Continue is hidden.
		while (p.game.selected + p.game.slideIndex != 2)
			p.press('8');
		p.press(Play.OK);
		p.press(Play.OK);
		assertEquals(!sound, p.game.soundManager.enabled);
		// saveValues[2] becomes 1 once sound is off, and 0 once it is on.
		assertEquals(sound ? 1 : 0, p.game.saveValues[2]);
		assertEquals(sound ? Player.PREFETCHED : Player.STARTED, theme(p));
		p.press(Play.OK);
		assertEquals(sound, p.game.soundManager.enabled);
		assertEquals(sound ? Player.STARTED : Player.PREFETCHED, theme(p));
		p.press(Play.OK);
		p.press('8');
		// Difficulty cycles modulo 3, so from 2 the three presses give 0, 1, 2; the extra press
		// after the loop leaves it one step further on, which the restart checks.
		for (int i = 1; i <= 3; i++) {
			p.press(Play.OK);
			assertEquals((difficulty + i) % 3, p.game.saveValues[1]);
		}
		p.press(Play.OK);
		p.press(Play.BACK);
		assertEquals(2, p.game.state);
		p.exitFromMainMenu();

		Play q = Play.start("file");
		assertEquals(!sound, q.game.soundManager.enabled);
		assertEquals((difficulty + 1) % 3, q.game.saveValues[1]);
	}

	/** The top of the slider's knob, found in a painted frame below the top cap. */
	private int knob(Play p) {
		// Scans column 145 from y 36 to 115 for the first 0x808080 pixel and returns -1 when there
		// is none.
		Image img = Image.createImage(176, 176);
		p.game.paint(img.getGraphics());
		int[] px = new int[1];
		for (int y = 36; y < 116; y++) {
			img.getRGB(px, 0, 1, 145, y, 1, 1);
			if ((px[0] & 0xffffff) == 0x808080)
				return y;
		}
		return -1;
	}

	@Test
	public void helpAndAboutScrollWithTheSliderAndBackReturns() throws Exception {
		Play p = Play.start();
		for (int entry = 2; entry <= 3; entry++) {
			while (p.game.selected != entry)
				p.press('8');
			p.press(Play.OK);
			assertEquals(3, p.game.state);
			int top = knob(p);
			p.hold('8', () -> p.game.scrollOffset > 20);
			assertTrue(knob(p) > top);
			p.hold('2', () -> p.game.scrollTarget == 0);
			// scrollOffset catches up with scrollTarget over later frames, so it is awaited on its
			// own before Back.
			p.until(() -> p.game.scrollOffset == 0, 3000);
			p.press(Play.BACK);
			assertEquals(2, p.game.state);
			assertEquals(0, p.game.mode);
		}
	}
}
