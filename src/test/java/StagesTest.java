import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue: the three stages, from New game to the end of the game. */
public class StagesTest {

	@Test
	public void newGameShowsTheIntroThenTheBriefingThenPlay() throws Exception {
		Play p = Play.start();
		p.press(Play.OK);
		assertEquals(4, p.game.state);
		assertEquals(OlsenBanden.newGameStep, p.game.stepIndex);
		p.press(Play.OK);
		assertEquals(0, p.game.stepIndex);
		p.press(Play.OK, Play.OK, Play.OK);
		assertEquals(8, p.game.state);
		assertEquals(0, p.level().stage);
	}

	@Test
	public void newGameOverSavedProgressAsksFirst() throws Exception {
		Play p = Play.saved(1, 6, 0);
		assertEquals(0, p.game.slideIndex);
		p.press('8', Play.OK);
		assertEquals(3, p.game.state);
		p.press(Play.BACK);
		assertEquals(2, p.game.state);
		assertEquals(0, p.game.mode);
		p.press(Play.OK);
		p.press(Play.OK);
		assertEquals(4, p.game.state);
		assertEquals(OlsenBanden.newGameStep, p.game.stepIndex);
		assertEquals(0, p.game.saveValues[0]);
	}

	@Test
	public void storyPagesScrollTurnAndSkip() throws Exception {
		Play p = Play.start();
		p.press(Play.OK, Play.OK);
		p.hold('8', () -> p.game.scrollOffset > 8);
		p.hold('2', () -> p.game.scrollTarget == 0);
		p.press(Play.OK);
		assertEquals(1, p.game.subStep);
		assertEquals(0, p.game.scrollOffset);
		p.press(Play.BACK);
		assertEquals(8, p.game.state);
	}

	@Test
	public void heroMovesWithArrowsAndDigitsAndBuildingsStopIt() throws Exception {
		Play p = Play.start();
		p.newGame();
		int x = p.px(0);
		p.hold(p.code(Canvas.RIGHT), () -> p.px(0) > x + 20);
		int y = p.px(1);
		p.hold('2', () -> p.px(1) < y - 20);
		// the storeroom's top row is building: holding up leaves the hero below it
		int c = p.level().count;
		p.hold('2', () -> p.level().count > c + 30);
		assertTrue(p.px(1) >= 32);
		assertTrue(p.px(1) < 64);
		// set down on a crate's very spot, the hero cannot be pushed off it, and the play goes on
		LevelScene l = p.level();
		int crate = l.tileSpriteIdx[2][8];
		assertEquals(5, l.objs[crate][0]);
		p.hero()[6] = l.objs[crate][6];
		p.hero()[5] = l.objs[crate][5];
		p.sleepFrames(3);
	}

	@Test
	public void doorsOpenWithFireCloseLaterAndOpenForGuards() throws Exception {
		Play p = Play.start();
		p.newGame();
		int[] hall = p.level().switches[0];
		int[] side = p.level().switches[1];
		p.walkTo(5, 8);
		p.openDoor(Canvas.DOWN);
		assertFalse(p.level().blocked[9][5]);
		// the guard's path runs through the side door, which it opens as it walks into it
		p.inFrames(400, () -> side[2] != 0);
		p.inFrames(300, () -> hall[2] == 0);
		assertTrue(p.level().blocked[9][5]);
	}

	@Test
	public void cratesGiveTheirItemsAndOkCyclesTheToolsHeld() throws Exception {
		Play p = Play.start();
		p.newGame();
		p.walkTo(8, 3);
		p.face(Canvas.UP);
		p.fire();
		assertEquals(0, p.level().actionMask);
		p.fire();
		assertEquals(4, p.level().actionMask);
		assertEquals(2, p.level().alertKind);
		p.press(Play.OK);
		assertEquals(2, p.level().selectedItem);
		p.press(Play.OK);
		assertEquals(0, p.level().selectedItem);
		p.walkTo(3, 3);
		p.face(Canvas.UP);
		p.fire();
		assertEquals(4, p.level().alertKind);
	}

