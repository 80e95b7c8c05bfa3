/*
 * Runs a Space Invaders style shooter as an applet. The thread created in start() executes run(),
 * a state machine that does these steps in turn: load assets and build the HUD once, play an
 * attract sequence of scrolling text, then start either a real game or an unattended demo. While a
 * game runs, each console tick calls updateGame, which advances the aliens, mothership, alien
 * bullets, player and pickup in that order. These methods share position arrays, flags such as
 * playerDead and swooping, and the noValue (-1) sentinel that marks empty slots. The AWT key
 * handlers only set flags that the game loop reads, except during high-score name entry, when
 * keyDown edits playerName directly and the loop waits for it to finish.
 */
package prilevo;

import app.scoreboard.JegConsoleApplet;
import app.scoreboard.MathUtils;
import app.scoreboard.ScoreTable;
import app.scoreboard.GlyphText;

import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Passing this to new Thread in start() requires the class to be Runnable, with run() as the
 * thread body; console and consoleManager come from the base class.
 */
public class xeroidsmain extends JegConsoleApplet {

    /**
     * Created once in the init state: the three labels sit on row labelY and the three values on
     * valueY, at scoreX, hiScoreX or livesX horizontally.
     */
    private GlyphText scoreLabel;
    private GlyphText hiScoreLabel;
    private GlyphText livesLabel;
    private GlyphText scoreText;
    private GlyphText hiScoreText;
    private GlyphText livesText;
    private GlyphText pausedLabel;
    private int hiScoreX;
    private int scoreX;
    private int livesX;
    /**
     * HUD rows in pixels: labels at 11, values 17 pixels lower at 28.
     */
    private int labelY=11;
    private int valueY=28;
    /**
     * Character set registered for the "ch" font that every GlyphText here uses; drawText uses the
     * separate fontChars table with font.gif frames instead.
     */
    private final String fontAlphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<>-?*";
    /**
     * True while the mothership loop sound should be playing, so resumeSounds knows whether to
     * restart it after a pause.
     */
    private boolean motherWobbling=false;
    private int screenWidth;
    private int screenHeight;
    private int waveAngle=0;
    /**
     * Sentinel for an empty slot: a free player bullet (in playerBulletX), a free alien bullet (in
     * alienBulletY), no pickup (pickupX), a dead alien (alienAlive) and no swooping alien
     * (swoopAlienRow and swoopAlienCol).
     */
    private final int noValue=-1;
    /**
     * Always false; passed as the boolean argument of the sprite and animation calls, and as the
     * abort argument of the attract-screen text scrolls.
     */
    private final boolean unusedFlag=false;
    private final String emptyString="";
    /**
     * Read from page flags in loadSettings; cheatMode raises the starting lives to 10 and devMode
     * turns on the settings and save logging.
     */
    private boolean webServe=false;
    private boolean cheatMode=false;
    private boolean devMode=false;
    /**
     * Destination used by saveHiScore; loadSettings fixes the server, script paths and data path,
     * and hiDataFileStub plus ".hi" names the score file.
     */
    private String hiServer="";
    private String hiPerlPath="";
    private String hiRolloverPerlPath="";
    private String hiDataPath="";
    private String hiDataFileStub="";
    /**
     * Comma-separated list handed to console.checkLegal at the end of initialisation.
     */
    private String legalDocumentBases="";
    private ScoreTable hiScoreTable=null;
    private boolean initialised=false;
    /**
     * start() creates this only when it is null, so repeated start calls do not spawn a second
     * game loop; stop() clears it again.
     */
    private Thread gameThread=null;
    private String appName="Prilevo";
    /**
     * Selects the case that the run() loop executes next; the assignments inside each case drive
     * the transitions.
     */
    private int gameState;
    private final int STATE_INIT=0;
    private final int STATE_PLAY=1;
    private final int STATE_GAME=2;
    private final int STATE_ATTRACT=3;
    private final int STATE_EXIT=999;
    /**
     * Playfield size; several bounds below match it, such as the player clamp 22 to 554 (half the
     * 44-pixel ship in from each edge) and the game-over sprite at 288,192, the centre.
     */
    private final int SCREEN_W=576;
    private final int SCREEN_H=384;
    private final int SCREEN_LEFT=0;
    /**
     * Milliseconds after deathTime before updateGame respawns the player or ends the game, and
     * only once the explosion animation has also finished.
     */
    private final int DEATH_DELAY=3000;
    private final int MAX_NAME_LENGTH=12;
    /**
     * Fixed row of the player ship; aliens swept down to this row end the game in updateAliens.
     */
    private final int PLAYER_Y=360;
    private final int START_LIVES=3;
    /**
     * Length of both bullet arrays; bulletSlots, from 1 up to this, limits how many player slots
     * are used.
     */
    private final int MAX_SHOTS=4;
    /**
     * Starting value of bulletSteps: the number of pixels a player bullet climbs per tick, with a
     * hit test at each pixel.
     */
    private final int SHOT_SPEED=12;
    private final int SPEED_STEP=2;
    private final int RANGE_STEP=2;
    private final int PLAYER_W=44;
    private final int PLAYER_H=33;
    private final int PLAYER_BLOWUP_W=54;
    private final int PLAYER_BLOWUP_H=40;
    private final int ALIEN_SHOT_SPEED=6;
    private final int EXPLOSION_SIZE=16;
    private final int PLAYER_SPEED=4;
    private final int WIPE_W=12;
    private final int WIPE_H=14;
    /**
     * Points between extra lives; addScore moves nextLifeScore on by this each time one is
     * awarded.
     */
    private final int LIFE_STEP=1000;
    /**
     * Frames per alien row in alienFrames, and the modulus of animFrame.
     */
    private final int ANIM_FRAMES=4;
    private final int PICKUP_FALL_SPEED=6;
    private final int ALIEN_COLUMNS=8;
    /**
     * Floor for alienShotChance and swoopChance. Both are thresholds that a random value from 0 to
     * 10000 must exceed, so a lower value means more frequent shots and swoops.
     */
    private final int MIN_CHANCE=1000;
    /**
     * Floor for the move interval set at the start of a wave; killAlien can still reduce the
     * interval below it, down to 1.
     */
    private final int MIN_MOVE_INTERVAL=10;
    private final int ALIEN_ROWS=3;
    /**
     * Pixels the formation moves per step; alienStep holds this value with a sign that gives the
     * direction.
     */
    private final int ALIEN_STEP=8;
    private final int ALIEN_W=38;
    private final int ALIEN_H=34;
    private final int ALIEN_SHOT_W=6;
    private final int ALIEN_SHOT_H=16;
    private final int ALIEN_SPACING_X=48;
    private final int ALIEN_SPACING_Y=48;
    /**
     * Spawn grid: column c starts at x 120+48c and row r at alienStartY-48r. alienStartY begins at
     * 216 and moves 16 pixels lower every five waves, up to a limit of 264.
     */
    private final int ALIEN_START_X=120;
    private final int ALIEN_START_Y=216;
    private final int ALIEN_MAX_START_Y=264;
    private final int MOTHER_Y=64;
    private final int MOTHER_SPEED=4;
    private final int MOTHER_W=48;
    private final int MOTHER_H=38;
    private final int PICKUP_W=38;
    private final int PICKUP_H=38;
    private final int BASE_W=44;
    private final int BASE_H=32;
    /**
     * Four bases, each a 44 by 32 grid (1408 cells), centred at x 100, 225, 350 and 475 and y 316,
     * so they cover screen rows 300 to 331.
     */
    private final int BASE_X=100;
    private final int BASE_Y=316;
    private final int BASE_SPACING=125;
    private final int BASE_COUNT=4;
    private final int BASE_CELLS=1408;
    /**
     * Half-sizes of the collision boxes; a hit needs the point to lie strictly within these
     * distances of the target's centre on both axes.
     */
    private final int PLAYER_HIT_W=41;
    private final int PLAYER_HIT_H=31;
    private final int PICKUP_HIT_W=41;
    private final int PICKUP_HIT_H=35;
    private final int ALIEN_HIT_H=25;
    private final int SHOT_PLAYER_H=24;
    private final int ALIEN_HIT_W=22;
    private final int SHOT_PLAYER_W=25;
    private final int MOTHER_HIT_W=27;
    private final int MOTHER_HIT_H=27;
    /**
     * Moves the 12 by 14 wipe mask so that it is centred horizontally on the hit cell; damageBase
     * uses 7 as the vertical half.
     */
    private final int WIPE_OFFSET_X=6;
    private final int FONT_SIZE=16;
    private final String nameLetters="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * drawText draws each character with the font.gif frame at its index in this string, so the
     * order must match the frames; characters not found are skipped but still take up a column.
     */
    private final String fontChars="ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<>-?*.abcdefgh";
    private String playerName="PLAYER";
    private String backgroundImage;
    private String[] defaultNames={"ZORAK", "PIXEL", "NOVA", "BLIP", "QUARK", "FLUX", "ORBIT", "COMET", "LASER", "CARTMAN"};
    /**
     * Exactly sixteen lines are read by showTextScroll; run() lets the page parameters text0 to
     * text15 replace any of them.
     */
    private String[] helpLines={"LEFT AND RIGHT ARROW TO MOVE", "SPACE BAR TO FIRE", " ", "*SCORE ADVANCE TABLE*", " ",
            "gh ? MYSTERY", " ", "ab 30 POINTS", " ", "cd 20 POINTS", " ", "ef 10 POINTS", " ", " ", " ", " "};
    /**
     * Rows 2 to 11 are rewritten by refreshHiScoreTable with the ten table entries.
     */
    private String[] hiScoreLines={"HIGH SCORES", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " ", " "};
    /**
     * Scrolled with abort set before name entry, so it cannot be skipped and ends as soon as the
     * last line is typed.
     */
    private String[] congratsLines={"CONGRATULATIONS", " ", " ", "YOU HAVE GOT A HIGH SCORE", " ", "PLEASE ENTER YOUR NAME", " ",
            " ", " ", " ", " ", " ", " ", " ", " ", " "};
    private long score;
    private long hiScore;
    private int lives;
    private int playerX;
    private int playerY;
    private int playerSpeed;
    /**
     * Weapon state that resetWeapons restores at game start and after each death, and that pickups
     * raise.
     */
    private int bulletSteps;
    private int bulletSlots;
    /**
     * Colour of the top-left pixel of barricade.gif; a base cell or mask pixel equal to it counts
     * as empty.
     */
    private int emptyCell;
    /**
     * Threshold for a new alien bullet: a random value from 0 to 10000 must exceed it. Each wave
     * starts it 10 lower, and each kill lowers it by a further 10.
     */
    private int alienShotChance;
    private int motherX;
    private int motherSpeed;
    /**
     * Score that must be exceeded to earn the next extra life: 1000, then 2000, and so on.
     */
    private int nextLifeScore;
    private int animFrame;
    /**
     * The formation steps only on ticks where moveCounter wraps to 0 modulo this interval, so a
     * larger value means slower aliens.
     */
    private int alienMoveInterval;
    private int moveCounter;
    private int aliveAliens;
    private int roundCounter;
    /**
     * Horizontal step with a direction sign; updateAliens negates it when the formation reaches an
     * edge.
     */
    private int alienStep;
    /**
     * Cursor for the drop after an edge is reached: row, column and scan direction, advanced up to
     * five living aliens per tick.
     */
    private int sweepRow;
    private int sweepCol;
    private int sweepDir;
    /**
     * Demo player: ticks left in the current move and the move itself (0 right, 1 left, 2 stand
     * still).
     */
    private int demoTimer;
    private int demoDirection;
    /**
     * Spawn cursor, starting at row 0, column 7 and running leftwards, then up a row.
     */
    private int spawnRow;
    private int spawnCol;
    private int mothershipChance;
    private int waveNumber;
    private int alienAnimCounter;
    /**
     * Pickup position; pickupX is noValue while no pickup is falling.
     */
    private int pickupX;
    private int pickupY;
    private int pickupKind;
    /**
     * Grid cell last computed by baseCellAt; damageBase reads these, so it must come right after
     * the baseCellAt call that found the hit.
     */
    private int cellX;
    private int cellY;
    /**
     * Y of row 0 for the current wave; set by resetAliens.
     */
    private int alienStartY;
    /**
     * Cell of the alien on a swoop path, and the threshold that a random value from 0 to 10000
     * must exceed to start a swoop.
     */
    private int swoopAlienRow;
    private int swoopAlienCol;
    private int swoopChance;
    /**
     * Which dum_ loop is playing, or noValue when none is playing.
     */
    private int beatSoundIndex;
    private long startTime;
    /**
     * Aliens appear 2000 ms after this time, which resetAliens sets.
     */
    private long spawnStartTime;
    private long deathTime;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    /**
     * Cleared when a shot is fired and set again only by releasing space, so holding the key fires
     * once.
     */
    private boolean fireReady;
    private boolean playerDead;
    private boolean motherExploding;
    private boolean sweepingAliens;
    private boolean demoMode;
    private boolean gameStarted;
    private boolean spawningAliens;
    private boolean spawnReady;
    /**
     * Set by showTextScroll when a key or fire ended the scroll early.
     */
    private boolean textSkipped;
    private boolean enteringName=false;
    private boolean swooping;
    /**
     * Pixels of expwipe.gif, read in damageBase as a 12 by 14 mask (WIPE_W by WIPE_H).
     */
    private int[] explosionMask;
    /**
     * The player slots are free when X is noValue; the alien slots are free when Y is noValue, and
     * any negative Y is treated as free.
     */
    private int[] playerBulletX;
    private int[] playerBulletY;
    private int[] alienBulletX;
    private int[] alienBulletY;
    private int[] mysteryScores={50, 100, 150, 300, 500};
    /**
     * Image ids filled at game start. Row r uses indices 4r to 4r+3, and the middle frame is
     * repeated so the animation runs back and forth.
     */
    private int[] alienFrames={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Used both for points and as the fscores.gif frame in showScorePopup: indices 0 to 2 serve
     * the alien rows and 3 to 7 the mothership.
     */
    private int[] pointValues={10, 20, 30, 50, 100, 150, 300, 500};
    /**
     * Undamaged base pixels, copied into every base by rebuildBases.
     */
    private int[] barricadeCells;
    /**
     * Indexed by the alien count after a kill; 1 means the formation speeds up at that count.
     */
    private int[] speedUpFlags={0, 1, 1, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Sprite id of each living alien, or noValue; indexed [row][column], with row 0 lowest on
     * screen.
     */
    private int[][] alienAlive={{-1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1},
            {-1, -1, -1, -1, -1, -1, -1, -1}};
    private int[][] alienX={{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
    private int[][] alienY={{0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Index into pointValues for each row: row 0 scores 10, row 1 scores 20 and row 2 scores 30.
     */
    private int[][] alienPoints={{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1}, {2, 2, 2, 2, 2, 2, 2, 2}};
    /**
     * Live, damaged pixels of each base, 44 per row; collisions read them and damageBase clears
     * them.
     */
    private int[][] baseCells;
    /**
     * Local copy of the ten table entries, best first; refreshHiScoreTable pads the names in
     * place.
     */
    private String[] hiNames={"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private long[] hiScores={0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L};
    private final int PATH_COUNT=8;
    private int swoopPathIndex;
    private SpawnShape[] swoopPaths;

    /**
     * Builds the info text from appName and appends the console's own info once a console exists.
     */
    public String getAppletInfo() {
        return "Applet  : "+appName+"\r\nAuthor  : Kim Doe\r\nContact : kim@arcade.example / www.arcade.example\r\nCopyright (C) 2000 :) Arcade Ltd. All Rights Reserved\r\n\r\n"+(console==null ? "" : console.getInfo());
    }

    /**
     * All setup happens in run() on the game thread, so init and destroy do nothing.
     */
    public void init() {
    }

    public void destroy() {
    }

    /**
     * Redraws by asking consoleManager to update every window, and does nothing while it is null.
     */
    public void paint(final Graphics graphics) {
        if (consoleManager!=null) {
            consoleManager.updateAll();
        }
    }

    /**
     * Left empty so that AWT's default update, which clears the component and then calls paint,
     * never runs; the console does the drawing.
     */
    public void update(final Graphics graphics) {

    }

    /**
     * Only one game thread is created, however often the browser calls start.
     */
    public void start() {
        if (gameThread==null) {
            gameThread=new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Stops the game thread and tears down the console windows; a later start() builds a new
     * thread that runs run() again from scratch.
     */
    public void stop() {
        if (gameThread!=null) {
            gameThread.stop();
            gameThread=null;
        }
        if (consoleManager!=null) {
            consoleManager.destroyAll();
        }
    }

    /**
     * Body of the game thread: creates the console, applies settings and text overrides, then
     * loops forever over gameState. The loop goes INIT to ATTRACT, then ATTRACT to PLAY, which
     * goes to GAME, which returns to ATTRACT when the game or demo ends.
     */
    public void run() {
        console=null;
        // Everything below uses console, so the window has to exist first; this also binds the
        // window to the game thread.
        console=consoleManager.createWindowDefault(this,260,128,32,appName,25L,gameThread);
        gameState=STATE_INIT;

        // Reads its flags through console, so it must follow createWindowDefault.
        requestFocus();
        loadSettings();
        console.setLayer(0);
        console.bindKey("P",true);
        console.setScrolling(true);

        String line;
        // A missing parameter leaves the built-in line in place.
        for (int i=0; i<16; i++) {
            line=getParameter("text"+i); //look for overrides  in html.
            if (line!=null) {
                helpLines[i]=line;
            }
        }
        while (true) {
            switch (gameState) {
                case STATE_INIT:

                    // Screen size is read before createHiScoreTable, which anchors the table at
                    // the screen centre.
                    screenWidth=console.width();
                    screenHeight=console.height();
                    // Score sits 50 pixels from the left edge, the hi-score at the centre and
                    // lives 50 pixels from the right edge.
                    scoreX=50;
                    hiScoreX=screenWidth/2;
                    livesX=screenWidth-50;

                    //PRELOAD FILES
                    console.showLoading("loading.gif",245,67);
                    // The three wave backgrounds bg0 to bg2 are loaded with the other images;
                    // drawBackground cycles through them.
                    console.preload("loading.gif");
                    for (int i=0; i<3; i++) {
                        console.preload("bg"+i+".jpg");
                    }
                    console.preload("barricade.gif");
                    console.preload("mothership.gif");
                    console.preload("gameover.gif");
                    console.preload("expwipe.gif");
                    console.preload("playerbullet.gif");
                    console.preload("alienbullet.gif");
                    console.preload("main.jpg");

                    //FRAME SPRITES
                    console.loadFrames("aliens.gif",ALIEN_W,ALIEN_H);

                    // loadFrames cuts a sheet into frames named by file plus index, which
                    // getImageId and createSprite later refer to, for example "aliens.gif6".
                    console.loadFrames("font.gif",FONT_SIZE,FONT_SIZE);
                    console.loadFrames("pickups.gif",PICKUP_W,PICKUP_H);
                    console.loadFrames("alienblownup.gif",38,38);
                    console.loadFrames("mothershipblownup.gif",MOTHER_W,MOTHER_H);
                    console.loadFrames("alienbulletexplosion.gif",EXPLOSION_SIZE,EXPLOSION_SIZE);
                    console.loadFrames("playerbulletexplosion.gif",EXPLOSION_SIZE,EXPLOSION_SIZE);
                    console.loadFrames("player.gif",PLAYER_W,PLAYER_H);
                    console.loadFrames("playerblownup.gif",PLAYER_BLOWUP_W,PLAYER_BLOWUP_H);
                    console.loadFrames("fscores.gif",48,16);

                    console.preload("font1.gif");


                    //SOUNDS
                    console.loadSound("mother_die.au");
                    console.loadSound("alien_die.au");
                    console.loadSound("player_die.au");
                    console.loadSound("fire.au");
                    console.loadSound("mother_wobble.au");
                    console.loadSound("swoop.au");
                    console.loadSound("text_type.au");
                    console.loadSound("pickup_miss.au");
                    console.loadSound("pickup_got.au");
                    console.loadSound("wave_complete.au");
                    console.loadSound("shoot_barrier.au");
                    // Beat loops dum_0 to dum_5 are loaded; updateAliens picks one of indices 0 to
                    // 3 from the formation speed.
                    for (int i=0; i<6; i++) {
                        console.loadSound("dum_"+i+".au");
                    }
                    console.loadComplete();

                    console.showStatus("Loading high scores ...");
                    createHiScoreTable(); //need to do this before we start to use the scoretable vars
                    loadHiScoreTable();

                    // Both base arrays are allocated here and filled later: barricadeCells by
                    // loadBarricades, baseCells by rebuildBases.
                    baseCells=new int[BASE_COUNT][BASE_CELLS];
                    barricadeCells=new int[BASE_CELLS];
                    gameState=STATE_ATTRACT;
                    score=0L;
                    lives=0;
                    // Eight fixed swoop paths. Each SpawnShape is built from an integer list, and
                    // updateAliens adds each Point from nextPoint to the swooping alien's position
                    // until nextPoint returns null.
                    swoopPaths=new SpawnShape[PATH_COUNT];
                    swoopPaths[0]=new SpawnShape(console,"2,4,2,3,2,2,3,3,2,2,3,1,3,1,2,1,3,0,3,0,2,0,3,-1,2,-1,3,-1,2,-2,2,-1,2,-2,1,-3,2,-2,1,-3,1,-2,1,-3,1,-3,0,-4,0,-3,0,-3,0,-4,0,-3,-1,-4,0,-3,-1,-4,-1,-4,-2,-3,-1,-4,-2,-3,-2,-4,-1,-3,-3,-4,-2,-3,-2,-4,-3,-3,-2,-4,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-3,-4,-3,-3,-3");
                    swoopPaths[1]=new SpawnShape(console,"2,2,3,2,2,2,3,1,2,2,2,1,3,1,2,0,2,1,3,0,2,0,2,-1,3,0,2,-1,2,-1,2,-1,2,-1,2,-2,2,-2,2,-2,2,-2,2,-2,2,-2,2,-3,2,-2,2,-3,1,-3,2,-3,2,-3,1,-3,2,-3,2,-3,1,-3,2,-3,2,-3,2,-3,2,-3,2,-3,2,-2,2,-3,2,-2,3,-2,2,-2,3,-2,3,-1,3,-1,3,-1");
                    swoopPaths[2]=new SpawnShape(console,"5,-3,5,-2,5,0,4,0,4,1,4,2,3,3,3,3,4,3,3,3,3,3,3,4,3,3,3,3,3,3,3,3,3,2,3,2,3,2,3,1,3,1,3,1,3,0,3,0,3,-1,4,0,3,-2,3,-1,3,-2,2,-2,3,-3,3,-3,3,-3,3,-3,2,-3,3,-4,2,-3,3,-4,2,-3,3,-3,2,-3,2,-3,2,-2,2,-2,3,-1,2,0,2,1,2,1,2,3,2,5");
                    swoopPaths[3]=new SpawnShape(console,"-3,0,-2,1,-2,0,-2,1,-2,1,-1,1,-1,1,-1,2,0,1,-1,1,0,1,0,2,1,1,0,1,1,0,1,1,2,0,1,1,2,0,1,0,2,0,3,-1,2,0,2,-1,3,0,3,-1,2,-1,3,-1,3,-1,3,0,3,-1,3,-1,4,0,3,0,3,0,3,0,3,1,3,1,3,2,4,2,2,2,3,3,3,3,3,4,3,5,2,5,3,5,2,6,3,7,2,7");
                    swoopPaths[4]=new SpawnShape(console,"1,-3,2,-2,1,-2,2,-1,2,-2,2,-1,3,0,2,0,2,0,2,0,3,0,2,1,2,1,1,1,2,2,1,1,1,2,1,1,0,2,0,2,0,2,-1,2,-1,2,-1,2,-1,2,-2,3,-3,2,-2,2,-3,2,-3,2,-3,3,-4,2,-3,2,-3,3,-4,2,-3,3,-3,2,-3,3,-2,2,-2,3,-2,3,-1,3,0,3,0,4,2,3,2,4,3,4,3,4,4,5,5,4");
                    swoopPaths[5]=new SpawnShape(console,"-4,-2,-4,-1,-4,-2,-3,-1,-3,-2,-2,-1,-3,-1,-2,-1,-1,-1,-2,0,-1,-1,-1,0,-1,0,-1,1,-1,0,-1,1,-1,1,-1,1,-1,2,-1,1,-1,2,-1,2,-2,2,-1,2,-2,2,-1,2,-2,3,-2,2,-2,2,-3,2,-2,3,-3,2,-2,2,-3,3,-3,2,-2,2,-3,2,-3,2,-2,3,-3,2,-2,2,-2,3,-1,2,-2,3,0,3,0,3,0,3,1,4,2,4,3,5");
                    swoopPaths[6]=new SpawnShape(console,"-3,-6,-3,-5,-3,-6,-3,-4,-3,-4,-3,-4,-3,-4,-3,-3,-2,-2,-3,-3,-3,-1,-2,-2,-2,-1,-3,-1,-2,0,-2,0,-1,1,-2,0,-2,1,-1,2,-1,1,-1,2,-1,3,-1,2,-1,3,-1,3,-1,3,-1,3,0,3,-1,4,-1,4,-2,3,-1,4,-2,3,-1,4,-2,3,-3,4,-3,3,-3,2,-4,2,-4,2,-4,1,-5,1,-6,-1,-6,-1,-7,-2,-7,-4,-8,-5,-8,-6,-9,-8");
                    swoopPaths[7]=new SpawnShape(console,"-1,2,-1,2,0,2,0,3,0,2,0,2,1,1,0,2,1,2,1,1,1,2,0,1,1,1,1,1,0,0,0,0,1,1,0,-1,-1,0,0,-1,-1,0,0,-2,-1,-1,-2,-2,-1,-2,-1,-2,-2,-3,-1,-3,-2,-3,-2,-4,-2,-4,-2,-4,-1,-4,-2,-5,-2,-5,-2,-5,-2,-5,-2,-6,-2,-6,-3,-6,-2,-6,-3,-6,-4,-6,-4,-5,-5,-6,-6,-6,-7,-5,-9,-5,-10,-4,-13,-4");

                    console.showStatus("Preparing Graphics ...");
                    // Registers font1.gif as font "ch" with fontAlphabet; the createText calls
                    // below depend on it.
                    console.defineFont("font1.gif", "ch", fontAlphabet);
                    console.createCanvas("canvas", console.width(), console.height());
                    console.selectCanvas("canvas");
                    // Loads barricadeCells before emptyCell is read and before any rebuildBases
                    // copies it.
                    loadBarricades();
                    emptyCell=console.pixelAt("barricade.gif",0,0);
                    explosionMask=console.loadPixels("expwipe.gif");
                    scoreLabel=console.createText("ch", "SCORE", scoreX, labelY, true);
                    hiScoreLabel=console.createText("ch", "HISCORE", hiScoreX, labelY, true);
                    livesLabel=console.createText("ch", "LIVES", livesX, labelY, true);
                    scoreText=console.createText("ch", "0", scoreX, valueY, true);
                    hiScoreText=console.createText("ch", "0", hiScoreX, valueY, true);
                    livesText=console.createText("ch", "0", livesX, valueY, true);
                    // Centred on the screen; the GAME loop shows it while paused, and animateWave
                    // bobs it once quitFlag is set.
                    pausedLabel=console.createText("ch", "PAUSED", screenWidth/2, screenHeight/2, true);

                    // Called once all assets, the canvas and the texts are ready.
                    console.begin();

                    console.checkLegal("xeroidsmain.java", legalDocumentBases);
                    break;
                case STATE_PLAY:
                    // A demo scores nothing (showScorePopup skips addScore), so skipping the reset
                    // keeps the last game's total on show.
                    if (!demoMode) {
                        score=0L;
                    }
                    lives=cheatMode ? 10 : START_LIVES;

                    // Left of the allowed range; the first updatePlayer call clamps it to 22.
                    playerX=13;
                    playerY=PLAYER_Y;
                    leftPressed=false;
                    rightPressed=false;
                    playerBulletX=new int[MAX_SHOTS];
                    playerBulletY=new int[MAX_SHOTS];
                    alienBulletX=new int[MAX_SHOTS];
                    alienBulletY=new int[MAX_SHOTS];
                    playerDead=false;
                    fireReady=true;
                    nextLifeScore=LIFE_STEP;
                    motherSpeed=0;
                    motherExploding=false;
                    animFrame=0;
                    moveCounter=0;
                    aliveAliens=0;
                    roundCounter=0;
                    sweepingAliens=false;

                    gameStarted=true;
                    startTime=console.now();


                    demoTimer=50;
                    demoDirection=0;
                    spawnReady=true;
                    // The random value from 0 to 1000 must exceed 997, so only a few values out of
                    // about a thousand start a mothership on an idle tick.
                    mothershipChance=997;
                    alienStep=ALIEN_STEP;
                    waveNumber=0;
                    motherWobbling=false;

                    clearSwoop();
                    resetWeapons();
                    // Row 0 uses sheet frames 6-7-8-7, row 1 uses 3-4-5-4 and row 2 uses 0-1-2-1,
                    // matching the spawn image 6-3r in updateAliens.
                    alienFrames[0]=console.getImageId("aliens.gif6");
                    alienFrames[1]=console.getImageId("aliens.gif7");
                    alienFrames[2]=console.getImageId("aliens.gif8");
                    alienFrames[3]=console.getImageId("aliens.gif7");
                    alienFrames[4]=console.getImageId("aliens.gif3");
                    alienFrames[5]=console.getImageId("aliens.gif4");
                    alienFrames[6]=console.getImageId("aliens.gif5");
                    alienFrames[7]=console.getImageId("aliens.gif4");
                    alienFrames[8]=console.getImageId("aliens.gif0");
                    alienFrames[9]=console.getImageId("aliens.gif1");
                    alienFrames[10]=console.getImageId("aliens.gif2");
                    alienFrames[11]=console.getImageId("aliens.gif1");

                    gameState=STATE_GAME;
                    // Every later test of a slot reads this same coordinate: Y for alien slots and
                    // X for player slots.
                    for (int i=0; i<MAX_SHOTS; i++) {
                        alienBulletY[i]=noValue;
                    }

                    for (int i=0; i<MAX_SHOTS; i++) {
                        playerBulletX[i]=noValue;
                    }
                    removePickup();
                    // Starts the timed spawn of the first wave; the aliens appear 2 s after the
                    // GAME state begins ticking.
                    resetAliens();

                    firePressed=false;
                    break;
                case STATE_GAME:
                    // Draws the wave background and fresh bases, creates the player sprite, then
                    // runs one tick per pass until updateGame changes gameState.
                    showScreen(false, true);
                    console.createSprite("player",playerX,playerY,"player.gif0",unusedFlag);
                    console.setSpritesVisible(true);
                    console.clearSprites();
                    updateHud();


                    while (gameState==STATE_GAME) {
                        // While quitFlag is set, the game stops advancing, but the ticks and the
                        // pause label animation continue.
                        if (!console.quitFlag) {
                            updateGame();
                        }

                        // P is bound at startup; when its key event arrives, the pause label and
                        // the sounds follow console.isPaused().
                        if (console.keyHeld("P")) {
                            if (console.isPaused()) {
                                console.showText("paused",pausedLabel,100000);
                                pauseSounds();
                            }  else {
                                console.removeNamed("paused");
                                resumeSounds();
                            }
                        }

                        // Bobs the PAUSED text along a sine wave each tick.
                        if (console.quitFlag) {
                            animateWave(pausedLabel,screenHeight/2,true);
                        }

                        // Paces the loop; every update, draw and sound step happens between ticks.
                        console.tick();
                    }
                    break;
                case STATE_ATTRACT:
                    // Shows the help text and, unless it was skipped, the high scores. A skip at
                    // either screen starts a real game; letting both run to the end starts a demo.
                    showScreen(true, false);
                    console.clearSprites();
                    demoMode=false;
                    showTextScroll(helpLines,unusedFlag);
                    // A key pressed during the help text skips the hi-score screen and starts a
                    // real game at once.
                    if (textSkipped) {
                        gameState=STATE_PLAY;
                    } else {

                        showScreen(true, false);

                        // demoMode was cleared above, so skipping here also starts a real game.
                        showTextScroll(hiScoreLines,unusedFlag);
                        if (!textSkipped) {
                            demoMode=true;
                        }
                        gameState=STATE_PLAY;
                    }

                    break;
                case STATE_EXIT:
                    // Keeps ticking the console with no game logic; none of the code here assigns
                    // STATE_EXIT.
                    while (gameState==STATE_EXIT) {
                        console.tick();
                    }
                    break;
            }
        }
    }

    /**
     * Mouse events go to the console once it exists; each handler returns true so that AWT treats
     * the event as handled.
     */
    public boolean mouseDown(final Event event,final int x,final int y) {
        return true;
    }

    public boolean mouseUp(final Event event,final int x,final int y) {
        if (console!=null) {
            console.mouseUp(x,y);
        }
        return true;
    }

    public boolean mouseDrag(final Event event,final int x,final int y) {
        if (console!=null) {
            console.mouseMove(x,y);
        }
        return true;
    }

    public boolean mouseMove(final Event event,final int x,final int y) {
        if (console!=null) {
            console.mouseMove(x,y);
        }
        return true;
    }

    public boolean mouseEnter(final Event event,final int x,final int y) {
        if (console!=null) {
            console.mouseMove(x,y);
        }
        return true;
    }

    public boolean mouseExit(final Event event,final int x,final int y) {
        if (console!=null) {
            console.mouseExit();
        }
        return true;
    }

    /**
     * During name entry, keys edit playerName and never reach the console or the movement flags.
     * Otherwise the key is passed to the console, and the arrows and space set the flags that
     * updatePlayer reads.
     */
    public boolean keyDown(final Event event,final int key) {

        if (enteringName) {
            int index=noValue;
            int nameLen=playerName.length();
            // Looks up the key code among the uppercase and then the lowercase letters; either
            // match gives an index from 0 to 25, and the uppercase letter is appended, so typing q
            // adds Q.
            index=nameLetters.indexOf(key);
            if (index==-1) {
                index=nameLetters.toLowerCase().indexOf(key);
            }

            if (index!=-1) {
                //its a valid character in the name.
                if (nameLen<MAX_NAME_LENGTH) {
                    // Letters beyond twelve are ignored.
                    playerName+=(char)('A'+index);
                }
            } else {
                switch (key) {
                    // Key codes 8 and 127, backspace and delete, remove the last letter; they do
                    // nothing on an empty name.
                    case 8:
                    case 127:
                       //backspace or delete
                        if (nameLen>0) {
                            playerName=playerName.substring(0,nameLen-1);
                        }
                        break;
                    // Enter with an empty name is ignored, so the name saved is never empty.
                    case Event.ENTER:
                        if (nameLen>0) {
                            enteringName=false;
                        }
                        break;
                }
            }
            // Consumes the key so that typing a name does not move or fire the ship.
            return true;
        }

        if (console!=null) {
            console.keyPressed(key);
        }
        // Held state is kept in flags until keyUp clears them; key code 32 is space.
        switch (event.key) {
            case Event.LEFT:
                leftPressed=true;
                break;
            case Event.RIGHT:
                rightPressed=true;
                break;
            case 32:
                firePressed=true;
                break;
        }
        return true;
    }

    /**
     * The flags are cleared even during name entry, so a key held when entry began is still
     * released. Releasing space re-arms fireReady.
     */
    public boolean keyUp(final Event event,final int key) {
        if (!enteringName) {
            if (console!=null) {
                console.keyReleased(key);
            }
        }
        switch (event.key) {
            case Event.LEFT:
                leftPressed=false;
                break;
            case Event.RIGHT:
                rightPressed=false;
                break;
            case 32:
                firePressed=false;
                fireReady=true;
                break;
            default:
                break;

        }
        return true;
    }

    /**
     * Removes the sprite and marks the pickup absent; updatePickup reads the marker to start the
     * next wave.
     */
    private void removePickup() {
        console.removeNamed("pickup");
        pickupX=noValue;
    }

    /**
     * Moves the falling pickup 6 pixels per tick. Past y 403 it is missed; otherwise a live player
     * touching it gets its effect. Starting from -19, a missed pickup is lost after 71 ticks, at y
     * 407.
     */
    private void updatePickup() {
        if (pickupX==noValue) {
            return;
        }
        pickupY+=PICKUP_FALL_SPEED;
        if (pickupY>403) {
            removePickup();
            console.playSound("pickup_miss.au");
        } else {
            console.moveSprite("pickup",pickupX,pickupY);
            // A dead player cannot collect, so the pickup keeps falling and is missed.
            if (!playerDead) {
                if (pickupY>(playerY-PICKUP_HIT_H) && pickupY<(playerY+PICKUP_HIT_H)) {
                    if (pickupX>(playerX-PICKUP_HIT_W) && pickupX<(playerX+PICKUP_HIT_W)) {
                        console.playSound("pickup_got.au");
                        removePickup();
                        // Kind 0 adds 2 to speed, 1 adds a bullet slot, 2 adds 2 pixels of bullet
                        // reach per tick, 3 adds a life and 4 restores all bases.
                        switch (pickupKind) {
                            case 0:
                                playerSpeed+=SPEED_STEP;
                                break;
                            case 1:
                                bulletSlots++;
                                break;
                            case 2:
                                bulletSteps+=RANGE_STEP;
                                break;
                            case 3:
                                addLives(1);
                                break;
                            case 4:
                                rebuildBases();
                                break;
                        }
                    }
                }
            }
        }
        // The early return above means this only happens when the pickup was removed during this
        // call, whether it was collected or missed.
        if (pickupX==noValue) //pickup gone, so the next wave starts
            nextWave();
    }

    /**
     * Tests bullet n at its current pixel against the mothership, then each alien bullet, then
     * each living alien, then the bases. Only the first hit is handled, and true tells the caller
     * to stop moving the bullet.
     */
    private boolean checkPlayerShotHit(int n) {
        int x=playerBulletX[n];
        int y=playerBulletY[n];
        // The mothership hit box is 27 pixels each side of motherX and of the fixed mothership row.
        if (!motherExploding && motherSpeed!=0 && x>motherX-MOTHER_HIT_W && x<motherX+MOTHER_HIT_W && y>MOTHER_Y-MOTHER_HIT_H && y<MOTHER_Y+MOTHER_HIT_H) {
            // Index 3 upwards selects the mothership entries of pointValues, which also name the
            // matching fscores.gif frame.
            int scoreIndex=MathUtils.randomInt(3,7);
            console.animate("mother","mothershipblownup.gif","0,1,2,3,4,5,6,7",unusedFlag);
            console.freezeSprite("mother");
            console.stopSound("mother_wobble.au");
            motherWobbling=false;
            console.playSound("mother_die.au");
            // Keeps the 48-pixel-wide explosion within the 576-pixel screen when the ship is hit
            // while partly off an edge.
            motherX=MathUtils.clampInt(motherX,24,552);
            console.moveSprite("mother",motherX,MOTHER_Y);
            motherExploding=true;
            removePlayerBullet(n);
            showScorePopup(scoreIndex,motherX,MOTHER_Y);

            return true;
        }
        for (int i=0; i<MAX_SHOTS; i++) {
            // A player bullet that meets an alien bullet destroys both, with the two explosions
            // drawn 4 pixels either side of the contact point.
            if (alienBulletY[i]>=0 && (x>alienBulletX[i]-ALIEN_SHOT_W) && x<alienBulletX[i]+ALIEN_SHOT_W && y>alienBulletY[i]-ALIEN_SHOT_H && y<alienBulletY[i]+ALIEN_SHOT_H) {
                explodeAlienBullet(i,x-4,y-4);
                explodePlayerBullet(n,x+4,y+4);
                return true;
            }
        }

        // Scans column by column; the first living alien whose box contains the point is the one
        // killed.
        for (int cx=0; cx<ALIEN_COLUMNS; cx++) {
            for (int cy=0; cy<ALIEN_ROWS; cy++) {
                if (alienAlive[cy][cx]!=noValue) {
                    if ((x>(alienX[cy][cx]-ALIEN_HIT_W)) && x<(alienX[cy][cx]+ALIEN_HIT_W)
                          && (y>(alienY[cy][cx]-ALIEN_HIT_H)) && y<(alienY[cy][cx]+ALIEN_HIT_H)) {
                        // Clears the swoop state so that updateAliens does not keep moving a cell
                        // that is now dead.
                        if (swoopAlienCol==cx && swoopAlienRow==cy) { //alien is swooping, and we got hit
                            clearSwoop();
                        }
                        explodePlayerBullet(n,x,y);
                        killAlien(cy,cx);
                        return true;
                    }
                }
            }
        }
        // Tests the point 8 pixels higher. Bases occupy rows 300 to 331, so anything above row 300
        // is skipped without scanning them.
        y-=8;
        if (y>=300) {
            for (int i=0; i<BASE_COUNT; i++) {
                if (baseCellAt(i,x,y)!=emptyCell) {
                    explodePlayerBullet(n,x,y);
                    damageBase(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plays the explosion as a separate sprite and frees the bullet slot at once, so a new shot
     * can use it.
     */
    private void explodeAlienBullet(int n,int x,int y) {
        int spriteId=console.createSprite("aexpl",x,y,"alienbulletexplosion.gif0",unusedFlag);
        console.animateSprite(spriteId,"alienbulletexplosion.gif","0,1,2,3",unusedFlag,unusedFlag);
        console.showSprite(spriteId);
        removeAlienBullet(n);
        console.releaseSprite(spriteId);
    }

    // pixel of the given base under the point; the cell position is kept for damageBase
    private int baseCellAt(int baseNum,int x,int y) {
        // Converts screen coordinates into the base's 44 by 32 grid. For base 1 (centre 225), the
        // point 230,310 gives cell 27,10, which is index 27+10*44=467.
        cellX=x-(BASE_X+baseNum*BASE_SPACING)+22;
        cellY=y-BASE_Y+16;
        if (cellX<0 || cellX>=BASE_W || cellY<0 || cellY>=BASE_H) {
            return emptyCell;
        }
        return baseCells[baseNum][cellX+cellY*BASE_W];
    }

    private void removePlayerBullet(int n) {
        console.removeNamed("pbullet"+n);
        playerBulletX[n]=noValue;
    }

    /**
     * Clears the mask shape from base n around the cell found by the last baseCellAt call, then
     * rebuilds that base's bitmap. For a hit at cell 27,10 the mask covers cells 21,3 to 32,16,
     * and cells outside the grid are skipped.
     */
    private void damageBase(int n) {
        console.playSound("shoot_barrier.au");
        cellX-=WIPE_OFFSET_X;
        cellY-=7;
        // cut the wipe shape out of the base around the last hit cell
        for (int cy=0; cy<WIPE_H; cy++) {
            for (int cx=0; cx<WIPE_W; cx++) {
                // Mask pixels of the empty colour leave the base untouched, so only the mask's
                // shape is cut.
                if (explosionMask[cx+cy*WIPE_W]!=emptyCell) {
                    int x=cellX+cx;
                    int y=cellY+cy;
                    if (x>=0 && x<BASE_W && y>=0 && y<BASE_H) {
                        baseCells[n][x+y*BASE_W]=emptyCell;
                    }
                }
            }
        }
        // Rebuilds the displayed bitmap from the edited cells; without this the damage would exist
        // only in collision data.
        console.createBitmap("base"+n,baseCells[n],BASE_W,BASE_H);
    }

    /**
     * Tests alien bullet n against the bases and then the player, handling only the first hit;
     * true tells the caller to stop moving it.
     */
    private boolean alienBulletHit(int n) {
        int x=alienBulletX[n];
        int y=alienBulletY[n];
        // The base test uses the point 8 pixels below the bullet, limited to the base rows 300 to
        // 331.
        int baseY=y+8;
        if (baseY>=300 && baseY<332) {
            for (int i=0; i<BASE_COUNT; i++) {
                if (baseCellAt(i,x,baseY)!=emptyCell) {
                    explodeAlienBullet(n,x,baseY);
                    damageBase(i);
                    return true;
                }
            }
        }
        // A bullet only hurts a live player; it costs one life.
        if (!playerDead && y>(playerY-SHOT_PLAYER_H) && y<(playerY+SHOT_PLAYER_H) && x>(playerX-SHOT_PLAYER_W) && x<(playerX+SHOT_PLAYER_W)) {
            removeAlienBullet(n);
            killPlayer(1);
            return true;
        }
        return false;
    }

    private void removeAlienBullet(int n) {
        console.removeNamed("abul"+n);
        alienBulletY[n]=noValue;
    }

    /**
     * Each slot either moves its bullet down 6 pixels, with a hit test at every pixel, or may fire
     * a new one. With alienShotChance at 9990, only random values above 9990 fire, roughly one in
     * a thousand per free slot per tick.
     */
    private void updateAlienBullets() {
        for (int i=0; i<MAX_SHOTS; i++) {
            if (alienBulletY[i]>=0) {
                // Single-pixel steps keep a fast bullet from passing through a thin part of a base
                // or the ship.
                for (int j=0; j<ALIEN_SHOT_SPEED; j++) {
                    alienBulletY[i]++; //move it one pixel at a time until it hits something
                    // Bullets that reach row 376 without a hit explode there.
                    if (alienBulletY[i]>376) { //hits the bottom without hitting anything, so explode it.
                        explodeAlienBullet(i,alienBulletX[i],376);
                        break;
                    }
                    if (alienBulletHit(i)) {
                        break;
                    }
                    console.moveSprite("abul"+i,alienBulletX[i],alienBulletY[i]);
                }
            } else {
                // No new shots are fired while the player is dead.
                if (MathUtils.randomInt(0,10000)>alienShotChance && !playerDead) {
                    int cx=MathUtils.randomInt(0,7); //column
                    // Row 0 is the lowest on screen, so scanning upward from it finds the front
                    // alien in the chosen column; an empty column fires nothing this tick.
                    for (int cy=0; cy<ALIEN_ROWS; cy++) { //bullets come from the lowest alien in the column
                        if (alienAlive[cy][cx]!=noValue) {
                            alienBulletX[i]=alienX[cy][cx];
                            // The bullet starts 25 pixels below the alien's centre.
                            alienBulletY[i]=alienY[cy][cx]+25;
                            int spriteId=console.createSprite("abul"+i,alienBulletX[i],alienBulletY[i],"alienbullet.gif",unusedFlag);
                            console.releaseSprite(spriteId);
                            // Tests the spawn point at once, so a bullet created inside a base or
                            // on the ship hits straight away.
                            alienBulletHit(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the explosion as a separate sprite and frees the bullet slot at once.
     */
    private void explodePlayerBullet(int n,int x,int y) {
        int spriteId=console.createSprite("pexp",x,y,"playerbulletexplosion.gif0",unusedFlag);
        console.animateSprite(spriteId,"playerbulletexplosion.gif","0,1,2,3,",unusedFlag,unusedFlag);
        console.showSprite(spriteId);
        removePlayerBullet(n);
        console.releaseSprite(spriteId);
    }

    /**
     * Moves the live player bullets, then the player's ship, then fires. In demo mode the ship is
     * driven by random moves and shots instead of keys.
     */
    private void updatePlayer() {
        // Only the first bulletSlots slots are moved.
        for (int i=0; i<bulletSlots; i++) {
            if (playerBulletX[i]!=noValue) {
                for (int j=0; j<bulletSteps; j++) {
                    playerBulletY[i]--;
                    // A bullet that climbs above row 8 explodes at row 7.
                    if (playerBulletY[i]<8) {
                        explodePlayerBullet(i,playerBulletX[i],7);
                        break;
                    }
                    if (checkPlayerShotHit(i)) {
                        break;
                    }
                    console.moveSprite("pbullet"+i,playerBulletX[i],playerBulletY[i]);
                }
            }
        }

        if (!playerDead) {
            int aiLeft=0;
            int aiRight=0;

            if (demoMode) {
                // When the timer runs out, picks a new move: values above 960 stand still for 25
                // to 75 ticks, values above 495 go left and the rest go right.
                demoTimer--;
                if (demoTimer<=0) { //pick a new direction for the demo player
                    int n=MathUtils.randomInt(0,1000);
                    if (n>960) {
                        demoDirection=2;
                        demoTimer=MathUtils.randomInt(0,50)+25;
                    } else if (n>495) {
                        demoDirection=1;
                        // The time limit keeps the move within the clamp; at playerX 200 and speed
                        // 4, the left move lasts at most (200-22)/4=44 ticks.
                        demoTimer=MathUtils.randomInt(0,(playerX-22)/playerSpeed);
                    } else {
                        demoDirection=0;
                        demoTimer=MathUtils.randomInt(0,(554-playerX)/playerSpeed);
                    }
                }
                switch (demoDirection) {
                    case 0:
                        aiLeft=0;
                        aiRight=1;
                        break;
                    case 1:
                        aiLeft=1;
                        aiRight=0;
                        break;
                    default:
                        aiLeft=0;
                        aiRight=0;
                        break;
                }
            }
            if (leftPressed || aiLeft!=0) {
                playerX-=playerSpeed;
            }
            if (rightPressed || aiRight!=0) {
                playerX+=playerSpeed;
            }
            // Keeps the 44-pixel ship fully on the 576-pixel screen.
            playerX=MathUtils.clampInt(playerX,22,554);
            // A real player fires once per space press; the demo fires on about one tick in five.
            if ((firePressed && fireReady) || (demoMode && MathUtils.randomInt(0,1000)>800)) {
                for (int i=0; i<bulletSlots; i++) {
                    if (playerBulletX[i]==noValue) { //free slot found
                        playerBulletX[i]=playerX;
                        playerBulletY[i]=playerY-24;
                        console.createSprite("pbullet"+i,playerBulletX[i],playerBulletY[i],"playerbullet.gif",unusedFlag);
                        console.showNamed("pbullet"+i);
                        console.animate("player","player.gif","1,2,0",unusedFlag);
                        console.playSound("fire.au");
                        // Tests the new bullet at its starting point, so a target touching the
                        // muzzle is hit at once.
                        checkPlayerShotHit(i);
                        fireReady=false;
                        break;
                    }
                }
            }
            console.moveSprite("player",playerX,playerY);
        }
    }

    /**
     * While exploding, waits for the animation to finish and then frees the mothership. While
     * idle, may launch a new one from a random side. While flying, moves it 4 pixels per tick
     * until it leaves the range -24 to 600.
     */
    private void updateMothership() {
        if (motherExploding) {
            if (console.isSpriteDone("mother")) {
                motherSpeed=0;
                motherExploding=false;
                console.removeNamed("mother");
            }
            return;
        }
        if (motherSpeed==0) {
            // No mothership is launched while the only alien left is swooping.
            if (!(aliveAliens==1 && swooping)) {
                int i=MathUtils.randomInt(0,1000);
                if (i>mothershipChance) {
                    // The parity of the same random value picks the side: odd values enter from
                    // the right moving left, even values from the left moving right.
                    if ((i&1)==1) {
                        motherX=600;
                        motherSpeed=-MOTHER_SPEED;
                    } else {
                        motherX=-24;
                        motherSpeed=MOTHER_SPEED;
                    }
                    console.createSprite("mother",motherX,MOTHER_Y,"mothership.gif",unusedFlag);
                    console.showNamed("lmask");
                    console.showNamed("rmask");
                    console.loopSound("mother_wobble.au",true);
                    motherWobbling=true;
                }
            }
        } else {
            motherX+=motherSpeed;
            // The range is 24 pixels beyond each screen edge, half the ship's width, so it enters
            // and leaves fully off screen.
            if (motherX>=-24 && motherX<=600) {
                console.moveSprite("mother",motherX,MOTHER_Y);
            } else {
                motherSpeed=0;
                console.removeNamed("mother");
                console.stopSound("mother_wobble.au");
                motherWobbling=false;
            }
        }
    }

    /**
     * Awards the points for pointValues[alienNum], except in a demo, and floats the matching score
     * frame upward from x,y.
     */
    private void showScorePopup(int alienNum,int x,int y) {
        if (!demoMode) {
            addScore(pointValues[alienNum]);
        }

        // path of the floating score: blank frame stepping upwards
        String keyList="";
        int i=0;
        // Builds a path rising 2 pixels per step, for at most 16 steps (30 pixels), stopping at
        // the top edge. At y 64 all 16 steps fit; at y 10 only six fit, for rows 10 down to 0.
        while (i<32 && y-i>=0) {
            keyList+="null,"+x+","+(y-i)+",";
            i+=2;
        }

        // The path is empty only when y is negative, so no popup is shown then.
        if (keyList.length()>0) {
            int spriteId=console.createSprite("fscore",x,y,"fscores.gif"+alienNum,unusedFlag);
            console.animateSpritePath(spriteId,"fscores.gif"+alienNum,keyList,unusedFlag);
            console.showSprite(spriteId);
            console.releaseSpriteAfter(spriteId,99999);
        }
    }

    /**
     * Draws s into the named buffer using font.gif frames, with col and y counted in 16-pixel
     * cells; for example, column 10 and row 8 start at pixel 160,128.
     */
    private void drawText(String buffer,String s,int col,int y) {
        int i;
        int j;
        col*=FONT_SIZE;
        y*=FONT_SIZE;
        for (i=0; i<s.length(); i++) {
            // Unknown characters, such as spaces, draw nothing but still take up a cell.
            j=fontChars.indexOf(s.substring(i,i+1));
            if (j!=-1) {
                console.drawImage(buffer,"font.gif"+j,col,y);
            }
             col+=FONT_SIZE;
        }
    }

    /**
     * Clears the canvas and draws the title or wave background; withBases also restores all four
     * bases undamaged.
     */
    private void showScreen(boolean titleScreen, boolean withBases) {
        console.clearCanvas();
        drawBackground(titleScreen);
        if (withBases) {
            rebuildBases();
        }

    }



    private void drawBackground(boolean titleScreen) {

        // Wave backgrounds cycle through three images by waveNumber modulo 3; for example, wave 4
        // uses bg1.jpg.
        backgroundImage = titleScreen ? "main.jpg" : "bg" + ( waveNumber % 3 ) + ".jpg";
        console.drawImage("canvas",backgroundImage,0,0);
    }

    /**
     * Runs one phase per tick and returns after it: the timed spawn, then the drop after an edge.
     * Otherwise it moves the swooping alien and, every alienMoveInterval ticks, steps the rest of
     * the formation and checks the edges.
     */
    private void updateAliens() {
        if (spawningAliens) {
            // After the 2 s delay, up to five aliens appear per tick, so the 24 aliens arrive over
            // five ticks (5, 5, 5, 5 and 4).
            if (console.now()>spawnStartTime+2000L) {
                int i=5;
                spawnReady=false;
                while (i>0 && spawnRow!=ALIEN_ROWS) {
                    alienX[spawnRow][spawnCol]=ALIEN_START_X+(spawnCol*ALIEN_SPACING_X);
                    alienY[spawnRow][spawnCol]=alienStartY-(ALIEN_SPACING_Y*spawnRow);
                    // The sprite id is stored as the alive marker, and the image 6-3r picks each
                    // row's first frame (6, 3 or 0).
                    alienAlive[spawnRow][spawnCol]=console.createSprite("alien"+spawnRow+"_"+spawnCol,alienX[spawnRow][spawnCol],alienY[spawnRow][spawnCol],"aliens.gif"+(6-(spawnRow*3)),unusedFlag);
                    aliveAliens++;
                    i--;
                    spawnCol--;
                    if (spawnCol<0) {
                        spawnCol=7;
                        spawnRow++;
                    }
                }
                if (spawnRow==ALIEN_ROWS) { //is complete
                    spawningAliens=false;
                }
            }
            return;
        }
        // Nothing moves while the player is dead or the wave is cleared.
        if (aliveAliens==0 || playerDead) {
            return;
        }
        // Lowers up to five living, non-swooping aliens by 16 pixels per tick, scanning from the
        // edge the formation just hit. Dead or swooping cells are passed over without counting.
        if (sweepingAliens) {
            for (int i=5; sweepingAliens && i>0 && sweepRow!=ALIEN_ROWS; ) {
                boolean nextRow=false;
                if (alienAlive[sweepRow][sweepCol]!=noValue && !isSwooping(sweepRow,sweepCol)) {
                    // An alien stops dropping once it reaches the player's row.
                    if (alienY[sweepRow][sweepCol]<PLAYER_Y) {
                        alienY[sweepRow][sweepCol]+=16;
                    }
                    console.placeSprite(alienAlive[sweepRow][sweepCol],alienX[sweepRow][sweepCol],alienY[sweepRow][sweepCol]);

                    if (alienReachedPlayer(sweepRow,sweepCol)) {
                        return;
                    }

                    // An alien that reaches the player's row removes all remaining lives, which
                    // ends the game.
                    if (alienY[sweepRow][sweepCol]>=PLAYER_Y) {
                        killPlayer(lives);
                        return;
                    }

                    i--;
                }
                // Advances the cursor in the scan direction; wrapping past either end moves it up
                // a row, and finishing row 2 ends the drop.
                if (sweepDir>0) { //right
                    sweepCol++;
                    if (sweepCol==ALIEN_COLUMNS) {
                        nextRow=true;
                        sweepCol=0;
                    }
                } else {
                    sweepCol--;
                    if (sweepCol==-1) {
                        nextRow=true;
                        sweepCol=7;
                    }
                }
                if (nextRow) {
                    sweepRow++;
                    if (sweepRow==ALIEN_ROWS) { //then the sweepings finished
                        sweepingAliens=false;
                    }
                }
            }
            return;
        }
        // A new swoop starts only when none is active and the random value beats swoopChance.
        if (!swooping && MathUtils.randomInt(0,10000)>swoopChance) {
            // Picks random cells until one is alive; the check above that aliveAliens is not zero
            // guarantees the loop finds one.
            for (int spriteId=noValue; spriteId==noValue; spriteId=alienAlive[swoopAlienRow][swoopAlienCol]) {
                swoopAlienRow=MathUtils.randomInt(0,2);
                swoopAlienCol=MathUtils.randomInt(0,7);
            }
            swooping=true;
            pickSwoopTarget();
        }

        if (swooping) {
            // Each tick adds the next step of the current path to the alien's position.
            Point p=swoopPaths[swoopPathIndex].nextPoint();
            // When a path runs out, pickSwoopTarget chooses another path from the current
            // position, so a swoop continues until the alien is shot or reaches the player.
            if (p==null) {
                pickSwoopTarget();
                p=swoopPaths[swoopPathIndex].nextPoint();
            }

            alienX[swoopAlienRow][swoopAlienCol]+=p.x;
            alienY[swoopAlienRow][swoopAlienCol]+=p.y;

            console.placeSprite(alienAlive[swoopAlienRow][swoopAlienCol],alienX[swoopAlienRow][swoopAlienCol],alienY[swoopAlienRow][swoopAlienCol]);
            console.releaseSprite(alienAlive[swoopAlienRow][swoopAlienCol]);
            // Chooses the frame from the horizontal direction of this step.
            animateAlien(p.x);

            // Contact with the player kills both, and the swoop ends.
            if (alienReachedPlayer(swoopAlienRow,swoopAlienCol)) {
                clearSwoop();
                return;
            }
        }

        // The formation steps once every alienMoveInterval ticks; at 25 that is one step every
        // 25th tick.
        moveCounter=(moveCounter+1) % alienMoveInterval;
        if (moveCounter==0) {
            animFrame=(animFrame+1) % ANIM_FRAMES;
            for (int cy=0; cy<ALIEN_ROWS; cy++) {
                for (int cx=0; cx<ALIEN_COLUMNS; cx++) {
                    if (alienAlive[cy][cx]!=noValue && !isSwooping(cy,cx)) {
                        // Every row shows the same animFrame position, so the whole formation
                        // animates together.
                        console.setFrame(alienAlive[cy][cx],alienFrames[cy*ANIM_FRAMES+animFrame]);
                        alienX[cy][cx]+=alienStep;
                        console.placeSprite(alienAlive[cy][cx],alienX[cy][cx],alienY[cy][cx]);

                        if (alienReachedPlayer(cy,cx)) {
                            return;
                        }
                    }
                }
            }
            // With one alien left, the beat stops and the edge check is skipped for this step.
            if (aliveAliens==1) {
                stopBeatSound();
                return;
            }
            // Chooses the beat from the interval: 25 gives 3-3=0, 10 gives 3-2=1, 7 gives 2 and 3
            // or less gives 3, so the beat gets faster as the aliens do.
            int soundIndex=3-MathUtils.clampInt(alienMoveInterval/4,0,3);
            if (beatSoundIndex!=soundIndex) {
                stopBeatSound();
                beatSoundIndex=soundIndex;
            	console.loopSound("dum_"+beatSoundIndex+".au",true);
            }

            alienAnimCounter=(alienAnimCounter+1) % ANIM_FRAMES;

            //find bounds of aliens
            int leftRow=0;
            // Finds the leftmost and rightmost columns among the living aliens still in formation;
            // swooping aliens are ignored so that they do not set off the turn.
            int rightRow=0;
            int leftCol=ALIEN_COLUMNS;
            int rightCol=noValue;
            for (int cy=0; cy<ALIEN_ROWS; cy++) {
                for (int cx=0; cx<ALIEN_COLUMNS; cx++) {
                    if (alienAlive[cy][cx]!=noValue && !isSwooping(cy,cx)) {
                        if (cx>rightCol) {
                            rightRow=cy;
                            rightCol=cx;
                        }
                        if (cx<leftCol) {
                            leftRow=cy;
                            leftCol=cx;
                        }
                    }
                }
            }

            boolean atEdge=false;
            // Only the edge the formation is heading toward is tested; 557 and 19 keep a 38-pixel
            // alien inside the 576-pixel screen.
            if (alienStep>0) {
                if (alienX[rightRow][rightCol]>=557) {
                    atEdge=true;
                }
            } else {
                if (alienX[leftRow][leftCol]<=19) {
                    atEdge=true;
                }
            }
            // Reverses the step and starts the drop from the end nearest the edge just reached, on
            // row 0.
            if (atEdge) {
                if (alienStep>0) {
                    sweepCol=7;
                    sweepDir=-1;
                } else {
                    sweepCol=0;
                    sweepDir=1;
                }
                sweepRow=0;
                alienStep*=-1;
                sweepingAliens=true;
            }

        }
    }

    /**
     * Starts the explosion, silences the beat and removes n lives; updateGame later decides
     * between respawn and game over.
     */
    private void killPlayer(int n) {
        // Ignores further hits while the player is already dead, so several hits in one tick cost
        // a single life.
        if (playerDead) {
            return;
        }
        deathTime=console.now();
        playerDead=true;
        console.animate("player","playerblownup.gif","0,1,2,3,4,5,6,7,8",unusedFlag);
        console.playSound("player_die.au");
        stopBeatSound();

        // alienReachedPlayer and the bullets pass 1; a landing formation passes every remaining
        // life.
        addLives(-n);
        // The game-over sprite appears when no lives remain, and after any death in a demo.
        if (lives==0 || demoMode) {
            console.createSprite("gameover",288,192,"gameover.gif",unusedFlag);
            console.showNamed("gameover");
        }
    }

    /**
     * Marks every cell dead, starts the timed spawn and sets the wave's difficulty from
     * waveNumber.
     */
    private void resetAliens() {
        for (int cy=0; cy<ALIEN_ROWS; cy++) {
            for (int cx=0; cx<ALIEN_COLUMNS; cx++) {
                alienAlive[cy][cx]=noValue;
            }
        }
        spawningAliens=true;
        spawnRow=0;
        spawnCol=7;
        spawnStartTime=console.now();
        alienAnimCounter=0;
        // The start row moves 16 pixels lower every five waves: wave 10 gives 248, and wave 15
        // onward gives the limit of 264.
        alienStartY=ALIEN_START_Y+((waveNumber/5)*16);
        beatSoundIndex=noValue;

        if (alienStartY>ALIEN_MAX_START_Y) {
            alienStartY=ALIEN_MAX_START_Y;
        }

        // Each wave raises the swoop and fire rates and speeds up the formation: wave 5 gives
        // swoop 9890, shots 9940 and interval 20, and the interval reaches its floor of 10 at wave
        // 15.
        swoopChance=9990-(waveNumber*20);
        alienShotChance=9990-(waveNumber*10);
        alienMoveInterval=25-waveNumber;

        if (swoopChance<MIN_CHANCE) {
            swoopChance=MIN_CHANCE;
        }

        if (alienShotChance<MIN_CHANCE) {
            alienShotChance=MIN_CHANCE;
        }

        if (alienMoveInterval<MIN_MOVE_INTERVAL) {
            alienMoveInterval=MIN_MOVE_INTERVAL;
        }

    }

    /**
     * Pads each name with dots to 12 characters and writes it, a five-dot gap and the formatted
     * score into rows 2 to 11 of the hi-score screen. It also sets hiScore to the best entry.
     */
    private void refreshHiScoreTable() {
        String padding="...............";
        hiScore=hiScores[0];
        for (int i=0; i<10; i++) {
            int len=hiNames[i].length();
            // For example, NOVA becomes NOVA followed by eight dots.
            if (len<MAX_NAME_LENGTH) {
                hiNames[i]=hiNames[i]+padding.substring(0,MAX_NAME_LENGTH-len);
            }
            hiScoreLines[i+2]=hiNames[i]+"....."+console.formatName(hiScores[i],5,".");
        }
    }

    /**
     * Types the 16 lines one character per tick of about 100 ms, centred on a 36-column grid
     * starting at text row 8. After the last line it waits 3 s, or stops at once when abort is
     * set; without abort, a key or fire ends it early.
     */
    private void showTextScroll(String[] text,boolean abort) {
        long overFlowTime=0L;
        int line=0;
        int x=0;
        long start;
        console.loopSound("text_type.au",true);

        textSkipped=false;
        while (!textSkipped) {

            start=console.now();
            if (line<16) {

                if (x>=text[line].length()) {
                    x=0;
                    line++;
                    if (line>=16) {
                        overFlowTime=console.now();
                    }
                }

                if (line<16) {
                    // Redraws the growing prefix at a column centred on the full line; SPACE BAR
                    // TO FIRE, with 17 characters, starts at column 18-8=10.
                    drawText("canvas",text[line].substring(0,x+1),18-(text[line].length()/2),line+8);
                    x++;
                }

            } else {
                console.stopSound("text_type.au");
                if (console.now()>overFlowTime+3000L) {
                    break;
                }
                if (abort) {
                    break;
                }
            }
            console.tick();
            // Sleeps for what is left of the 100 ms since this pass began, so typing speed does
            // not depend on drawing time.
            console.sleep(start+100L-console.now());

            // A key or fire ends the scroll early and sets textSkipped, which the attract state
            // uses to start a real game rather than the demo.
            if ((console.anyKeyDown || firePressed) && !abort) {
                textSkipped=true;
            }
        }
        console.stopSound("text_type.au");
    }

    /**
     * Restores the starting weapons; updateGame calls it on respawn, so pickups are lost on death.
     */
    private void resetWeapons() {
        playerSpeed=PLAYER_SPEED;
        bulletSlots=1;
        bulletSteps=SHOT_SPEED;
    }

    /**
     * Loads the undamaged base pixels and creates a canvas for each base.
     */
    private void loadBarricades() {
        barricadeCells=console.loadPixels("barricade.gif");
        loadBaseSprites();
    }

    private void loadBaseSprites() {
        String bname;
        for (int i=0; i<BASE_COUNT; i++) {
            bname="base"+i;
            console.createCanvas(bname,BASE_W,BASE_H);
        }
    }

    /**
     * Replaces every base sprite with an undamaged copy, resetting both its image and its
     * collision cells in baseCells.
     */
    private void rebuildBases() {
        String bname;
        for (int i=0; i<BASE_COUNT; i++) {
            bname="base"+i;
            console.removeNamed(bname);
            console.createBitmap(bname,barricadeCells,BASE_W,BASE_H);
            // Collisions read baseCells, so they must match the bitmap just drawn.
            System.arraycopy(barricadeCells,0,baseCells[i],0,BASE_CELLS);
            console.createSprite(bname,BASE_X+(i*BASE_SPACING),BASE_Y,bname,unusedFlag);
        }
    }

    /**
     * Called when the pickup is gone: raises the difficulty through resetAliens and switches the
     * background.
     */
    private void nextWave() {
        waveNumber++;
        resetAliens();
        drawBackground(false); //new wave background
    }

    /**
     * Kills both the player and the alien when an alien's centre lies within the player's box;
     * true tells the caller to stop moving aliens this tick.
     */
    private boolean alienReachedPlayer(int cy, int cx) {
        int x=alienX[cy][cx];
        int y=alienY[cy][cx];
        if ((x>(playerX-PLAYER_HIT_W)) && x<(playerX+PLAYER_HIT_W) && (y>(playerY-PLAYER_HIT_H)) && y<(playerY+PLAYER_HIT_H)) {
            killPlayer(1);
            killAlien(cy,cx);
            return true;
        }
        return false;
    }

    /**
     * Marks no alien as swooping; isSwooping and the step loop then treat every alien as part of
     * the formation.
     */
    private void clearSwoop() {
        swooping=false;
        swoopAlienRow=noValue;
        swoopAlienCol=noValue;
    }

    private boolean isSwooping(int cy, int cx) {
        return swooping && swoopAlienRow==cy && swoopAlienCol==cx;
    }

    /**
     * Tries random paths until one can be placed at the swooping alien's current position, then
     * plays the swoop sound.
     */
    private void pickSwoopTarget() {
        boolean placable=false;
        int x=alienX[swoopAlienRow][swoopAlienCol];
        int y=alienY[swoopAlienRow][swoopAlienCol];

        while (!placable) {
            swoopPathIndex=MathUtils.randomInt(0,7);
            if (swoopPaths[swoopPathIndex].tryPlace(x,y)) {
                placable=true;
            }
        }
        console.playSound("swoop.au");
    }




    /**
     * Sets the swooping alien's frame from the direction of this step, using the first, middle or
     * last frame of its row.
     */
    private void animateAlien( int dx) {
        int animOffset=1;
        // Row 1 uses the opposite frame for each direction from rows 0 and 2; a purely vertical
        // step keeps the middle frame.
        if (swoopAlienRow==1) {
            if (dx<0) {
                animOffset=2;
            }
            if (dx>0) {
                animOffset=0;
            }
        } else {
            if (dx<0) {
                animOffset=0;
            }
            if (dx>0) {
                animOffset=2;
            }
        }
        // Frame index is row*4+offset, within the row's four entries in alienFrames.
        console.setFrame(alienAlive[swoopAlienRow][swoopAlienCol],alienFrames[swoopAlienRow*ANIM_FRAMES+animOffset]);
    }
    
    /**
     * Removes the alien, shows its explosion and score, updates speed and difficulty, and drops a
     * pickup when the wave is cleared.
     */
    private void killAlien( int cy,  int cx) {


        alienAlive[cy][cx]=noValue;
        console.removeNamed("alien"+cy+"_"+cx);
        int spriteId=console.createSprite("boom",alienX[cy][cx],alienY[cy][cx],"alienblownup.gif0",unusedFlag);
        console.animateSprite(spriteId,"alienblownup.gif","0,1,2,3,4,5,6,7",unusedFlag,unusedFlag);
        console.showSprite(spriteId);
        console.releaseSprite(spriteId);
        showScorePopup(alienPoints[cy][cx],alienX[cy][cx],alienY[cy][cx]);
        console.playSound("alien_die.au");
        aliveAliens--;
        // speedUpFlags is indexed by the new alive count (0 to 23), so the formation speeds up
        // only at the counts flagged 1; the interval is kept above 1 to keep the modulo in
        // updateAliens valid.
        if (speedUpFlags[aliveAliens]!=0 && alienMoveInterval>1) {
            // Applied before the zero-alien check, so the kill that clears a wave can still speed
            // up the formation.
            alienMoveInterval--;
        }

        // Each kill makes alien fire and swoops more likely within the current wave: killing all
        // 24 lowers the swoop threshold by 1200.
        alienShotChance-=10;
        if (alienShotChance<MIN_CHANCE) {
            alienShotChance=MIN_CHANCE;
        }

        swoopChance-=50;
        if (swoopChance<MIN_CHANCE) {
            swoopChance=MIN_CHANCE;
        }

        // Clearing the wave stops the beat and drops a pickup whose collection or loss starts the
        // next wave.
        if (aliveAliens==0) {
        	stopBeatSound();
        	console.playSound("wave_complete.au");
            boolean kindChosen=false;
            // Retries until it finds a kind that still has an effect; kind 4 is always allowed, so
            // the loop ends.
            while (!kindChosen) {
                pickupKind=MathUtils.randomInt(0,4);
                if ((pickupKind==0 && playerSpeed<10) || (pickupKind==1 && bulletSlots<MAX_SHOTS) || (pickupKind==2 && bulletSteps<18) || (pickupKind==3 && lives<99) || (pickupKind==4)) {
                    kindChosen=true;
                }
            }
            // Drops from a random x kept 19 pixels inside each edge, starting 19 pixels above the
            // screen.
            pickupX=MathUtils.randomInt(19,557);
            pickupY=-19;
            console.createSprite("pickup",pickupX,pickupY,"pickups.gif0",unusedFlag);
            // Each kind has two frames, 2k and 2k+1, animated in turn.
            console.animate("pickup","pickups.gif",""+(pickupKind*2)+","+(pickupKind*2+1),true);
            console.setScale("pickup",0.25f);
            console.showNamed("pickup");
        }
    }

    /**
     * Stops the current beat loop, if any, and records that none is playing so the next formation
     * step restarts one.
     */
    private void stopBeatSound() {
        if (beatSoundIndex>=0) {
            console.stopSound("dum_" + beatSoundIndex + ".au");
        }
        beatSoundIndex=noValue;
	}

    /**
     * Silences both loops for the pause; beatSoundIndex and motherWobbling stay set so
     * resumeSounds can restart them.
     */
    private void pauseSounds() {
        console.stopSound("mother_wobble.au");
        console.stopSound("dum_" + beatSoundIndex+".au");
    }

    /**
     * Restarts only the loops that were playing when the game was paused.
     */
    private void resumeSounds() {
        if (beatSoundIndex>-1) {
   		    console.loopSound("dum_"+beatSoundIndex+".au",true);
        }

        if (motherWobbling) {
            console.loopSound("mother_wobble.au",true);
        }
    }

    /**
     * Reads the DEVMODE, CHEATMODE and WEBSERVE flags, configures the console, and fixes where
     * high scores are stored. In dev mode it logs every setting.
     */
    private void loadSettings() {
        devMode=console.getFlag("DEVMODE","1");
        console.setDevMode(devMode);
        console.setShowHud(false);
        console.setSmoothing(false);
        cheatMode=console.getFlag("CHEATMODE","1");
        webServe=console.getFlag("WEBSERVE","1");

        // A null server is passed on to saveScores as it is.
        hiServer=null;
        hiPerlPath="/cgi-bin/jeghitable.pl";
        hiRolloverPerlPath="/cgi-bin/jeghitablerollover.pl";
        hiDataPath="../htdocs/playsite/prilevo/";
        hiDataFileStub="prilevo";
        legalDocumentBases="192.168.0.163,e:/source/,arcade.example,playsite.example";
        if (devMode) {
            console.log("DEVMODE="+devMode);
            console.log("WEBSERVE="+webServe);
            console.log("CHEATMODE="+cheatMode);
            console.log("SERVER="+hiServer);
            console.log("HI_PERL_PATH="+hiPerlPath);
            console.log("HI_ROLLOVER_PERL_PATH="+hiRolloverPerlPath);
            console.log("HI_DATA_PATH="+hiDataPath);
            console.log("HI_DATA_FILESTUB="+hiDataFileStub);
            console.log("LEGAL_DOCUMENT_BASES="+legalDocumentBases);
        }
    }



    /**
     * One game tick: updates the aliens, mothership, alien bullets, player and pickup in that
     * order, then checks whether the demo has ended and handles a death once its delay has passed.
     */
    private void updateGame() {
        updateAliens();
        updateMothership();
        updateAlienBullets();
        updatePlayer();
        updatePickup();
        // A demo ends after 30 s or on any key or fire and returns to the attract screens.
        if (demoMode && (console.now()>startTime+30000L || firePressed || console.anyKeyDown)) {
            gameState=STATE_ATTRACT;
            console.setSpritesVisible(false);
            console.stopSound("mother_wobble.au");
            motherWobbling=false;
            stopBeatSound();
            return;
        }
        // The death is handled only after the explosion has finished and 3 s have passed since it.
        if (playerDead && console.isSpriteDone("player") && console.now()>deathTime+DEATH_DELAY) {
            // A real game with lives left respawns the player with starting weapons, leaving the
            // aliens as they are.
            if (lives!=0 && !demoMode) {
                console.setSpriteImage("player","player.gif0");
                resetWeapons();
                playerDead=false;
            } else {
                lives=0;
                gameState=STATE_ATTRACT;
                console.setSpritesVisible(false);
                console.stopSound("mother_wobble.au");
                motherWobbling=false;
                stopBeatSound();

                // Reloads the stored table so the qualification test uses the latest saved scores.
                loadHiScoreTable();

                // Shows the congratulations text, then waits in this loop, redrawing the name each
                // tick, until keyDown on the AWT thread clears enteringName.
                if (!demoMode && hiScoreTable.qualifies(score)) {
                    console.setSpritesVisible(false);
                    showScreen(true, false);
                    showTextScroll(congratsLines,true);
                    console.createCanvas("playername",192,16);
                    console.createSprite("playername",288,248, "playername", unusedFlag);
                    enteringName=true;
                    while (enteringName) {
                        String paddedName=playerName+"............";
                        console.fillRect("playername",Color.black,0,0,192,16);
                        drawText("playername",paddedName.substring(0,MAX_NAME_LENGTH),0,0);
                        console.tick();
                    }
                    int i;
                    // Finds the insertion slot by moving up while the score beats the entry above.
                    // Against 10000 down to 1000, a score of 4500 stops at slot 6, under the 5000,
                    // and an equal score goes below the existing entry.
                    for (i=10; i>0 && score>hiScores[i-1]; i--) {
                    }
                    // Shifts the lower entries down one place, dropping the tenth.
                    for (int j=9; j>i; j--) {
                        hiNames[j]=hiNames[j-1];
                        hiScores[j]=hiScores[j-1];
                    }
                    hiNames[i]=playerName;
                    hiScores[i]=score;
                    refreshHiScoreTable();
                    // The score is saved only when the fromcd flag is not set.
                    if (!console.getFlag("fromcd","1")) {
                        saveHiScore();
                    }

                    console.releaseNamed("playername");
                }
            }
        }
    }

    /**
     * Shows the six HUD texts for the whole game and fills the values from the current score,
     * lives and hi-score.
     */
    private void updateHud() {
        console.showText("scoreT",scoreLabel,100000);
        console.showText("hiscoreT",hiScoreLabel,100000);
        console.showText("livesT",livesLabel,100000);
        console.showText("scoreT",scoreText,100000);
        console.showText("hiscoreT",hiScoreText,100000);
        console.showText("lives",livesText,100000);
        refreshScoreDisplay();
        refreshLivesDisplay();
        refreshHiScoreDisplay();
    }

    /**
     * Adds points, awards at most one extra life per call, and raises hiScore if it is passed.
     */
    private void addScore(int points) {
        score+=points;

        // The score must exceed the threshold: with nextLifeScore at 1000, reaching 1010 gives a
        // life and moves the threshold to 2000.
        if (score>nextLifeScore) {
            addLives(1);
            nextLifeScore+=LIFE_STEP;
            console.playSound("elife.au");
        }

        refreshScoreDisplay();
        // The displayed hi-score rises during play as soon as the score passes it.
        if (score>hiScore) {
            hiScore=score;
            refreshHiScoreDisplay();
        }
    }

    /**
     * Applies both gains and losses and refreshes the lives display; killPlayer passes negative
     * values.
     */
    private void addLives( int lifeChange) {
        lives+=lifeChange;
        refreshLivesDisplay();
    }

    
    /**
     * Each refresh sets the text and places it again at its HUD position.
     */
    private void refreshScoreDisplay() {
        scoreText.setUpperText(""+score);
        scoreText.place(scoreX, valueY);
    }

    private void refreshLivesDisplay() {
        livesText.setUpperText(""+lives);
        livesText.place(livesX, valueY);

    }

    private void refreshHiScoreDisplay() {
        hiScoreText.setUpperText(""+hiScore);
        hiScoreText.place(hiScoreX, valueY);
    }

    /**
     * Creates the high score table, seeded with default scores.
     */
    private void createHiScoreTable() {
        // Ten seed entries, each a score and a name separated by |, from 10000 down to 1000.
        String defaultScores="10000|AAA|9000|BBB|8000|CCC|7000|DDD|6000|EEE|5000|FFF|4000|GGG|3000|HHH|2000|III|1000|JJJ";
        // Created before loadHiScoreTable runs, which reads from it.
        hiScoreTable=console.createScoreTable(10,true,16,defaultScores);
        hiScoreTable.setAnchor(screenWidth/2,screenHeight/2);
     }


      /**
       * Adds the player's score to the table and saves it.
   */
    private int saveHiScore() {
        // Adds this game's score under playerName and sends the table to the configured server and
        // data file; the value addScore returns is passed on to saveScores and returned.
        int s;
        String localFile=hiDataFileStub+".hi";
        s=hiScoreTable.addScore(score,playerName);
        if (devMode) {
            console.log("Saving hiscores to : "+localFile);
            console.log("SERVER = "+hiServer);
            console.log("HI_PERL_PATH = "+hiPerlPath);
            console.log("HI_DATA_PATH + fileName = "+hiDataPath+localFile);
        }
        hiScoreTable.saveScores(s,hiServer,hiPerlPath,hiDataPath+localFile);
        return s;
    }

    /**
     * Loads in the highscores stored locally, and refreshes the display values.
     *
     * @return boolean Returns true if the hiscores were loaded.
     */
    private boolean loadHiScoreTable() {
        // Whether or not the load succeeds, the ten entries are copied from the table, so a failed
        // load leaves whatever the table already holds.
        String localFile=hiDataFileStub+".hi";
        boolean success=hiScoreTable.loadScores(localFile);
        // A failed load is always logged; a successful one only in dev mode.
        if (devMode||!success) {
            console.log("Load     : "+localFile+" = "+success);
        }

        for (int i=0; i<10; i++) {
            hiScores[i]=hiScoreTable.getScore(i);
            hiNames[i]=hiScoreTable.getName(i);
        }
        refreshHiScoreTable();
        hiScore=hiScoreTable.getScore(0);
        return success;
    }




    /**
     * Sets each glyph's y to baseY plus up to 8 pixels of sine offset, with the phase advancing 10
     * degrees per glyph so the text forms a wave. When moveAngle is set, the whole wave moves on
     * 10 degrees per call, repeating every 36 calls.
     */
    private void animateWave(GlyphText text, int baseY,boolean moveAngle) {
        for (int i=0; i<text.glyphCount; i++) {
            text.yPositions[i] = baseY + (int)(8.0F * MathUtils.sinDegrees(waveAngle+180+(i*10)));
        }
        if (moveAngle) {
            waveAngle=(waveAngle+10) % 360;
        }
    }

}
