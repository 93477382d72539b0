/*
 * Plays Sort'em through MicroEmulator's headless phone and checks each job from the outside,
 * without any hooks in the game. start launches the MIDlet and waits for its menu. After that, get
 * reads the canvas's private fields by reflection and key sends key presses through the emulator's
 * display access. Keys are handled on the emulator's own thread, so every check polls with waitFor
 * instead of reading a field once. choose, startFastGame and sortBall build on these to walk the
 * menu and play single balls, and every test begins with start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Each job of Sort'em, played through the Sortem MIDlet in MicroEmulator's headless phone.
public class SortemTest {
    /**
     * Values of the canvas's screenState field; get returns that field boxed, so these are
     * compared as Integers with equals.
     */
    private static final int MENU = 2;
    private static final int PLAY = 4;
    private static final int GAMEOVER = 8;
    private static final int ABOUT = 32;
    private static final int INSTRUCTIONS = 64;

    /**
     * Both are set by start; canvas is the Displayable the MIDlet showed first, and get reads
     * fields from its class.
     */
    private MIDlet midlet;
    private Displayable canvas;

    static {
        // MicroEmulator keeps its files (record stores with --rms file) under user.home:
        try {
            // A fresh directory under target for each load of this class, so file record stores
            // from earlier runs hold no high scores.
            System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "home").toString());
        } catch (Exception e) {
            // A static initialiser cannot throw a checked exception, so it is wrapped.
            throw new RuntimeException(e);
        }
    }

    // Starts the MIDlet as the phone does and waits for its menu.
    private void start(String... options) throws Exception {
        // Remembered so the wait below can tell the newly started MIDlet from one an earlier test
        // left current.
        final MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // The MIDlet class name goes last, after the options: start("--rms", "file") passes
        // ["--rms", "file", "Sortem"].
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "Sortem";
        Headless.main(args);
        // A new MIDlet alone is not enough; its display must also have something current before
        // canvas can be taken from it.
        waitFor("the Sortem MIDlet", () -> MIDletBridge.getCurrentMIDlet() != previous
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        this.midlet = MIDletBridge.getCurrentMIDlet();
        assertEquals("Sortem", this.midlet.getClass().getName());
        this.canvas = Display.getDisplay(this.midlet).getCurrent();
        waitFor("the menu", () -> get("screenState").equals(MENU));
    }

    /**
     * Looks only at fields declared on the canvas's own class, and returns primitives boxed, so
     * callers compare with equals against Integer or Boolean values.
     */
    private Object get(String name) throws Exception {
        Field field = this.canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(this.canvas);
    }

    private String menuItem(int index) throws Exception {
        // The items are StringBuffers, so they are turned into Strings before assertEquals
        // compares them.
        return ((StringBuffer[]) get("menuItems"))[index].toString();
    }

    // Sends keys as the phone does: they reach the canvas on the emulator's own thread.
    private void key(int... codes) {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().keyPressed(code);
        }
    }

    /**
     * The condition is checked before the deadline, so one that already holds passes at once;
     * otherwise it is polled every 5 ms for up to 30 s, and the assertion fails after that.
     */
    private void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private void waitForField(String name, Object value) throws Exception {
        // The value must have the field's boxed type: an int gives an Integer, which equals the
        // boxed int field.
        waitFor(name + " == " + value, () -> get(name).equals(value));
    }

    // Moves the menu cursor down to an item and fires it.
    private void choose(int item) throws Exception {
        // Each 8 moves the cursor down one item. The wait makes sure it reached the item before 5
        // fires it.
        for (int i = 0; i < item; i++) {
            key(Canvas.KEY_NUM8);
        }
        waitForField("menuCursor", item);
        key(Canvas.KEY_NUM5);
    }

    // Speed ( Fast ), cursor back on Start game, then start:
    private void startFastGame() throws Exception {
        // Firing Speed once turns tick from 4 (Normal) to 2 (Fast). The cursor is then on item 2,
        // and two presses of 2 bring it back to 0.
        choose(2);
        waitForField("tick", 2);
        key(Canvas.KEY_NUM2, Canvas.KEY_NUM2);
        waitForField("menuCursor", 0);
        key(Canvas.KEY_NUM5);
        waitForField("screenState", PLAY);
    }

    // The falling ball nearest the belt bottom, or -1:
    private int lowestBall() throws Exception {
        // The three arrays are parallel by ball index. Only active balls whose ballSpeedBias is 0
        // count, and a larger y wins: with such balls at y 40 and y 90, the one at 90 is returned.
        int[] y = (int[]) get("ballY");
        int[] bias = (int[]) get("ballSpeedBias");
        boolean[] active = (boolean[]) get("ballActive");
        int lowest = -1;
        for (int i = 0; i < y.length; i++) {
            if (active[i] && bias[i] == 0 && (lowest < 0 || y[i] > y[lowest])) {
                lowest = i;
            }
        }
        return lowest;
    }

    // Flips the ramp with 5 to send the next ball to its own side (or the other), waits till it is sorted,
    // and returns its side.
    private int sortBall(boolean ownSide) throws Exception {
        waitFor("a falling ball", () -> lowestBall() >= 0);
        final int ball = lowestBall();
        // Side 0 is left. For example, a right ball (side 1) with ownSide false gives (false ==
        // false) = true, so the ramp is set to send it left.
        int side = ((int[]) get("ballSide"))[ball];
        // swapSides sends a ball left at the belt bottom:
        boolean left = (side == 0) == ownSide;
        // 5 flips swapSides, so it is pressed only when the ramp is set the other way.
        if (!get("swapSides").equals(left)) {
            key(Canvas.KEY_NUM5);
            waitForField("swapSides", left);
        }
        // Game over also ends the wait, even if the ball is still active.
        waitFor("the ball to be sorted", () -> !((boolean[]) get("ballActive"))[ball]
                || get("screenState").equals(GAMEOVER));
        // 0 or 1, read before the ball was sorted; the caller uses it as an index.
        return side;
    }

    // The music plays when the player's media time moves on:
    private boolean musicPlays() throws Exception {
        Player player = (Player) get("musicPlayer");
        // Media time is sampled 100 ms apart. A null player gives false.
        long time = player == null ? 0 : player.getMediaTime();
        Thread.sleep(100);
        return player != null && player.getMediaTime() > time;
    }

    @Test
    public void startShowsMenuAndOpensHighScores() throws Exception {
        start();
        assertEquals("Start game", menuItem(0));
        final Object tickerX = get("tickerX");
        waitFor("the ticker to scroll", () -> !get("tickerX").equals(tickerX));
        RecordStore store = (RecordStore) get("recordStore");
        assertEquals("highscore", store.getName());
        // A single 12-byte record exists right after start.
        assertEquals(1, store.getNumRecords());
        assertEquals(12, store.getRecordSize((Integer) get("recordId")));
    }

    @Test
    public void menuCursorStopsAtBothEnds() throws Exception {
        start();
        // Six presses down stop at Quit (item 5), and one up gives 4. Five presses up then stop at
        // 0, and one down gives 1.
        key(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8,
            Canvas.KEY_NUM8, Canvas.KEY_NUM2);
        waitForField("menuCursor", 4);
        key(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM2,
            Canvas.KEY_NUM8);
        waitForField("menuCursor", 1);
    }

    @Test
    public void musicSettingFlipsWithFireAndPound() throws Exception {
        start();
        // Firing Music once turns it off, and fire or # each flip it again.
        choose(1);
        waitForField("musicOn", false);
        assertEquals("Music (Off)", menuItem(1));
        key(Canvas.KEY_NUM5);
        waitForField("musicOn", true);
        assertEquals("Music ( On)", menuItem(1));
        key(Canvas.KEY_POUND);
        waitForField("musicOn", false);
    }

    @Test
    public void speedCyclesNormalFastSlow() throws Exception {
        start();
        // Normal is tick 4. Each fire on Speed cycles 4 → 2 → 6 → 4, that is Fast, Slow, Normal.
        assertEquals(4, get("tick"));
        choose(2);
        waitForField("tick", 2);
        assertEquals("Speed ( Fast )", menuItem(2));
        assertEquals("First a fast start", ((StringBuffer[]) get("eventTexts"))[2].toString());
        key(Canvas.KEY_NUM5);
        waitForField("tick", 6);
        assertEquals("Speed ( Slow )", menuItem(2));
        key(Canvas.KEY_NUM5);
        waitForField("tick", 4);
        assertEquals("Speed (Normal)", menuItem(2));
    }

    @Test
    public void instructionsPageOnToTheMenu() throws Exception {
        start();
        choose(3);
        waitForField("screenState", INSTRUCTIONS);
        waitForField("textLaidOut", true);
        int pages = 1;
        // Each fire shows the next page by raising textStartLine. Once textFinished is true, the
        // next fire leaves for the menu.
        while (get("textFinished").equals(false)) {
            final int line = (Integer) get("textStartLine");
            key(Canvas.KEY_NUM5);
            waitFor("the next page", () -> (Integer) get("textStartLine") > line);
            pages++;
        }
        assertTrue(pages > 1);
        assertEquals(INSTRUCTIONS, get("screenState"));
        key(Canvas.KEY_NUM5);
        waitForField("screenState", MENU);
    }

    @Test
    public void aboutReturnsToTheMenu() throws Exception {
        start();
        choose(4);
        waitForField("screenState", ABOUT);
        key(Canvas.KEY_NUM5);
        waitForField("screenState", MENU);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        start();
        choose(5);
        // The bridge's current MIDlet changes once this one has ended.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    }

    @Test
    public void playScoresRightBallsAndAngersTheBossOnWrongOnes() throws Exception {
        start();
        startFastGame();
        // Left and right balls sorted to their own sides score 10 each:
        boolean[] sorted = new boolean[2];
        // Loops until one ball of each side has been sorted to its own side, each adding 10 to
        // score.
        while (!sorted[0] || !sorted[1]) {
            int score = (Integer) get("score");
            sorted[sortBall(true)] = true;
            assertEquals(score + 10, get("score"));
        }
        assertEquals(0, get("anger"));
        sortBall(false);
        // One wrong-side ball takes anger from 0 to 216 (240 - 24).
        assertEquals(240 - 24, get("anger"));
    }

    @Test
    public void gameOverSavesTheHighScoreOfItsSpeed() throws Exception {
        // File record stores persist under the temporary user.home, so the second start below can
        // read the saved score.
        start("--rms", "file");
        // A new recordId is the sign that the high score was written.
        final Object firstRecord = get("recordId");
        startFastGame();
        sortBall(true);
        // After one scored ball, every later ball goes to the wrong side until the boss ends the
        // game.
        while (!get("screenState").equals(GAMEOVER)) {
            sortBall(false);
        }
        final int score = (Integer) get("score");
        // Fire in the first 2 s of GAME OVER does nothing:
        key(Canvas.KEY_NUM5);
        waitFor("the saved high score", () -> !get("recordId").equals(firstRecord));
        // The 5 pressed early was ignored, so the game is still on GAME OVER.
        assertEquals(GAMEOVER, get("screenState"));
        RecordStore store = (RecordStore) get("recordStore");
        DataInputStream record = new DataInputStream(
            new ByteArrayInputStream(store.getRecord((Integer) get("recordId"))));
        // The record starts with the final score followed by a 0 int.
        assertEquals(score, record.readInt());
        assertEquals(0, record.readInt());
        key(Canvas.KEY_NUM5);
        waitForField("screenState", MENU);

        // The next start reads it back:
        start("--rms", "file");
        // Only the Fast high score holds the result; Normal stays 0.
        assertEquals(score, get("highScoreFast"));
        assertEquals(0, get("highScoreNormal"));
    }

    @Test
    public void musicPlaysInGameAndPoundTogglesIt() throws Exception {
        start();
        startFastGame();
        waitFor("the music", this::musicPlays);
        key(Canvas.KEY_POUND);
        waitFor("the music to stop", () -> !musicPlays());
        // # in game flips musicOn as it does in the menu.
        assertEquals(false, get("musicOn"));
        key(Canvas.KEY_POUND);
        waitFor("the music to start again", this::musicPlays);
    }

    @Test
    public void hidingTheCanvasPausesTheGame() throws Exception {
        start();
        startFastGame();
        waitFor("a ball and the music", () -> (Integer) get("ballCount") > 0 && musicPlays());
        // Showing another screen hides the canvas, and hiding it sets paused.
        Display.getDisplay(this.midlet).setCurrent(new Form("Call"));
        waitForField("paused", true);
        waitFor("the music to stop", () -> !musicPlays());
        int balls = (Integer) get("ballCount");
        // No ball is added during 1.5 s while the game is paused.
        Thread.sleep(1500);
        assertEquals(balls, get("ballCount"));

        Display.getDisplay(this.midlet).setCurrent(this.canvas);
        waitForField("screenState", PLAY);
        // Showing the canvas again does not resume play; only 5 does.
        assertEquals(true, get("paused"));
        key(Canvas.KEY_NUM5);
        waitForField("paused", false);
        waitFor("the next ball", () -> (Integer) get("ballCount") > balls);
        assertTrue(musicPlays());
    }
}