	@Test
	public void radarPointsAtTheExitAndGuardsFollowTheirPaths() throws Exception {
		Play p = Play.start();
		p.newGame();
		LevelScene l = p.level();
		assertEquals(11, l.objs[l.radarTargetIdx][0]);
		int guard = l.firstPlayerObj;
		int x = l.objs[guard][5] >> 8;
		p.sleepFrames(60);
		assertEquals(15 * 32 + 16, l.objs[guard][6] >> 8);
		assertTrue(l.objs[guard][5] >> 8 < x - 20);
		// a trail past the 20 tiles kept is dropped: a guard turned aside on it takes its path again
		p.press(Play.BACK);
		Method trail = LevelScene.class.getDeclaredMethod("updateTrail");
		Method target = LevelScene.class.getDeclaredMethod("updateTarget", int.class);
		trail.setAccessible(true);
		target.setAccessible(true);
		l.trailCount = -1;
		l.pathX[0] = -1;
		for (int t = 1; t <= 21; t++) {
			p.hero()[5] = t * 32 + 16 << 8;
			trail.invoke(l);
		}
		l.objs[guard][2] = 7;
		target.invoke(l, guard);
		assertEquals(5, l.objs[guard][2]);
	}

	@Test
	public void eachStageEndsByItsRuleAndTheGameEndsAfterTheThird() throws Exception {
		Play p = Play.start();
		p.newGame();
		LevelScene l = p.level();
		p.stage0();
		assertTrue(l.levelMillis > 0);
		p.nextStage();
		assertEquals(1, l.stage);

		// the crypt: its first door is the key card's, then tool 1 on the stand wakes the partner
		p.walkTo(3, 8);
		p.face(Canvas.DOWN);
		p.fire();
		assertEquals(5, l.alertKind);
		assertTrue(l.blocked[9][3]);
		p.walkTo(3, 3);
		p.face(Canvas.UP);
		p.fire();
		p.fire();
		p.walkTo(10, 3);
		p.face(Canvas.UP);
		p.tool(1);
		p.fire();
		p.inFrames(100, () -> p.hero()[0] == 2);
		assertEquals((14 * 32 + 16), p.px(0));
		p.walkTo(11, 2);
		p.face(Canvas.LEFT);
		p.fire();
		assertEquals(1, l.selectedItem);
		// back to the first character, who opens the key-card door and leaves
		p.press('*');
		p.tool(3);
		p.walkTo(10, 6);
		p.walkTo(3, 8);
		p.openDoor(Canvas.DOWN);
		p.hold(p.code(Canvas.DOWN), () -> p.game.state == 6);
		p.nextStage();

		// the hall: lasers off, both characters to the exit
		assertEquals(2, l.stage);
		p.lasersOffAndDoor();
		p.walkTo(6, 8);
		p.toTheWing(27);
		assertEquals(-1, l.spawnedIdx);
		p.walkTo(28, 29);
		assertEquals(0, l.objs[l.spawnedIdx][0]);
		p.press('*');
		assertEquals(1, p.hero()[0]);
		p.walkTo(6, 8);
		if (l.blocked[9][6])
			p.openDoor(Canvas.DOWN);
		p.toTheWing(28);
		p.hold(p.code(Canvas.RIGHT), () -> p.game.state == 6);
		p.press(Play.BACK);
		assertEquals(7, p.game.state);
		p.press(Play.BACK);
		assertEquals(2, p.game.state);
		assertEquals(0, p.game.mode);
	}

	@Test
	public void thePartnersShotsTakeAmmoAndThreeHitsRemoveAGuard() throws Exception {
		Play p = Play.continueAt(2, 6, 5);
		LevelScene l = p.level();
		p.lasersOffAndDoor();
		p.walkTo(6, 8);
		p.toTheWing(32);
		p.walkTo(6, 32);
		p.face(Canvas.RIGHT);
		p.tool(1);
		int guard = findGuard(l);
		// a change of tool holds fire for six updates
		p.sleepFrames(7);
		p.fire();
		p.sleepFrames(2);
		p.fire();
		p.sleepFrames(2);
		p.fire();
		assertEquals(2, l.ammo);
		assertNotEquals(-1, guard);
		p.inFrames(60, () -> findGuard(l) == -1);
		assertNotEquals(-1, find(l, 4, 0));
	}

	private int findGuard(LevelScene l) {
		return find(l, 2, 2);
	}

	/** The first active object of a type and kind. */
	static int find(LevelScene l, int type, int kind) {
		for (int i = l.activeHead; i != -1; i = l.objs[i][4])
			if (l.objs[i][0] == type && l.objs[i][1] == kind)
				return i;
		return -1;
	}
}
