/*
 * Runs a duck-shooting game as a MIDlet whose only screen is the nested GameCanvas. One thread
 * loops with a 1 ms sleep and polls keys on each pass. The outer class owns all shared state
 * (screen and phase codes, timers, counters, sprites, the layer manager and the MIDI players), and
 * the canvas reads and writes it directly. While phase is below 10 the loop runs the splash and
 * menu path (renderFrame, handleMenuInput); at phase 10 it runs play (renderGame,
 * handleGameInput), and returnToMenu moves back. Sprites and players are built on the phase 0
 * splash pass, so play needs that load to have run, and every timer counts loop passes rather than
 * clock time.
 */
package alravio;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class duck extends MIDlet {

    /**
     * Shared source for flyer directions, speeds and the bird's row.
     */
    public Random random = new Random();
    
    /**
     * Started at game start, level clear and game over; stays null if loading failed, and each
     * start call checks for that.
     */
    Player gameMusic;
    Player missSound;
    Player hitSound;

    /**
     * Built together with the MIDlet, so it exists before startApp; it keeps this instance so that
     * it can reach every field below.
     */
    GameView view = new GameView(this);

    /**
     * Created in initSplash. Index 0 paints on top, so the order of append calls sets the
     * stacking.
     */
    LayerManager layers;

    /**
     * Solid tiled panel appended before every play sprite, so it sits above them and hides them on
     * the splash and menu; resetGame hides it for play and returnToMenu shows it again.
     */
    TiledLayer background;
    
    Image tileImage;
    Image logoImage;
    Image promoImage;
    Image presentImage;
    
    Sprite logoSprite;
    Sprite promoSprite;
    Sprite presentSprite;
    
    /**
     * Which screen is drawn: 0 splash, 1 menu, 2 game start and play, 3 help text, 4 credits text.
     */
    short screen;
    /**
     * Highlighted menu row, 2 to 6 from top (Play, Sound, How to Play, About, Exit); Play sets it
     * to 7, which matches no row.
     */
    short menuSelection;
    /**
     * 2 means sound on and 1 means off; every sound call tests for 2.
     */
    short soundOn;
    /**
     * Menu debounce counter: 0 accepts input, an action sets it to 1, and handleMenuInput clears
     * it when it reaches 20.
     */
    int inputCooldown;
    /**
     * Counts passes of the logo and promo splash stages.
     */
    int screenTimer;
    
    /**
     * True while inputCooldown is counting up.
     */
    boolean cooldownActive;
    
    /**
     * Screen center set in initSplash; the 176 by 176 play square and every sprite position are
     * offsets from it.
     */
    int centerX;
    int centerY;

    /**
     * Startup and control stage: 0 load assets, 1 logo, 2 promo, 3 drop splash sprites, 4 menu
     * ready, 10 playing.
     */
    int phase;
    
    /**
     * Set by pauseApp or destroyApp to end the loop in run; resetState clears it.
     */
    boolean paused;

    /**
     * One-row strip of 40 digit cells holding time, ducks left, bullets, level and score.
     */
    TiledLayer hudLayer;

    /**
     * Banner shown during a level intro.
     */
    Sprite readySprite;
    /**
     * Game-over banner, topmost of the play layers.
     */
    Sprite gameSprite;
    /**
     * Level-clear banner.
     */
    Sprite levelSprite;
    /**
     * Low-ammo warning shown when bullets reach 5.
     */
    Sprite ammoSprite;
    Sprite sceneSprite;
    Sprite birdSprite;
    /**
     * Visible crosshair; centerSprite moves with it and is the sprite tested for hits.
     */
    Sprite crossSprite;
    Sprite centerSprite;
    Sprite labelSprite;
    Sprite missSprite;
    Sprite shootSprite;
    /**
     * Appended above the ducks and below the bird, so it covers the ducks where they overlap.
     */
    Sprite grassSprite;
    Sprite duckSprite1;
    Sprite duckSprite2;
    Sprite duckSprite3;
    
    
    /**
     * Shot delay: 0 lets FIRE shoot, 1 to 24 count passes after a shot.
     */
    int shotTimer;
    /**
     * Counts play passes from 0 to 75; each wrap takes one from timeLeft.
     */
    int clockTimer;
    /**
     * Level intro: counts 1 to 50 with the ready banner shown at the start; 50 means play runs,
     * and 100 freezes play during level clear and game over.
     */
    int introTimer;
    /**
     * Counts level-clear passes; at 49 the next level is set up.
     */
    int endLevelTimer;
    /**
     * Game over: counts 1 to 50, waits at 50 for FIRE, which sets it to 200 to leave for the menu.
     */
    int gameOverTimer;
    /**
     * Low-ammo warning: 0 is armed, up to 124 the warning shows, then it rests at 125 until a bird
     * hit or a new game sets it back to 0.
     */
    int ammoFlashTimer;
    int timeLeft;
    int ducksLeft;
    int bullets;    
    int level;
    int score;
    /**
     * Flap counters run from 1 to 100 and then reset; ducks advance a frame every 4 passes, the
     * bird every 10.
     */
    int birdAnim;
    /**
     * 0 asks updateDucks to respawn the flyer at an edge with a new direction and speed, 1 flies
     * right, 2 flies left.
     */
    int birdDir;
    int birdSpeed;
    int duckAnim1;
    int duckDir1;
    int duckSpeed1;
    int duckAnim2;
    int duckDir2;
    int duckSpeed2;
    int duckAnim3;
    int duckDir3;
    int duckSpeed3;
    /**
     * A new flyer speed is nextInt(speedRange) + speedBase pixels per pass.
     */
    int speedRange;
    int speedBase;
    
    /**
     * Loads the three MIDI players. Any failure is only printed, so a player can remain null; the
     * sound calls then skip it.
     */
    void loadMusic() {
        try {
            gameMusic = Manager.createPlayer(
                    getClass().getResourceAsStream("/game.mid"),
                    "audio/midi");
            // One playback for each start call.
            gameMusic.setLoopCount(1);
            gameMusic.prefetch();
            gameMusic.realize();
            missSound = Manager.createPlayer(
                    getClass().getResourceAsStream("/miss.mid"),
                    "audio/midi");
            missSound.setLoopCount(1);
            missSound.prefetch();
            missSound.realize();
            hitSound = Manager.createPlayer(
                    getClass().getResourceAsStream("/get.mid"),
                    "audio/midi");
            hitSound.setLoopCount(1);
            hitSound.prefetch();
            hitSound.realize();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * checkHits uses this sprite, which moves with the crosshair, for every hit test.
     */
    public Sprite getCenterSprite() {
        return centerSprite;
    }
    
    /**
     * Puts all game and menu fields back to their start values: paused cleared, timers zero, 25
     * bullets, 10 ducks, level 1, menu on Play, sound on, and phase and screen 0, so the next
     * render pass reloads every asset.
     */
    void resetState() {

        paused=false;        
        shotTimer = 0;
        clockTimer = 0;
        introTimer = 0;
        endLevelTimer = 0;
        gameOverTimer = 0;
        ammoFlashTimer = 0;
        
        duckAnim1 = 0;
        duckDir1 = 0;
        duckSpeed1 = 1;
        duckAnim2 = 0;
        duckDir2 = 0;
        duckSpeed2 = 1;      
        duckAnim3 = 0;
        duckDir3 = 0;
        duckSpeed3 = 1;

        birdAnim = 0;
        birdDir = 0;
        birdSpeed = 2;
        timeLeft = 99;
        ducksLeft = 10;
        bullets = 25;
        level = 1;    
        score = 0; 
        speedRange = 2;
        speedBase = 1;
        screen = 0;
        menuSelection = 2;

        soundOn = 2;
        
        inputCooldown = 0;
        phase = 0;
        screenTimer = 0;
        cooldownActive=false;

    }

    /**
     * Resets the state, then starts the render thread. Asset loading waits for the first frame
     * of phase 0 on that thread.
     */
    public void startApp() {
        
        Display display = Display.getDisplay(this);

        // Clearing paused here must come before the thread starts, or the loop in run would exit
        // at once; phase 0 also rebuilds whatever pauseApp removed.
        resetState();

        // Each call starts a new loop thread, including a resume after pauseApp ended the previous
        // one.
        view.start();

        display.setCurrent(view);

    }

    /**
     * Detaches each layer that exists, sets paused so the render loop ends, and closes the three
     * players; a later startApp rebuilds all of them through phase 0.
     */
    public void pauseApp() {
        
        if (background != null) { layers.remove(background); }
        if (logoSprite != null) { layers.remove(logoSprite); }
        if (promoSprite != null) { layers.remove(promoSprite); }
        if (presentSprite != null) { layers.remove(presentSprite); }
        if (sceneSprite != null) {layers.remove(sceneSprite); }
        if (duckSprite1 != null) {layers.remove(duckSprite1); }
        if (duckSprite2 != null) {layers.remove(duckSprite2); }
        if (duckSprite3 != null) {layers.remove(duckSprite3); }
        if (birdSprite != null) {layers.remove(birdSprite); }
        if (crossSprite != null) {layers.remove(crossSprite); }
        if (centerSprite != null) {layers.remove(centerSprite); }
        if (grassSprite != null) {layers.remove(grassSprite); }
        if (labelSprite != null) {layers.remove(labelSprite); }
        if (hudLayer != null) {layers.remove(hudLayer); }
        if (shootSprite != null) {layers.remove(shootSprite); }
        if (missSprite != null) {layers.remove(missSprite); }
        if (readySprite != null) {layers.remove(readySprite); }
        if (gameSprite != null) {layers.remove(gameSprite); }
        if (levelSprite != null) {layers.remove(levelSprite); }
        if (ammoSprite != null) {layers.remove(ammoSprite); }

        // The loop in run stops once its current pass ends.
        paused=true;
        if (gameMusic != null) {gameMusic.close();  }
        if (hitSound  != null) {hitSound.close();  }
        if (missSound != null) {missSound.close();  }

    }  

    /**
     * Same teardown as pauseApp; the menu's Exit item also calls it right after notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        if (background != null) { layers.remove(background); }
        if (logoSprite != null) { layers.remove(logoSprite); }
        if (promoSprite != null) { layers.remove(promoSprite); }
        if (presentSprite != null) { layers.remove(presentSprite); }
        if (sceneSprite != null) {layers.remove(sceneSprite); }
        if (duckSprite1 != null) {layers.remove(duckSprite1); }
        if (duckSprite2 != null) {layers.remove(duckSprite2); }
        if (duckSprite3 != null) {layers.remove(duckSprite3); }
        if (birdSprite != null) {layers.remove(birdSprite); }
        if (crossSprite != null) {layers.remove(crossSprite); }
        if (centerSprite != null) {layers.remove(centerSprite); }
        if (grassSprite != null) {layers.remove(grassSprite); }
        if (labelSprite != null) {layers.remove(labelSprite); }
        if (hudLayer != null) {layers.remove(hudLayer); }
        if (shootSprite != null) {layers.remove(shootSprite); }
        if (missSprite != null) {layers.remove(missSprite); }
        if (readySprite != null) {layers.remove(readySprite); }
        if (gameSprite != null) {layers.remove(gameSprite); }
        if (levelSprite != null) {layers.remove(levelSprite); }
        if (ammoSprite != null) {layers.remove(ammoSprite); }

        paused=true;
        if (gameMusic != null) {gameMusic.close();  }
        if (hitSound  != null) {hitSound.close();  }
        if (missSound != null) {missSound.close();  }
    }
        
    /**
     * Canvas that owns the loop thread, draws every screen and turns polled key states into
     * changes on the shared duck fields.
     */
    public static class GameView extends GameCanvas implements Runnable {

        private final duck game;

        public GameView(duck game) {
            // Passing true suppresses key events, so input comes only from polling getKeyStates on
            // each pass.
            super(true);
            this.game = game;
        }
 
        /**
         * Called from phase 0. Switches to full screen, fixes the center point, loads the three
         * splash images centered on it (the present image 40 pixels lower), and starts a new
         * LayerManager with them hidden.
         */
        void initSplash(Graphics g) {

            setFullScreenMode(true);
            game.centerX = getWidth() / 2;
            game.centerY = getHeight() / 2;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            
            try {
                game.logoImage = Image.createImage("/xing.png");
                game.promoImage = Image.createImage("/promo.png");
                game.presentImage = Image.createImage("/present.png");
                game.logoSprite = new Sprite(game.logoImage);
                game.promoSprite = new Sprite(game.promoImage);
                game.presentSprite = new Sprite(game.presentImage);
                game.logoSprite.defineReferencePixel(game.logoImage.getWidth() / 2, game.logoImage.getHeight() / 2);
                game.promoSprite.defineReferencePixel(game.promoImage.getWidth() / 2, game.promoImage.getHeight() / 2);
                game.presentSprite.defineReferencePixel(game.presentImage.getWidth() / 2, game.presentImage.getHeight() / 2);
                game.logoSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.promoSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.presentSprite.setRefPixelPosition(game.centerX, game.centerY+40);
                game.logoSprite.setVisible(false);
                game.promoSprite.setVisible(false);
                game.presentSprite.setVisible(false);
                game.layers = new LayerManager();
                game.layers.append(game.logoSprite);
                game.layers.append(game.promoSprite);
                game.layers.append(game.presentSprite);
                // Appended after the splash sprites, so they paint above the panel while the play
                // sprites appended later stay below it.
                initBackground();
                game.layers.append(game.background);
            } catch (IOException ex) {}

        }
        
        /**
         * Credits text for screen 4, drawn over the painted layers.
         */
        void drawPresentScreen(Graphics g) {            
            g.setColor(0xffff00);
            g.drawString(" Presented by :", game.centerX, game.centerY-58, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x00ff00);
            g.drawString("Sample Studio", game.centerX, game.centerY-28, Graphics.TOP | Graphics.HCENTER);
            g.drawString("and", game.centerX, game.centerY-13, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Example Games", game.centerX, game.centerY+2, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffff00);
            g.drawString(">Press FIRE to Menu<", game.centerX, game.centerY+32, Graphics.TOP | Graphics.HCENTER);
        }
        
        /**
         * Help text for screen 3; every line is an offset from the center, so the block stays
         * centered at any screen size.
         */
        void drawHelpScreen(Graphics g) {
            g.setColor(0x00ff00);
            g.drawString("Use UP,DOWN,", game.centerX, game.centerY-68, Graphics.TOP | Graphics.HCENTER);
            g.drawString("LEFT,RIGHT to", game.centerX, game.centerY-53, Graphics.TOP | Graphics.HCENTER);
            g.drawString("aim. Use FIRE", game.centerX, game.centerY-38, Graphics.TOP | Graphics.HCENTER);
            g.drawString("to shoot. Shoot", game.centerX, game.centerY-23, Graphics.TOP | Graphics.HCENTER);
            g.drawString("bird to reload.", game.centerX, game.centerY-8, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Time is limited,", game.centerX, game.centerY+7, Graphics.TOP | Graphics.HCENTER);
            g.drawString("so be hurry !", game.centerX, game.centerY+22, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffff00);
            g.drawString(">Press FIRE to Menu<", game.centerX, game.centerY+47, Graphics.TOP | Graphics.HCENTER);
        }
                                
        /**
         * Title and five menu rows, with the row whose code equals menuSelection in brackets; the
         * sound row shows ON or OFF from soundOn.
         */
        void drawMenu(Graphics g) {
            g.setColor(0xffff00);
            g.drawString("CRAZY DUCK", game.centerX, game.centerY-67, Graphics.TOP | Graphics.HCENTER);
            g.drawString("HUNTER", game.centerX, game.centerY-52, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0x00ff00);
            if (game.menuSelection==2) {
                g.drawString("> Play Game <", game.centerX, game.centerY-27, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Play Game", game.centerX, game.centerY-27, Graphics.TOP | Graphics.HCENTER);                
            }
            if (game.menuSelection==3) {
                if (game.soundOn==2) {
                    g.drawString("> Sound ON <", game.centerX, game.centerY-11, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("> Sound OFF <", game.centerX, game.centerY-11, Graphics.TOP | Graphics.HCENTER);                    
                }
            } else {
                if (game.soundOn==2) {
                    g.drawString("Sound ON", game.centerX, game.centerY-11, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString("Sound OFF", game.centerX, game.centerY-11, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (game.menuSelection==4) {
                g.drawString("> How to Play <", game.centerX, game.centerY+5, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("How to Play", game.centerX, game.centerY+5, Graphics.TOP | Graphics.HCENTER);
            }
            if (game.menuSelection==5) {
                g.drawString("> About <", game.centerX, game.centerY+21, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("About", game.centerX, game.centerY+21, Graphics.TOP | Graphics.HCENTER);                
            }
            if (game.menuSelection==6) {
                g.drawString("> Exit <", game.centerX, game.centerY+37, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Exit", game.centerX, game.centerY+37, Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        /**
         * Loads every play sprite with its reference pixel at the image center, so each position
         * names the sprite's center. Ducks use 30 by 18 frames and start 150 pixels left of center
         * on rows +5, +30 and +55; the bird uses 30 by 14 frames and starts 200 pixels left at
         * -60. Banners, markers and the label are centered, and the banners start hidden.
         */
        void loadGameSprites () {
            try {
                game.sceneSprite = new Sprite(Image.createImage("/scene.png"));                
                game.sceneSprite.defineReferencePixel(game.sceneSprite.getWidth() / 2, game.sceneSprite.getHeight() / 2);
                game.sceneSprite.setRefPixelPosition(game.centerX, game.centerY);                
                game.readySprite = new Sprite(Image.createImage("/ready.png"));
                game.readySprite.defineReferencePixel(game.readySprite.getWidth() / 2, game.readySprite.getHeight() / 2);
                game.readySprite.setRefPixelPosition(game.centerX, game.centerY);
                game.readySprite.setVisible(false);                
                game.gameSprite = new Sprite(Image.createImage("/game.png"));
                game.gameSprite.defineReferencePixel(game.gameSprite.getWidth() / 2, game.gameSprite.getHeight() / 2);
                game.gameSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.gameSprite.setVisible(false);                
                game.levelSprite = new Sprite(Image.createImage("/level.png"));
                game.levelSprite.defineReferencePixel(game.levelSprite.getWidth() / 2, game.levelSprite.getHeight() / 2);
                game.levelSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.levelSprite.setVisible(false);                
                game.ammoSprite = new Sprite(Image.createImage("/ammo.png"));
                game.ammoSprite.defineReferencePixel(game.ammoSprite.getWidth() / 2, game.ammoSprite.getHeight() / 2);
                game.ammoSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.ammoSprite.setVisible(false);                
                game.labelSprite = new Sprite(Image.createImage("/label.png"));
                game.labelSprite.defineReferencePixel(game.labelSprite.getWidth() / 2, game.labelSprite.getHeight() / 2);
                game.labelSprite.setRefPixelPosition(game.centerX, game.centerY+75); 
                game.shootSprite = new Sprite(Image.createImage("/shoot.png"));
                game.shootSprite.defineReferencePixel(game.shootSprite.getWidth() / 2, game.shootSprite.getHeight() / 2);
                game.shootSprite.setRefPixelPosition(game.centerX, game.centerY);  
                game.shootSprite.setVisible(false);  
                game.missSprite = new Sprite(Image.createImage("/miss.png"));
                game.missSprite.defineReferencePixel(game.missSprite.getWidth() / 2, game.missSprite.getHeight() / 2);
                game.missSprite.setRefPixelPosition(game.centerX, game.centerY);    
                game.missSprite.setVisible(false);  
                game.crossSprite = new Sprite(Image.createImage("/cross.png"));
                game.crossSprite.defineReferencePixel(game.crossSprite.getWidth() / 2, game.crossSprite.getHeight() / 2);
                game.crossSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.centerSprite = new Sprite(Image.createImage("/center.png"));
                game.centerSprite.defineReferencePixel(game.centerSprite.getWidth() / 2, game.centerSprite.getHeight() / 2);
                game.centerSprite.setRefPixelPosition(game.centerX, game.centerY);
                game.grassSprite = new Sprite(Image.createImage("/grass.png"));
                game.grassSprite.defineReferencePixel(game.grassSprite.getWidth() / 2, game.grassSprite.getHeight() / 2);
                game.grassSprite.setRefPixelPosition(game.centerX, game.centerY);  
                // Each duck has its own sprite, so frame, mirror state and position change
                // independently.
                game.duckSprite1 = new Sprite(Image.createImage("/duck.png"),30,18);
                game.duckSprite1.defineReferencePixel(game.duckSprite1.getWidth() / 2, game.duckSprite1.getHeight() / 2);
                game.duckSprite1.setRefPixelPosition(game.centerX-150, game.centerY+5);
                game.duckSprite2 = new Sprite(Image.createImage("/duck.png"),30,18);
                game.duckSprite2.defineReferencePixel(game.duckSprite2.getWidth() / 2, game.duckSprite2.getHeight() / 2);
                game.duckSprite2.setRefPixelPosition(game.centerX-150, game.centerY+30); 
                game.duckSprite3 = new Sprite(Image.createImage("/duck.png"),30,18);
                game.duckSprite3.defineReferencePixel(game.duckSprite3.getWidth() / 2, game.duckSprite3.getHeight() / 2);
                game.duckSprite3.setRefPixelPosition(game.centerX-150, game.centerY+55); 
                game.birdSprite = new Sprite(Image.createImage("/bird.png"),30,14);
                game.birdSprite.defineReferencePixel(game.birdSprite.getWidth() / 2, game.birdSprite.getHeight() / 2);
                game.birdSprite.setRefPixelPosition(game.centerX-200, game.centerY-60);                 
                initHud();
            } catch (IOException ex) {} 
            // Stacking, top to bottom: banners, crosshair and hit marks, HUD, label, bird, grass,
            // ducks 3 to 1, scene image. All sit below the background panel appended earlier.
            game.layers.append(game.gameSprite);
            game.layers.append(game.levelSprite);
            game.layers.append(game.readySprite);
            game.layers.append(game.ammoSprite);
            game.layers.append(game.crossSprite);
            game.layers.append(game.centerSprite);
            game.layers.append(game.shootSprite);
            game.layers.append(game.missSprite); 
            game.layers.append(game.hudLayer);
            game.layers.append(game.labelSprite);            
            game.layers.append(game.birdSprite);
            game.layers.append(game.grassSprite);
            game.layers.append(game.duckSprite3);
            game.layers.append(game.duckSprite2);
            game.layers.append(game.duckSprite1);
            game.layers.append(game.sceneSprite);
            // The window origin equals the paint offset used elsewhere, so layer coordinates equal
            // screen coordinates and only the 176 by 176 square shows.
            game.layers.setViewWindow(game.centerX-88, game.centerY-88, 176, 176);            
        }

        public void start() {
            Thread t = new Thread(this);
            t.start();
        }

        @Override
        public void run() {
            // Both phase tests run in one pass, so the pass in which renderFrame sets phase 10
            // also runs the first game pass.
            while (!game.paused) {
                if (game.phase<10) {
                    renderFrame(getGraphics());
                    handleMenuInput();
                }
                if (game.phase==10) {
                    renderGame(getGraphics());
                    handleGameInput();
                }                 
                try {
                    // The short sleep yields the CPU; the pass rate, and with it every timer,
                    // depends on how long a pass takes.
                    Thread.sleep(1L);
                } catch (final Exception e) {}
            }
        }      
                
        /**
         * Menu input for screens 1, 3 and 4. Each action needs inputCooldown 0 and then starts it,
         * so a held key acts once per cooldown rather than on every pass.
         */
        private void handleMenuInput() {
            int keyStates = this.getKeyStates();                                    
            if (game.screen == 1) {
                if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                    if (game.menuSelection==2 && game.inputCooldown==0) {
                        // Play: screen 2 makes the next renderFrame start the game, since phase is
                        // 4 once the splash is done.
                        game.menuSelection=7;
                        game.screen=2;
                        game.inputCooldown=1;
                        game.cooldownActive=true;
                    }
                    if (game.menuSelection==3 && game.inputCooldown==0) {
                        // Toggles between 2 (on) and 1 (off).
                        if (game.soundOn<2) {
                            game.soundOn++;
                        } else {
                            game.soundOn=1;
                        }
                        game.inputCooldown=1;
                        game.cooldownActive=true;
                    }
                    if (game.menuSelection==4 && game.inputCooldown==0) {
                        game.screen=3;    
                        game.inputCooldown=1;
                        game.cooldownActive=true;
                    }
                    if (game.menuSelection==5 && game.inputCooldown==0) {
                        game.screen=4;
                        game.inputCooldown=1;
                        game.cooldownActive=true;
                    }
                    if (game.menuSelection==6 && game.inputCooldown==0) {
                        // notifyDestroyed does not call destroyApp, so it is called here to set
                        // paused and close the players.
                        game.notifyDestroyed();
                        game.destroyApp(false);
                    }
                }
                // Up and Down stop at rows 2 and 6 and never wrap.
                if (((keyStates & GameCanvas.UP_PRESSED) != 0) && (game.menuSelection>2) && game.inputCooldown==0) {
                    game.menuSelection--;
                    game.inputCooldown=1;
                    game.cooldownActive=true;
                }
                if (((keyStates & GameCanvas.DOWN_PRESSED) != 0) && (game.menuSelection<6) && game.inputCooldown==0) {
                    game.menuSelection++;
                    game.inputCooldown=1;
                    game.cooldownActive=true;
                }
            }
            // Help and credits both return to the menu on FIRE.
            if ((game.screen == 4)||(game.screen == 3)) {
                if (game.inputCooldown==0) {                
                    if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                        game.screen = 1;                    
                        game.inputCooldown=1;
                        game.cooldownActive=true;
                    }               
                }
            }
            // Trace: an action sets 1, and this line makes it 2 in the same call; 18 later calls
            // raise it to 20, where it is cleared, so those 18 calls ignore input.
            if (game.cooldownActive==true) {
                game.inputCooldown++;
            }
            if (game.inputCooldown==20) {
                game.inputCooldown=0;
                game.cooldownActive=false;
            }            
        }
        
        /**
         * One splash or menu pass: grey fill, blue play square, layers, the text for the current
         * screen, and the splash phase steps. For screens above 0 the layers paint first so text
         * lands on top; on screen 0 they paint last.
         */
        private void renderFrame(Graphics g) {

            g.setColor(0x202025);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(0x1F205D);
            g.fillRect(game.centerX-88,game.centerY-88,176,176);                        

            if (game.screen>0) {
                game.layers.paint(g,game.centerX-88,game.centerY-88);
            }
            
            // Phase blocks fall through within one call: a block that sets the next phase lets the
            // following test run at once, so phases 3 and 4 and the switch to screen 1 happen in a
            // single pass.
            if (game.screen == 0) {
                if (game.phase==0) {
                    // Every asset loads on this thread in the first pass; play depends on the
                    // sprites and the HUD made here.
                    initSplash(g);
                    loadGameSprites();
                    game.loadMusic();                    
                    game.phase=1;
                }
                if (game.phase==1) {
                    game.logoSprite.setVisible(true);
                    // The logo shows alone for 49 passes, then with the present image until pass
                    // 100.
                    game.screenTimer++;
                    if (game.screenTimer==50) {
                        game.presentSprite.setVisible(true);
                    }
                    if (game.screenTimer==100) {
                        game.screenTimer = 0;
                        game.logoSprite.setVisible(false);
                        game.presentSprite.setVisible(false);                       
                        game.phase=2;                  
                    }
                }
                if (game.phase==2) {
                    // Phase 2 draws a 128-pixel square and shows the promo for 100 passes;
                    // returnToMenu re-enters here, so the promo plays again after each game.
                    g.setColor(0x21418C);
                    g.fillRect(game.centerX-64,game.centerY-64,128,128);
                    game.promoSprite.setVisible(true);
                    game.screenTimer++;
                    if (game.screenTimer==100) {
                        game.screenTimer = 0;
                        game.promoSprite.setVisible(false);
                        game.phase=3;                  
                    }                    
                }
                if (game.phase==3) {
                    // The logo and present sprites leave the manager; the hidden promo sprite
                    // stays on top for later promo runs.
                    if (game.logoSprite != null) { game.layers.remove(game.logoSprite); }
                    if (game.presentSprite != null) {game.layers.remove(game.presentSprite); }                                
                    game.phase=4;
                }              
                if (game.phase==4) {                    
                    game.screen=1; 
                }
            }            
            if (game.screen == 1) {
                drawMenu(g);
            }     
            if (game.screen == 2) {
                // A game starts only from phase 4; phase 10 then moves the loop over to
                // renderGame.
                if (game.phase==4) {
                    if (game.soundOn == 2 && game.gameMusic != null) {
                        try {
                            game.gameMusic.start();
                        } catch (MediaException ex) {}
                    }
                    resetGame();
                    game.phase=10;
                }                                                
            }
            if (game.screen == 3) {
                drawHelpScreen(g);
            }   
            if (game.screen == 4) {
                drawPresentScreen(g);
            }        
            game.layers.setViewWindow(game.centerX-88, game.centerY-88, 176, 176);
            // On screen 0 the layers paint after the phase steps, so visibility changed in this
            // pass shows at once.
            if (game.screen==0) {                
                game.layers.paint(g,game.centerX-88,game.centerY-88);
            }
            flushGraphics();

        }

        /**
         * FIRE shoots only while play runs (introTimer 50), no shot is cooling down (shotTimer 0)
         * and bullets remain; it also leaves the game-over banner once gameOverTimer has reached
         * 50. Arrows move crosshair and hit marker together one pixel per pass, in one direction
         * only, with priority left, right, up, down.
         */
        private void handleGameInput() {            
            int keyStates = this.getKeyStates();  
            if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                if (game.introTimer==50 && game.shotTimer==0) {
                    if (game.bullets>0) {
                        // The bullet is spent before checkHits, so a bird hit with the last bullet
                        // still refills to 25, while a miss leaves 0 and ends the game.
                        game.bullets--;                    
                        drawBullets();
                        checkHits();
                        game.shotTimer=1;
                    }
                }
                if (game.gameOverTimer==50) {
                    game.gameOverTimer=200;
                }
            }
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                // The bound test comes before the move, so from the center the crosshair stays
                // within 80 pixels on each axis: from centerX-79 one more step reaches centerX-80
                // and stops there.
                if (game.crossSprite.getRefPixelX()>game.centerX-80) {
                    game.crossSprite.move(-1,0);
                    game.centerSprite.move(-1,0);
                }
            } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                if (game.crossSprite.getRefPixelX()<game.centerX+80) {
                    game.crossSprite.move(1,0);
                    game.centerSprite.move(1,0);               
                }
            } else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                if (game.crossSprite.getRefPixelY()>game.centerY-80) {
                    game.crossSprite.move(0,-1);
                    game.centerSprite.move(0,-1);                
                }
            } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                if (game.crossSprite.getRefPixelY()<game.centerY+80) {
                    game.crossSprite.move(0,1);
                    game.centerSprite.move(0,1);
                }
            }
        }        
        
        /**
         * Two-digit HUD field in cells 0 and 1. Digits 1 to 9 use tiles 1 to 9, and any zero,
         * leading or not, uses tile 10, because tile 0 leaves a TiledLayer cell empty. Example: 47
         * gives 4 and 7, 30 gives 3 and 10, and 5 gives 10 and 5.
         */
        void drawTime() {
            int tens = game.timeLeft / 10;
            int ones = game.timeLeft % 10;
            if (tens == 0) { tens = 10; }
            if (ones == 0) { ones = 10; }
            game.hudLayer.setCell(0, 0, tens);
            game.hudLayer.setCell(1, 0, ones);
        }

        /**
         * Same mapping in cells 8 and 9; ducksLeft is capped at 99, so two cells suffice.
         */
        void drawDucksLeft() {
            int tens = game.ducksLeft / 10;
            int ones = game.ducksLeft % 10;
            if (tens == 0) { tens = 10; }
            if (ones == 0) { ones = 10; }
            game.hudLayer.setCell(8, 0, tens);
            game.hudLayer.setCell(9, 0, ones);
        }

        /**
         * Same mapping in cells 18 and 19; bullets never exceed 25.
         */
        void drawBullets() {
            int tens = game.bullets / 10;
            int ones = game.bullets % 10;
            if (tens == 0) { tens = 10; }
            if (ones == 0) { ones = 10; }
            game.hudLayer.setCell(18, 0, tens);
            game.hudLayer.setCell(19, 0, ones);
        }

        /**
         * Same mapping in cells 27 and 28; level stops at 99.
         */
        void drawLevel() {
            int tens = game.level / 10;
            int ones = game.level % 10;
            if (tens == 0) { tens = 10; }
            if (ones == 0) { ones = 10; }
            game.hudLayer.setCell(27, 0, tens);
            game.hudLayer.setCell(28, 0, ones);
        }

        /**
         * Three digits in cells 36 to 38 with the same zero mapping; score is capped at 999, so
         * hundreds is one digit. Example: 407 gives hundreds 4, belowHundred 7, tens 0 as tile 10,
         * ones 7.
         */
        void drawScore() {
            int hundreds = game.score / 100;
            int belowHundred = game.score-(hundreds*100);
            int tens = belowHundred / 10;
            int ones = (belowHundred-(tens*10)) % 10;
            if (hundreds == 0) { hundreds = 10; }
            if (tens == 0) { tens = 10; }
            if (ones == 0) { ones = 10; }
            game.hudLayer.setCell(36, 0, hundreds);
            game.hudLayer.setCell(37, 0, tens);
            game.hudLayer.setCell(38, 0, ones);
        }
        
        /**
         * Tests the hit marker against duck 1, duck 2, duck 3 and the bird, in that order, with
         * pixel-level collision, and handles only the first match, so one shot scores at most
         * once. If nothing matches, it plays the miss sound and shows the miss marker.
         */
        void checkHits() {            
            if (game.getCenterSprite().collidesWith(game.duckSprite1, true)) {
                if (game.soundOn == 2 && game.hitSound != null) {
                    try {
                        game.hitSound.start();                
                    } catch (MediaException ex) {}
                }
                if (game.ducksLeft>0) {
                    game.ducksLeft--;
                }
                drawDucksLeft();
                // The score grows by the duck's current speed, so a duck at speed 3 is worth 3
                // points.
                game.score += game.duckSpeed1;
                if (game.score>999) { game.score = 999; }                
                drawScore();
                // The hit marker appears at the aim point, and shotTimer hides it 10 passes later.
                game.shootSprite.setRefPixelPosition(game.centerSprite.getRefPixelX(), game.centerSprite.getRefPixelY());
                game.shootSprite.setVisible(true);
                // Direction 0 makes updateDucks respawn this duck at an edge with a new speed on
                // its next pass.
                game.duckDir1 = 0;
            } else if (game.getCenterSprite().collidesWith(game.duckSprite2, true)) {
                if (game.soundOn == 2 && game.hitSound != null) {
                    try {
                        game.hitSound.start();                
                    } catch (MediaException ex) {}
                }
                if (game.ducksLeft>0) {
                    game.ducksLeft--;
                }
                drawDucksLeft();
                game.score += game.duckSpeed2;
                if (game.score>999) { game.score = 999; }                
                drawScore();               
                game.shootSprite.setRefPixelPosition(game.centerSprite.getRefPixelX(), game.centerSprite.getRefPixelY());
                game.shootSprite.setVisible(true);
                game.duckDir2 = 0;
            } else if (game.getCenterSprite().collidesWith(game.duckSprite3, true)) {
                if (game.soundOn == 2 && game.hitSound != null) {
                    try {
                        game.hitSound.start();                
                    } catch (MediaException ex) {}
                }
                if (game.ducksLeft>0) {
                    game.ducksLeft--;
                }
                drawDucksLeft();
                game.score += game.duckSpeed3;
                if (game.score>999) { game.score = 999; }                
                drawScore();                
                game.shootSprite.setRefPixelPosition(game.centerSprite.getRefPixelX(), game.centerSprite.getRefPixelY());
                game.shootSprite.setVisible(true);
                game.duckDir3 = 0;
            } else if (game.getCenterSprite().collidesWith(game.birdSprite, true)) {
                if (game.soundOn == 2 && game.hitSound != null) {
                    try {
                        game.hitSound.start();                
                    } catch (MediaException ex) {}
                }
                // A bird hit refills ammo to 25 and rearms the low-ammo warning by clearing
                // ammoFlashTimer.
                if (game.bullets<25) {
                    game.bullets = 25;
                }
                game.ammoFlashTimer = 0;
                drawBullets();
                game.shootSprite.setRefPixelPosition(game.centerSprite.getRefPixelX(), game.centerSprite.getRefPixelY());
                game.shootSprite.setVisible(true);
                // Direction 0 respawns the bird at a new random edge and row.
                game.birdDir = 0;
            } else {
                if (game.soundOn == 2 && game.missSound != null) {
                    try {
                        game.missSound.start();                
                    } catch (MediaException ex) {}
                }
                // The miss marker goes to the aim point and is hidden by the same shotTimer step
                // as the hit marker.
                game.missSprite.setRefPixelPosition(game.centerSprite.getRefPixelX(), game.centerSprite.getRefPixelY());
                game.missSprite.setVisible(true);
            }
        }

        /**
         * Moves and animates the three ducks and the bird once per play pass. For each flyer it
         * bumps the flap counter, moves by its speed in its direction (mirrored when flying left),
         * ends the flight past the edge, and respawns when the direction is 0. The respawn places
         * the flyer exactly on the edge. The next pass moves it inward before testing the bound
         * again, so it is never respawned twice in a row.
         */
        void updateDucks() {
            // The counter runs 1 to 100 and resets after 100, so frames advance at 4, 8, and so on
            // up to 100: every fourth pass.
            if (game.duckAnim1<100) { game.duckAnim1++; }
            if (game.duckDir1==1) { //left to right
                game.duckSprite1.setTransform(Sprite.TRANS_NONE);
                game.duckSprite1.move(game.duckSpeed1, 0);
            }
            if (game.duckDir1==2) { //right to left
                game.duckSprite1.setTransform(Sprite.TRANS_MIRROR);
                game.duckSprite1.move(-game.duckSpeed1, 0);
            }
            if (game.duckDir1>0) {
                // Ducks end a flight 150 pixels from center, beyond the 88-pixel half-width of the
                // view, so they leave and enter out of sight.
                if (game.duckSprite1.getRefPixelX()<=game.centerX-150 || game.duckSprite1.getRefPixelX()>=game.centerX+150) {
                    game.duckDir1 = 0;
                }
            }
            if (game.duckDir1==0) {
                // nextInt(2)+1 gives 1 or 2.
                game.duckDir1 = game.random.nextInt(2)+1;                
                if (game.duckDir1==1) { //left to right
                    game.duckSprite1.setRefPixelPosition(game.centerX-150, game.centerY+5);
                }
                if (game.duckDir1==2) { //right to left
                    game.duckSprite1.setRefPixelPosition(game.centerX+150, game.centerY+5);
                }
                // Example at level 1 (range 2, base 1): nextInt(2) is 0 or 1, so the speed is 1 or
                // 2.
                game.duckSpeed1 = game.random.nextInt(game.speedRange)+game.speedBase;
            }
            if (game.duckAnim1%4==0) {
                game.duckSprite1.nextFrame();
            }
            if (game.duckAnim1==100) {
                game.duckAnim1 = 0;
            }            
            if (game.duckAnim2<100) { game.duckAnim2++; }
            if (game.duckDir2==1) { //left to right
                game.duckSprite2.setTransform(Sprite.TRANS_NONE);
                game.duckSprite2.move(game.duckSpeed2, 0);
            }
            if (game.duckDir2==2) { //right to left
                game.duckSprite2.setTransform(Sprite.TRANS_MIRROR);
                game.duckSprite2.move(-game.duckSpeed2, 0);
            }
            if (game.duckDir2>0) {
                if (game.duckSprite2.getRefPixelX()<=game.centerX-150 || game.duckSprite2.getRefPixelX()>=game.centerX+150) {
                    game.duckDir2 = 0;
                }
            }
            if (game.duckDir2==0) {
                game.duckDir2 = game.random.nextInt(2)+1;                
                if (game.duckDir2==1) { //left to right
                    game.duckSprite2.setRefPixelPosition(game.centerX-150, game.centerY+30);
                }
                if (game.duckDir2==2) { //right to left
                    game.duckSprite2.setRefPixelPosition(game.centerX+150, game.centerY+30);
                }
                game.duckSpeed2 = game.random.nextInt(game.speedRange)+game.speedBase;
            }
            if (game.duckAnim2%4==0) {
                game.duckSprite2.nextFrame();
            }
            if (game.duckAnim2==100) {
                game.duckAnim2 = 0;
            }
            if (game.duckAnim3<100) { game.duckAnim3++; }
            if (game.duckDir3==1) { //left to right
                game.duckSprite3.setTransform(Sprite.TRANS_NONE);
                game.duckSprite3.move(game.duckSpeed3, 0);
            }
            if (game.duckDir3==2) { //right to left
                game.duckSprite3.setTransform(Sprite.TRANS_MIRROR);
                game.duckSprite3.move(-game.duckSpeed3, 0);
            }
            if (game.duckDir3>0) {
                if (game.duckSprite3.getRefPixelX()<=game.centerX-150 || game.duckSprite3.getRefPixelX()>=game.centerX+150) {
                    game.duckDir3 = 0;
                }
            }
            if (game.duckDir3==0) {
                game.duckDir3 = game.random.nextInt(2)+1;                
                if (game.duckDir3==1) { //left to right
                    game.duckSprite3.setRefPixelPosition(game.centerX-150, game.centerY+55);
                }
                if (game.duckDir3==2) { //right to left
                    game.duckSprite3.setRefPixelPosition(game.centerX+150, game.centerY+55);
                }
                game.duckSpeed3 = game.random.nextInt(game.speedRange)+game.speedBase;
            }
            if (game.duckAnim3%4==0) {
                game.duckSprite3.nextFrame();
            }
            if (game.duckAnim3==100) {
                game.duckAnim3 = 0;
            }            
            if (game.birdAnim<100) { game.birdAnim++; }
            if (game.birdDir==1) { //left to right
                game.birdSprite.setTransform(Sprite.TRANS_NONE);
                game.birdSprite.move(game.birdSpeed, 0);
            }
            if (game.birdDir==2) { //right to left
                game.birdSprite.setTransform(Sprite.TRANS_MIRROR);
                game.birdSprite.move(-game.birdSpeed, 0);
            }
            if (game.birdDir>0) {
                // The bird flies out to 200 pixels, farther than the ducks.
                if (game.birdSprite.getRefPixelX()<=game.centerX-200 || game.birdSprite.getRefPixelX()>=game.centerX+200) {
                    game.birdDir = 0;
                }
            }
            if (game.birdDir==0) {
                game.birdDir = game.random.nextInt(2)+1;
                // Row 1 to 3 puts the bird at centerY-45, -60 or -75.
                int row = game.random.nextInt(3)+1;                
                if (game.birdDir==1) { //left to right
                    game.birdSprite.setRefPixelPosition(game.centerX-200, game.centerY-(30+(row*15)));
                }
                if (game.birdDir==2) { //right to left
                    game.birdSprite.setRefPixelPosition(game.centerX+200, game.centerY-(30+(row*15)));
                }
                // Same speed formula as the ducks, so the bird speeds up with the level too.
                game.birdSpeed = game.random.nextInt(game.speedRange)+game.speedBase;
            }
            // The bird flaps every 10 passes.
            if (game.birdAnim%10==0) {
                game.birdSprite.nextFrame();
            }
            if (game.birdAnim==100) {
                game.birdAnim = 0;
            }    
        }
       
        /**
         * Resets per-game counters to the values resetState uses and hides the background panel so
         * the play sprites below it show. Screen, menu fields and the crosshair position are left
         * as they are; the HUD is redrawn when introTimer reaches 1.
         */
        void resetGame () {
            game.shotTimer = 0;
            game.clockTimer = 0;
            game.introTimer = 0;
            game.endLevelTimer = 0;
            game.gameOverTimer = 0;
            game.ammoFlashTimer = 0;        
            game.duckAnim1 = 0;
            game.duckDir1 = 0;
            game.duckSpeed1 = 1;
            game.duckAnim2 = 0;
            game.duckDir2 = 0;
            game.duckSpeed2 = 1;      
            game.duckAnim3 = 0;
            game.duckDir3 = 0;
            game.duckSpeed3 = 1;
            game.birdAnim = 0;
            game.birdDir = 0;
            game.birdSpeed = 2;
            game.timeLeft = 99;
            game.ducksLeft = 10;
            game.bullets = 25;
            game.level = 1;    
            game.score = 0; 
            game.speedRange = 2;
            game.speedBase = 1;            
            game.background.setVisible(false);
        }

        /**
         * Ends a game. Ducks and bird go back to their left start points, the game-over banner
         * hides, and the panel covers the play sprites again. Screen 0 with phase 2 replays the
         * promo before the menu.
         */
        void returnToMenu() {
            game.duckSprite1.setRefPixelPosition(game.centerX-150, game.centerY+5);
            game.duckSprite2.setRefPixelPosition(game.centerX-150, game.centerY+30);
            game.duckSprite3.setRefPixelPosition(game.centerX-150, game.centerY+55);
            game.birdSprite.setRefPixelPosition(game.centerX-200, game.centerY-60);
            game.gameSprite.setVisible(false);
            game.background.setVisible(true);
            game.screen=0;
            game.menuSelection=2;
            // Clearing the cooldown lets the menu take input as soon as it appears.
            game.inputCooldown=0;
            game.screenTimer=0;
            game.cooldownActive=false;
            game.phase=2;
        }  
        
        /**
         * One play pass: fill, then the intro, play, low-ammo, level-clear and game-over steps in
         * that order, then all layers paint. Setting introTimer to 100 is how level clear and game
         * over stop the clock, the flyers and firing, because the play steps run only at exactly
         * 50.
         */
        private void renderGame(Graphics g) {
            g.setColor(0x202025);
            g.fillRect(0,0,getWidth(),getHeight());

            if (game.introTimer<50) { game.introTimer++; }

            // Pass 1 of each intro shows the ready banner and redraws every HUD field.
            if (game.introTimer==1) { //start intro
                game.readySprite.setVisible(true);
                drawTime();
                drawDucksLeft();
                drawBullets();
                drawLevel();
                drawScore();
            }
            if (game.introTimer==49) { //end intro
                game.readySprite.setVisible(false);
            }
            if (game.introTimer==50) { //update game
                // 75 passes make one unit of timeLeft.
                if (game.clockTimer<75) { game.clockTimer++; }
                if (game.clockTimer==75) {
                    game.clockTimer = 0; //update time
                    if (game.timeLeft>0) {
                        game.timeLeft--;
                        drawTime();
                    }
                }
                updateDucks();
                // Shot delay trace: handleGameInput sets 1; later passes raise it to 10, where
                // both markers hide, and to 25, where it drops to 0 and FIRE works again.
                if (game.shotTimer>0 && game.shotTimer<25) {
                    game.shotTimer++;
                }
                if (game.shotTimer==10) {
                        game.shootSprite.setVisible(false);
                        game.missSprite.setVisible(false);
                }
                if (game.shotTimer==25) {
                    game.shotTimer = 0;
                }
            }

            // The warning starts when bullets are exactly 5 and shows only while ducks remain; it
            // cannot start again until ammoFlashTimer is cleared.
            if (game.bullets==5 && game.ammoFlashTimer==0) {
                game.ammoFlashTimer = 1;
                if (game.ducksLeft>0) {
                   game.ammoSprite.setVisible(true);     
                }
            }

            if (game.ammoFlashTimer>0 && game.ammoFlashTimer<125) {
                game.ammoFlashTimer++;
            }
            if (game.ammoFlashTimer==124) {
                game.ammoSprite.setVisible(false);
            }

            // Runs once per clear because endLevelTimer becomes 1; introTimer 100 freezes play
            // while the level banner shows.
            if (game.ducksLeft==0 && game.endLevelTimer==0) {
                if (game.soundOn == 2 && game.gameMusic != null) {
                    try {
                        game.gameMusic.start();                
                    } catch (MediaException ex) {}
                }
                game.introTimer=100;
                game.endLevelTimer=1;
                game.shootSprite.setVisible(false);
                game.ammoSprite.setVisible(false);
                game.levelSprite.setVisible(true);
            }

            if (game.endLevelTimer>0 && game.endLevelTimer<50) {
                game.endLevelTimer++;
            }

            if (game.endLevelTimer==49) {
                // Uses the level before the increment: clearing level 1 gives 12 ducks and level
                // 2; clearing level 45 gives 100, capped to 99.
                game.ducksLeft = game.level*2+10;
                if (game.ducksLeft>99) {
                    game.ducksLeft = 99;
                }
                if (game.level<99) {
                   game.level++;
                }
                // Speeds change only at levels 5, 10 and 15 and then carry on to later levels: 1
                // to 3, then 2 to 3, then 2 to 4.
                if (game.level==5) {
                   game.speedRange = 3;
                   game.speedBase = 1;
                }
                if (game.level==10) {
                    game.speedRange = 2;
                    game.speedBase = 2;
                }
                if (game.level==15) {
                    game.speedRange = 3;
                    game.speedBase = 2;
                }
                game.ammoSprite.setVisible(false);  
                // Bullets carry over; time refills, and introTimer 0 replays the intro with its
                // HUD redraw.
                game.timeLeft = 99;
                game.introTimer = 0;
                game.endLevelTimer = 0;
                game.levelSprite.setVisible(false);
                drawTime();
                drawDucksLeft();
                drawBullets();
                drawLevel();
            }

            // Game over when time or bullets run out; gameOverTimer 1 stops this block from
            // repeating.
            if ((game.timeLeft==0 || game.bullets==0) && game.gameOverTimer==0) {
                if (game.soundOn == 2 && game.gameMusic != null) {
                    try {
                        game.gameMusic.start();                
                    } catch (MediaException ex) {}
                }
                game.introTimer=100;
                game.gameOverTimer=1;
                game.shootSprite.setVisible(false);
                game.missSprite.setVisible(false);
                game.levelSprite.setVisible(false);
                game.ammoSprite.setVisible(false);
                game.gameSprite.setVisible(true);
            }

            if (game.gameOverTimer>0 && game.gameOverTimer<50) {
                game.gameOverTimer++;
            }

            // 200 is set only by FIRE in handleGameInput after the count has reached 50.
            if (game.gameOverTimer==200) {
                returnToMenu();
            }
                      
            // The same offset as the view window, so layer and screen coordinates match.
            game.layers.paint(g,game.centerX-88,game.centerY-88);
            flushGraphics();
            
        }
        
        /**
         * 40 by 1 cells of 4 by 5 pixel tiles, 160 pixels wide, all empty until the draw methods
         * fill them; set 80 pixels below center, inside the play square.
         */
        void initHud() throws IOException {
            game.hudLayer = new TiledLayer(40, 1, Image.createImage("/number.png"), 4, 5);
            for (int i = 0; i < 40; i += 1) {
                game.hudLayer.setCell(i, 0, 0);
            }
            game.hudLayer.setPosition(game.centerX-77, game.centerY+80);
       }
        
        /**
         * Fills an 8 by 8 grid of 22-pixel tiles, exactly the 176-pixel play square, with tile 1,
         * and aligns it with the view window origin.
         */
        void initBackground() throws IOException {
            game.tileImage = Image.createImage("/tile.png");
            game.background = new TiledLayer(8, 8, game.tileImage, 22, 22);
            int[] tileSetting = new int[]{
                 1, 1, 1, 1, 1, 1, 1, 1,
                 1, 1, 1, 1, 1, 1, 1, 1,
                 1, 1, 1, 1, 1, 1, 1, 1,
                 1, 1, 1, 1, 1, 1, 1, 1,
                 1, 1, 1, 1, 1, 1, 1, 1,
                 1, 1, 1, 1, 1, 1, 1, 1,
                 1, 1, 1, 1, 1, 1, 1, 1,
                 1, 1, 1, 1, 1, 1, 1, 1,
            };            
            int count = tileSetting.length;
            int x;
            int y;
            for (int i = 0; i < count; i += 1) {
                // Index to cell: i 13 gives x 5 and y 1.
                x = i % 8;
                y = (i - x) / 8;
                game.background.setCell(x, y, tileSetting[i]);
            }
            game.background.setPosition(game.centerX-88, game.centerY-88);
        }

    }

}
