/*
 * Runs the game MIDlet end to end under MicroEmulator's headless host, starting a fresh instance
 * before each test and pausing it after. Tests act through key presses sent to the host display,
 * and sometimes by writing game fields directly to set up a state. They observe results by polling
 * game fields with await, which fails the test after 20 seconds. loopRunning scans every thread's
 * stack for GameView.run, which lets teardown and the pause and resume test tell whether the game
 * loop is alive.
 */
package alravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host and plays it through the keys the host sends.
 */
public class DuckTest {

    /**
     * The running MIDlet, set before each test; tests read and write its package-visible fields.
     */
    duck game;

    /** Starts the MIDlet as the host does. */
    @Before
    public void startMidlet() {
        // The host returns after launching, so the game loop runs on its own thread while the test
        // continues.
        Headless.main(new String[] {"--usesystemclassloader", "alravio.duck"});
        game = (duck) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Pauses the MIDlet as the host does, so its loop stops before the next test starts another.
     * Destroying it at once would leave the loop blocked in flushGraphics on the host's closed
     * display.
     */
    @After
    public void stopMidlet() {
        // Pausing only when a loop exists avoids pausing a MIDlet that already stopped itself, as
        // after choosing Exit.
        if (loopRunning()) {
            access().pauseApp();
        }
        await("loop stops", () -> !loopRunning());
    }

    void menu() {
        // These tests treat screen 1 as the main menu.
        await("menu", () -> game.screen == 1);
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(game);
    }

    /** Waits up to 20 seconds for the condition, polling every millisecond. */
    static void await(String what, BooleanSupplier condition) {
        // The deadline is taken once, and the condition is checked before the clock, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(1);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wraps the checked interruption so helpers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** True while a GameView.run loop is on some thread's stack. */
    static boolean loopRunning() {
        // The check works from a snapshot of all live threads, so a loop that exits just after the
        // scan is still reported as running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("alravio.duck$GameView") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Holds the key for a game action down. */
    void hold(int action) {
        // getKeyCode turns a game action into this device's key code, so the tests do not depend
        // on a keypad layout.
        display().keyPressed(game.view.getKeyCode(action));
    }

    void release(int action) {
        display().keyReleased(game.view.getKeyCode(action));
    }

    DisplayAccess display() {
        return access().getDisplayAccess();
    }

    /** Presses and releases a key once the menu takes keys again, then waits for its effect. */
    void menuKey(int action, String what, BooleanSupplier effect) {
        // Waiting for the cooldown to reach zero keeps the press from being dropped while the menu
        // ignores input.
        await("menu input", () -> game.inputCooldown == 0);
        hold(action);
        release(action);
        await(what, effect);
    }

    /**
     * Once the shot timer allows a shot, puts the target (if any) under the centre dot and fires,
     * then waits for the shot timer that starts once the shot is scored.
     */
    void shoot(Sprite target) {
        await("shot allowed", () -> game.shotTimer == 0);
        if (target != null) {
            // The target is moved under the centre dot instead of aiming at it, so a hit does not
            // depend on where the sprite has flown.
            target.setRefPixelPosition(game.centerSprite.getRefPixelX(), game.centerSprite.getRefPixelY());
        }
        hold(Canvas.FIRE);
        release(Canvas.FIRE);
        // A nonzero shot timer is the only sign the test uses that the shot was handled.
        await("shot", () -> game.shotTimer != 0);
    }

    /** Chooses Play Game and waits for the end of the Ready message. */
    void play() {
        menu();
        menuKey(Canvas.FIRE, "game", () -> game.phase == 10);
        await("play", () -> game.introTimer == 50);
    }

    /** Puts the crosshair and its centre dot at a point of the empty sky. */
    void aimAtSky() {
        // The crosshair and dot are placed 20 pixels above the centre, where the tests expect
        // empty sky.
        game.crossSprite.setRefPixelPosition(game.centerX, game.centerY - 20);
        game.centerSprite.setRefPixelPosition(game.centerX, game.centerY - 20);
    }

    int cell(int column) {
        return game.hudLayer.getCell(column, 0);
    }

    @Test
    public void splashLeadsToMenu() {
        // The logo sprite can still be null before the splash has created it.
        await("logo", () -> game.logoSprite != null && game.logoSprite.isVisible());
        await("present line", () -> game.presentSprite.isVisible());
        await("promo", () -> game.promoSprite.isVisible());
        // By the time the promo shows, the logo has been hidden again.
        assertFalse(game.logoSprite.isVisible());
        menu();
        assertEquals(2, game.menuSelection);
    }

    @Test
    public void menuMovesBetweenPlayAndExitAndTogglesSound() {
        menu();
        // Holding Down, then keeping it held 500 ms after Exit (6) is reached, shows that the
        // selection stops at the last row.
        hold(Canvas.DOWN);
        await("Exit", () -> game.menuSelection == 6);
        pause(500);
        release(Canvas.DOWN);
        assertEquals(6, game.menuSelection);
        hold(Canvas.UP);
        await("Play Game", () -> game.menuSelection == 2);
        pause(500);
        release(Canvas.UP);
        assertEquals(2, game.menuSelection);

        menuKey(Canvas.DOWN, "Sound row", () -> game.menuSelection == 3);
        // soundOn is 1 for off and 2 for on; each Fire on the Sound row flips it.
        menuKey(Canvas.FIRE, "sound off", () -> game.soundOn == 1);
        menuKey(Canvas.FIRE, "sound on", () -> game.soundOn == 2);
    }

    @Test
    public void helpAndAboutOpenAndReturn() {
        menu();
        menuKey(Canvas.DOWN, "Sound row", () -> game.menuSelection == 3);
        menuKey(Canvas.DOWN, "How to Play row", () -> game.menuSelection == 4);
        menuKey(Canvas.FIRE, "How to Play", () -> game.screen == 3);
        menuKey(Canvas.FIRE, "menu", () -> game.screen == 1);
        menuKey(Canvas.DOWN, "About row", () -> game.menuSelection == 5);
        menuKey(Canvas.FIRE, "About", () -> game.screen == 4);
        menuKey(Canvas.FIRE, "menu", () -> game.screen == 1);
        assertEquals(5, game.menuSelection);
    }

    @Test
    public void exitEndsTheMidlet() {
        menu();
        hold(Canvas.DOWN);
        await("Exit", () -> game.menuSelection == 6);
        release(Canvas.DOWN);
        // Choosing Exit sets paused, after which the loop thread must end by itself.
        menuKey(Canvas.FIRE, "exit", () -> game.paused);
        await("loop stops", () -> !loopRunning());
    }

    @Test
    public void playShowsReadyAndHudThenAimsAndRunsTheClock() {
        menu();
        menuKey(Canvas.FIRE, "game", () -> game.phase == 10);
        assertFalse(game.background.isVisible());
        await("Ready", () -> game.readySprite.isVisible());
        await("HUD", () -> game.introTimer > 1);
        // Cells 0 and 1 show the clock as 9 and 9, cells 18 and 19 show 25 bullets, and cell 28
        // shows the level.
        assertEquals(9, cell(0));
        assertEquals(9, cell(1));
        assertEquals(1, cell(8));
        assertEquals(10, cell(9));
        assertEquals(2, cell(18));
        assertEquals(5, cell(19));
        assertEquals(10, cell(27));
        assertEquals(1, cell(28));
        assertEquals(10, cell(36));
        assertEquals(10, cell(37));
        assertEquals(10, cell(38));
        await("play", () -> game.introTimer == 50);
        assertFalse(game.readySprite.isVisible());
        // One tick later the clock reads 98, and its second digit cell changes to 8.
        await("clock", () -> game.timeLeft == 98 && cell(1) == 8);

        // Each row holds a key action and the expected x and y offsets from the centre. Holding a
        // further 300 ms checks that the crosshair stays clamped at ±80.
        int[][] moves = {{Canvas.LEFT, -80, 0}, {Canvas.RIGHT, 80, 0}, {Canvas.UP, 80, -80}, {Canvas.DOWN, 80, 80}};
        for (int[] move : moves) {
            hold(move[0]);
            await("crosshair at the edge", () -> game.crossSprite.getRefPixelX() == game.centerX + move[1]
                    && game.crossSprite.getRefPixelY() == game.centerY + move[2]);
            pause(300);
            release(move[0]);
            assertEquals(game.centerX + move[1], game.crossSprite.getRefPixelX());
            assertEquals(game.centerY + move[2], game.crossSprite.getRefPixelY());
            assertEquals(game.crossSprite.getRefPixelX(), game.centerSprite.getRefPixelX());
            assertEquals(game.crossSprite.getRefPixelY(), game.centerSprite.getRefPixelY());
        }
    }

    @Test
    public void shotsHitDucksRefillOnTheBirdAndMissInTheSky() {
        play();
        aimAtSky();
        // Score starts at zero, and a hit adds the duck's speed, so the speed is read before the
        // shot.
        int speed = game.duckSpeed2;
        shoot(game.duckSprite2);
        // A hit costs one of the 25 bullets and removes one of the 10 ducks.
        assertEquals(24, game.bullets);
        assertEquals(9, game.ducksLeft);
        assertEquals(speed, game.score);

        // Hitting the bird with 10 bullets left brings the count back to 25.
        game.bullets = 10;
        shoot(game.birdSprite);
        assertEquals(25, game.bullets);

        // A miss still costs a bullet but leaves ducks and score unchanged, and the miss marker is
        // drawn at the aim height.
        shoot(null);
        assertEquals(24, game.bullets);
        assertEquals(9, game.ducksLeft);
        assertEquals(speed, game.score);
        assertEquals(game.centerY - 20, game.missSprite.getRefPixelY());

        // With 6 bullets before the shot, the shot leaves 5 and the low-ammo sprite appears.
        game.bullets = 6;
        shoot(null);
        await("low ammo", () -> game.ammoSprite.isVisible());
    }

    @Test
    public void lastDuckClearsTheLevel() {
        play();
        // With one duck left, a single hit ends level 1.
        game.ducksLeft = 1;
        aimAtSky();
        shoot(game.duckSprite3);
        await("level message", () -> game.levelSprite.isVisible());
        await("level 2", () -> game.level == 2 && game.introTimer > 1);
        assertFalse(game.levelSprite.isVisible());
        // Level 2 starts with 12 ducks and the clock reset to 99.
        assertEquals(12, game.ducksLeft);
        assertEquals(99, game.timeLeft);
        assertEquals(2, cell(28));
        assertEquals(2, cell(9));
    }

    @Test
    public void fireAfterGameOverReturnsToMenuAndANewGameStartsFresh() {
        play();
        aimAtSky();
        shoot(game.duckSprite3);
        // Setting the clock to 1 brings on Game Over at the next tick.
        game.timeLeft = 1;
        await("Game Over", () -> game.gameSprite.isVisible() && game.gameOverTimer == 50);
        // Fire on the Game Over screen goes back through the promo to the menu, with Play Game
        // selected.
        hold(Canvas.FIRE);
        release(Canvas.FIRE);
        await("promo", () -> game.promoSprite.isVisible());
        await("menu", () -> game.screen == 1);
        assertEquals(2, game.menuSelection);
        assertFalse(game.gameSprite.isVisible());

        play();
        // A new game resets level, clock, bullets and score after the game that was played before.
        assertEquals(1, game.level);
        assertEquals(99, game.timeLeft);
        assertEquals(25, game.bullets);
        assertEquals(0, game.score);
    }

    @Test
    public void resumingAfterPauseRunsTheSplashAndMenuAgain() {
        menu();
        // Five rounds check that the loop starts again after each pause and resume.
        for (int round = 0; round < 5; round++) {
            access().pauseApp();
            await("loop stops", () -> !loopRunning());
            try {
                // startApp declares a checked exception, which is rethrown unchecked so the test
                // fails on it.
                access().startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Phase 1 with the logo showing means the splash runs again from the start.
            await("logo", () -> game.phase == 1 && game.logoSprite.isVisible());
            await("menu", () -> game.screen == 1);
            assertTrue(loopRunning());
        }
    }
}
