import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class SortemCanvas extends GameCanvas implements Runnable, PlayerListener {
    private Sortem midlet;

    private Image backgroundImage = null;

    private Image spriteSheet = null;
    private Image ukkoImage = null;
    private Image backBuffer = null;
    private Image temperImage = null;
    private Image titleImage = null;
    private int screenWidth;
    private int screenHeight;

    // Scrolling text:
    private StringBuffer tickerText = new StringBuffer();
    private int tickerX = 0;
    private int tickerIndex = 0;
    private char[] tickerChars;
    private int tickerVisibleChars;

    private Image fontImage = null;

    // Fontglyphs:
    private static StringBuffer glyphA = new StringBuffer().
                                           append('\u0000').append('\u0001');
    private static StringBuffer glyphB = new StringBuffer().
                                           append('\u0002').append('\u0003');
    private static StringBuffer glyphC = new StringBuffer().
                                           append('\u0004').append('\u0005');
    private static StringBuffer glyphD = new StringBuffer().
                                           append('\u0006').append('\u0007');
    private static StringBuffer glyphE = new StringBuffer().
                                           append('\u0008').append('\u0009');
    private static StringBuffer glyphF = new StringBuffer().
                                           append('\n').append('\u000B');

    private static StringBuffer glyphG = new StringBuffer().
                                           append('\f').append('\r');
    
    private static StringBuffer makerGlyphs = new StringBuffer().
                                           append('\u000E').append('\u000F').
                                           append('\u0010').append('\u0011').
                                           append('\u0012').append('\u0013').
                                           append('\u0014').append('\u0015').
                                           append('\u0016').append('\u0017').
                                           append('\u0018').append('\u0019').
                                           append('\u001A').append('\u001B').
                                           append('\u001C').append('\u001D').
                                           append('\u001E');

    private int lineHeight;
    private int charWidth;

    private Graphics backBufferGraphics;
    private Graphics screenGraphics;    
    private int progress;

    // Layout information:
    private int scoreBarX;
    private int scoreY;
    private int highScoreX;
    private int highScoreY;
    private int messageX;
    private int messageY;

    private Random random;

    // Sequencing:
    private long frameStartTime;
    private int sleepTime;

    // Score information:
    private int score;
    private int drawBall;
    private int tick;
    private int ballCount;
    private int ballSpeed;
    private int eventCount;
    private int tickMs;
    private int anger;
    private int correctCount;
    private int wrongCount;
    private StringBuffer message = new StringBuffer();

    private StringBuffer statMarker = new StringBuffer("getStat();");

    private boolean swapSides;
    private boolean paused = false;
    private boolean musicPlaying;
    
    private long startTime;
    private long lastAnimTime;
    private long pauseStart;

    private int textStartLine;
    private boolean textLaidOut;
    private boolean textFinished;
  
    public final void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM8 || getGameAction(keyCode) == DOWN) {
            switch (screenState) {
            case SCREEN_MENU:
                if (menuCursor < menuLastIndex) {
                    menuCursor++;
                }
                redrawFlags = REDRAW_HIGHSCORE;
                break;
            case SCREEN_PLAY:
                break;
            }
        }
        if (keyCode == KEY_NUM2 || getGameAction(keyCode) == UP) {
            switch (screenState) {
            case SCREEN_MENU:
                if (menuCursor > 0) {
                    menuCursor--;
                }
                redrawFlags = REDRAW_HIGHSCORE;
                break;
            case SCREEN_PLAY:
                break;
            }
        }
        if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            if (this.paused) {
                this.paused = !this.paused;
            } else {
                switch (screenState) {
                case SCREEN_MENU:
                    if (menuCursor == menuStartIndex) {
                        screenState = SCREEN_PLAY;
                    } else if (menuCursor == menuMusicIndex) {
                        musicOn = !musicOn;
                        if (musicOn) {
                            menuItems[menuMusicIndex] = new
                                StringBuffer().append("Music ( On)");
                        } else {
                            menuItems[menuMusicIndex] = new
                                StringBuffer().append("Music (Off)");
                        }
                        redrawFlags = REDRAW_HIGHSCORE;
                    } else if (menuCursor == menuSpeedIndex) {
                        redrawFlags = REDRAW_HIGHSCORE;
                        if (tick == TICK_SLOW) {
                            menuItems[menuSpeedIndex] = new
                                StringBuffer().append("Speed (Normal)");
                            tick = TICK_NORMAL;
                            eventTexts[2] = new StringBuffer("First a slow start");
                            eventTexts[3] = new StringBuffer("A baby can do this");
                            eventTexts[4] = new StringBuffer("It's SO easy");
                            eventTexts[7] = new StringBuffer("DON'T PANIC!!!");
                            eventTexts[10] = new StringBuffer("SURPRISE!!!");
                        } else if (tick == TICK_NORMAL) {
                            menuItems[menuSpeedIndex] = new
                                StringBuffer().append("Speed ( Fast )");
                            tick = TICK_FAST;
                            eventTexts[2] = new StringBuffer("First a fast start");
                            eventTexts[3] = new StringBuffer("THIS is fun");
                            eventTexts[4] = new StringBuffer("and impossible");
                            eventTexts[7] = new StringBuffer("PANIC NOW!!!");
                            eventTexts[10] = new StringBuffer("BOH!");
                        } else if (tick == TICK_FAST) {
                            menuItems[menuSpeedIndex] = new
                                StringBuffer().append("Speed ( Slow )");
                            tick = TICK_SLOW;
                            eventTexts[2] = new StringBuffer("First a slooow start");
                            eventTexts[3] = new StringBuffer("A baby can do this");
                            eventTexts[4] = new StringBuffer("It's TOO easy");
                            eventTexts[7] = new StringBuffer("Don't panic");
                            eventTexts[10] = new StringBuffer("Weeee");
                        }
                    } else if (menuCursor == menuAboutIndex) {
                        screenState = SCREEN_ABOUT;
                    } else if (menuCursor == menuInstructionsIndex) {
                        screenState = SCREEN_INSTRUCTIONS;
                        redrawFlags = REDRAW_HIGHSCORE;
                        textStartLine = 0;
                        textFinished = false;
                    } else if (menuCursor == menuQuitIndex) {
                        midlet.destroyApp(false);
                    }
                    break;
                case SCREEN_GAMEOVER:
                    if (System.currentTimeMillis() - frameStartTime > 2000) {
                        screenState = SCREEN_MENU;
                    }
                    break;
                case SCREEN_PLAY:
                    swapSides = !swapSides;
                    break;
                case SCREEN_ABOUT:
                    screenState = SCREEN_MENU;
                    break;
                case SCREEN_INSTRUCTIONS:
                    textLaidOut = false;
                    if (textFinished) {
                        screenState = SCREEN_MENU;    
                    }                    
                    break;
                }
            }
        }
        if (playerReady &&
            (keyCode == KEY_POUND || getGameAction(keyCode) == GAME_D)) {
            switch (screenState) {
            case SCREEN_MENU:
                musicOn = !musicOn;
                menuItems[menuMusicIndex] = new StringBuffer().append(musicOn ? "Music ( On)" : "Music (Off)");
                redrawFlags = REDRAW_HIGHSCORE;
                break;
            case SCREEN_PLAY:
                if (musicOn) {
                    try {          
                        musicPlayer.stop();
                        musicPlaying = false;
                        musicOn = false;
                    } catch (Exception e) {                                    
                    }            
                } else {
                    try {                
                        musicPlayer.start();
                        musicPlaying = true;
                        musicOn = true;
                    } catch (Exception e) {
                    }
                }
                break;
            }
        }
    }       

    public final void keyReleased(int keyCode) {               
    }
    
    public SortemCanvas(Sortem midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        screenGraphics = getGraphics();
    }

    private void setProgress(int percent) {
        progress = percent;
        render();
    }

    private Player musicPlayer;
    private boolean playerReady;
    private boolean musicOn;

    // Highscore database:
    private RecordStore recordStore;
    private int recordId;
    private int highScoreFast;
    private int highScoreNormal;
    private int highScoreSlow;            

    public final void run() {
        setProgress(10);
        this.playerReady = false;
        this.musicPlaying = false;
        this.musicOn = false;

        this.playerReady = true;
        this.musicOn = true;
        setProgress(20);

        // Attempt to open highscore record store:
        try {
            this.recordStore = RecordStore.openRecordStore("highscore", true);
        } catch (Exception e) {
        }

        // Initialise random number generator:
        random = new Random();
        random.setSeed(System.currentTimeMillis());

        // Generate random sequence of side types:
        coinFlips = new int[100];
        for (int i = 0; i < 100; i++) {
            coinFlips[i] = Math.abs(random.nextInt()) % 2; // 0=left, 1=right
        }
        randomPos = 0;

        // Characteristics of balls:
        ballX = new int[70];
        ballY = new int[70];
        ballSpeedBias = new int[70];
        ballExtra = new int[70];
        ballSide = new int[70];
        ballActive = new boolean[70];

        for (int i = 0; i < 70; i++) {
            ballX[i] = 384;
            ballY[i] = -128;
            ballSpeedBias[i] = 0;
            ballExtra[i] = 0;
            ballSide[i] = nextSide();
            ballActive[i] = false;
        }

        this.activeBall = 0;

        // Sequences for Ukko actions:
        actionSchedule = new int[SCHEDULED_ACTIONS * 2];
        actionDelays = new int[SCHEDULED_ACTIONS * 2];

        for (int i = 0; i < 9; i++) {
            actionSchedule[i << 1] = i + 1;
        }
        for (int i = 9; i < SCHEDULED_ACTIONS; i++) {
            actionSchedule[i << 1] = i - 8;
        }
        for (int i = 0; i < SCHEDULED_ACTIONS * 2; i++) {
            actionDelays[i] = 50 + Math.abs(random.nextInt()) % 150;            
        }

        // Ukko (the caveman):
        message = new StringBuffer("");
        sleepTime = 0;
        ukkoX = 30;
        ukkoY = 180;
        ukkoFrame = 0;
        animToggle = 0;
        lastAnimTime = 0;
        
        // Game progress status:
        eventTicks = new int[109];
        eventDelays = new int[109];
        eventTexts = new StringBuffer[109];
        this.eventCount = 0;
        addEvent(0, 400, new StringBuffer(""));
        addEvent(1, 400, new StringBuffer("Ok"));
        addEvent(2, 400, new StringBuffer("First a slow start"));
        addEvent(5, 300, new StringBuffer("A baby can do this"));
        addEvent(10, 200, new StringBuffer("It's SO easy"));
        addEvent(20, 100, new StringBuffer().append(glyphA));
        addEvent(60, 300, new StringBuffer("Ok, get ready"));
        addEvent(70, 50, new StringBuffer("DON'T PANIC!!!"));
        addEvent(99, 400, new StringBuffer().append(glyphB));
        addEvent(100, 400, statMarker);
        addEvent(105, 30, new StringBuffer("SURPRISE!!!"));
        addEvent(120, 200, new StringBuffer().append(glyphE));
        addEvent(125, 100, new StringBuffer("Keep going"));
        addEvent(169, 400, new StringBuffer().append(glyphG));
        addEvent(170, 400, statMarker);
        addEvent(174, 100, new StringBuffer("Oh no..."));
        addEvent(180, 70, new StringBuffer("IT'S A"));
        addEvent(190, 30, new StringBuffer("  FLOOD!"));
        addEvent(191, 30, new StringBuffer(" F LOOD!"));
        addEvent(192, 30, new StringBuffer(" FL OOD!"));
        addEvent(193, 30, new StringBuffer(" FLO OD!"));
        addEvent(194, 30, new StringBuffer("F LOO D!"));
        addEvent(195, 30, new StringBuffer("FL OOD !"));
        addEvent(196, 30, new StringBuffer("FLO OD! "));
        addEvent(197, 30, new StringBuffer("FLOO D! "));
        addEvent(198, 30, new StringBuffer("FLOOD ! "));
        addEvent(199, 30, new StringBuffer("FLOOD!  "));
        addEvent(200, 30, new StringBuffer("FLOOD!  "));
        addEvent(201, 30, new StringBuffer("FLOOD ! "));
        addEvent(202, 30, new StringBuffer("FLOO D! "));
        addEvent(203, 30, new StringBuffer("FLO OD! "));
        addEvent(204, 30, new StringBuffer("FL OOD! "));
        addEvent(205, 30, new StringBuffer("F LOOD! "));
        addEvent(206, 30, new StringBuffer(" FLOOD! "));
        addEvent(220, 400, new StringBuffer().append(glyphF));
        addEvent(221, 300, statMarker);
        addEvent(226, 200, new StringBuffer().append(glyphE));
        addEvent(229, 170, new StringBuffer().append(glyphE));
        addEvent(233, 130, new StringBuffer().append(glyphF));
        addEvent(238, 80, new StringBuffer().append(glyphF));
        addEvent(242, 40, new StringBuffer().append(glyphF));
        addEvent(245, 30, new StringBuffer().append(glyphG));
        addEvent(269, 400, new StringBuffer(""));
        addEvent(270, 200, statMarker);
        addEvent(290, 90, new StringBuffer(""));
        addEvent(300, 90, new StringBuffer("     (300 balls)     "));
        addEvent(301, 90, new StringBuffer("    ( 301 balls )    "));
        addEvent(302, 90, new StringBuffer("   (  302 balls  )   "));
        addEvent(303, 90, new StringBuffer("  (  (303 balls)  )  "));
        addEvent(304, 90, new StringBuffer(" (  ( 304 balls )  ) "));
        addEvent(305, 90, new StringBuffer("(  (  305 balls  )  )"));
        addEvent(306, 90, new StringBuffer("  (  (306 balls)  )  "));
        addEvent(307, 90, new StringBuffer(" (  ( 307 balls )  ) "));
        addEvent(308, 90, new StringBuffer("(  (  308 balls  )  )"));
        addEvent(309, 90, new StringBuffer("  (  (309 balls)  )  "));
        addEvent(310, 90, new StringBuffer(" (  ( 310 balls )  ) "));
        addEvent(311, 90, new StringBuffer("(  (  311 balls  )  )"));
        addEvent(312, 90, new StringBuffer("  (  (312 balls)  )  "));
        addEvent(313, 90, new StringBuffer(" (  ( 313 balls )  ) "));
        addEvent(314, 90, new StringBuffer("(  (  314 balls  )  )"));
        addEvent(315, 90, new StringBuffer("  (  (315 balls)  )  "));
        addEvent(316, 90, new StringBuffer(" (  ( 316 balls )  ) "));
        addEvent(317, 90, new StringBuffer("(  (  317 balls  )  )"));
        addEvent(318, 90, new StringBuffer("  (  (318 balls)  )  "));
        addEvent(319, 90, new StringBuffer(" (  ( 319 balls )  ) "));
        addEvent(320, 90, new StringBuffer("(  (  320 balls  )  )"));
        addEvent(321, 90, new StringBuffer("  (  (321 balls)  )  "));
        addEvent(322, 90, new StringBuffer(" (  ( 322 balls )  ) "));
        addEvent(323, 90, new StringBuffer("(  (  323 balls  )  )"));
        addEvent(324, 90, new StringBuffer("  (  (324 balls)  )  "));
        addEvent(325, 90, new StringBuffer(" (  ( 325 balls )  ) "));
        addEvent(326, 90, new StringBuffer("(  (  326 balls  )  )"));
        addEvent(327, 90, new StringBuffer("  (   327 balls   )  "));
        addEvent(328, 90, new StringBuffer(" (    328 balls    ) "));
        addEvent(329, 90, new StringBuffer("(     329 balls     )"));
        addEvent(330, 90, new StringBuffer("A lot, isn't it?"));
        addEvent(355, 60, new StringBuffer(""));
        addEvent(500, 60, new StringBuffer("      500 balls      "));
        addEvent(501, 60, new StringBuffer("     <500 balls>     "));
        addEvent(502, 60, new StringBuffer("    <(500 balls)>    "));
        addEvent(503, 60, new StringBuffer("   <( 500 balls )>   "));
        addEvent(504, 60, new StringBuffer("  <(  500 balls  )>  "));
        addEvent(505, 60, new StringBuffer(" <(   500 balls   )> "));
        addEvent(506, 60, new StringBuffer("<(    500 balls    )>"));
        addEvent(507, 60, new StringBuffer("(     500 balls      "));
        addEvent(508, 60, new StringBuffer("      500 balls      "));
        addEvent(515, 60, new StringBuffer(""));
        addEvent(600, 100, new StringBuffer("You're inhuman! ").append(glyphC));
        addEvent(610, 50, new StringBuffer().append(glyphG));
        addEvent(630, 50, new StringBuffer(""));
        addEvent(690, 50, new StringBuffer().append(glyphF));
        addEvent(700, 50, new StringBuffer("      700 balls!     "));
        addEvent(704, 50, new StringBuffer(""));
        addEvent(705, 50, new StringBuffer("      700 balls!     "));
        addEvent(709, 50, new StringBuffer(""));
        addEvent(710, 50, new StringBuffer("      700 balls!     "));
        addEvent(714, 50, new StringBuffer(""));
        addEvent(715, 50, new StringBuffer("      700 balls!     "));
        addEvent(719, 50, new StringBuffer(""));
        addEvent(720, 50, new StringBuffer("      700 balls!     "));
        addEvent(724, 50, new StringBuffer(""));
        addEvent(725, 50, new StringBuffer("      700 balls!     "));
        addEvent(729, 50, new StringBuffer(""));
        addEvent(730, 50, new StringBuffer("      700 balls!     "));
        addEvent(734, 50, new StringBuffer(""));
        addEvent(735, 50, new StringBuffer("      700 balls!     "));
        addEvent(740, 50, new StringBuffer("").append(glyphF));
        addEvent(760, 70, new StringBuffer("Ok, beat this..."));
        addEvent(770, 40, new StringBuffer(""));
        this.eventCount = 0;        
        setProgress(20);

        screenWidth = getWidth();
        screenHeight = getHeight();

        lineHeight = 20;
        charWidth = 12;

        try {
            // Load graphics:
            backgroundImage = Image.createImage("/baggrund240.png");
            setProgress(30);
            spriteSheet = Image.createImage("/grafik240.png");
            setProgress(40);
            ukkoImage = Image.createImage("/ukko256.png");
            setProgress(50);
            temperImage = Image.createImage("/temper240.png");
            setProgress(60);
            titleImage = Image.createImage("/titel240.png");
            setProgress(70);
            fontImage = Image.createImage("/font256.png");
        } catch (Exception e) {
        }
        
        if (screenHeight < 310) {
            // Square screen layout:
            screenWidth = 240;
            screenHeight = 240;
            scoreBarX = 0;
            scoreY = 0;
            highScoreX = screenWidth - 30 - 1;
            highScoreY = 0;
            messageX = 120;
            messageY = screenHeight - lineHeight;
        } else {
            // Tall screen layout:
            screenWidth = 240;
            screenHeight = 320;
            scoreBarX = 0;
            scoreY = screenHeight - lineHeight;
            highScoreX = screenWidth - 1;
            highScoreY = screenHeight - lineHeight;
            messageX = 120;
            messageY = screenWidth + 1;
        }

        setProgress(80);

        // Initialise scrolling text:
        setProgress(100);
        tickerVisibleChars = (screenWidth / charWidth) + 1;
        tickerChars = new char[tickerVisibleChars];

        // Initialise scrolling text content:
        for (int i = tickerVisibleChars; i > 0; i--) {
            tickerText.append(" ");
        }
        tickerText.append("   Welcome to Sort'em!    Use menu below to change game-settings.");
        tickerText.append("   Press GAME D (or #) to toggle music on/off while playing.");
        tickerText.append("         Sort'em is copyright ").append(makerGlyphs).
            append(" 2006.   Visit www.games.example for more information.     ");
        for (int i = tickerVisibleChars; i > 0; i--) {
            tickerText.append(" ");
        }

        // Create back-buffer image and get graphics handle:
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backBufferGraphics = backBuffer.getGraphics();

        // Attempt to load highscores from database:
        if (this.recordStore != null) {
            try {
                if (this.recordStore.getNumRecords() == 0) {
                    // Database not initialised, create fresh database record:                                
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(18);
                    DataOutputStream dos = new DataOutputStream(baos);
                
                    try {
                        // highscore datafile (12 bytes):
                        dos.writeInt(0); // high score (tick=2) (fast)
                        dos.writeInt(0); // high score (tick=4) (normal)                   
                        dos.writeInt(0); // high score (tick=6) (slow)
                    } catch (IOException e) {                                    
                    }
                                
                    byte[] highScoreRecord = baos.toByteArray();
                    this.recordId = this.recordStore.addRecord(highScoreRecord, 0, highScoreRecord.length);
                } else {
                    this.recordId = this.recordStore.getNextRecordID();
                    if (this.recordId > 0) {
                        this.recordId = this.recordId - 1;
                    }
                        
                    byte[] raw;
                    if ((raw = this.recordStore.getRecord(this.recordId)) != null) {
                        // Get highscore information from database record:
                        ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                        DataInputStream dis = new DataInputStream(bais);
                            
                        // highscore datafile (12 bytes):
                        this.highScoreFast = dis.readInt(); // high score (tick=2) (fast)
                        this.highScoreNormal = dis.readInt(); // high score (tick=4) (normal)
                        this.highScoreSlow = dis.readInt(); // high score (tick=6) (slow)
                    } else {
                        this.highScoreFast = 0;
                        this.highScoreNormal = 0;
                        this.highScoreSlow = 0;
                    }
                }
            } catch (Exception e) {
            }
        }

        // Intialise menu:
        menuCursor = 0;
        menuItems = new StringBuffer[MAXMENUITEMS];
        menuItems[menuCursor] = new StringBuffer().append("Start game");
        menuStartIndex = menuCursor;
        menuCursor++;

        menuItems[menuCursor] = new StringBuffer().append("Music ( On)");
        menuMusicIndex = menuCursor;
        menuCursor++;

        menuItems[menuCursor] = new StringBuffer().append("Speed (Normal)");
        menuSpeedIndex = menuCursor;
        menuCursor++;

        menuItems[menuCursor] = new StringBuffer().append("Instructions");
        menuInstructionsIndex = menuCursor;
        menuCursor++;

        menuItems[menuCursor] = new StringBuffer().append("About");
        menuAboutIndex = menuCursor;
        menuCursor++;

        menuItems[menuCursor] = new StringBuffer().append("Quit");
        menuQuitIndex = menuCursor;
        menuLastIndex = menuCursor;
        menuCursor = 0;

        this.tick = TICK_NORMAL;

        setProgress(101);

        if (screenState == SCREEN_SPLASH) {
            render();
            try {
                Thread.currentThread().sleep(150);
            } catch (InterruptedException e) {            
            }            
            screenState = SCREEN_MENU;
        }

        while (true) {
            
            // Update menu item #2:
            redrawFlags = REDRAW_HIGHSCORE; // Redraw background.
            if (musicOn) {
                menuItems[menuMusicIndex] = new StringBuffer().append("Music ( On)");
            } else {
                menuItems[menuMusicIndex] = new StringBuffer().append("Music (Off)");
            }

            while (screenState == SCREEN_MENU) {
                frameStartTime = System.currentTimeMillis();
            
                // Draw menu screen:
                render();
                    
                // Randomise actionSchedule:
                int r = 2 * (Math.abs(random.nextInt()) % SCHEDULED_ACTIONS);
                int swap = this.actionSchedule[r];
                this.actionSchedule[r] = this.actionSchedule[actionIndex & ~1];
                this.actionSchedule[actionIndex & ~1] = swap;

                // Sleep:
                sleepTime = (25 - (int)(System.currentTimeMillis() - frameStartTime));
                if (sleepTime < 10) {
                    sleepTime = 10;
                }
                   
                try {
                    Thread.currentThread().sleep(sleepTime);
                } catch (InterruptedException e) {
                }                                    
            } // end of menu screen.

            while (screenState == SCREEN_ABOUT) {
                render();
                try {
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {    
                } 
            }

            while (screenState == SCREEN_INSTRUCTIONS) {
                render();
                try {
                    Thread.currentThread().sleep(50);
                } catch (InterruptedException e) {    
                } 
            }

            if ((screenState & SCREEN_PLAY) != 0) {
                // Initialise new game:
                score = 0;
                ballCount = 0;
                correctCount = 0;
                wrongCount = 0;
                tickMs = 100;
                swapSides = true;
                anger = 0;
                ballSpeed = 10;
                tickerIndex = 0;
                for (int i = 0; i < 70; i++) {
                    resetBall(i);
                }

                // Reset sequence of Ukko actions:
                this.activeBall = 0;
                this.eventCount = 0;

                for (int i = 0; i < SCHEDULED_ACTIONS * 2; i += 2) {
                    if (this.actionSchedule[i] == 1 ||
                        this.actionSchedule[i] == 3 ||
                        this.actionSchedule[i] == 8 ||
                        this.actionSchedule[i] == 9) {
                        this.actionSchedule[i + 1] = 10;
                    } else if (this.actionSchedule[i] == 2) {
                        this.actionSchedule[i + 1] = 11;
                    } else {
                        this.actionSchedule[i + 1] = 12;
                    }
                }

                this.actionIndex = 0;
                this.pendingAction = ACTION_NONE;

                // Initialise display:
                redrawFlags = REDRAW_HIGHSCORE + REDRAW_MESSAGE + REDRAW_TEMPER + REDRAW_SCOREBAR;
            
                // Play music:
                try {
                    this.musicPlayer =
                        Manager.createPlayer(
                            this.getClass().getResourceAsStream("/music.mid"), "audio/midi");

                    this.musicPlayer.addPlayerListener(this);
                } catch (Exception e) {                               
                }
          
                try {
                    this.musicPlayer.realize();
                } catch (Exception e) {
                }
                try {
                    this.musicPlayer.prefetch();
                } catch (Exception e) {
                }
                if (musicOn) {
                    try {                    
                        this.musicPlayer.start();
                        this.musicPlaying = true;
                    } catch (Exception e) {
                    }
                }

                try {
                    Thread.currentThread().sleep(150);
                } catch (InterruptedException e) {    
                } 
                render(); // Draw pre-game screen.
 
                this.lastBallTime = System.currentTimeMillis();
                this.startTime = System.currentTimeMillis();
            }

            while ((screenState & SCREEN_PLAY) != 0) {                
                // ------------------------------------------------------------
                // Game tick:
                // ------------------------------------------------------------
                frameStartTime = System.currentTimeMillis();

                // Check if tick has occured:
                //
                if ((int)(System.currentTimeMillis() - this.lastBallTime) > tickMs * tick) {
                    // Tick has occured, initialise a new ball:
                    this.activeBall++;
                    this.ballCount++; // Main count.
                    if (this.activeBall >= 70) {
                        this.activeBall = 0;
                    }
                    resetBall(this.activeBall);
                    ballActive[this.activeBall] = true;
                    
                    this.lastBallTime = System.currentTimeMillis();
                }

                // Update all active balls:
                //
                progress = this.activeBall;
               
                while (ballActive[progress]) {
                    moveBall(progress);
                
                    // Bounce ball at bottom, if it's not sorted yet.
                    if (ballY[progress] > POS_BELT_BOTTOM && ballSpeedBias[progress] == 0) {
                        // Bounce ball:
                        ballY[progress] = POS_BELT_BOTTOM;
                        if (swapSides) {                        
                            ballSpeedBias[progress] = -ballSpeed;
                        } else {
                            ballSpeedBias[progress] = ballSpeed;
                        }

                        moveBall(progress);
                    }

                    // Check if ball is in one of the recepticals:
                    //
                    if (ballX[progress] < POS_BELT_LEFT ||
                        ballX[progress] > POS_BELT_RIGHT) {
                        // Ball is sorted:
                        if (ballX[progress] < POS_BELT_LEFT &&
                            ballSide[progress] == SIDE_LEFT) {
                            score += 10;
                            correctCount++;
                            redrawFlags |= REDRAW_SCOREBAR;
                        } else if (ballX[progress] > POS_BELT_RIGHT &&
                                   ballSide[progress] == SIDE_RIGHT) {
                            score += 10;
                            correctCount++;
                            redrawFlags |= REDRAW_SCOREBAR;
                        } else if ((ballX[progress] < POS_BELT_LEFT &&
                                    ballSide[progress] == SIDE_RIGHT) ||
                                   (ballX[progress] > POS_BELT_RIGHT &&
                                    ballSide[progress] == SIDE_LEFT)) {
                            anger += screenWidth;
                            wrongCount++;
                            redrawFlags |= REDRAW_TEMPER;
                        }

                        ballActive[progress] = false;
                        anger -= screenWidth / 10;
                        redrawFlags |= REDRAW_TEMPER; // Always redraw.                    

                        // Limit anger value:
                        if (anger < 0) {
                            anger = 0;
                        } else if (anger > screenWidth * 10) {
                            // Exit game loop:
                            screenState = SCREEN_GAMEOVER;
                        }
                    }
                
                    // Next active ball:
                    progress--;
                    if (progress < 0) {
                        progress = 69;
                    }
                } // end while (active ball)

                // Check if message has to be updated:
                if (ballCount == eventTicks[eventCount]) {
                    tickMs = eventDelays[eventCount];
                    if (eventTexts[eventCount].equals(statMarker)) {
                        // Update with player status information:
                        int percentCorrect;
                        if (correctCount + wrongCount == 0) {
                            percentCorrect = 100;
                        } else {
                            percentCorrect = (100 * correctCount) / (correctCount + wrongCount);
                        }
                        correctCount = 0;
                        wrongCount = 0;
                            
                        StringBuffer s = new StringBuffer();
                            
                        if (percentCorrect < 79) {
                            s.append(glyphD).append(" Very poor");
                        } else if (percentCorrect <= 81) {
                            s.append(glyphD).append(" Not good at all");
                        } else if (percentCorrect <= 83) {
                            s.append(glyphD).append(" Not impressive");
                        } else if (percentCorrect <= 85) {
                            s.append(glyphD).append(" Pretty lousy");
                        } else if (percentCorrect <= 87) {
                            s.append(glyphC).append(" Not so good");
                        } else if (percentCorrect <= 89) {
                            s.append(glyphC).append(" You can do better");
                        } else if (percentCorrect <= 91) {
                            s.append(glyphA).append(" Not bad");
                        } else if (percentCorrect <= 93) {
                            s.append(glyphA).append(" Nicely done");
                        } else if (percentCorrect <= 95) {
                            s.append(glyphA).append(" Cool");
                        } else if (percentCorrect <= 97) {
                            s.append(glyphE).append(" Very nice!");
                        } else if (percentCorrect <= 99) {
                            s.append(glyphE).append(" You're on fire!");
                        } else if (percentCorrect == 100) {
                            s.append(glyphF).append(" Flawless!!!");
                        }
  
                        message = s;
                    } else {
                        message = eventTexts[eventCount];
                    }
                   
                    eventCount++;
                    if (eventCount > eventTexts.length - 1) {
                        eventCount--;
                    }
                    redrawFlags |= REDRAW_MESSAGE;
                } // end if(ballCount == eventTicks)

                // Check for Ukko actions:
                //
                int tenths;
                tenths = (int)(System.currentTimeMillis() - startTime) / 100;
                if (tenths > 355 && tenths < 450) {
                    if (tenths < 360) {
                        setAnimFrame(1);
                    } else if (tenths < 398) {
                        setAnimFrame(2);
                    } else if (tenths < 408) {                    
                        setAnimFrame(1);
                    } else if (tenths < 410) {
                        setAnimFrame(2);
                    } else if (tenths < 412) {
                        setAnimFrame(3);
                    } else if (tenths < 414) {
                        setAnimFrame(4);
                    } else if (tenths < 420) {
                        setAnimFrame(5);
                    } else if (tenths < 422) {
                        setAnimFrame(6);
                    } else if (tenths < 424) {
                        setAnimFrame(7);
                    } else if (tenths < 444) {
                        setAnimFrame(16);
                    } else if (tenths < 450) {
                        this.lastActionTime = System.currentTimeMillis();
                    }
                } else {
                    if (tenths >= 450) {
                        if ((int)(System.currentTimeMillis() - this.lastActionTime) / 100 > this.actionDelays[this.actionIndex]) {                            
                            pendingAction = this.actionSchedule[this.actionIndex];
                            this.actionIndex++;
                            if (this.actionIndex > SCHEDULED_ACTIONS * 2 - 1) {
                                this.actionIndex = 0;
                            }
                            this.lastActionTime = System.currentTimeMillis();                        
                        }

                        if (pendingAction > 0) {
                            switch (pendingAction) {
                            case 1:
                                if (System.currentTimeMillis() - lastAnimTime >= 241) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame == 18 && animToggle == 0) {
                                        setAnimFrame(17);
                                    } else if (ukkoFrame == 18 && animToggle == 1) {
                                        setAnimFrame(19);
                                    } else if (ukkoFrame != 18) {
                                        setAnimFrame(18);
                                        if (animToggle == 0) {
                                            animToggle = 1;                                            
                                        } else {
                                            animToggle = 0;
                                        }
                                    }
                                }
                                break;
                                
                            case 2:
                                if (System.currentTimeMillis() - lastAnimTime >= 241) {
                                    lastAnimTime = System.currentTimeMillis();

                                    if ((ukkoFrame >= 8 &&
                                         ukkoFrame <= 10) ||
                                        ukkoFrame == 22) {
                                        if (ukkoFrame == 9 && animToggle == 0) {
                                            setAnimFrame(8);
                                        } else if (ukkoFrame == 9 && animToggle == 1) {
                                            setAnimFrame(10);
                                        } else if (ukkoFrame != 9) {
                                            setAnimFrame(9);
                                            if (animToggle == 0) {
                                                animToggle = 1;                                            
                                            } else {
                                                animToggle = 0;
                                            }
                                        }
                                    } else {
                                        setAnimFrame(22);
                                    }                                
                                }
                                break;

                            case 3:
                                if (System.currentTimeMillis() - lastAnimTime >= 241) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame == 24 && animToggle == 0) {
                                        setAnimFrame(23);
                                    } else if (ukkoFrame == 24 && animToggle == 1) {
                                        setAnimFrame(25);
                                    } else if (ukkoFrame != 24) {
                                        setAnimFrame(24);
                                        if (animToggle == 0) {
                                            animToggle = 1;                                            
                                        } else {
                                            animToggle = 0;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (System.currentTimeMillis() - lastAnimTime >= 320) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame < 28) {
                                        setAnimFrame(28);
                                    } else if (ukkoFrame == 28) {
                                        setAnimFrame(29);
                                    } else if (ukkoFrame == 29) {
                                        setAnimFrame(30);
                                    } else if (ukkoFrame == 30) {
                                        setAnimFrame(31);
                                    }
                                }
                                break;

                            case 5:
                                if (System.currentTimeMillis() - lastAnimTime >= 320) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame < 28) {
                                        setAnimFrame(28);
                                    } else if (ukkoFrame == 28) {
                                        setAnimFrame(29);
                                    } else if (ukkoFrame == 29) {
                                        setAnimFrame(30);
                                    } else if (ukkoFrame == 30) {
                                        setAnimFrame(32);
                                    }
                                }
                                break;

                            case 6:
                                if (System.currentTimeMillis() - lastAnimTime >= 320) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame < 28) {
                                        setAnimFrame(28);
                                    } else if (ukkoFrame == 28) {
                                        setAnimFrame(29);
                                    } else if (ukkoFrame == 29) {
                                        setAnimFrame(30);
                                    } else if (ukkoFrame == 30) {
                                        setAnimFrame(33);
                                    }
                                }
                                break;

                            case 7:
                                if (System.currentTimeMillis() - lastAnimTime >= 320) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame < 28) {
                                        setAnimFrame(28);
                                    } else if (ukkoFrame == 28) {
                                        setAnimFrame(29);
                                    } else if (ukkoFrame == 29) {
                                        setAnimFrame(30);
                                    } else if (ukkoFrame == 30) {
                                        setAnimFrame(34);
                                    }
                                }
                                break;

                            case 8:
                                if (System.currentTimeMillis() - lastAnimTime >= 320) {
                                    lastAnimTime = System.currentTimeMillis();
                                    
                                    if (ukkoFrame < 26 || ukkoFrame > 27) {
                                        setAnimFrame(26);
                                    } else if (ukkoFrame == 26) {
                                        setAnimFrame(27);
                                    } else if (ukkoFrame == 27) {
                                        setAnimFrame(26);
                                    }
                                }
                                break;

                            case 9:
                                if (System.currentTimeMillis() - lastAnimTime >= 5000) {
                                    lastAnimTime = System.currentTimeMillis();
                                    
                                    if (ukkoFrame < 20 || ukkoFrame > 21) {
                                        setAnimFrame(20);
                                    } else if (ukkoFrame == 20) {
                                        setAnimFrame(21);
                                    } else if (ukkoFrame == 21) {
                                        setAnimFrame(20);
                                    }
                                }
                                break;

                            case 10:
                                if (System.currentTimeMillis() - lastAnimTime >= 241) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    setAnimFrame(16);
                                }
                                break;

                            case 11:
                                if (System.currentTimeMillis() - lastAnimTime >= 320) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame != 22 && ukkoFrame != 16) {
                                        setAnimFrame(22);
                                    } else if (ukkoFrame == 22) {
                                        setAnimFrame(16);
                                    }
                                }
                                break;

                            case 12:
                                if (System.currentTimeMillis() - lastAnimTime >= 320) {
                                    lastAnimTime = System.currentTimeMillis();
                                
                                    if (ukkoFrame > 30) {
                                        setAnimFrame(30);
                                    } else if (ukkoFrame == 30) {
                                        setAnimFrame(29);
                                    } else if (ukkoFrame == 29) {
                                        setAnimFrame(28);
                                    } else if (ukkoFrame == 28) {                                    
                                        setAnimFrame(16);
                                    }
                                }                            
                                break;
                                
                            }
                        } // end if(pending action > 0)
                    } else {
                        setAnimFrame(0);
                    }
                }
            
                redrawFlags |= REDRAW_BALLS;

                render();

                // Pause?
                if ((screenState & SCREEN_PAUSED) != 0) {
                    this.pauseStart = System.currentTimeMillis();
                    this.paused = true;
                
                    while (paused) {                    
                        redrawFlags = REDRAW_ALL;

                        render();

                        try {
                            Thread.currentThread().sleep(200);
                        } catch (InterruptedException e) {    
                        } 
                    }

                    // Redraw game screen:
                    redrawFlags = REDRAW_ALL;

                    if (musicOn) {
                        try {                    
                            this.musicPlayer.start();
                            this.musicPlaying = true;
                        } catch (Exception e) {
                        }
                    }

                    render();

                    try {
                        Thread.currentThread().sleep(200);
                    } catch (InterruptedException e) {    
                    } 

                    // Adjust start-time for game events:
                    this.startTime += (System.currentTimeMillis() - this.pauseStart);
                    this.lastBallTime += (System.currentTimeMillis() - this.pauseStart);
                    frameStartTime += (System.currentTimeMillis() - this.pauseStart);
                }
                                                        
                try {
                    Thread.currentThread().sleep(20);
                } catch (InterruptedException e) {    
                }                                    

                // Ball speed follows the length of the last frame:
                ballSpeed = ((int)(System.currentTimeMillis() - frameStartTime)) * 210;            
            }

            // ------------------------------------------------------------
            // Game-Over screen:
            // ------------------------------------------------------------
            if ((screenState & SCREEN_GAMEOVER) != 0) {
                message = new StringBuffer().append("GAME OVER");

                redrawFlags = REDRAW_ALL;

                render();

                try {
                    Thread.currentThread().sleep(2000);
                } catch (InterruptedException e) {    
                } 

                // Stop music:
                if (musicPlaying) {
                    try {                    
                        this.musicPlayer.stop();
                        this.musicPlaying = false;
                    } catch (Exception e) {                                    
                    }                
                }

                try {                    
                    this.musicPlayer.deallocate();
                } catch (Exception e) {                                    
                }
                try {
                    this.musicPlayer.close();
                } catch (Exception e) {                                    
                }

                musicPlayer = null;

                // Store high score:
                if (tick == TICK_FAST &&
                    score > this.highScoreFast) {
                    this.highScoreFast = score;
                    saveHighScores();
                }
               
                if (tick == TICK_NORMAL &&
                    score > this.highScoreNormal) {
                    this.highScoreNormal = score;
                    saveHighScores();
                }
               
                if (tick == TICK_SLOW &&
                    score > this.highScoreSlow) {
                    this.highScoreSlow = score;
                    saveHighScores();                                
                }

                eventTexts[2] = new StringBuffer("Here we go again");
            } // end if(game over):

            while ((screenState & SCREEN_GAMEOVER) != 0) {    
                try {
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {    
                } 
            }                
        } // end while(main program loop).
    }

    private void addEvent(final int eventTick,
                          final int delay,
                          StringBuffer text) {
        eventTicks[eventCount] = eventTick;
        eventDelays[eventCount] = delay;
        eventTexts[eventCount] = text;
        eventCount++;
    }

    private void setAnimFrame(final int frame) {
        ukkoFrame = frame;

        if (ukkoFrame < 16) {
            ukkoX = 53 - ((frame * 30) % 240);
            ukkoY = 120 - ((frame * 30) / 240 * 60);
        } else if (ukkoFrame < 30) {
            ukkoX = 53 - (((frame - 8) * 30) % 240);
            ukkoY = 120 - (((frame - 8) * 30) / 240 * 60);
        } else {
            ukkoX = 23 - (((frame - 27) * 60) % 240);
            ukkoY = 0 - (((frame - 27) * 60) / 240 * 60);
        }

        redrawFlags |= REDRAW_CHARACTER;
    }

    public final void hideNotify() {
        screenState |= SCREEN_PAUSED;
        
        try {
            this.musicPlayer.stop();
            this.musicPlaying = false;
        } catch (Exception e) {                                    
        }
    }

    public final void showNotify() {
        screenState &= ~SCREEN_PAUSED;
    }

    private int screenState = SCREEN_SPLASH;
    private int redrawFlags = REDRAW_HIGHSCORE + REDRAW_MESSAGE + REDRAW_TEMPER + REDRAW_SCOREBAR;
    private StringBuffer[] menuItems = null;

    private int menuCursor;
    private int menuLastIndex;

    private int menuStartIndex;
    private int menuMusicIndex;
    private int menuSpeedIndex;
    private int menuInstructionsIndex;
    private int menuAboutIndex;
    private int menuQuitIndex;

    private int[] coinFlips;
    private int randomPos;

    private int nextSide() {
        int next = coinFlips[randomPos];
        randomPos++;

        if (randomPos > 99) {
            randomPos = 0;
        }
        
        return (next);
    }


    private long lastBallTime;
    private long lastActionTime;
    private int activeBall;

    private int[] ballX; 
    private int[] ballY;
    private int[] ballSpeedBias;
    private int[] ballExtra;
    private int[] ballSide;
    private boolean[] ballActive;

    private void resetBall(final int index) {
        ballSide[index] = nextSide();
        ballX[index] = 90000;
        ballY[index] = -30000;
        ballSpeedBias[index] = 0;
        ballActive[index] = false;
    }

    private void moveBall(final int index) {
        if (ballSpeedBias[index] == 0) {
            ballY[index] += this.ballSpeed;
        } else {
            ballX[index] += ballSpeedBias[index];
        }
    }

    private int[] eventTicks;
    private int[] eventDelays;
    private StringBuffer[] eventTexts = null;

    // Ukko (the caveman): 
    private int ukkoX;    // Character model coordinates on screen.
    private int ukkoY;
    private int ukkoFrame;
    private int animToggle;

    // Action sequencing:
    private int[] actionSchedule; // Sequence of events for next potential Ukko action.
    private int[] actionDelays; // Delays between next Ukko action.
    private int actionIndex; // Index of next Ukko action.
    private int pendingAction;

    // Constants for screen states:
    private static final int SCREEN_MENU = 2;
    private static final int SCREEN_ABOUT = 32;
    private static final int SCREEN_INSTRUCTIONS = 64;
    private static final int SCREEN_PLAY = 4;
    private static final int SCREEN_SPLASH = 0;
    private static final int SCREEN_GAMEOVER = 8;
    private static final int SCREEN_PAUSED = 16;

    // Constants for redraw flags:
    private static final int REDRAW_MESSAGE = 8;
    private static final int REDRAW_TEMPER = 2;
    private static final int REDRAW_BALLS = 16;
    private static final int REDRAW_HIGHSCORE = 32;
    private static final int REDRAW_SCOREBAR = 1;
    private static final int REDRAW_CHARACTER = 4;

    private static final int REDRAW_ALL = (REDRAW_MESSAGE + REDRAW_TEMPER + REDRAW_BALLS + REDRAW_HIGHSCORE + REDRAW_SCOREBAR + REDRAW_CHARACTER);

    // Constants for sides of balls:
    private static final int SIDE_LEFT = 0;
    private static final int SIDE_RIGHT = 1;

    // Constants for ball positions:
    private static final int POS_BELT_LEFT = 60000;
    private static final int POS_BELT_RIGHT = 120000;
    private static final int POS_BELT_BOTTOM = 180000;

    // Constants for timers:
    private static final int TICK_SLOW = 6;
    private static final int TICK_NORMAL = 4;
    private static final int TICK_FAST = 2;

    // Maximum number of menu items:
    private static final int MAXMENUITEMS = 6;

    private static final int ACTION_NONE = 0;

    // Number of Ukko actions in actionSchedule, each followed by its follow-up slot:
    private static final int SCHEDULED_ACTIONS = 18;

    private void saveHighScores() {
        if (this.recordStore == null) {
            return;
        }

        try {
            this.recordStore.deleteRecord(recordId);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(18);
            DataOutputStream dos = new DataOutputStream(baos);
                        
            // highscore datafile (12 bytes):
            dos.writeInt(this.highScoreFast);
            dos.writeInt(this.highScoreNormal);
            dos.writeInt(this.highScoreSlow);

            byte[] highScoreRecord = baos.toByteArray();
            
            this.recordId = this.recordStore.addRecord(highScoreRecord, 0, highScoreRecord.length);
        } catch (Exception e) {
        }        
    }

    private void drawFontText(Graphics g,
                              StringBuffer text,
                              int x,
                              int y,
                              int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length() * charWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= text.length() * charWidth / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            g.setClip(x, y, 13, 20);
            // Each glyph is cut out of the font image through the clip:
            g.drawImage(this.fontImage,
                        x - ((text.charAt(i) * 13) % 234),
                        y - ((text.charAt(i) * 13) / 234 * 20),
                        Graphics.TOP + Graphics.LEFT);
            x += charWidth;
        }
    }

    private void drawParagraph(Graphics g,
                               String text,
                               int y) {
        StringBuffer line = new StringBuffer("");
        int nextWord;
        int nextSeparator;
        int index = 0;
        int maxLines = screenHeight / lineHeight;
        int lines = 0;
        int len = text.length();        
        boolean done = false;
        boolean isSeparator = false;
            
        while (!done) {                
            boolean lineDone = false;                
                
            while (!lineDone) {
                nextWord = text.substring(index).indexOf(' ') + index;
                nextSeparator = text.substring(index).indexOf('\u001F') + index;
                    
                if (nextWord < len) {
                    nextWord += 1;
                }
                                                    
                if (nextSeparator >= index && nextSeparator < nextWord) {
                    nextWord = nextSeparator + 1;
                } else {
                    nextSeparator = 0;
                }

                if (index == nextWord) {
                    nextWord = len; // End of text.
                    lineDone = true;
                    done = true;
                    textFinished = true;
                }

                if (line.length() * charWidth +
                    (text.substring(index, nextWord).length() * charWidth) >= screenWidth) {
                    lineDone = true;
                } else {
                    if (nextSeparator >= index) {
                        line.append(text.substring(index, nextWord - 1));
                        index = nextWord;
                        lineDone = true;
                    } else {
                        line.append(text.substring(index, nextWord));
                        index = nextWord;
                    }
                }
            } // end while (!lineDone).

            // Draw/skip line?
            if (lines >= textStartLine) {
                drawFontText(g, line, 0, y, Graphics.TOP + Graphics.LEFT);
                y += lineHeight;
            }

            line = new StringBuffer("");
            lines++;

            if (lines >= textStartLine + maxLines) {
                done = true;
            }
        }

        textLaidOut = true;
        textStartLine = lines;
    }

    private void render() {
        switch (screenState) {
        case SCREEN_MENU:
            backBufferGraphics.setClip(0,
                                       lineHeight,
                                       screenWidth,
                                       screenHeight - lineHeight);
            backBufferGraphics.setColor(4070664);
            
            if (redrawFlags == REDRAW_HIGHSCORE) {
                backBufferGraphics.fillRect(0,
                                            lineHeight,
                                            screenWidth,
                                            screenHeight - lineHeight);
                backBufferGraphics.setClip(0,
                                           0,
                                           screenWidth,
                                           screenHeight);
                // Draw title bar:
                backBufferGraphics.drawImage(titleImage,
                                             0,
                                             screenHeight,
                                             Graphics.BOTTOM + Graphics.LEFT);

                // Print score labels:
                drawFontText(backBufferGraphics,
                             new StringBuffer("Score"),
                             0,
                             120,
                             Graphics.BOTTOM + Graphics.LEFT);

                drawFontText(backBufferGraphics,
                             new StringBuffer("Highscore"),
                             screenWidth,
                             120,
                             Graphics.BOTTOM + Graphics.RIGHT);
            
                drawFontText(backBufferGraphics,
                             new StringBuffer("00000")
                             .delete(5 - new StringBuffer().append(score).length(), 5)
                             .append(score),
                             0,
                             120 + lineHeight,
                             Graphics.BOTTOM + Graphics.LEFT);
                
                if (tick == TICK_FAST) {
                    drawFontText(backBufferGraphics,
                                 new StringBuffer("00000")
                                 .delete(5 - new StringBuffer().append(this.highScoreFast).length(), 5)
                                 .append(this.highScoreFast),
                                 screenWidth - 1,
                                 120 + lineHeight,
                                 Graphics.BOTTOM + Graphics.RIGHT);
                } else if (tick == TICK_NORMAL) {
                    drawFontText(backBufferGraphics,
                                 new StringBuffer("00000")
                                 .delete(5 - new StringBuffer().append(highScoreNormal).length(), 5)
                                 .append(highScoreNormal),
                                 screenWidth - 1,
                                 120 + lineHeight,
                                 Graphics.BOTTOM + Graphics.RIGHT);
                } else if (tick == TICK_SLOW) {
                    drawFontText(backBufferGraphics,
                                 new StringBuffer("00000")
                                 .delete(5 - new StringBuffer().append(highScoreSlow).length(), 5)
                                 .append(highScoreSlow),
                                 screenWidth - 1,
                                 120 + lineHeight,
                                 Graphics.BOTTOM + Graphics.RIGHT);
                }

                // Print menu items to be displayed:
                drawFontText(backBufferGraphics,                 
                             menuItems[menuCursor],
                             screenWidth / 2,
                             lineHeight * 3,
                             Graphics.TOP + Graphics.HCENTER);

                if (menuCursor > 0) {
                    drawFontText(backBufferGraphics,                 
                                 new StringBuffer().append('\u0080'),
                                 screenWidth / 2,
                                 lineHeight * 3 -
                                 lineHeight,
                                 Graphics.TOP + Graphics.HCENTER);
                }

                if (menuCursor < menuLastIndex) {
                    drawFontText(backBufferGraphics,                 
                                 new StringBuffer().append('\u0081'),
                                 screenWidth / 2,
                                 lineHeight * 3 +
                                 lineHeight,
                                 Graphics.TOP + Graphics.HCENTER);
                }                
            } // end if(redraw highscores).

            // Scroll text:
            backBufferGraphics.setClip(0, 0, screenWidth, lineHeight);
            backBufferGraphics.setColor(4070664);
            backBufferGraphics.fillRect(0, 0, screenWidth, lineHeight);
            tickerText.getChars(tickerIndex, tickerIndex + tickerVisibleChars, tickerChars, 0);
            drawFontText(backBufferGraphics,
                         new StringBuffer().append(tickerChars),
                         tickerX,
                         0,
                         Graphics.TOP + Graphics.LEFT);
            tickerX -= 2;
            if (tickerX < -1 * charWidth) {
                tickerX += charWidth;
                tickerIndex++;
            }
            if (tickerIndex > tickerText.length() - tickerVisibleChars) {
                tickerIndex = 0;
            }

            // Display back-buffer with all updated items:
            screenGraphics.setClip(0,
                                   0,
                                   screenWidth,
                                   screenHeight);
            screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
            redrawFlags = 0;
            break;

        case SCREEN_ABOUT:
            backBufferGraphics.setColor(4070664);
            backBufferGraphics.setClip(0,
                                       0,
                                       screenWidth,
                                       screenHeight);
            backBufferGraphics.fillRect(0,
                                        0,
                                        screenWidth,
                                        screenHeight);
            drawFontText(backBufferGraphics,                 
                         new StringBuffer("Sort'em v1.2"),
                         screenWidth / 2,
                         0,
                         Graphics.TOP + Graphics.HCENTER);
            drawFontText(backBufferGraphics,                 
                         new StringBuffer("by"),
                         screenWidth / 2,
                         30,
                         Graphics.TOP + Graphics.HCENTER);
            drawFontText(backBufferGraphics,                 
                         makerGlyphs,
                         screenWidth / 2,
                         60,
                         Graphics.TOP + Graphics.HCENTER);
            drawFontText(backBufferGraphics,                 
                         new StringBuffer("www.games.example"),
                         screenWidth / 2,
                         90,
                         Graphics.TOP + Graphics.HCENTER);
            
            screenGraphics.setClip(0,
                                   0,
                                   screenWidth,
                                   screenHeight);
            screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
            redrawFlags = 0;
            break;
 
        case SCREEN_PLAY:
        case SCREEN_GAMEOVER:
            if ((redrawFlags & REDRAW_HIGHSCORE) != 0) {
                // Erase background:
                screenGraphics.setColor(4070664);
                screenGraphics.setClip(0,
                                       0,
                                       getWidth(),
                                       getHeight());
                screenGraphics.fillRect(0,
                                        0,
                                        getWidth(),
                                        getHeight());
            }
            
            // Erase background:
            backBufferGraphics.setColor(4070664);
            backBufferGraphics.setClip(0,
                                       0,
                                       screenWidth,
                                       screenHeight);
            backBufferGraphics.fillRect(0,
                                        0,
                                        screenWidth,
                                        screenHeight);
            
            // Background:
            backBufferGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP + Graphics.LEFT);
            
            if ((redrawFlags & REDRAW_HIGHSCORE) != 0) {
                if (tick == TICK_FAST) {
                    drawFontText(backBufferGraphics,
                                 new StringBuffer("00000")
                                 .delete(5 - new StringBuffer().append(this.highScoreFast).length(), 5)
                                 .append(this.highScoreFast),
                                 highScoreX,
                                 highScoreY,
                                 Graphics.TOP + Graphics.RIGHT);
                } else if (tick == TICK_NORMAL) {
                    drawFontText(backBufferGraphics,
                                 new StringBuffer("00000")
                                 .delete(5 - new StringBuffer().append(highScoreNormal).length(), 5)
                                 .append(highScoreNormal),
                                 highScoreX,
                                 highScoreY,
                                 Graphics.TOP + Graphics.RIGHT);
                } else if (tick == TICK_SLOW) {
                    drawFontText(backBufferGraphics,
                                 new StringBuffer("00000")
                                 .delete(5 - new StringBuffer().append(highScoreSlow).length(), 5)
                                 .append(highScoreSlow),
                                 highScoreX,
                                 highScoreY,
                                 Graphics.TOP + Graphics.RIGHT);
                }

                if (screenHeight > screenWidth) {
                    // Tall screen: redraw the text labels as well:
                    // Print score labels:
                    drawFontText(backBufferGraphics,
                                 new StringBuffer("Score"),
                                 0,
                                 scoreY - lineHeight + 1,
                                 Graphics.TOP + Graphics.LEFT);

                    drawFontText(backBufferGraphics,
                                 new StringBuffer("Highscore"),
                                 highScoreX,
                                 highScoreY - lineHeight + 1,
                                 Graphics.TOP + Graphics.RIGHT);
                }
            }

            if ((redrawFlags & REDRAW_MESSAGE) != 0 ||
                (redrawFlags & REDRAW_TEMPER) != 0) {    
                // Anger meter:
                backBufferGraphics.setClip(210,
                                           screenWidth - (anger / 10),
                                           30,
                                           anger / 10);
                backBufferGraphics.drawImage(temperImage, 210, 0, Graphics.TOP + Graphics.LEFT);

                // Draw status message:
                backBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawFontText(backBufferGraphics,                 
                             new StringBuffer().append(message),
                             messageX,
                             messageY,
                             Graphics.TOP + Graphics.HCENTER);
            }

            // Draw score:
            if ((redrawFlags & REDRAW_SCOREBAR) != 0) {
                drawFontText(backBufferGraphics,
                             new StringBuffer("00000")
                             .delete(5 - new StringBuffer().append(score).length(), 5)
                             .append(score),
                             0,
                             scoreY,
                             Graphics.TOP + Graphics.LEFT);
            }
            
            if ((redrawFlags & REDRAW_BALLS) != 0) {
                // Draw balls and moving parts:
                drawBall = this.activeBall;
            
                while (ballActive[drawBall]) {
                    backBufferGraphics.setClip(ballX[drawBall] / 1000,
                                               ballY[drawBall] / 1000,
                                               30,
                                               30);
                    backBufferGraphics.drawImage(spriteSheet,
                                                 ballX[drawBall] / 1000 - (ballSide[drawBall] * 30),
                                                 ballY[drawBall] / 1000,
                                                 Graphics.TOP + Graphics.LEFT);
                    drawBall--;

                    if (drawBall < 0) {
                        drawBall = 69;
                    }
                }

                // Draw recepticles:            
                backBufferGraphics.setClip(60, 180, 30, 30);
                backBufferGraphics.drawImage(spriteSheet,
                                         60,
                                         180 - 60,
                                         Graphics.TOP + Graphics.LEFT);
                backBufferGraphics.setClip(120, 180, 30, 30);
                backBufferGraphics.drawImage(spriteSheet,
                                         120 - 30,
                                         180 - 60,
                                         Graphics.TOP + Graphics.LEFT);
                backBufferGraphics.setClip(90, 180, 30, 30);
                if (swapSides) {
                    backBufferGraphics.drawImage(spriteSheet,
                                         60 + 30,
                                         180 - 30,
                                         Graphics.TOP + Graphics.LEFT);
                } else {
                    backBufferGraphics.drawImage(spriteSheet,
                                         60,
                                         180 - 30,
                                         Graphics.TOP + Graphics.LEFT);
                }
            }

            // Draw Ukko (the caveman):
            if ((redrawFlags & REDRAW_CHARACTER) != 0) {
                backBufferGraphics.setClip(0,
                                           0,
                                           screenWidth,
                                           screenHeight);

                if (ukkoFrame < 16) {
                    backBufferGraphics.setClip(53,
                                               120,
                                               30,
                                               60);
                    backBufferGraphics.drawImage(
                        ukkoImage, ukkoX, ukkoY, Graphics.TOP + Graphics.LEFT);
                } else if (ukkoFrame < 30) {
                    backBufferGraphics.setClip(53,
                                               120,
                                               30,
                                               60);
                    backBufferGraphics.drawImage(
                        ukkoImage, ukkoX, ukkoY - 60, Graphics.TOP + Graphics.LEFT);
                } else {
                    backBufferGraphics.setClip(23,
                                               120,
                                               60,
                                               60);
                    backBufferGraphics.drawImage(
                        ukkoImage, ukkoX, ukkoY - 60, Graphics.TOP + Graphics.LEFT);
                }
            }

            if (this.paused) { // Draw "Press 5 to resume" text.
                backBufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                drawFontText(backBufferGraphics,                                 
                             new StringBuffer().append("Press 5 to resume"),
                             screenWidth / 2,
                             screenHeight / 2,
                             Graphics.TOP + Graphics.HCENTER);                
            }

            if ((redrawFlags & REDRAW_HIGHSCORE) == 0
                && !this.paused) {
                // Display back-buffer with all updated items:
                if ((redrawFlags & REDRAW_SCOREBAR) != 0) { // Scorebar.
                    screenGraphics.setClip(0, scoreY, 90, 30);                
                    screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
                }
                if ((redrawFlags & REDRAW_TEMPER) != 0) { // Temper.
                    screenGraphics.setClip(210, 0, 30, screenWidth);
                    screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
                }
                if ((redrawFlags & REDRAW_CHARACTER) != 0) { // Ukko (the caveman).
                    screenGraphics.setClip(23, 120, 60, 60);
                    screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
                }
                if ((redrawFlags & REDRAW_MESSAGE) != 0) { // Status message.
                    screenGraphics.setClip(0, messageY, screenWidth, lineHeight);                
                    screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
                }
                
                screenGraphics.setClip(90, 0, 30, 180);
                screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);

                // Spaces between recepticles:
                screenGraphics.setClip(60, 180, 90, 30);
                screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
            } else {
                screenGraphics.setClip(0,
                                       0,
                                       screenWidth,
                                       screenHeight);

                screenGraphics.drawImage(backBuffer,  0,  0, Graphics.TOP + Graphics.LEFT);
            }

            redrawFlags = 0;
            break;

        case SCREEN_SPLASH:
            screenGraphics.setClip(0,
                                   0,
                                   getWidth(),
                                   getHeight());
            screenGraphics.setColor(4070664);
            screenGraphics.fillRect(0,
                                    0,
                                    getWidth(),
                                    getHeight());

            if (progress < 101) {
                screenGraphics.setColor(15658734);
                screenGraphics.drawString("Loading",
                                          getWidth() / 2,
                                          getHeight() / 2,
                                          Graphics.TOP + Graphics.HCENTER);
                screenGraphics.fillRect(0,
                                        getHeight() / 2 + 20,
                                        getWidth() * progress / 100, 10);      
            
            }
            break;

        case SCREEN_INSTRUCTIONS:
            if (!textLaidOut) {
                // First, erase background:
                screenGraphics.setColor(4070664);
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                
                // Main instructions text:
                drawParagraph(screenGraphics,
                              "Instructions\u001F\u001F"
                              + "As a low-paid employee at The Underground Ball Factories (TUBF), you are placed at the workstation no one wants to run: 'The Sorter'. It is not a popular station amongst your co-workers, mainly because the factory produces an unbelievable amount of red and blue balls to be sorted at a very unstable pace, but also because of Ukko; a caveman who's lived in the cave for 2000 years before TUBF placed a ball-factory in his home."
                              + " Being as annoyed as the next man would be when someone places a ball-factory in his home, Ukko does whatever he can to distract you from doing your job and make your boss fire you."
                              + "\u001F\u001F"
                              + "You hold in your hands a switch button that controls a ramp."
                              + " This ramp guides the balls either to the left or right, depending on the switch control of course."
                              + " Your job is simple: Control the ramp with the switch button, so that red balls are guided into the red pipe, and the blue balls are guided into the blue pipe."
                              + " You earn 10 points for each ball you sort correctly, but misguided balls will make your boss angry, and if your boss gets too angry you will loose your job. ",
                              0);
            }
            redrawFlags = REDRAW_HIGHSCORE;
            break;
        }

        flushGraphics();
    }

    // Called whenever the player is done with the current melody: restart it.
    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA && player == this.musicPlayer) {
            try {
                player.start();
            } catch (Exception e) {
                player.deallocate();
            }
        }
    }
}
