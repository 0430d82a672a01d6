/*
 * Runs a 176 by 176 pixel MIDlet front end around a LevelScene game. It covers staged loading
 * behind splash images and a progress bar, main and pause menus, an options screen, scrolling text
 * pages, story dialogue driven by stepTable, level and game completion panels, and saving progress
 * to a record store. Work is split between updateFrame, which reads key bit masks and moves the
 * state field on, and paint, which switches on that same field to draw. The screens share the
 * selection, scroll and wrapped-lines fields. loadStep must create the level, sound manager,
 * images and strings before state leaves 1, since every other screen uses them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class OlsenBanden
extends MIDlet {

    String statusText = "";
    /**
     * Menu mode read by setMode, updateMenuState and dispatchSelection: 0 is the main menu and 2
     * the pause menu, and any other value matches no case in those switches.
     */
    int mode;
    /**
     * Which text page loadPage built: 0 the restart prompt, 1 the strAboutPage text, 2 the
     * strHelpPage text. updateTextPage uses it to choose where the 0x400 bit leads.
     */
    int pageKind;
    /**
     * Menu mode current when the restart prompt opened, so backing out of the prompt returns to
     * the pause menu when it came from there.
     */
    int savedMode;
    /**
     * Scroll position in pixels that the keys aim for. scrollOffset eases toward it in
     * updateScroll and is how far the text is shifted up when drawn.
     */
    int scrollTarget = 0;
    /**
     * Upper limit for scrollTarget. loadPage sets it, and drawTextPage and drawMessageBox
     * recompute it on every paint from the current line count.
     */
    int maxScroll;
    int scrollOffset;
    /**
     * Wrapped text for the current page or dialogue pair, produced by wrapText and drawn by
     * drawTextLines.
     */
    String[] lines;
    GameCanvas canvas;
    LevelScene level;
    SoundManager soundManager;
    int tickCount = 0;
    int optionCount;
    /**
     * Number of leading main-menu entries hidden. dispatchSelection adds it to selected, and
     * drawMenu shifts the menu image up 20 pixels per hidden entry.
     */
    int slideIndex = 0;
    boolean showLeftArrow;
    boolean showRightArrow;
    int splashIndex = 0;
    /**
     * Persisted values: index 0 is the saved stage, 1 the difficulty from 0 to 2, 2 the sound flag
     * with 0 meaning on, and 4 and 5 the action mask and ammo that Continue restores. saveProgress
     * and loadSettings store all six as ints, followed by the total time.
     */
    int[] saveValues = new int[6];
    /**
     * Screen state that both updateFrame and paint switch on: 1 loading, 2 menu, 3 text page, 4
     * story dialogue, 5 options, 6 level complete, 7 game complete, 8 gameplay. 0 marks only that
     * startApp has not run yet.
     */
    int state = 0;
    /**
     * Set by advanceStep the first time it enters gameplay, and never cleared in this class.
     */
    boolean initialized = false;
    /**
     * Key bit masks: updateScroll tests heldKeys, while menu moves and menu choices test
     * pressedKeys.
     */
    int heldKeys;
    int pressedKeys;
    int lastKeys;
    int digitDir;
    int heroX;
    int heroY;
    int heroDir;
    int camXOut;
    int camYOut;
    int slowestFillMillis;
    /**
     * Visible row of the highlighted menu or options entry, from 0 to optionCount - 1. Up and down
     * moves wrap around at both ends.
     */
    int selected;
    String lastError = "No Errors";
    /**
     * Loading stage run by loadStep: 1 shows splash images, 2 loads menu images and other
     * resources, 3 loads level sprites. drawSplash shows the splash in phase 1 and the progress
     * bar otherwise.
     */
    int loadPhase = 0;
    Image splashImage = null;
    /**
     * Next image to load. loadImage in phase 2 and loadLevelImage in phase 3 both use it, so
     * loadStep resets it between them.
     */
    int loadIndex;
    Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font menuFont;
    Font smallFont;
    Font textFont;
    /**
     * Loading bar fill from 0 to 256. Phase 2 covers 0 to 128 and phase 3 covers 128 to 256.
     */
    int progress;
    private Image[] images;
    String[] strings;
    /**
     * Running counter the static block uses to give each named string, then each stepTable string,
     * the next index into strings.
     */
    static byte stringCounter;
    static final byte strEntry0;
    static final byte strEntry1;
    static final byte strEntry2;
    static final byte strEntry3;
    static final byte strEntry4;
    static final byte strEntry5;
    static final byte strRestartPrompt;
    static final byte strEntry7;
    static final byte strDifficultyLabel;
    static final byte strSoundLabel;
    static final byte strEntry10;
    static final byte strHelpPage;
    static final byte strAboutPage;
    static final byte strEntry13;
    static final byte strEntry14;
    static final byte strEntry15;
    static final byte strDifficultyEasy;
    static final byte strDifficultyNormal;
    static final byte strDifficultyHard;
    static final byte strEntry19;
    static final byte strEntry20;
    static final byte strEntry21;
    static final byte strEntry22;
    static final byte strEntry23;
    static final byte strEntry24;
    static final byte strLevelCompleteTitle;
    static final byte strGameCompleteTitle;
    static final byte strTimeLabel;
    static final byte strScoreLabel;
    static final byte strEntry29;
    // Each row holds pairs of (portrait frame, string index).
    static final byte[][] stepTable;
    /**
     * Total number of strings read from menu.dat. With the current table it comes to 47.
     */
    static int stringCount;
    static final int newGameStep;
    static final int spareStep;
    static final int lastStep;
    static final int secondLastStep;
    static final int thirdLastStep;
    /**
     * Current stepTable row. subStep selects the pair within it, and loadCurrentText and
     * drawMessageBox read the pair at subStep * 2.
     */
    int stepIndex;
    int subStep;
    /**
     * Menu image drawn inside drawMenu's clip. setMode sets it to imgMainMenu or imgPause.
     */
    int imageIndex;
    Graphics graphics;
    static final String[] imagePaths;
    static int indexCounter;
    static final int imgForward;
    static final int imgUp;
    static final int imgDown;
    static final int imgBack;
    static final int imgSkip;
    static final int imgScroll;
    static final int imgHeads;
    static final int imgBalloon;
    static final int imgMenu;
    static final int imgMainMenu;
    static final int imgPause;
    static final int imgPointer;
    static final int imgCmd;
    static final int imgSlider;
    static final int imgOptions;
    static final int imageCount;

    /**
     * The MIDlet lifecycle can call startApp again after a pause. The state check lets only the
     * first call build the canvas and start its thread; later calls just show the existing canvas
     * again.
     */
    protected final void startApp() {
        if (this.state == 0) {
            this.canvas = new GameCanvas(this);
            this.loadPhase = 1;
            this.loadIndex = 0;
            this.state = 1;
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    protected final void destroyApp(boolean bl) {
        this.canvas.stop();
    }

    /**
     * Saves before stopping the canvas and telling the platform the MIDlet has finished.
     * saveProgress reads level.totalMillis, so the level must already exist.
     */
    private final void exitGame() {
        this.saveProgress();
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    /**
     * Writes the six saveValues ints followed by level.totalMillis as a long, 32 bytes in all, as
     * the single record of the store named tut. The layout must match loadSettings. Any failure to
     * open, encode or write ends the method without saving.
     */
    private final void saveProgress() {
        RecordStore recordStore = null;
        try {
            // Passing true creates the store on the first save.
            recordStore = RecordStore.openRecordStore("tut", true);
        }
        catch (Exception exception) {
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < 6; ++i) {
                dataOutputStream.writeInt(this.saveValues[i]);
            }
            dataOutputStream.writeLong(this.level.totalMillis);
        }
        catch (IOException iOException) {
            return;
        }
        byte[] byArray = byteArrayOutputStream.toByteArray();
        try {
            // The first record added to a store gets id 1. Once it exists it is overwritten in
            // place, so the store keeps a single record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, byArray, 0, byArray.length);
            } else {
                recordStore.addRecord(byArray, 0, byArray.length);
            }
        }
        catch (RecordStoreException recordStoreException) {
            return;
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException recordStoreException) {
            }
        }
    }

    protected final void pauseApp() {
        this.onPause();
    }

    /**
     * Clearing the saved stage makes setMode hide the first main-menu entry next time. State 7
     * shows drawGameCompletePanel until the 0x400 bit returns to the main menu.
     */
    public final void showGameComplete() {
        this.saveValues[0] = 0;
        this.showLeftArrow = false;
        this.showRightArrow = true;
        this.state = 7;
    }

    /**
     * Per-frame update that lets the canvas update first, then runs the handler for the current
     * state. States 6 and 7 are handled inline because each only waits for the 0x400 bit.
     */
    final void updateFrame() {
        this.canvas.updateState();
        switch (this.state) {
            case 1: {
                this.loadStep();
                break;
            }
            case 2: {
                this.updateMenuState();
                break;
            }
            case 3: {
                this.updateTextPage();
                break;
            }
            case 5: {
                this.handleOptionsInput();
                break;
            }
            case 7: {
                if ((this.pressedKeys & 0x400) == 0) break;
                this.setMode(0, 0);
                this.state = 2;
                break;
            }
            case 6: {
                if ((this.pressedKeys & 0x400) == 0) break;
                // When level.scrollState is 2 the game-complete panel follows. Otherwise the
                // finished stage becomes the saved stage, and the dialogue at the current
                // stepIndex is shown.
                if (this.level.scrollState != 2) {
                    this.saveValues[0] = this.level.stage;
                    this.showStory();
                    break;
                }
                this.showGameComplete();
                break;
            }
            case 4: {
                this.updateStep();
                break;
            }
            case 8: {
                this.level.update();
                break;
            }
        }
    }

    /**
     * Options screen input with two rows: row 0 toggles sound and row 1 cycles difficulty. Leaving
     * with 0x400 does not stop the remaining checks in the same call.
     */
    private void handleOptionsInput() {
        if ((this.pressedKeys & 0x400) != 0) {
            this.setMode(0, 0);
            this.state = 2;
        }
        // Moves wrap: with optionCount 2, moving up from row 0 selects row 1.
        if ((this.pressedKeys & 0x4004) != 0) {
            this.selected = this.selected > 0 ? this.selected - 1 : this.optionCount - 1;
        }
        if ((this.pressedKeys & 0x100008) != 0) {
            this.selected = this.selected < this.optionCount - 1 ? this.selected + 1 : 0;
        }
        if ((this.pressedKeys & 0xA00) != 0) {
            if (this.selected == 0) {
                // The stored flag cycles 0, 1, 0 while enabled flips, and music starts or stops at
                // once to match.
                ++this.saveValues[2];
                if (this.saveValues[2] > 1) {
                    this.saveValues[2] = 0;
                }
                this.soundManager.enabled = !this.soundManager.enabled;
                if (this.soundManager.enabled) {
                    this.soundManager.playMusic();
                } else {
                    this.soundManager.stopMusic();
                }
            }
            if (this.selected == 1) {
                // Difficulty cycles 0, 1, 2, 0. The completion panels use it as a score multiplier
                // of its value plus one.
                ++this.saveValues[1];
                if (this.saveValues[1] > 2) {
                    this.saveValues[1] = 0;
                }
            }
        }
    }

    private final void updateScroll() {
        // scrollTarget moves in steps of 8 while a key is held and stops once it reaches 0 or passes
        // maxScroll, so it can exceed maxScroll by up to 7.
        if ((this.heldKeys & 0x4004) != 0 && this.scrollTarget > 0) {
            this.scrollTarget -= 8;
        }
        if ((this.heldKeys & 0x100008) != 0 && this.scrollTarget < this.maxScroll) {
            this.scrollTarget += 8;
        }
        // Moves the offset three quarters of the way from itself toward a quarter of the target.
        // Integer shifts make it settle short of the target. With a target of 16, it goes 0, 4, 7,
        // 8, and then settles at 11.
        this.scrollOffset = (this.scrollOffset >> 1) + (this.scrollOffset >> 2) + (this.scrollTarget >> 2);
    }

    /**
     * Dialogue input: the 0x20A00 bits step to the next pair in the row, and the 0x400 bit skips
     * the rest of the row through advanceStep.
     */
    private void updateStep() {
        this.updateScroll();
        if ((this.pressedKeys & 0x20A00) != 0) {
            this.resetScroll();
            ++this.subStep;
            // Each pair is two bytes, so the row ends when subStep times two reaches its length.
            // Row 0 has six bytes and ends on the third press.
            if (this.subStep << 1 == stepTable[this.stepIndex].length) {
                this.advanceStep();
            } else {
                this.loadCurrentText();
            }
        }
        if ((this.pressedKeys & 0x400) != 0) {
            this.advanceStep();
        }
    }

    /**
     * Text page input: 0x400 leaves the page, and 0x200 acts only on the restart prompt (pageKind
     * 0), where it starts a new game.
     */
    private void updateTextPage() {
        this.updateScroll();
        if ((this.pressedKeys & 0x400) != 0) {
            switch (this.pageKind) {
                case 1: 
                case 2: {
                    this.state = 2;
                    this.setMode(0, 0);
                    return;
                }
                // The restart prompt goes back to the menu it was opened from. savedMode is 2 when
                // it came from the pause menu.
                case 0: {
                    this.state = 2;
                    this.setMode(this.savedMode, 0);
                    return;
                }
            }
        }
        if ((this.pressedKeys & 0x200) != 0) {
            switch (this.pageKind) {
                case 0: {
                    this.startNewGame();
                }
            }
        }
    }

    /**
     * A new game clears the saved stage and starts with the newGameStep row of text.
     */
    private void startNewGame() {
        // Clearing saveValues[0] makes the main menu hide its first entry again until a finished
        // stage stores one.
        this.saveValues[0] = 0;
        this.level.stage = 0;
        this.level.resetState();
        this.level.startLevel();
        this.stepIndex = newGameStep;
        this.subStep = 0;
        this.showStory();
    }

    /**
     * Main and pause menu input: moves wrap over optionCount visible rows, 0x400 resumes play from
     * the pause menu or exits from the main menu, and 0x200 runs the highlighted entry.
     */
    private void updateMenuState() {
        ++this.tickCount;
        if ((this.pressedKeys & 0x4004) != 0) {
            this.selected = this.selected > 0 ? this.selected - 1 : this.optionCount - 1;
        }
        if ((this.pressedKeys & 0x100008) != 0) {
            this.selected = this.selected < this.optionCount - 1 ? this.selected + 1 : 0;
        }
        if ((this.pressedKeys & 0x400) != 0) {
            switch (this.mode) {
                case 2: {
                    this.startGameplay();
                    break;
                }
                case 0: {
                    // Music is stopped and the sound manager released before exitGame saves and
                    // ends the MIDlet.
                    this.soundManager.stopMusic();
                    this.soundManager.release();
                    this.exitGame();
                    break;
                }
            }
        }
        if ((this.pressedKeys & 0x200) != 0) {
            this.dispatchSelection();
        }
    }

    private void startGameplay() {
        this.state = 8;
        this.level.needsFullRedraw = true;
        this.canvas.reset();
        // onPause set lastMillis when the pause menu opened, and mode 2 is only entered there, so
        // this adds the time spent paused to level.pauseMillis.
        this.level.pauseMillis += System.currentTimeMillis() - this.level.lastMillis;
        this.soundManager.stopMusic();
    }

    private void dispatchSelection() {
        // Maps the visible row to a menu entry. With no saved stage slideIndex is 1, so the top
        // row (selected 0) runs entry 1, the new game.
        int n = this.selected + this.slideIndex;
        switch (this.mode) {
            case 2: {
                this.handlePauseChoice(n);
                break;
            }
            case 0: {
                this.handleMainMenuChoice(n);
                break;
            }
        }
    }

    /**
     * Pause entries: 0 resumes play, 1 opens the restart prompt, 2 switches to the main menu, and
     * 3 saves and exits.
     */
    private void handlePauseChoice(int n) {
        switch (n) {
            case 0: {
                this.startGameplay();
                break;
            }
            case 1: {
                this.loadPage(0);
                break;
            }
            case 2: {
                this.setMode(0, 0);
                break;
            }
            case 3: {
                this.soundManager.stopMusic();
                this.soundManager.release();
                this.exitGame();
                break;
            }
        }
    }

    /**
     * Main menu entries: 0 continues, 1 starts a new game, 2 opens options, 3 shows the
     * strHelpPage text and 4 the strAboutPage text. Entry 0 is reachable only when a saved stage
     * keeps slideIndex at 0.
     */
    private void handleMainMenuChoice(int n) {
        switch (n) {
            case 1: {
                // A new game over existing progress first shows the restart prompt page. The 0x200
                // key there confirms it through startNewGame.
                if (this.saveValues[0] != 0) {
                    this.loadPage(0);
                    break;
                }
                this.startNewGame();
                break;
            }
            case 2: {
                this.state = 5;
                this.optionCount = 2;
                this.showLeftArrow = true;
                this.showRightArrow = true;
                this.selected = 0;
                break;
            }
            case 3: {
                this.loadPage(2);
                break;
            }
            case 4: {
                this.loadPage(1);
                break;
            }
            // Continue restores the saved time, action mask, ammo and stage before showing that
            // stage's text.
            case 0: {
                this.level.resetState();
                this.level.totalMillis = this.level.bonusMillis;
                this.level.actionMask = this.saveValues[4];
                this.level.ammo = this.saveValues[5];
                // The stage also picks the dialogue row, so a saved stage n shows stepTable row n
                // before advanceStep decides what follows.
                int n2 = this.saveValues[0];
                this.level.stage = n2;
                this.stepIndex = n2;
                this.showStory();
            }
        }
    }

    /**
     * Builds a text page. It resets scroll, records pageKind, switches to state 3 and wraps the
     * page string to 111 pixels, the width drawTextPage clips to.
     */
    private void loadPage(int n) {
        this.scrollOffset = 0;
        this.scrollTarget = 0;
        this.pageKind = n;
        this.state = 3;
        switch (this.pageKind) {
            case 1: {
                this.showRightArrow = true;
                this.showLeftArrow = false;
                this.lines = this.wrapText(this.strings[strAboutPage], this.textFont, 111);
                break;
            }
            case 2: {
                this.showRightArrow = true;
                this.showLeftArrow = false;
                this.lines = this.wrapText(this.strings[strHelpPage], this.textFont, 111);
                break;
            }
            case 0: {
                this.savedMode = this.mode;
                this.lines = this.wrapText(this.strings[strRestartPrompt], this.textFont, 111);
                this.showLeftArrow = true;
                this.showRightArrow = true;
            }
        }
        // This first limit is lines times the font height minus 49. drawTextPage replaces it on
        // its first paint with lines plus one times the height minus 89, so 10 lines of a 15-pixel
        // font give 101 here and then 76.
        this.maxScroll = this.lines.length * this.textFont.getHeight() - 176 + 127;
    }

    /**
     * Draws a red copy one pixel down and to the right, then the black text on top. Anchor 17
     * centres the text horizontally on x, with y as its top.
     */
    private final void drawOutlinedText(String string, int x, int y) {
        this.graphics.setColor(16711680);
        this.graphics.drawString(string, x + 1, y + 1, 17);
        this.graphics.setColor(0);
        this.graphics.drawString(string, x, y, 17);
    }

    /**
     * Shows the finished level's time in minutes and seconds, and its score. The time bonus is
     * 3000 plus 1000 per difficulty step, less one point per tenth of a second, and never below 0.
     * The base is 1000 times difficulty plus one. At difficulty 1 and 125 seconds the time reads
     * 2:05 and the score is 2000 + (5000 - 1250) = 5750.
     */
    private final void drawLevelCompletePanel(Graphics graphics) {
        int n = (int)(this.level.levelMillis / 1000L);
        this.clearScreen(graphics);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        this.drawOutlinedText(this.strings[strLevelCompleteTitle], 65, 48);
        graphics.setFont(this.smallFont);
        // Labels are right-aligned at x 88 and values left-aligned at the same x, so the two meet
        // at the screen centre.
        graphics.drawString(this.strings[strTimeLabel], 88, 68, 24);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(": ");
        stringBuffer.append(n / 60);
        stringBuffer.append(":");
        // Seconds left after whole minutes, padded to two digits below 10.
        int n5 = n - n / 60 * 60;
        if (n5 < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(n5);
        graphics.drawString(stringBuffer.toString(), 88, 68, 20);
        int n6 = this.saveValues[1] + 1;
        int n7 = 3000 + 1000 * n6 - (int)(this.level.levelMillis / 100L);
        int n8 = 1000 * n6 + (n7 > 0 ? n7 : 0);
        graphics.drawString(this.strings[strScoreLabel], 88, 90, 24);
        stringBuffer.delete(0, stringBuffer.length());
        stringBuffer.append(": ");
        stringBuffer.append(n8);
        graphics.drawString(stringBuffer.toString(), 88, 90, 20);
        this.drawSideArrows(graphics);
    }

    /**
     * Draws the menu background, then the menu image scrolled up by slideIndex rows of 20 pixels
     * inside a clip at (30, 30). Two animated pointers go beside row selected, and the corner
     * arrows come last.
     */
    private void drawMenu(Graphics graphics) {
        graphics.drawImage(this.images[imgMenu], 0, 0, 20);
        graphics.setClip(30, 30, this.images[this.imageIndex].getWidth(), this.images[this.imageIndex].getHeight());
        graphics.drawImage(this.images[this.imageIndex], 30, 30 - this.slideIndex * 20, 20);
        int n = this.images[imgPointer].getWidth();
        int n2 = this.images[imgPointer].getHeight();
        // The pointer image holds two frames that swap every 300 ms.
        int n3 = System.currentTimeMillis() / 300L % 2L == 0L ? 1 : 0;
        int n4 = n3 != 0 ? 0 : 1;
        // Each pointer clip is half the image wide, and shifting the image left by half its width
        // shows the right frame. The left and right pointers always show opposite frames, and the
        // frames swap every 300 ms.
        int n5 = 20 - n / 2 * n3;
        int n6 = 135 - n / 2 * n4;
        graphics.setClip(20, 32 + this.selected * 20, n / 2, n2);
        graphics.drawImage(this.images[imgPointer], n5, 32 + this.selected * 20, 20);
        graphics.setClip(135, 32 + this.selected * 20, n / 2, n2);
        graphics.drawImage(this.images[imgPointer], n6, 32 + this.selected * 20, 20);
        this.drawSideArrows(graphics);
    }

    /**
     * Runs when a dialogue row ends or is skipped. A new game therefore runs row 4, then row 0,
     * then play, while pressing 0x400 during row 4 goes straight to play.
     */
    private void advanceStep() {
        this.subStep = 0;
        if (this.stepIndex > newGameStep) {
            this.setMode(0, 0);
            this.state = 2;
            // stepIndex above newGameStep returns to the main menu.
            this.soundManager.playMusic();
        } else if (this.stepIndex != newGameStep || (this.pressedKeys & 0x400) != 0) {
            // initialized is set only here, so music is stopped and startLevel called on the first
            // entry into gameplay by this path only.
            if (!this.initialized) {
                this.soundManager.stopMusic();
                this.level.startLevel();
                this.initialized = true;
            }
            // Entering play needs a full redraw and a canvas reset, as in startGameplay.
            this.state = 8;
            this.level.needsFullRedraw = true;
            this.canvas.reset();
        } else {
            // Finishing the newGameStep row any other way shows row 0 next.
            if (this.stepIndex == newGameStep) {
                this.resetScroll();
                this.stepIndex = 0;
                this.loadCurrentText();
            }
        }
    }

    /**
     * imgCmd holds the left arrow in its left half and the right arrow in its right half. Each
     * half is clipped and drawn at its bottom corner, and the clip is reset to the full screen at
     * the end.
     */
    private void drawSideArrows(Graphics graphics) {
        if (this.showLeftArrow) {
            graphics.setClip(0, 0, this.images[imgCmd].getWidth() / 2, 176);
            graphics.drawImage(this.images[imgCmd], 0, 176 - this.images[imgCmd].getHeight(), 20);
        }
        if (this.showRightArrow) {
            graphics.setClip(176 - this.images[imgCmd].getWidth() / 2, 0, this.images[imgCmd].getWidth() / 2, 176);
            graphics.drawImage(this.images[imgCmd], 176 - this.images[imgCmd].getWidth(), 176 - this.images[imgCmd].getHeight(), 20);
        }
        graphics.setClip(0, 0, 176, 176);
    }

    /**
     * stepIndex and subStep must already select the pair to show, since loadCurrentText reads it.
     */
    final void showStory() {
        this.state = 4;
        this.showLeftArrow = true;
        this.showRightArrow = true;
        this.loadCurrentText();
        this.resetScroll();
    }

    /**
     * Switches the menu between pause (mode 2, four entries) and main (mode 0), resetting
     * slideIndex first.
     */
    final void setMode(int n, int n2) {
        this.slideIndex = 0;
        this.mode = n;
        switch (this.mode) {
            case 2: {
                this.imageIndex = imgPause;
                this.optionCount = 4;
                this.showLeftArrow = true;
                this.showRightArrow = true;
                break;
            }
            case 0: {
                this.imageIndex = imgMainMenu;
                // Without saved progress the first entry is hidden.
                if (this.saveValues[0] == 0) {
                    ++this.slideIndex;
                }
                // With no saved stage this leaves 4 visible rows, which map to entries 1 to 4.
                this.optionCount = 5 - this.slideIndex;
                this.showLeftArrow = true;
                this.showRightArrow = true;
            }
        }
    }

    /**
     * Draws the two option labels in the red-shadow style, underlines the selected one, and shows
     * the sound and difficulty values beside them.
     */
    private final void drawOptionsMenu(Graphics graphics) {
        Font font;
        this.clearScreen(graphics);
        graphics.setFont(font = this.menuFont);
        graphics.setColor(16711680);
        graphics.drawString(this.strings[strSoundLabel], 40, 50, 20);
        graphics.drawString(this.strings[strDifficultyLabel], 40, 70, 20);
        graphics.setColor(0);
        graphics.drawString(this.strings[strSoundLabel], 39, 49, 20);
        graphics.drawString(this.strings[strDifficultyLabel], 39, 69, 20);
        String string = "";
        if (this.selected == 0) {
            string = this.strings[strSoundLabel];
            graphics.drawLine(40, 50 + font.getHeight(), 40 + font.stringWidth(string), 50 + font.getHeight());
        } else {
            string = this.strings[strDifficultyLabel];
            graphics.drawLine(40, 70 + font.getHeight(), 40 + font.stringWidth(string), 70 + font.getHeight());
        }
        // imgOptions holds two frames side by side. The left frame is shown when saveValues[2] is
        // 0, and the right frame otherwise.
        int n = this.images[imgOptions].getWidth() / 2;
        graphics.setClip(100, 50, n, this.images[imgOptions].getHeight());
        if (this.saveValues[2] == 0) {
            graphics.drawImage(this.images[imgOptions], 100, 50, 20);
        } else {
            graphics.drawImage(this.images[imgOptions], 100 - n, 50, 20);
        }
        graphics.setClip(0, 0, 176, 176);
        string = "";
        // A difficulty outside 0 to 2 leaves the value text empty.
        switch (this.saveValues[1]) {
            case 0: {
                string = this.strings[strDifficultyEasy];
                break;
            }
            case 1: {
                string = this.strings[strDifficultyNormal];
                break;
            }
            case 2: {
                string = this.strings[strDifficultyHard];
            }
        }
        graphics.setColor(16711680);
        graphics.drawString(string, 100, 70, 20);
        graphics.setColor(0);
        graphics.drawString(string, 99, 69, 20);
        this.drawSideArrows(graphics);
    }

    /**
     * Draws the screen for the current state. State 0 and values without a case draw nothing.
     */
    final void paint(Graphics graphics) {
        switch (this.state) {
            case 1: {
                this.drawSplash(graphics);
                break;
            }
            case 5: {
                this.drawOptionsMenu(graphics);
                break;
            }
            case 2: {
                this.drawMenu(graphics);
                break;
            }
            case 3: {
                this.drawTextPage(graphics, 0);
                break;
            }
            case 6: {
                this.drawLevelCompletePanel(graphics);
                break;
            }
            case 7: {
                this.drawGameCompletePanel(graphics);
                break;
            }
            case 4: {
                this.drawMessageBox(graphics);
                break;
            }
            case 8: {
                this.level.render(graphics);
            }
        }
    }

    /**
     * Draws one dialogue pair: the balloon, a 33-pixel portrait frame chosen by the pair's first
     * byte, and the wrapped text scrolled inside a 96 by 53 clip.
     */
    private final void drawMessageBox(Graphics graphics) {
        this.clearScreen(graphics);
        graphics.drawImage(this.images[imgBalloon], 30, 35, 20);
        byte by = stepTable[this.stepIndex][this.subStep << 1];
        graphics.setClip(45, 21, 33, 33);
        // Shifting the strip left by frame times 33 brings that frame into the clip. Frame 2 draws
        // the strip at x -21, which shows its pixels 66 to 98.
        graphics.drawImage(this.images[imgHeads], 45 - by * 33, 21, 20);
        graphics.setColor(0xFFFFFF);
        graphics.setClip(40, 60, 96, 53);
        // Recomputed on every paint so that updateScroll's limit follows the current pair's text.
        // Five lines of a 15-pixel font give 90 - 53 = 37.
        this.maxScroll = (this.lines.length + 1) * this.textFont.getHeight() - 53;
        this.drawTextLines(graphics, this.textFont, 40, 60 - this.scrollOffset, 96, this.textFont.getHeight(), 0);
        if (this.maxScroll > 0) {
            graphics.setClip(0, 0, 176, 176);
        }
        this.drawSideArrows(graphics);
    }

    /**
     * Resets the clip so the black fill covers the whole screen, then draws imgScroll centred at
     * the top.
     */
    private final void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 176);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 176);
        graphics.drawImage(this.images[imgScroll], 88, 0, 17);
    }

    /**
     * Draws the current page centred in a 111 by 89 clip at (32, 27), scrolled by scrollOffset. A
     * slider is added at x 144 when the text is taller than the box.
     */
    private final void drawTextPage(Graphics graphics, int n) {
        this.clearScreen(graphics);
        graphics.setClip(32, 27, 111, 89);
        graphics.setColor(0);
        Font font = this.boldFont;
        // Lines are drawn in textFont but spaced by boldFont's height, and the slider check below
        // uses that same spacing.
        this.drawTextLines(graphics, this.textFont, 32, 27 - this.scrollOffset, 111, font.getHeight(), 1);
        this.maxScroll = (this.lines.length + 1) * this.textFont.getHeight() - 89;
        if (this.lines.length * font.getHeight() > 89) {
            // The slider image holds three frames: top cap, knob and bottom cap.
            int n9 = this.images[imgSlider].getWidth() / 3;
            int n10 = this.images[imgSlider].getHeight();
            graphics.setClip(144, 27, n9, 176);
            graphics.drawImage(this.images[imgSlider], 144, 27, 20);
            graphics.setClip(144, 116, n9, 176);
            graphics.drawImage(this.images[imgSlider], 144 - 2 * n9, 116, 20);
            int n12 = 27 + this.images[imgSlider].getHeight();
            int n13 = 116;
            // The knob travels from just below the top cap down to 116 minus its own height. With
            // a 10-pixel-high slider image the track starts at 37 and leaves 69 pixels of travel,
            // so a scrollOffset of half maxScroll puts the knob at 71.
            int n16 = n12 + (n13 - n12 - n10) * this.scrollOffset / this.maxScroll;
            graphics.setClip(144, n16, n9, 176);
            graphics.drawImage(this.images[imgSlider], 144 - n9, n16, 20);
            graphics.setClip(0, 0, 176, 176);
            graphics.setColor(5249544);
            // The track line is drawn above and below the knob, leaving the knob itself uncovered.
            graphics.drawLine(149, n12, 149, n16);
            graphics.drawLine(149, n16 + n10, 149, n13);
        }
        this.drawSideArrows(graphics);
    }

    /**
     * A maxScroll of 0 holds scrollTarget at 0 until the next paint recomputes the limit.
     */
    private final void resetScroll() {
        this.scrollOffset = 0;
        this.scrollTarget = 0;
        this.maxScroll = 0;
    }

    final void onPause() {
        // Only gameplay switches to the pause menu (mode 2). Music is stopped in every state.
        if (this.state == 8) {
            this.setMode(2, 0);
            this.state = 2;
            // Marks when the pause started; startGameplay later adds the time since then to
            // level.pauseMillis.
            this.level.lastMillis = System.currentTimeMillis();
        }
        // The splash screens play before the sound manager exists.
        if (this.soundManager != null) {
            this.soundManager.stopMusic();
        }
    }

    /**
     * All four fonts are medium system fonts. smallFont and plainFont are both plain, and textFont
     * is smallFont.
     */
    private final void initFonts() {
        this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.textFont = this.smallFont;
    }

    /**
     * Runs one loading step per frame. Phase 1 shows /s0.png to /s2.png, waiting 2 seconds after
     * each of the first two, then builds the fonts, level, sound manager and image arrays. Phase 2
     * loads one menu image per call and then the remaining resources all at once. Phase 3 loads
     * one level sprite per call and then opens the main menu with music.
     */
    private final void loadStep() {
        switch (this.loadPhase) {
            case 1: {
                try {
                    // If an image fails to load, splashIndex does not advance and the exception is
                    // dropped, so the same splash is tried again on the next call.
                    this.splashImage = Image.createImage("/s" + this.splashIndex + ".png");
                    // repaint followed by serviceRepaints makes drawSplash run now, before the
                    // thread sleeps.
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    ++this.splashIndex;
                    if (this.splashIndex < 3) {
                        Thread.sleep(2000);
                        break;
                    }
                    this.initFonts();
                    this.level = new LevelScene(this);
                    this.soundManager = new SoundManager(this);
                    this.images = new Image[imageCount];
                    this.level.sprites = new Image[LevelScene.animCount];
                    this.progress = 0;
                    this.loadPhase = 2;
                }
                catch (Exception exception) {
                }
                break;
            }
            case 2: {
                // loadImage returns 0 to 256, and halving it fills the first half of the bar. Five
                // of 15 images give (1280 / 15) >> 1 = 42, and only the fifteenth reaches exactly
                // 128.
                this.progress = this.loadImage() >> 1;
                if (this.progress == 128) {
                    this.loadPhase = 3;
                    // loadIndex restarts for loadLevelImage, which uses the same counter.
                    this.loadIndex = 0;
                    System.gc();
                    this.soundManager.load();
                    System.gc();
                    this.level.loadWalls();
                    this.level.buildWallImages(28);
                    this.level.loadCommonBundle();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    this.level.loadTileSet();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    this.loadStringsQuiet();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    // loadSettings runs after the sound manager is loaded because it sets
                    // soundManager.enabled. setMode follows it because hiding the first main-menu
                    // entry depends on the loaded saveValues[0].
                    this.loadSettings();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    this.setMode(0, 0);
                    break;
                }
                break;
            }
            case 3: {
                // Sprites fill the second half of the bar, so progress reaches 256 only after the
                // last one.
                this.progress = (this.loadLevelImage() >> 1) + 128;
                if (this.progress == 256) {
                    this.state = 2;
                    this.soundManager.playMusic();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Reads the record written by saveProgress: six ints into saveValues and a long into both time
     * fields. An empty store returns early, leaving saveValues at 0 and soundManager.enabled as it
     * was. LevelScene.loadStep is set to a message at each exit.
     */
    private final void loadSettings() {
        LevelScene.loadStep = "loadSettings";
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("tut", true);
        }
        catch (Exception exception) {
            LevelScene.loadStep = "Can't load saved data";
            return;
        }
        try {
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                LevelScene.loadStep = "No Save Data";
                return;
            }
        }
        catch (RecordStoreException recordStoreException) {
        }
        try {
            // A short or unreadable record stops at the failing field. Values read before it are
            // kept, and the rest stay as they were.
            byte[] byArray = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            for (int i = 0; i < 6; ++i) {
                this.saveValues[i] = dataInputStream.readInt();
            }
            // The stored time goes to level.bonusMillis, which Continue copies into totalMillis.
            // totalMillis takes it too, so an exit from the main menu saves it again.
            this.level.totalMillis = this.level.bonusMillis = dataInputStream.readLong();
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
        }
        // A saveValues[2] of 0 means music on. handleOptionsInput flips both in step from here.
        if (this.saveValues[2] == 0) {
            this.soundManager.enabled = true;
        } else {
            this.soundManager.enabled = false;
        }
        LevelScene.loadStep = "loadSettings(end)";
    }

    /**
     * Reads menu.dat: a byte, an int and a byte that are only logged, then stringCount UTF strings
     * into strings. Any failure becomes an IllegalStateException. It then logs memory use and the
     * string index in the last stepTable pair, which is 46 with the current table.
     */
    private final void loadMenuStrings() {
        log("MenuManager.loadResources()");
        long l = System.currentTimeMillis();
        System.gc();
        long l2 = Runtime.getRuntime().freeMemory();
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/menu.dat"));
            byte by = dataInputStream.readByte();
            int n = dataInputStream.readInt();
            byte by2 = dataInputStream.readByte();
            log("count: " + by);
            log("type: " + by2);
            log("size: " + n);
            this.strings = new String[stringCount];
            log("Strings:");
            for (int i = 0; i < stringCount; ++i) {
                this.strings[i] = dataInputStream.readUTF();
                OlsenBanden.log(i + "\t: " + this.strings[i]);
            }
            long l3 = System.currentTimeMillis();
            log("Loaded " + stringCount + " strings in " + (l3 - l) + " millis");
        }
        catch (Exception exception) {
            throw new IllegalStateException(exception.toString());
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception exception) {}
        }
        dataInputStream = null;
        System.gc();
        log("Allocated memory : " + (l2 - Runtime.getRuntime().freeMemory()));
        log("Free memory      : " + Runtime.getRuntime().freeMemory());
        int n = stepTable.length - 1;
        int n2 = stepTable[n].length - 1;
        log("Last resource string: " + stepTable[n][n2]);
    }

    /**
     * Performs the same read of menu.dat as loadMenuStrings, without the final stepTable log.
     * loadStep uses this one during loading, while showLevelComplete uses loadMenuStrings.
     */
    private void loadStringsQuiet() {
        log("MenuManager.loadResources()");
        long l = System.currentTimeMillis();
        System.gc();
        long l2 = Runtime.getRuntime().freeMemory();
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/menu.dat"));
            byte by = dataInputStream.readByte();
            int n = dataInputStream.readInt();
            byte by2 = dataInputStream.readByte();
            log("count: " + by);
            log("type: " + by2);
            log("size: " + n);
            this.strings = new String[stringCount];
            log("Strings:");
            for (int i = 0; i < stringCount; ++i) {
                this.strings[i] = dataInputStream.readUTF();
                OlsenBanden.log(i + "\t: " + this.strings[i]);
            }
            long l3 = System.currentTimeMillis();
            log("Loaded " + stringCount + " strings in " + (l3 - l) + " millis");
        }
        catch (Exception exception) {
            throw new IllegalStateException(exception.toString());
        }
        finally {
            try {
                dataInputStream.close();
            }
            catch (Exception exception) {}
        }
        dataInputStream = null;
        System.gc();
        log("Allocated memory : " + (l2 - Runtime.getRuntime().freeMemory()));
        log("Free memory      : " + Runtime.getRuntime().freeMemory());
    }

    /**
     * In phase 1 it draws the pending splash once, centred on white; clearing splashImage frees it
     * and keeps later repaints from drawing it again. Later phases draw only the bar, whose fill
     * is 168 * progress >> 8 pixels, so progress 128 gives 84.
     */
    public final void drawSplash(Graphics graphics) {
        if (this.loadPhase == 1) {
            if (this.splashImage != null) {
                graphics.setClip(0, 0, 176, 176);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 176, 176);
                graphics.drawImage(this.splashImage, 88, 88, 3);
                this.splashImage = null;
            }
        } else {
            graphics.setColor(34884);
            graphics.fillRect(4, 168, 168, 4);
            graphics.setColor(16775332);
            graphics.fillRect(4, 168, 168 * this.progress >> 8, 4);
            graphics.setColor(27466);
            graphics.drawRect(4, 168, 167, 3);
        }
    }

    /**
     * Loads imagePaths[loadIndex] into images, naming the path in LevelScene.loadStep first. It
     * returns how far through the list it is on a 0 to 256 scale. A failed load throws
     * IllegalStateException.
     */
    public final int loadImage() {
        LevelScene.loadStep = imagePaths[this.loadIndex];
        try {
            this.images[this.loadIndex] = Image.createImage(imagePaths[this.loadIndex]);
        }
        catch (Exception exception) {
            throw new IllegalStateException(exception.toString());
        }
        this.loadIndex++;
        return (this.loadIndex << 8) / imageCount;
    }

    /**
     * Works like loadImage but loads LevelScene.imageFiles into level.sprites, scaled by
     * LevelScene.animCount. It does not set loadStep.
     */
    public final int loadLevelImage() {
        try {
            this.level.sprites[this.loadIndex] = Image.createImage(LevelScene.imageFiles[this.loadIndex]);
        }
        catch (Exception exception) {
            throw new IllegalStateException(exception.toString());
        }
        this.loadIndex++;
        System.out.println("GameManager.IMAGE_COUNT = " + LevelScene.animCount);
        return (this.loadIndex << 8) / LevelScene.animCount;
    }

    private static void log(String string) {
        System.out.println(string);
    }

    /**
     * Draws every wrapped line from y downward, lineHeight apart, and relies on the caller's clip
     * to hide lines scrolled out of the box. align 0 anchors at the left edge, 1 at the centre of
     * width, and 2 at the right edge.
     */
    private final void drawTextLines(Graphics graphics, Font font, int x, int y, int width, int lineHeight, int align) {
        graphics.setFont(font);
        graphics.setColor(0);
        int anchor = 0;
        switch (align) {
            case 0: {
                anchor = 20;
                break;
            }
            case 1: {
                x += width >> 1;
                anchor = 17;
                break;
            }
            case 2: {
                x += width;
                anchor = 24;
            }
        }
        int n7 = this.lines.length;
        for (int i = 0; i < n7; ++i) {
            graphics.drawString(this.lines[i], x, y, anchor);
            y += lineHeight;
        }
    }

    // Breaks the text into lines of at most the given width; a backslash forces a line break.
    private final String[] wrapText(String string, Font font, int n) {
        Vector<String> vector = new Vector<String>();
        int n2 = 0;
        // The budget is the width less one 'A'. The scan checks the budget before adding a
        // character, so a line can run one character past it.
        int n3 = n - font.charWidth('A');
        while (string.length() > 0) {
            int n4 = 0;
            int n5 = string.length();
            int n6 = 0;
            // Stops at the budget, at the end of the text, or at a backslash.
            while (n4 < n3 && n6 < n5 && string.charAt(n6) != '\\') {
                n4 += font.charWidth(string.charAt(n6));
                ++n6;
            }
            // All of the remaining text fits, so it becomes the last line. Empty input skips the
            // loop and returns an empty array.
            if (n6 == n5) {
                vector.addElement(string);
                String[] stringArray = new String[vector.size()];
                vector.copyInto(stringArray);
                return stringArray;
            }
            // Backs up to the last space or backslash at or before the stop. The line ends there,
            // and that character is dropped from the rest.
            while (n6 > 0) {
                char c = string.charAt(n6);
                if (c == ' ' || c == '\\') break;
                --n6;
            }
            vector.addElement(string.substring(0, n6));
            string = string.substring(n6 + 1);
            ++n2;
        }
        String[] stringArray = new String[vector.size()];
        vector.copyInto(stringArray);
        return stringArray;
    }

    /**
     * The second byte of the pair is the string index. The text wraps to 96 pixels, the width of
     * drawMessageBox's clip.
     */
    private final void loadCurrentText() {
        byte by = stepTable[this.stepIndex][(this.subStep << 1) + 1];
        this.lines = this.wrapText(this.strings[by], this.textFont, 96);
    }

    /**
     * Reloads the strings from menu.dat, then shows the level-complete panel, which waits for the
     * 0x400 bit in updateFrame.
     */
    public final void showLevelComplete() {
        this.state = 2;
        this.loadMenuStrings();
        this.state = 6;
        this.showLeftArrow = false;
        this.showRightArrow = true;
    }

    /**
     * Works like drawLevelCompletePanel but over the whole run, using totalMillis and a tripled
     * base and bonus. At difficulty 0 and 600 seconds the time reads 10:00 and the score is 3000 +
     * (12000 - 6000) = 9000.
     */
    private final void drawGameCompletePanel(Graphics graphics) {
        int n = (int)this.level.totalMillis / 1000;
        this.clearScreen(graphics);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        this.drawOutlinedText(this.strings[strGameCompleteTitle], 65, 48);
        graphics.setFont(this.smallFont);
        graphics.drawString(this.strings[strTimeLabel], 88, 68, 24);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(": ");
        stringBuffer.append(n / 60);
        stringBuffer.append(":");
        int n5 = n - n / 60 * 60;
        if (n5 < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(n5);
        graphics.drawString(stringBuffer.toString(), 88, 68, 20);
        int n6 = this.saveValues[1] + 1;
        int n7 = 3 * (3000 + n6 * 1000) - (int)(this.level.totalMillis / 100L);
        int n8 = 3 * n6 * 1000 + (n7 > 0 ? n7 : 0);
        graphics.drawString(this.strings[strScoreLabel], 88, 90, 24);
        stringBuffer.delete(0, stringBuffer.length());
        stringBuffer.append(": ");
        stringBuffer.append(n8);
        graphics.drawString(stringBuffer.toString(), 88, 90, 20);
        this.drawSideArrows(graphics);
    }

    static {
        // Indices are handed out in declaration order. loadMenuStrings fills strings in file
        // order, so this order must match the string order in menu.dat.
        stringCounter = 0;
        strEntry0 = stringCounter++;
        strEntry1 = stringCounter++;
        strEntry2 = stringCounter++;
        strEntry3 = stringCounter++;
        strEntry4 = stringCounter++;
        strEntry5 = stringCounter++;
        strRestartPrompt = stringCounter++;
        strEntry7 = stringCounter++;
        strDifficultyLabel = stringCounter++;
        strSoundLabel = stringCounter++;
        strEntry10 = stringCounter++;
        strHelpPage = stringCounter++;
        strAboutPage = stringCounter++;
        strEntry13 = stringCounter++;
        strEntry14 = stringCounter++;
        strEntry15 = stringCounter++;
        strDifficultyEasy = stringCounter++;
        strDifficultyNormal = stringCounter++;
        strDifficultyHard = stringCounter++;
        strEntry19 = stringCounter++;
        strEntry20 = stringCounter++;
        strEntry21 = stringCounter++;
        strEntry22 = stringCounter++;
        strEntry23 = stringCounter++;
        strEntry24 = stringCounter++;
        strLevelCompleteTitle = stringCounter++;
        strGameCompleteTitle = stringCounter++;
        strTimeLabel = stringCounter++;
        strScoreLabel = stringCounter++;
        strEntry29 = stringCounter++;
        // Each new stepTable string takes the next index after strEntry29, in reading order, so
        // rows 0 to 7 use 30 to 32, 33, 34 to 38, none, 39, 40 to 41, 42 to 43 and 44 to 46. Row 3
        // reuses strEntry4 instead of taking a new string.
        stepTable = new byte[][]{{1, stringCounter++, 3, stringCounter++, 1, stringCounter++}, {1, stringCounter++},
                {2, stringCounter++, 1, stringCounter++, 2, stringCounter++, 1, stringCounter++, 2, stringCounter++},
                {1, strEntry4}, {3, stringCounter++}, {0, stringCounter++, 1, stringCounter++},
                {1, stringCounter++, 1, stringCounter++}, {1, stringCounter++, 2, stringCounter++, 1, stringCounter++}};
        stringCount = stringCounter;
        // With 8 rows, newGameStep is 4 and lastStep is 7. These values move if rows are added or
        // removed.
        newGameStep = stepTable.length - 4;
        spareStep = stepTable.length - 3;
        lastStep = stepTable.length - 1;
        secondLastStep = stepTable.length - 2;
        thirdLastStep = stepTable.length - 3;
        // The order of imagePaths must match the img constants below.
        imagePaths = new String[]{"/forward.png", "/up.png", "/down.png", "/back.png", "/skip.png", "/scroll.png", "/heads.png",
                "/menu_message_balloon.png", "/menu.png", "/mainmenu.png", "/pause.png", "/pointer.png", "/cmd.png",
                "/slider.png", "/options.png"};
        // Image indices are handed out the same way, one per path in order, giving an imageCount
        // of 15.
        indexCounter = 0;
        imgForward = indexCounter++;
        imgUp = indexCounter++;
        imgDown = indexCounter++;
        imgBack = indexCounter++;
        imgSkip = indexCounter++;
        imgScroll = indexCounter++;
        imgHeads = indexCounter++;
        imgBalloon = indexCounter++;
        imgMenu = indexCounter++;
        imgMainMenu = indexCounter++;
        imgPause = indexCounter++;
        imgPointer = indexCounter++;
        imgCmd = indexCounter++;
        imgSlider = indexCounter++;
        imgOptions = indexCounter++;
        imageCount = indexCounter;
    }
}
