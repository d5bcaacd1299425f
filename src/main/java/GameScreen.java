/*
 * Runs a side-scrolling runner game on a 176x208 canvas, driven by one worker thread and an
 * integer state (60 loading, 90 menus, 10 and 20 level select, 11 intro text, 0 running, 1 run
 * over, 12 run finishing, 13 result text, 91 text pages). The thread loop in run measures frame
 * time, drains input in pollKeys, and advances the current state. paint draws whatever that state
 * needs, and the flash and HUD counters decide how much is redrawn. Assets load one step per loop
 * pass, so the splash and progress bar repaint between steps. A level file fills the scroll,
 * parallax, pickup and actor data that updateGame advances and drawScene renders. finishLevel
 * grades each run into unlock arrays, which saveProgress and loadProgress persist in a shared
 * field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Splash logos shown one after another while loading. Each logo uses the entries at the same
     * index in logoDelays (display time in ms, set as loadDelay) and logoBackgrounds (fill color).
     */
    private static final String[] logoFiles = {"/logo_mtv_118x91.png", "/logo_mwg_133x64.png", "/logo_ds_140x33.png"};
    private static final int[] logoDelays = {3000, 3000, 3000};
    private static final int[] logoBackgrounds = {-1, -1, -16777216};
    private static final int[][] groupTable = {{2, 1, 1, 16}, {2, 512, 128, 512}, {4, 512, 1, 512}, {8, 1, 1, 512}};
    /**
     * Spike scenery tables: the row is the world and the column is the spike kind (0..2).
     * spikeHeights is the frame height, spikeDepths the source row in spikeImage, and spikeShifts
     * a vertical nudge against the skyline.
     */
    private static final int[][] spikeHeights = {{43, 37, 30}, {43, 26, 52}, {38, 31, 26}};
    private static final int[][] spikeDepths = {{0, 43, 80}, {0, 43, 69}, {0, 38, 69}};
    private static final int[][] spikeShifts = {{0, 0, 0}, {0, 0, 4}, {0, 0, 0}};
    /**
     * Used only for spike kind 2: its frame width per world (a negative entry means 22) and the
     * horizontal offset of its lower half.
     */
    private static final int[] spikeWideWidths = {-1, 26, -1};
    private static final int[] spikeSpacingX = {0, 4, 0};
    /**
     * Per world and enemy kind: a positive offset pins a newly spawned enemy to the skyline band
     * tiling. Otherwise it enters at the right edge at a random height. Only world 0, kind 0 has
     * positive entries.
     */
    private static final int[][] enemyOffsetX = {{11, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    private static final int[][] enemyOffsetY = {{6, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
    /**
     * Per-world colors. menuBackColors fills the level-select panel. titleTints and
     * skyBottomColors are the top and bottom endpoints of the sky gradient built into backBuffer.
     */
    private static final int[] menuBackColors = {-1119522, -53728, -992};
    private static final int[] titleTints = {-9666682, -8812930, -8296324};
    private static final int[] skyBottomColors = {-1180698, -467724, -467468};
    /**
     * Maps the key-hint codes 0..3 chosen in setState to iconSprite frames.
     */
    private static final int[] hintFrames;
    private static final int[] levelIconIds;
    private static final int[] levelThemes;
    private static final int[] scoreBonuses;
    private static final int[] passScores;
    private static final int[] perfectScores;
    private static final int[] targetHits;
    private static final int[] goldScores;
    /**
     * Per world, the bound passed to randomBelow when choosing a foreground image. A ride's image
     * slot is that value plus world*5, and loadAssets reads this many images for each world.
     */
    private static final int[] rideSpawnRange;
    public boolean dustOn;
    public boolean altRunnerOn;
    public boolean invincible;
    public boolean keysLocked = false;
    public boolean paused = false;
    private Main main;
    private Thread gameThread;
    private boolean running;
    private long lastFrameTime;
    private int state = -1;
    private int loadStep;
    private long elapsedMs;
    private int loadDelay;
    private int frameMs;
    private boolean redrawNeeded;
    private int flashTimer;
    private int hudTimer;
    private boolean errorShown = false;
    private boolean loaded = false;
    private int splashIndex = -1;
    private boolean splashReady;
    private DataInputStream reader;
    private BitmapFont smallFont;
    private BitmapFont shadedFont;
    private String[] menuTexts;
    private String[] miscTexts;
    private String[] levelNames;
    private String[] stageNames;
    /**
     * Text color table that is passed along with every setupText and layoutText call.
     */
    private int[] textColors = new int[256];
    private int hintLeft = -1;
    private int hintRight = -1;
    private String menuTitle;
    private boolean hasHint;
    private boolean keysBlocked;
    private int blinkPhase;
    private int blinkTimer;
    private int skyScrollX;
    private int skyScrollY;
    private int cloudPhase;
    private int panelHeight;
    private int panelMaxHeight;
    /**
     * FIFO of up to three result messages built by finishLevel and consumed front-first by
     * showLevelResult.
     */
    private String[] resultQueue = new String[3];
    private int resultCount;
    private String scoreText;
    private int worldIndex;
    private int levelIndex;
    private int levelIcon;
    private int levelTheme;
    private boolean introDone;
    /**
     * World whose scenery images and clouds are currently loaded. The value -1 forces a load
     * before the first level.
     */
    private int loadedWorld = -1;
    private Runner player = new Runner();
    private boolean bonusMode;
    private int savedWorld;
    private int savedBonusWorld;
    private int savedLevel;
    private int savedBonusLevel;
    private int groundY;
    private int skylineTop;
    private int groundTop;
    private int spawnMinY;
    private int spawnMaxY;
    private int rideSpacing;
    private int enemySpacing;
    private int spikeSpacing;
    private int groundColor;
    private int horizonColor;
    private int skyStart;
    private int skyEnd;
    private int horizonRow;
    private int horizonHeight;
    private int groundHeight;
    private int[] backBuf;
    private int levelLength;
    /**
     * Pickups as (kind, x, y) triples, room for 40. kind is the level theme for collectibles or 4
     * for the power item, x is in world space, and y is already converted to screen rows.
     */
    private int[] pickupData = new int[120];
    private int pickupCount;
    private int specialCount;
    private int hits;
    private int score;
    /**
     * World x at which bonus mode spawns its next actor. spawnActor moves it forward each time.
     */
    private int nextSpawnX;
    private int powerup;
    private int scrollX;
    /**
     * Sub-pixel remainders (0..255, in 1/256 px) of the three parallax layers, so that slow layers
     * advance smoothly across frames.
     */
    private int scrollFracA;
    private int scrollFracB;
    private int scrollFracC;
    /**
     * Right-hand start of the tiled skyline band. updateGame keeps it between 48 and 176.
     */
    private int skyOffset;
    private int skyColor;
    /**
     * Enemies as (kind, x, y) triples in screen space. A count of 5 fills the array.
     */
    private int[] enemyData = new int[15];
    private int enemyCount;
    /**
     * Spikes as (kind, x) pairs, at most 5. Rides below use the same layout, at most 2.
     */
    private int[] spikeData = new int[10];
    private int spikeCount;
    private int[] rideData = new int[4];
    private int rideCount;
    private int enemyTimer;
    private int spikeTimer;
    private int rideTimer;
    /**
     * Clouds as (x in 1/256 px, y, velocity) triples, at most 8. Velocity is negative, so clouds
     * drift left.
     */
    private int[] cloudData = new int[24];
    private int cloudCount;
    private int frameTick;
    private int frameCycle;
    /**
     * Per world and per level (slot world*4+level) status: 0 locked, 1 open, 2 target reached, 3
     * gold. levelScores holds the best hit count that finishLevel graded and bestScores the best
     * score from onActorScored.
     */
    private int[] worldUnlocked = new int[3];
    private int[] levelUnlocked = new int[12];
    private int[] levelScores = new int[12];
    public boolean allPassed;
    public boolean finalBeaten;
    private int[] bestScores = new int[12];
    private Image splashImage;
    private Image iconImage;
    private Image bgTile;
    private Image arrowImage;
    private Image titleImage;
    private Image actorImage;
    private Image torsoImage;
    private Image legImage;
    private Image headImage;
    private Image bodyImage;
    private Image legsImage;
    private Image headsImage;
    private Image skeletonImage;
    private Image tetherImage;
    private Image shadowImage;
    private Image flagImage;
    private Image dustImage;
    private Image itemImage;
    private Image heartImage;
    private Image coinImage;
    private Image powerImageA;
    private Image powerImageB;
    private Image spikeImage;
    private Image cloudImage;
    private Image enemyImage;
    private Image backBuffer;
    private Graphics backGraphics;
    private Image[] rideImages = new Image[15];
    private Image bandImage;
    private TileSheet titleSprite;
    private TileSheet coinSprite;
    private TileSheet heartSprite;
    private TileSheet iconSprite;

    static {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        hintFrames = new int[]{1, 1, 2, 0};
        int[] speedsA = {-6, -6, -7, -7};
        int[] speedsB = {4, 4, 2, 1};
        int[] speedsC = {1, 1, 1, 2};
        // The next six tables are indexed per level slot (world*4+level, 12 entries) or per world
        // (3 entries), in the same scheme as levelUnlocked.
        levelIconIds = new int[]{0, 1, 2, 3, 1, 2, 3, 0, 2, 0, 1, 3};
        levelThemes = new int[]{3, 2, 0, 1, 2, 0, 1, 3, 0, 3, 2, 1};
        scoreBonuses = new int[]{2, 3, 4};
        passScores = new int[]{50, 60, 72};
        perfectScores = new int[]{80, 85, 85};
        targetHits = new int[]{5, 10, 15, 20, 7, 13, 18, 22, 8, 16, 21, 27};
        goldScores = new int[]{5, 20, 25, 30, 10, 20, 25, 30, 10, 20, 25, 30};
        rideSpawnRange = new int[]{1, 1, 1};
    }

    /**
     * The first level is always open. State 60 makes the loop begin with the splash and asset
     * loading.
     */
    public GameScreen(Main main, Display display) {
        this.main = main;
        levelUnlocked[0] = 1;
        setGroups(groupTable);
        setState(60);
    }

    @Override
    public final void run() {
        running = true;
        // Each pass first flushes the frame requested by the previous pass, then measures time and
        // handles input before advancing. While loadDelay runs down (splash display), input and
        // timers still run but the state logic is skipped.
        while (running) {
            if (redrawNeeded) {
                flushFrame();
                redrawNeeded = false;
            }
            computeFrameTime();
            handleMenuInput(frameMs);
            pollKeys();
            redrawNeeded = true;
            updateAnimTimers();
            if (loadDelay > 0) {
                loadDelay -= frameMs;
                continue;
            }
            switch (state) {
                case 0:
                case 1:
                case 12:
                    updateGame();
                    continue;
                case 11:
                    // The intro text stays up while the level is built, once per intro. World
                    // images reload only when the world changed. Clearing keysBlocked lets
                    // keyPressed deliver input again.
                    if (!introDone) {
                        if (loadedWorld != worldIndex) {
                            loadLevelData();
                        }
                        initLevel();
                        introDone = true;
                        keysBlocked = false;
                    }
                    continue;
                case 60:
                    handleTitleState();
                    continue;
                default:
                    continue;
            }
        }
        // Reached after stopThread clears running, so the MIDlet is told it is finished.
        main.notifyDestroyed();
    }

    private final void updateGame() {
        // In the finishing state the camera is frozen. The level closes once the player has run
        // more than a screen width (176) past the scroll position.
        if (state == 12 && player.x > scrollX + 176) {
            finishLevel();
            return;
        }
        player.update();
        Actor.updateAll(scrollX, player);
        // frameCycle steps 0,1,2 every three frames. drawScene adds it to kind-4 pickups to
        // animate them through frames 4..6.
        if (--frameTick <= 0) {
            frameCycle++;
            if (frameCycle >= 3) {
                frameCycle = 0;
            }
            frameTick = 3;
        }
        int i = 0;
        int cloudsLeft = cloudCount;
        // Cloud x is in 1/256 px and wraps at 90112 (352 px, two screen widths). drawScene maps
        // values above 176 back to the left.
        while (--cloudsLeft >= 0) {
            int cloudX;
            if ((cloudX = cloudData[i] + cloudData[i + 2]) < 0) {
                cloudX += 90112;
            }
            cloudData[i] = cloudX;
            i += 3;
        }
        // From here on, work runs only in the running state. States 1 and 12 freeze the camera,
        // layers and pickups while the player and actors still update above.
        if (state != 12 && state != 1) {
            if (player.state == 13) {
                playSound(2, 1);
                setState(1);
            }
            // Bonus mode has no placed actors. It spawns a new group whenever the player comes
            // within 352 px of nextSpawnX.
            if (bonusMode) {
                int spawnEdge = nextSpawnX - 352;
                if (player.x > spawnEdge) {
                    spawnActor(nextSpawnX, 0, null);
                }
            }
            // The camera keeps the player 50 px from the left edge. Its movement this frame drives
            // all three parallax layers.
            int newScroll = player.x - 50;
            int dScroll = newScroll - scrollX;
            int shiftA = 0;
            int shiftB = 0;
            int shiftC = 0;
            // three parallax layers move at different fixed-point rates
            scrollFracA += dScroll * 400;
            scrollFracB += dScroll * 200;
            scrollFracC += dScroll * 80;
            // Whole pixels are moved out of each accumulator, and the remainder stays in 0..255 so
            // nothing drifts. For example, dScroll 4 adds 1600 to A, giving shiftA 6 with 64 left
            // over; B gets 800 (shift 3, rest 32) and C 320 (shift 1, rest 64).
            while (scrollFracA >= 256) {
                shiftA++;
                scrollFracA -= 256;
            }
            while (scrollFracA < 0) {
                shiftA--;
                scrollFracA += 256;
            }
            while (scrollFracB >= 256) {
                shiftB++;
                scrollFracB -= 256;
            }
            while (scrollFracB < 0) {
                shiftB--;
                scrollFracB += 256;
            }
            while (scrollFracC >= 256) {
                shiftC++;
                scrollFracC -= 256;
            }
            while (scrollFracC < 0) {
                shiftC--;
                scrollFracC += 256;
            }
            scrollX = newScroll;
            // The sky color blends each channel linearly from skyStart to skyEnd by
            // scrollX/levelLength. For example, a red channel going from 0x40 to 0xC0 at half the
            // level length gives 0x80.
            int redDelta = ((skyEnd >> 16) - (skyStart >> 16)) * scrollX / levelLength;
            int greenDelta = ((skyEnd >> 8 & 0xFF) - (skyStart >> 8 & 0xFF)) * scrollX / levelLength;
            int blueDelta = ((skyEnd & 0xFF) - (skyStart & 0xFF)) * scrollX / levelLength;
            skyColor = 0xFF000000 | (redDelta + (skyStart >> 16)) << 16 | (greenDelta + (skyStart >> 8 & 0xFF)) << 8 | blueDelta + (skyStart & 0xFF);
            // The band moves with layer B. When its start falls below 48 it jumps right by one
            // 128-px tile, so drawScene's leftward tiling always covers the screen.
            skyOffset -= shiftB;
            if (176 - skyOffset > 128) {
                skyOffset += 128;
            }
            // Enemies ride layer B. One that passes -352 is removed by copying the last triple
            // into its slot without advancing, so the moved entry is still processed this pass.
            // Order is not kept.
            int enemiesLeft = enemyCount;
            int slot = 0;
            while (--enemiesLeft >= 0) {
                int enemyX = enemyData[slot + 1] - shiftB;
                enemyData[slot + 1] = enemyX;
                if (enemyX < -352) {
                    int last = --enemyCount * 3;
                    enemyData[slot] = enemyData[last];
                    enemyData[slot + 1] = enemyData[last + 1];
                    enemyData[slot + 2] = enemyData[last + 2];
                    continue;
                }
                slot += 3;
            }
            enemyTimer -= shiftB;
            // A new enemy appears when the layer-B timer goes negative and fewer than 5 exist. A
            // pinned x is pushed one tile past the screen edge if it would appear on screen. The
            // timer then gains spacing plus up to half a spacing more.
            if (enemyTimer < 0 && enemyCount < 5) {
                int kind = randomBelow(4);
                int offsetX = enemyOffsetX[worldIndex][kind];
                int offsetY = enemyOffsetY[worldIndex][kind];
                int enemyX;
                if (offsetX > 0) {
                    if ((enemyX = skyOffset + offsetX) < 176) {
                        enemyX += 128;
                    }
                } else {
                    enemyX = 176;
                }
                int enemyY;
                if (offsetY > 0) {
                    // The 7 matches the band drawn at skylineTop-7, so pinned enemies sit on the
                    // band.
                    enemyY = skylineTop + offsetY - 7;
                } else {
                    enemyY = spawnMinY + randomBelow(spawnMaxY - spawnMinY);
                }
                int newSlot = enemyCount * 3;
                enemyData[newSlot] = kind;
                enemyData[newSlot + 1] = enemyX;
                enemyData[newSlot + 2] = enemyY;
                enemyCount++;
                enemyTimer += enemySpacing + randomBelow(enemySpacing >> 1);
            }
            // Rides move with the fastest layer A, at most 2 at once. Their kind plus world*5
            // selects the image in rideImages.
            int ridesLeft = rideCount;
            slot = 0;
            while (--ridesLeft >= 0) {
                int rideX = rideData[slot + 1] - shiftA;
                rideData[slot + 1] = rideX;
                if (rideX < -352) {
                    int last = --rideCount * 2;
                    rideData[slot] = rideData[last];
                    rideData[slot + 1] = rideData[last + 1];
                    continue;
                }
                slot += 2;
            }
            rideTimer -= shiftA;
            if (rideTimer < 0 && rideCount < 2) {
                int newSlot = rideCount * 2;
                rideData[newSlot] = randomBelow(rideSpawnRange[worldIndex]);
                rideData[newSlot + 1] = 176;
                rideCount++;
                rideTimer += rideSpacing + randomBelow(rideSpacing >> 1);
            }
            // Spikes use the slowest layer C and leave at -176. Kinds 0..2 index the per-world
            // spike tables.
            int spikesLeft = spikeCount;
            slot = 0;
            while (--spikesLeft >= 0) {
                int spikeX = spikeData[slot + 1] - shiftC;
                spikeData[slot + 1] = spikeX;
                if (spikeX < -176) {
                    int last = --spikeCount * 2;
                    spikeData[slot] = spikeData[last];
                    spikeData[slot + 1] = spikeData[last + 1];
                    continue;
                }
                slot += 2;
            }
            spikeTimer -= shiftC;
            if (spikeTimer < 0 && spikeCount < 5) {
                int newSlot = spikeCount * 2;
                spikeData[newSlot] = randomBelow(3);
                spikeData[newSlot + 1] = 176;
                spikeCount++;
                spikeTimer += spikeSpacing + randomBelow(spikeSpacing >> 1);
            }
            // While the player is in state 10, actor scanning and pickup collection are skipped.
            if (player.state == 10) {
                return;
            }
            Actor.scanPool(player);
            if (player.state != 10) {
                // Walks triples from the end. After reading y and x, p points at the x slot. On a
                // hit, reading the kind leaves p at the triple start, and the last triple (already
                // visited) is moved into this slot. On a miss, p-- skips the kind.
                int p = pickupCount * 3;
                while (p > 0) {
                    int pickupY = pickupData[--p];
                    int pickupX = pickupData[--p];
                    if (player.overlaps(pickupX, pickupY)) {
                        int kind;
                        // A pickup matching the level theme counts toward the hit target. The
                        // power item (kind 4) stores a power-up that pollKeys can trigger.
                        if ((kind = pickupData[--p]) == levelTheme) {
                            hits++;
                        } else if (kind == 4) {
                            powerup = randomBelow(1);
                        }
                        int last = --pickupCount * 3;
                        pickupData[p] = pickupData[last];
                        pickupData[p + 1] = pickupData[last + 1];
                        pickupData[p + 2] = pickupData[last + 2];
                        playSound(-1, 1);
                        continue;
                    }
                    p--;
                }
            }
            // Once the camera passes the level length (normal mode only), the run enters the
            // finishing state. The sound chosen depends on whether this level's target hit count
            // was reached.
            if (scrollX > levelLength && !bonusMode) {
                setState(12);
                stopSound();
                if (hits >= targetHits[levelIndex + worldIndex * 4]) {
                    playSound(1, 1);
                    return;
                }
                playSound(2, 1);
            }
            return;
        }
    }

    /**
     * Takes an actor from the pool, or returns null if none is free, and places it at world x on
     * the ground. needSolid is passed to randomKind when the previous actor in a chain is not
     * solid. Gap: dist = groundOffset*speed>>8, and the next spawn comes between x+3*dist and
     * x+5*dist. For example, groundOffset 10 and speed 256 give dist 10, so the next spawn is
     * 30..49 px ahead.
     */
    public final Actor spawnActor(int x, int y, Actor previous) {
        Actor spawned;
        if ((spawned = Actor.acquire()) != null) {
            boolean needSolid = previous != null && !previous.solid;
            spawned.setState(Actor.randomKind(worldIndex, needSolid), worldIndex);
            spawned.updatePosition(x, groundY, player);
            int dist = Runner.groundOffset * player.speed >> 8;
            nextSpawnX = x + dist * 3 + randomBelow(dist * 2);
            // A chain continues with chance 1/(4+y), where y is the depth, 5 px past this actor.
            // Only the actor that ends a chain is set active here. nextSpawnX ends up based on the
            // last actor in the chain.
            if (randomBelow(4 + y) == 0) {
                spawnActor(x + spawned.boundWidth + 5, y + 1, spawned);
            } else {
                spawned.active = true;
            }
        }
        return spawned;
    }

    /**
     * Grades the run in levelSlot. Statuses and level scores change only when hits beat the stored
     * score. Equal to gold gives status 3; reaching the target from status 1 gives status 2.
     * Reaching the target also opens the next level of the same world, except after the fourth
     * level.
     */
    public final void finishLevel() {
        int worldBonus = 0;
        int unlockedIdx = -1;
        int levelSlot = levelIndex + worldIndex * 4;
        int target = targetHits[levelSlot];
        int gold = goldScores[levelSlot];
        boolean improved = hits > levelScores[levelSlot];
        if (improved) {
            if (hits == gold) {
                levelUnlocked[levelSlot] = 3;
                resultQueue[resultCount++] = readString("/level-passed.bin", 1);
            } else if (hits >= target && levelUnlocked[levelSlot] == 1) {
                levelUnlocked[levelSlot] = 2;
                resultQueue[resultCount++] = readString("/level-passed.bin", 0);
            }
            if (hits >= target && levelIndex < 3) {
                int nextSlot = levelSlot + 1;
                if (levelUnlocked[nextSlot] == 0) {
                    levelUnlocked[nextSlot] = 1;
                    unlockedIdx = nextSlot;
                }
            }
            levelScores[levelSlot] = hits;
        }
        // Any run below target queues one of four failure messages.
        if (hits < target) {
            int j = randomBelow(4);
            resultQueue[resultCount++] = readString("/level-failed.bin", j);
        }
        int worldStarsNow = worldUnlocked[worldIndex];
        int passNeeded = passScores[worldIndex];
        int perfectNeeded = perfectScores[worldIndex];
        // The world is graded on the sum of its four level scores. Pass needs passScores and gold
        // needs exactly perfectScores, which equals the sum of the world's goldScores. For
        // example, world 0 gives 5+20+25+30 = 80. Passing also opens the next world and its first
        // level.
        if (improved) {
            int total = 0;
            int sumIdx = worldIndex * 4;
            int left = 4;
            while (--left >= 0) {
                total += levelScores[sumIdx];
                sumIdx++;
            }
            // The world-pass message and bonus jingle come only the first time, while the world
            // status is still below 2. Passing the last world sets finalBeaten, which unlocks
            // bonus mode.
            if (total >= passNeeded && worldStarsNow < 2) {
                if (worldIndex == 2) {
                    finalBeaten = true;
                }
                resultQueue[resultCount++] = readString("/level-passed.bin", 3 + worldIndex);
                worldBonus = 1;
            }
            if (total == perfectNeeded) {
                worldUnlocked[worldIndex] = 3;
            } else if (total >= passNeeded) {
                worldUnlocked[worldIndex] = 2;
            }
            if (total >= passNeeded && worldIndex < 2) {
                int nextWorld = worldIndex + 1;
                if (worldUnlocked[nextWorld] == 0) {
                    worldUnlocked[nextWorld] = 1;
                }
                int nextLevelSlot = nextWorld * 4;
                if (levelUnlocked[nextLevelSlot] == 0) {
                    levelUnlocked[nextLevelSlot] = 1;
                    unlockedIdx = nextLevelSlot;
                }
            }
            // Gold in all three worlds sets allPassed and queues the final message.
            boolean allDone = true;
            int w = 3;
            while (--w >= 0) {
                if (worldUnlocked[w] != 3) {
                    allDone = false;
                    break;
                }
            }
            if (allDone) {
                allPassed = true;
                resultQueue[resultCount++] = readString("/level-passed.bin", 6);
            }
        }
        // A newly opened slot becomes the saved selection. For example, slot 5 becomes world 1,
        // level 1, so the level select opens on it.
        if (unlockedIdx > 0) {
            savedWorld = 0;
            savedLevel = unlockedIdx;
            while (savedLevel >= 4) {
                savedWorld++;
                savedLevel -= 4;
            }
        }
        saveProgress(0);
        showLevelResult();
        if (worldBonus != 0) {
            stopSound();
            playSound(4, 1);
        }
    }

    /**
     * Pops the oldest queued message into a text page (state 13). Confirming there calls this
     * again. When the queue is empty, the panel animation restarts and play returns to level
     * select.
     */
    private final void showLevelResult() {
        if (resultCount > 0) {
            String s = resultQueue[0];
            resultCount--;
            for (int i = 0; i < resultCount; i++) {
                resultQueue[i] = resultQueue[i + 1];
            }
            setupText(5, s, textColors, smallFont, null, 150, 10);
            setState(13);
            return;
        }
        panelHeight = 0;
        panelMaxHeight = 110;
        setState(10);
    }

    /**
     * Runner callback. Effect sounds play only while the run is active (state 0), not during the
     * finishing run.
     */
    public final void onRunnerJump(Runner runner) {
        if (state == 0) {
            playSound(-1, 1);
        }
    }

    public final void onRunnerCrash(Runner runner) {
        stopSound();
        playSound(0, 1);
    }

    public final void onRunnerLand(Runner runner) {
        if (state == 0) {
            playSound(-1, 1);
        }
    }

    /**
     * Counts a scored actor only while the runner state is 3 or below. Updates the per-slot best,
     * rebuilds the HUD text, and speeds the runner by the world's bonus (2, 3 or 4).
     */
    public final void onActorScored(Runner runner, Actor actor) {
        if (runner.state <= 3) {
            int i = worldIndex * 4 + levelIndex;
            score++;
            if (score > bestScores[i]) {
                bestScores[i] = score;
            }
            scoreText = replaceWithInt(miscTexts[7], "%score%", score);
            runner.speed += scoreBonuses[worldIndex];
        }
    }

    private final void updateAnimTimers() {
        if (!loaded) {
            return;
        }
        // blinkPhase toggles between 0 and 1 whenever blinkTimer is below zero.
        if ((blinkTimer -= frameMs) < 0) {
            blinkPhase = 1 - blinkPhase;
        }
        // The level-select panel opens 20 px per frame until capped. For example, 110 takes six
        // frames: 20,40,60,80,100,110. Setting hudTimer to 2 asks paint for two redraws.
        if (panelHeight < panelMaxHeight) {
            panelHeight += 20;
            if (panelHeight > panelMaxHeight) {
                panelHeight = panelMaxHeight;
            }
            hudTimer = 2;
        }
        // The background tiles scroll 2 px per frame on both axes over 48-px cells. Each
        // horizontal wrap advances cloudPhase by 1 and each vertical wrap by 2 (mod 4), matching
        // the phase stepping in drawBackground so the pattern stays continuous. The && binds
        // tighter, so the menuId test applies only to state 90.
        if (state == 10 || state == 20 || state == 90 && this.menuId != 1) {
            skyScrollX += 2;
            if (skyScrollX >= 48) {
                skyScrollX -= 48;
                cloudPhase++;
            }
            skyScrollY += 2;
            if (skyScrollY >= 48) {
                skyScrollY -= 48;
                cloudPhase += 2;
            }
            if (cloudPhase >= 4) {
                cloudPhase -= 4;
            }
            hudTimer = 2;
        }
    }

    /**
     * Until assets are loaded, each pass in state 60 runs one loading step. Afterwards, saved
     * progress is read. If none can be read and the defaults cannot be written either, an error
     * page (text id 3) replaces the main menu.
     */
    private final void handleTitleState() {
        if (loaded) {
            if (!loadProgress(0) && !saveProgress(0)) {
                errorShown = true;
            }
            if (errorShown) {
                setupText(3, miscTexts[4], textColors, smallFont, null, 146, 10);
                setState(91);
                return;
            }
            showMenu(0);
            return;
        }
        loadAssets();
    }

    /**
     * Aims for 70 ms frames. With more than 20 ms spare it sleeps all but 20 ms and measures
     * again. For example, a 30 ms frame leaves 40 ms slack, sleeps 20, and reports about 50. The
     * first frame is taken as 70.
     */
    private final void computeFrameTime() {
        long now = System.currentTimeMillis();
        if (lastFrameTime == 0L) {
            frameMs = 70;
        } else {
            frameMs = (int)(now - lastFrameTime);
        }
        long slack;
        if ((slack = 70 - frameMs) > 20L) {
            sleepMs(slack - 20L);
            now = System.currentTimeMillis();
            if (lastFrameTime > 0L) {
                frameMs = (int)(now - lastFrameTime);
            }
        }
        lastFrameTime = now;
        elapsedMs += frameMs;
        tick += frameMs;
    }

    public static final void sleepMs(long l) {
        try {
            Thread.sleep(l);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Entering a state resets elapsedMs, forces a redraw, and adds 2 to flashTimer so paint fully
     * redraws the next two frames. It also picks the corner key hints. Clearing keys drops presses
     * queued under the previous state.
     */
    private final void setState(int state) {
        this.state = state;
        elapsedMs = 0L;
        redrawNeeded = true;
        flashTimer += 2;
        int[] hints = {-1, -1};
        switch (this.state) {
            case 0:
                scoreText = replaceWithInt(miscTexts[7], "%score%", score);
                hints[0] = 3;
                break;
            case 1:
                if (bonusMode) {
                    scoreText = replaceWithInt(miscTexts[6], "%score%", score);
                } else {
                    scoreText = miscTexts[5];
                }
                layoutText(smallFont, scoreText, null, 146, textColors);
                break;
            case 10:
                stopSound();
                // Level select restores the last normal selection. State 20 below restores the
                // separate bonus selection.
                worldIndex = savedWorld;
                levelIndex = savedLevel;
                selectLevelColors();
                hints[0] = 0;
                hints[1] = 3;
                break;
            case 11:
                hints[0] = 1;
                hints[1] = 2;
                break;
            case 13:
                hints[0] = 1;
                break;
            case 20:
                stopSound();
                worldIndex = savedBonusWorld;
                levelIndex = savedBonusLevel;
                selectLevelColors();
                hints[0] = 0;
                hints[1] = 3;
                break;
            case 90:
                hints[0] = 0;
                if (menuId != 1 && menuId != 2) {
                    break;
                }
                hints[1] = 2;
                break;
            case 91:
                hints[0] = 2;
                break;
        }
        updateKeyHints(hints);
        clearKeys();
    }

    /**
     * Replaces the world's scenery from two resources read in fixed order: "/l<n>b.bin" (spikes,
     * band, enemies) and "/l<n>o.bin" (three actor sheets). Each reference is cleared before its
     * replacement is read, so the old image is no longer held. Read errors are ignored.
     */
    private final void loadLevelData() {
        try {
            reader = openResource("/l" + (worldIndex + 1) + "b.bin");
            spikeImage = null;
            spikeImage = readImage(reader);
            bandImage = null;
            bandImage = readImage(reader);
            enemyImage = null;
            enemyImage = readImage(reader);
            reader.close();
            reader = null;
            reader = openResource("/l" + (worldIndex + 1) + "o.bin");
            Actor.imageSheet0 = null;
            Actor.imageSheet0 = readImage(reader);
            Actor.imageSheet1 = null;
            Actor.imageSheet1 = readImage(reader);
            Actor.imageSheet2 = null;
            Actor.imageSheet2 = readImage(reader);
            reader.close();
            reader = null;
        } catch (IOException ex) {
        }
        cloudCount = 16;
        if (cloudCount > 8) {
            cloudCount = 8;
        }
        // Spreads up to 8 clouds over the 90112 wrap: spacing = 90112/9 = 10012. Each cloud's x is
        // the previous x plus a jitter below the remaining step, and step regains spacing minus
        // that jitter. So after k clouds, position plus step equals (k+1)*spacing, and the x
        // values never decrease.
        int spacing = 90112 / (cloudCount + 1);
        int sumPos = 0;
        int step = spacing;
        int cIdx = 0;
        int cloudsLeft = cloudCount;
        while (--cloudsLeft >= 0) {
            int jitter = randomBelow(step);
            cloudData[cIdx++] = sumPos + jitter;
            // y is 5..79 and velocity -30..-59 (1/256 px per frame).
            cloudData[cIdx++] = 5 + randomBelow(75);
            cloudData[cIdx++] = -(30 + randomBelow(30));
            sumPos += jitter;
            step += spacing - jitter;
        }
        loadedWorld = worldIndex;
    }

    /**
     * Builds a level from "/l<world>-s<level>" (bonus mode always uses stage 1). The header int is
     * skipped. The five heights are offset by 50 and the spacings are scaled by 1.5, so 40 becomes
     * 60. rideSpacing is 20 times the spike spacing. Colors come from readPacked.
     */
    private final void initLevel() {
        specialCount = 0;
        hits = 0;
        score = 0;
        String s;
        if (!bonusMode) {
            s = "/l" + (worldIndex + 1) + "-s" + (levelIndex + 1);
        } else {
            s = "/l" + (worldIndex + 1) + "-s1";
        }
        reader = openResource(s);
        try {
            reader.readInt();
            levelLength = reader.readShort();
            groundY = reader.readShort() + 50;
            skylineTop = reader.readShort() + 50;
            groundTop = reader.readShort() + 50;
            spawnMinY = reader.readShort() + 50;
            spawnMaxY = reader.readShort() + 50;
            enemySpacing = reader.readShort() * 3 >> 1;
            spikeSpacing = reader.readShort() * 3 >> 1;
            rideSpacing = spikeSpacing * 20;
            groundColor = 0xff000000 | readPacked(reader);
            horizonColor = 0xff000000 | readPacked(reader);
            skyStart = readPacked(reader);
            skyEnd = readPacked(reader);
            player.reset(levelIcon, worldIndex, 50, groundY);
            Actor.resetPool();
            pickupCount = 0;
            // Normal levels list placed actors as (kind, position) shorts. The position is passed
            // where spawnActor passes an x. Kinds whose stateToImage entry is 3 are skipped.
            if (!bonusMode) {
                short actorTotal = reader.readShort();
                for (int i = 0; i < actorTotal; i++) {
                    short kind = reader.readShort();
                    short y = reader.readShort();
                    if (Actor.stateToImage[kind] != 3) {
                        Actor actor = Actor.acquire();
                        actor.setState(kind, worldIndex);
                        actor.updatePosition(y, groundY, player);
                    }
                }
                pickupCount = reader.readShort();
                int i = 0;
                for (int i2 = 0; i2 < pickupCount; i2++) {
                    int kind = reader.readShort();
                    short posX = reader.readShort();
                    short posY = reader.readShort();
                    // File pickup kind 0 becomes the level theme and is counted in specialCount;
                    // kind 1 becomes the power item 4. Heights are stored as groundY minus the
                    // file value.
                    if (kind == 0) {
                        kind = levelTheme;
                        specialCount++;
                    } else if (kind == 1) {
                        kind = 4;
                    }
                    pickupData[i++] = kind;
                    pickupData[i++] = posX;
                    pickupData[i++] = groundY - posY;
                }
            }
            reader.close();
        } catch (IOException ex) {
        }
        reader = null;
        // Band geometry: the horizon runs from skylineTop to groundTop, and the ground fills to
        // the bottom of the 208-px screen. The sky gradient is drawn once into backBuffer, with
        // one row per pixel above the horizon.
        horizonRow = skylineTop;
        horizonHeight = groundTop - skylineTop;
        groundHeight = 208 - groundTop;
        if (backBuffer != null) {
            buildGradient(titleTints[worldIndex], skyBottomColors[worldIndex], backBuf, horizonRow);
            fillGradientRows(backGraphics, 176, horizonRow, 0, 0, backBuf);
        }
        skyOffset = 176;
        skyColor = skyStart;
        enemyCount = 0;
        spikeCount = 0;
        rideCount = 0;
        // Zero timers make each layer spawn as soon as it first moves. The first bonus spawn point
        // lies 176..351 px ahead.
        enemyTimer = 0;
        spikeTimer = 0;
        rideTimer = 0;
        scrollX = 0;
        scrollFracA = 0;
        scrollFracB = 0;
        scrollFracC = 0;
        powerup = -1;
        nextSpawnX = 176 + randomBelow(176);
    }

    /**
     * Joins two shorts as s<<12 | s1. For example, 0x0AB and 0xCDE give 0x0ABCDE. A read error
     * leaves that part zero.
     */
    private final int readPacked(DataInputStream stream) {
        short s = 0;
        short s1 = 0;
        try {
            s = stream.readShort();
            s1 = stream.readShort();
        } catch (IOException e1) {
        }
        return s << 12 | s1;
    }

    /**
     * World music uses sound 5+world with second argument 0, as the intro tune does. Effects pass
     * 1.
     */
    private final void playLevelMusic() {
        stopSound();
        switch (worldIndex) {
            case 0:
                playSound(5, 0);
                return;
            case 1:
                playSound(6, 0);
                return;
            case 2:
                playSound(7, 0);
                break;
        }
    }

    /**
     * Performs one loading step per call and advances loadStep only on success. An exception
     * prints and leaves the step to be retried on the next pass. Step 0 repeats once per logo,
     * holding each for loadDelay. After the third logo it moves on directly and returns before the
     * shared increment.
     */
    private final void loadAssets() {
        try {
            switch (loadStep) {
                case 0:
                    splashReady = false;
                    splashIndex++;
                    splashImage = null;
                    if (splashIndex >= 3) {
                        loadStep++;
                    } else {
                        loadDelay = logoDelays[splashIndex];
                        splashImage = Image.createImage(logoFiles[splashIndex]);
                    }
                    splashReady = true;
                    return;
                case 1:
                    reader = openResource("/config");
                    reader.readInt();
                    dustOn = reader.read() == 1;
                    altRunnerOn = reader.read() == 1;
                    reader.close();
                    reader = null;
                    smallFont = new BitmapFont("/font_13x16_sanchez.cf");
                    shadedFont = new BitmapFont("/font_13x16_sanchez_shaded.cf");
                    menuTexts = readStringArray("/menu.bin");
                    miscTexts = readStringArray("/misc.bin");
                    levelNames = readStringArray("/levels.bin");
                    stageNames = readStringArray("/names.bin");
                    break;
                // Steps 2 to 4 read "/png" in pairs, and the stream stays open in reader between
                // calls until step 5 closes it. Steps 6 to 8 do the same with "/res.bin", so the
                // read order must match the resource layout.
                case 2:
                    reader = openResource("/png");
                    torsoImage = readImage(reader);
                    bodyImage = readImage(reader);
                    break;
                case 3:
                    legImage = readImage(reader);
                    legsImage = readImage(reader);
                    break;
                case 4:
                    headImage = readImage(reader);
                    headsImage = readImage(reader);
                    break;
                case 5:
                    reader.close();
                    reader = null;
                    reader = openResource("/fore.bin");
                    int i = 0;
                    int i1 = 0;
                    int i2 = 0;
                    // five foreground slots per world, only the first few are stored
                    while (i < 15) {
                        if (i1 >= 5) {
                            i1 = 0;
                            i2++;
                        }
                        // Slots are world*5 + index. Only indexes below rideSpawnRange[world] are
                        // read, and the others stay null, which drawScene skips.
                        if (i1 < rideSpawnRange[i2]) {
                            rideImages[i] = readImage(reader);
                        }
                        i++;
                        i1++;
                    }
                    reader.close();
                    reader = null;
                    break;
                case 6:
                    reader = openResource("/res.bin");
                    cloudImage = readImage(reader);
                    actorImage = readImage(reader);
                    titleImage = readImage(reader);
                    break;
                case 7:
                    tetherImage = readImage(reader);
                    skeletonImage = readImage(reader);
                    shadowImage = readImage(reader);
                    Runner.blinkImage = readImage(reader);
                    flagImage = readImage(reader);
                    dustImage = readImage(reader);
                    // One shadow image is shared by the runner and all actors.
                    Runner.shadowImage = shadowImage;
                    Actor.shadowImage = shadowImage;
                    break;
                case 8:
                    itemImage = readImage(reader);
                    iconImage = readImage(reader);
                    bgTile = readImage(reader);
                    arrowImage = readImage(reader);
                    coinImage = readImage(reader);
                    heartImage = readImage(reader);
                    powerImageB = readImage(reader);
                    powerImageA = readImage(reader);
                    // Actor data and the four runner motion tables follow the images in the same
                    // stream.
                    Actor.loadData(this, reader);
                    Runner.riseTable = readBlock(reader);
                    Runner.fallTable = readBlock(reader);
                    Runner.bobTable = readBlock(reader);
                    Runner.slopeTable = readBlock(reader);
                    reader.close();
                    reader = null;
                    break;
                case 9:
                    // The last step loads sounds, builds sprites, and sets loaded, which lets
                    // handleTitleState move on.
                    loadSoundsFromResource("/s.bin", 8);
                    createSprites();
                    loaded = true;
                    break;
            }
            loadStep++;
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    private final void createSprites() {
        // The back buffer is 176x138, and backBuf holds one gradient color per row for it.
        backBuffer = Image.createImage(176, 138);
        backGraphics = backBuffer.getGraphics();
        backBuf = new int[138];
        titleSprite = new TileSheet(titleImage, 35, 35, 1);
        coinSprite = new TileSheet(coinImage, 30, 30, 0);
        heartSprite = new TileSheet(heartImage, 16, 16, 0);
        iconSprite = new TileSheet(iconImage, 19, 19, 0);
        new TileSheet(itemImage, 21, 21, 0);
        // groundOffset becomes the last index in riseTable whose value is at most zero. spawnActor
        // scales actor gaps by it.
        int length = Runner.riseTable.length;
        while (--length >= 0) {
            if (Runner.riseTable[length] <= 0) {
                Runner.groundOffset = length;
                break;
            }
        }
        // Links the runner class back to this screen for its callbacks, then builds the runner's
        // part sprites from the loaded sheets.
        Runner.world = this;
        player.torsoPart = new AnimatedSprite(torsoImage, 24, 24, 2);
        player.legPart = new AnimatedSprite(legImage, 20, 13, 3);
        player.headPart = new AnimatedSprite(headImage, 16, 14, 2);
        player.bodyPivot = new TileSheet(bodyImage, 24, 24, 2);
        player.legPivot = new TileSheet(legsImage, 13, 20, 3);
        player.headPivot = new TileSheet(headsImage, 14, 16, 2);
        player.skeleton = new AnimatedSprite(skeletonImage, 30, 11, 0);
        player.tether = new SwitchTileSheet(tetherImage, 15, 26, 2);
        player.tether.switchThreshold = 1;
        player.flagSprite = new TileSheet(flagImage, 16, 16, 0);
        player.dustSprite = new TileSheet(dustImage, 6, 5, 1);
        Actor.initPool(this, actorImage);
    }

    @Override
    protected final void paint(Graphics graphics) {
        // The full-screen clip is restored first because drawScene and other drawing leave
        // narrower clips behind.
        graphics.setClip(0, 0, 176, 208);
        switch (state) {
            case 0:
            case 12: {
                int i = worldIndex * 4 + levelIndex;
                drawScene(graphics);
                if (bonusMode) {
                    smallFont.draw(graphics, scoreText, 5, 5, 20);
                } else {
                    // HUD: hits, target and best score for the slot, each next to a 16-px icon
                    // (theme frame, then 4, then 5). The box at the right shows the power-up while
                    // one is held.
                    smallFont.drawNumber(graphics, hits, 23, 5, 20);
                    smallFont.drawNumber(graphics, targetHits[i], 65, 5, 20);
                    smallFont.drawNumber(graphics, levelScores[i], 107, 5, 20);
                }
                if (!bonusMode) {
                    heartSprite.drawFrame(graphics, 5, 5, levelTheme);
                    heartSprite.drawFrame(graphics, 47, 5, 4);
                    heartSprite.drawFrame(graphics, 89, 5, 5);
                }
                graphics.setClip(0, 0, 176, 208);
                if (!bonusMode) {
                    drawShadowFrame(graphics, 149, 5, 22, 20);
                    if (powerup >= 0) {
                        graphics.drawImage(powerImageA, 134, 10, 20);
                        graphics.drawImage(powerImageB, 153, 7, 20);
                    }
                }
                break;
            }
            case 1: {
                drawScene(graphics);
                drawTextLines(graphics, smallFont, scoreText, null, textColors, 0);
                break;
            }
            case 10: {
                // The panel is redrawn only while hudTimer or flashTimer asks for it, so idle
                // frames keep the last image.
                if (hudTimer == 0 && flashTimer == 0) {
                    break;
                }
                int i = worldIndex * 4 + levelIndex;
                int unlocked = levelUnlocked[i];
                drawBackground(graphics);
                // The panel grows from its center. For example, height 40 of 110 gives panelY = 63
                // + 35 = 98.
                int panelY = 63 + (panelMaxHeight - panelHeight >> 1);
                graphics.setColor(menuBackColors[worldIndex]);
                graphics.fillRect(30, panelY, 116, panelHeight);
                drawFrame(graphics, 30, panelY, 116, panelHeight);
                smallFont.draw(graphics, levelNames[worldIndex], 88, 25, 17);
                String s = replaceWithInt(miscTexts[0], "%number%", levelIndex + 1);
                smallFont.draw(graphics, s, 88, 40, 17);
                // Details appear only once the panel is fully open. The medal frame is the slot's
                // status 0..3, and the scores are hidden while the slot is locked.
                if (panelHeight < panelMaxHeight) {
                    break;
                }
                smallFont.draw(graphics, stageNames[levelIcon], 88, 124, 17);
                if (unlocked != 0) {
                    smallFont.drawNumber(graphics, goldScores[i], 54, 150, 20);
                    smallFont.drawNumber(graphics, targetHits[i], 91, 150, 20);
                    smallFont.drawNumber(graphics, levelScores[i], 128, 150, 20);
                }
                coinSprite.drawFrame(graphics, 97, 78, unlocked);
                if (unlocked != 0) {
                    heartSprite.drawFrame(graphics, 37, 150, levelTheme);
                    heartSprite.drawFrame(graphics, 74, 150, 4);
                    heartSprite.drawFrame(graphics, 111, 150, 5);
                }
                titleSprite.drawFrame(graphics, 50, 75, levelIcon);
                drawTopIcons(graphics, 104, 4);
                drawBottomIcons(graphics, 88, 3);
                break;
            }
            case 11:
            case 13: {
                if (flashTimer > 0) {
                    drawBackground(graphics);
                }
                if (hudTimer != 0 || flashTimer != 0) {
                    graphics.setColor(-1119522);
                    graphics.fillRect(8, 16, 160, 180);
                    drawFrame(graphics, 8, 16, 160, 180);
                    drawText(graphics, 13, 46, 150, 120);
                    int flags;
                    // Flag bits 1 and 2 from textFlags show the up and down icons above and below
                    // the text.
                    if (((flags = textFlags()) & 1) > 0) {
                        iconSprite.drawFrame(graphics, 79, 22, 3);
                    }
                    if ((flags & 2) > 0) {
                        iconSprite.drawFrame(graphics, 79, 173, 4);
                    }
                    titleSprite.drawFrame(graphics, 13, 5, levelIcon);
                }
                break;
            }
            case 20: {
                if (hudTimer == 0 && flashTimer == 0) {
                    break;
                }
                drawBackground(graphics);
                int panelY = 63 + (panelMaxHeight - panelHeight >> 1);
                graphics.setColor(menuBackColors[worldIndex]);
                graphics.fillRect(30, panelY, 116, panelHeight);
                drawFrame(graphics, 30, panelY, 116, panelHeight);
                smallFont.draw(graphics, levelNames[worldIndex], 88, 25, 17);
                smallFont.draw(graphics, miscTexts[10 + worldIndex], 88, 40, 17);
                if (panelHeight < panelMaxHeight) {
                    break;
                }
                smallFont.draw(graphics, stageNames[levelIcon], 88, 124, 17);
                smallFont.draw(graphics, scoreText, 88, 150, 17);
                titleSprite.drawFrame(graphics, 70, 75, levelIcon);
                drawTopIcons(graphics, 104, 4);
                drawBottomIcons(graphics, 88, 3);
                break;
            }
            case 60:
                if (splashIndex >= 0 && splashReady) {
                    // During logo step 0 the logo is centered on its own background. From step 3 a
                    // progress bar fills its 136-px width as bytesLoaded rises to 23155; half that
                    // count gives 68 px.
                    if (loadStep == 0) {
                        graphics.setColor(logoBackgrounds[splashIndex]);
                        graphics.fillRect(0, 0, 176, 208);
                        int logoX = 176 - splashImage.getWidth() >> 1;
                        int logoY = 208 - splashImage.getHeight() >> 1;
                        graphics.drawImage(splashImage, logoX, logoY, 20);
                    } else if (loadStep >= 3) {
                        graphics.setColor(-16777216);
                        graphics.fillRect(0, 0, 176, 208);
                        int barWidth = 136 * bytesLoaded / 23155;
                        graphics.setColor(-65536);
                        graphics.fillRect(20, 174, barWidth, 14);
                        graphics.setColor(-1);
                        graphics.drawRect(19, 173, 137, 15);
                        graphics.setColor(-16777216);
                        graphics.drawRect(18, 172, 139, 17);
                        smallFont.draw(graphics, miscTexts[3], 88, 93, 3);
                    }
                }
                break;
            case 90: {
                // The menu block is centered on the screen point (88,104). The pause menu (menuId
                // 1) sits on the frozen game scene inside a framed box 26 px wider on each side.
                int menuX = 88 - (maxItemWidth >> 1);
                int menuY = 104 - (menuHeight >> 1);
                if (this.menuId == 1) {
                    if (flashTimer > 0) {
                        drawScene(graphics);
                    }
                } else if (flashTimer > 0 || hudTimer > 0) {
                    drawBackground(graphics);
                }
                if (flashTimer == 0 && hudTimer == 0) {
                    break;
                }
                if (this.menuId == 1) {
                    int boxX = menuX - 26;
                    int boxY = menuY - 5;
                    int boxWidth = maxItemWidth + 52;
                    int boxHeight = menuHeight + 10;
                    graphics.setColor(-1119522);
                    graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                    drawFrame(graphics, boxX, boxY, boxWidth, boxHeight);
                }
                if (menuTitle != null) {
                    smallFont.draw(graphics, menuTitle, 88, menuY - 25, 17);
                }
                drawMenu(graphics, menuX, menuY, Graphics.HCENTER);
                int[] bounds = getItemBounds(selectedIndex, Graphics.HCENTER);
                int leftArrowX = menuX + bounds[0] - 25;
                int rightArrowX = menuX + bounds[0] + bounds[2] + 4;
                // Arrows flank the selected item and are centered on its line using their 20-px
                // height.
                int arrowY = menuY + bounds[1] + (smallFont.lineHeight - 20 >> 1);
                graphics.drawImage(arrowImage, leftArrowX, arrowY, 20);
                graphics.drawImage(arrowImage, rightArrowX, arrowY, 20);
                break;
            }
            case 91: {
                if (flashTimer > 0) {
                    // Text id 2 comes from the pause menu, so its page is drawn over the game
                    // scene, not the tiled background.
                    if (this.textId == 2) {
                        drawScene(graphics);
                    } else {
                        drawBackground(graphics);
                    }
                }
                if (flashTimer > 0 || hudTimer > 0) {
                    graphics.setColor(-1119522);
                    graphics.fillRect(10, 10, 156, 188);
                    drawFrame(graphics, 10, 10, 156, 188);
                    drawText(graphics, 15, 23, 146, 162);
                }
                int flags;
                if (((flags = textFlags()) & 1) > 0) {
                    iconSprite.drawFrame(graphics, 79, 2, 3);
                }
                if ((flags & 2) > 0) {
                    iconSprite.drawFrame(graphics, 79, 187, 4);
                }
                break;
            }
        }
        graphics.setClip(0, 0, 176, 208);
        if (hintLeft >= 0 && tick < lastFrameTime && !keysBlocked) {
            iconSprite.drawFrame(graphics, 2, 187, hintFrames[hintLeft]);
        }
        if (hintRight >= 0 && tick < lastFrameTime && !keysBlocked) {
            iconSprite.drawFrame(graphics, 155, 187, hintFrames[hintRight]);
        }
        // Each setState or hide adds 2 to flashTimer and each paint removes 1, so a change redraws
        // fully for two frames.
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (hudTimer > 0) {
            hudTimer--;
        }
    }

    /**
     * Fills the screen, then tiles 25x32 frames from bgTile into 48-px cells, inset by 11 and 8 to
     * center them. Frame n (0..3) is taken from the 2x2 sheet at x (n>>1)*25, y (n&1)*32. The
     * frame steps by 1 per column and 2 per row, starting from cloudPhase.
     */
    private final void drawBackground(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 176, 208);
        int i = -skyScrollY;
        int phase = cloudPhase;
        for (; i < 208; i += 48) {
            int i1 = -skyScrollX;
            int i2 = phase;
            while (i1 < 176) {
                if (i2 >= 4) {
                    i2 -= 4;
                }
                int i3 = (i2 >> 1) * 25;
                int i4 = (i2 & 1) * 32;
                graphics.setClip(i1 + 11, i + 8, 25, 32);
                graphics.drawImage(bgTile, i1 + 11 - i3, i + 8 - i4, 20);
                i1 += 48;
                i2++;
            }
            phase += 2;
            if (phase >= 4) {
                phase -= 4;
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Paints back to front: sky (gradient buffer or flat skyColor), horizon and ground bands,
     * clouds, enemies, spikes and band tiles in screen space. Actors, pickups and the player come
     * next in world space. Rides go last in screen space. minX and maxX add a 20-px culling margin
     * on each side.
     */
    private final void drawScene(Graphics graphics) {
        int minX = scrollX - 20;
        int maxX = scrollX + 176 + 20;
        if (backBuffer == null) {
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, 176, horizonRow);
        } else {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        graphics.setColor(horizonColor);
        graphics.fillRect(0, skylineTop, 176, horizonHeight);
        graphics.setColor(groundColor);
        graphics.fillRect(0, groundTop, 176, groundHeight);
        int cloudSlot = 0;
        int cloudsLeft = cloudCount;
        while (--cloudsLeft >= 0) {
            int cloudX = cloudData[cloudSlot++] >> 8;
            int cloudY = cloudData[cloudSlot++];
            // Cloud x is taken as whole pixels, and values past 176 are moved left by 352 to match
            // the wrap in updateGame.
            if (cloudX > 176) {
                cloudX -= 352;
            }
            graphics.drawImage(cloudImage, cloudX, cloudY, 20);
            cloudSlot++;
        }
        int enemiesLeft = enemyCount;
        int enemySlot = 0;
        while (--enemiesLeft >= 0) {
            int kind = enemyData[enemySlot++];
            int enemyX = enemyData[enemySlot++];
            int enemyY = enemyData[enemySlot++];
            // Enemy frames are 45x15 and stacked vertically by kind. Each is drawn by clipping and
            // offsetting the whole image.
            int srcY = kind * 15;
            graphics.setClip(enemyX, enemyY, 45, 15);
            graphics.drawImage(enemyImage, enemyX, enemyY - srcY, 20);
        }
        int spikesLeft = spikeCount;
        int spikeSlot = 0;
        while (--spikesLeft >= 0) {
            int kind = spikeData[spikeSlot++];
            int width = 45;
            int height = spikeHeights[worldIndex][kind];
            int spikeX = spikeData[spikeSlot++];
            int spikeY = skylineTop + spikeShifts[worldIndex][kind] - height;
            int srcY = spikeDepths[worldIndex][kind];
            // Kind 2 is stored as two halves side by side. The left half is drawn at the spike
            // position, and the right half (source shifted by width) is drawn below it at half
            // height.
            if (kind == 2) {
                height >>= 1;
                int wideWidth;
                if ((wideWidth = spikeWideWidths[worldIndex]) < 0) {
                    width = 22;
                } else {
                    width = wideWidth;
                }
            }
            graphics.setClip(spikeX, spikeY, width, height);
            graphics.drawImage(spikeImage, spikeX, spikeY - srcY, 20);
            if (kind == 2) {
                int lowerX = spikeX + spikeSpacingX[worldIndex];
                int lowerY = spikeY + height;
                graphics.setClip(lowerX, lowerY, width, height);
                graphics.drawImage(spikeImage, lowerX - width, lowerY - srcY, 20);
            }
        }
        // The band tiles 128 px leftward from skyOffset. Its upper 11-px row goes on the skyline
        // and the next row on the ground edge.
        for (int skyX = skyOffset; skyX + 128 >= 0; skyX -= 128) {
            int skylineY = skylineTop - 7;
            graphics.setClip(skyX, skylineY, 128, 11);
            graphics.drawImage(bandImage, skyX, skylineY, 20);
            int groundLineY = groundTop - 7;
            graphics.setClip(skyX, groundLineY, 128, 11);
            graphics.drawImage(bandImage, skyX, groundLineY - 11, 20);
        }
        // Translating by -scrollX lets actors, pickups and the player draw at world x. The second
        // translate undoes it.
        graphics.translate(-scrollX, 0);
        Actor.drawAll(graphics, minX, maxX);
        int p = pickupCount * 3;
        while (p > 0) {
            int pickupY = pickupData[--p];
            int pickupX;
            // A pickup is drawn if its 21-px frame overlaps the widened view. The kind picks a
            // 21-px frame row, and the power item cycles with frameCycle.
            if ((pickupX = pickupData[--p]) + 21 >= minX && maxX >= pickupX) {
                int kind;
                if ((kind = pickupData[--p]) == 4) {
                    kind += frameCycle;
                }
                int srcY = kind * 21;
                graphics.setClip(pickupX, pickupY, 21, 21);
                graphics.drawImage(itemImage, pickupX, pickupY - srcY, 20);
                continue;
            }
            p--;
        }
        player.render(graphics);
        graphics.translate(scrollX, 0);
        graphics.setClip(0, 0, 176, 208);
        int ridesLeft = rideCount;
        int rideSlot = 0;
        while (--ridesLeft >= 0) {
            // Rides sit on the bottom screen edge. A null slot has no image and is skipped.
            int imageIndex = rideData[rideSlot++] + worldIndex * 5;
            int rideX = rideData[rideSlot++];
            Image image;
            if ((image = rideImages[imageIndex]) != null) {
                graphics.drawImage(image, rideX, 208 - image.getHeight(), 20);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Draws icon frames 5 and 6 at row i-9, inset by i1 from the left and right edges.
     */
    public final void drawTopIcons(Graphics graphics, int i, int i1) {
        i -= 9;
        iconSprite.drawFrame(graphics, i1, i, 5);
        iconSprite.drawFrame(graphics, 176 - (i1 + 19), i, 6);
    }

    /**
     * Draws icon frames 3 and 4 at column i-9, inset by i1 from the top and from row 204.
     */
    public final void drawBottomIcons(Graphics graphics, int i, int i1) {
        i -= 9;
        iconSprite.drawFrame(graphics, i, i1, 3);
        iconSprite.drawFrame(graphics, i, 204 - (i1 + 19), 4);
    }

    /**
     * Outlines a rectangle with two 1-px rings and notched corners. The ring just outside the
     * rectangle uses the first color, and the ring one pixel further out uses the second. Corner
     * pixels are placed so each ring turns diagonally.
     */
    private static final void drawFrame(Graphics graphics, int i, int i1, int i2, int i3) {
        graphics.setColor(-16777216);
        graphics.fillRect(i, i1, 2, 1);
        graphics.fillRect(i, i1, 1, 2);
        graphics.fillRect(i + i2 - 2, i1, 2, 1);
        graphics.fillRect(i + i2 - 1, i1, 1, 2);
        graphics.fillRect(i, i1 + i3 - 1, 2, 1);
        graphics.fillRect(i, i1 + i3 - 2, 1, 2);
        graphics.fillRect(i + i2 - 2, i1 + i3 - 1, 2, 1);
        graphics.fillRect(i + i2 - 1, i1 + i3 - 2, 1, 2);
        graphics.fillRect(i + 2, i1 - 1, i2 - 4, 1);
        graphics.fillRect(i + 2, i1 + i3, i2 - 4, 1);
        graphics.fillRect(i - 1, i1 + 2, 1, i3 - 4);
        graphics.fillRect(i + i2, i1 + 2, 1, i3 - 4);
        graphics.setColor(-1);
        graphics.fillRect(i, i1 - 1, 2, 1);
        graphics.fillRect(i - 1, i1, 1, 2);
        graphics.fillRect(i + i2 - 2, i1 - 1, 2, 1);
        graphics.fillRect(i + i2, i1, 1, 2);
        graphics.fillRect(i, i1 + i3, 2, 1);
        graphics.fillRect(i - 1, i1 + i3 - 2, 1, 2);
        graphics.fillRect(i + i2 - 2, i1 + i3, 2, 1);
        graphics.fillRect(i + i2, i1 + i3 - 2, 1, 2);
        graphics.fillRect(i + 2, i1 - 2, i2 - 4, 1);
        graphics.fillRect(i + 2, i1 + i3 + 1, i2 - 4, 1);
        graphics.fillRect(i - 2, i1 + 2, 1, i3 - 4);
        graphics.fillRect(i + i2 + 1, i1 + 2, 1, i3 - 4);
    }

    /**
     * Draws a 1-px rectangle just inside the given bounds and a second one enclosing it.
     */
    private static final void drawShadowFrame(Graphics graphics, int i, int i1, int i2, int i3) {
        graphics.setColor(-16777216);
        graphics.drawRect(i, i1, i2 - 1, i3 - 1);
        graphics.setColor(-1);
        graphics.drawRect(i - 1, i1 - 1, i2 + 1, i3 + 1);
    }

    @Override
    public final void onMenuItemDraw(int menuId, int index) {
        // In the main menu, item 1 (bonus mode) is drawn in the shaded font until finalBeaten is
        // set.
        if (menuId == 0) {
            if (index == 1 && !finalBeaten) {
                font = shadedFont;
                return;
            }
            font = smallFont;
        }
    }

    /**
     * Fills rows i1-1 down to 0, each i px wide starting at x i2, with the color from is. The i3
     * argument is not used.
     */
    public static final void fillGradientRows(Graphics graphics, int i, int i1, int i2, int i3, int[] is) {
        int i4 = i1;
        while (--i4 >= 0) {
            graphics.setColor(is[i4]);
            graphics.fillRect(i2, i4, i, 1);
        }
    }

    /**
     * Linear per-channel blend: row r gets top + range*r/(rows-1). So row 0 is exactly topColor
     * and the last row exactly bottomColor. For example, with 3 rows, row 1 is the midpoint.
     */
    private static final void buildGradient(int topColor, int bottomColor, int[] colors, int rows) {
        int topRed = (topColor & 0xff0000) >> 16;
        int topGreen = (topColor & 0xff00) >> 8;
        int topBlue = topColor & 0xff;
        int bottomRed = (bottomColor & 0xff0000) >> 16;
        int bottomGreen = (bottomColor & 0xff00) >> 8;
        int bottomBlue = bottomColor & 0xff;
        int redRange = bottomRed - topRed;
        int greenRange = bottomGreen - topGreen;
        int blueRange = bottomBlue - topBlue;
        int row = rows;
        while (--row >= 0) {
            colors[row] = 0xff000000 | topRed + redRange * row / (rows - 1) << 16 | topGreen + greenRange * row / (rows - 1) << 8 | topBlue + blueRange * row / (rows - 1);
        }
    }

    public final void showMenu(int menu) {
        int[] itemIds = null;
        menuTitle = null;
        hasHint = false;
        int soundItem;
        // The sound item's label depends on whether volume is currently above zero.
        if (volume > 0) {
            soundItem = 7;
        } else {
            soundItem = 8;
        }
        // Item ids index menuTexts. Menus 1 (pause) and 2 (options) set hasHint, which lets
        // onAction handle the back action (2) for them.
        switch (menu) {
            case 0:
                itemIds = new int[]{2, 3, 4, 5, 6};
                break;
            case 1:
                itemIds = new int[]{10, 4, soundItem, 11};
                menuTitle = menuTexts[13];
                hasHint = true;
                break;
            case 2:
                itemIds = new int[]{soundItem, 9};
                menuTitle = menuTexts[5];
                hasHint = true;
                break;
            case 3:
                itemIds = new int[]{0, 1};
                menuTitle = menuTexts[12];
                break;
        }
        String[] labels = new String[itemIds.length];
        int j = itemIds.length;
        while (--j >= 0) {
            labels[j] = menuTexts[itemIds[j]];
        }
        setupMenu(menu, labels, smallFont, 1, true);
        setState(90);
    }

    protected final void pollKeys() {
        // While keysLocked, held keys move the player directly by 2 px, checked in order: up,
        // down, left, right. Only one direction applies per frame.
        if (keysLocked) {
            if ((keysDown & 0x100404) > 0) {
                player.y -= 2;
            } else if ((keysDown & 0x100900) > 0) {
                player.y += 2;
            } else if ((keysDown & 0x101010) > 0) {
                player.x -= 2;
            } else if ((keysDown & 0x102040) > 0) {
                player.x += 2;
            }
        }
        int key;
        // Drains every queued key and dispatches by the current state. Showing a menu inside the
        // loop changes state for the keys that follow.
        while ((key = pollKey()) != 0) {
            int i1 = 0;
            switch (state) {
                case 0:
                    if (key == 1049604) {
                        if (!keysLocked) {
                            player.startRun();
                        }
                    } else if (key == 1114144 && powerup >= 0) {
                        // The stored power-up is used only if startAction accepts it. It is then
                        // cleared.
                        if (player.startAction(powerup)) {
                            powerup = -1;
                            playSound(-1, 1);
                        }
                    } else if (key == 1081344) {
                        showMenu(1);
                    }
                    break;
                case 1:
                    // Any key after the run ends saves progress and restarts the same level with
                    // its music.
                    saveProgress(0);
                    initLevel();
                    playLevelMusic();
                    setState(0);
                    break;
                case 10:
                case 20:
                    // Level browsing wraps: the level index runs 0..3 and the world index 0..2. A
                    // move is remembered separately for normal and bonus mode, and it recolors and
                    // reopens the panel.
                    if (key == 1052688) {
                        if (--levelIndex < 0) {
                            levelIndex = 3;
                        }
                        i1 = 1;
                    } else if (key == 1056832) {
                        if (++levelIndex >= 4) {
                            levelIndex = 0;
                        }
                        i1 = 1;
                    } else if (key == 1049604) {
                        if (--worldIndex < 0) {
                            worldIndex = 2;
                        }
                        i1 = 1;
                    } else if (key == 1050880) {
                        if (++worldIndex >= 3) {
                            worldIndex = 0;
                        }
                        i1 = 1;
                    } else if (key == 1064960 || key == 1114144) {
                        String s;
                        if (bonusMode) {
                            s = miscTexts[9];
                        } else {
                            int i2 = levelIndex + worldIndex * 4;
                            // A locked slot ignores confirm. Otherwise the intro text is shown and
                            // keys stay blocked until the run loop has built the level.
                            if (levelUnlocked[i2] == 0) {
                                break;
                            }
                            s = readString("/level-intros.bin", i2);
                        }
                        setupText(4, s, textColors, smallFont, null, 150, 10);
                        introDone = false;
                        keysBlocked = true;
                        playSound(3, 0);
                        setState(11);
                    } else if (key == 1081344) {
                        showMenu(0);
                    }
                    if (i1 != 0) {
                        if (bonusMode) {
                            savedBonusWorld = worldIndex;
                            savedBonusLevel = levelIndex;
                        } else {
                            savedWorld = worldIndex;
                            savedLevel = levelIndex;
                        }
                        selectLevelColors();
                        panelHeight = 0;
                        panelMaxHeight = 110;
                        break;
                    }
                    break;
                case 11:
                    if (key == 1064960 || key == 1114144) {
                        playLevelMusic();
                        setState(0);
                    } else if (key == 1081344) {
                        stopSound();
                        if (bonusMode) {
                            setState(20);
                            break;
                        }
                        setState(10);
                    }
                    break;
                case 12:
                    if (key == 1049604) {
                        player.startRun();
                    }
                    break;
                case 13:
                    if (key == 1064960 || key == 1114144) {
                        // Confirm on a result page waits 200 ms before showing the next queued
                        // message or the level select.
                        setDisplayDelay(200);
                        showLevelResult();
                    }
                    break;
                case 60:
                    stopSound();
                    break;
            }
        }
    }

    /**
     * In bonus mode the icon follows the level index and the text shows that slot's best score.
     * Otherwise the icon and the collectible theme come from the level tables.
     */
    private final void selectLevelColors() {
        int i = worldIndex * 4 + levelIndex;
        if (bonusMode) {
            levelIcon = levelIndex;
            scoreText = replaceWithInt(miscTexts[8], "%score%", bestScores[i]);
            return;
        }
        levelIcon = levelIconIds[i];
        levelTheme = levelThemes[i];
    }

    @Override
    public final void onAction(int action, int id, int index) {
        // Action 3 applies code ids. Id 0 opens every locked level and sets finalBeaten, then
        // falls through into id 1 and sets dustOn as well.
        if (action == 3) {
            switch (id) {
                case 0:
                    int slot = 12;
                    while (--slot >= 0) {
                        if (levelUnlocked[slot] == 0) {
                            levelUnlocked[slot] = 1;
                        }
                    }
                    finalBeaten = true;
                case 1:
                    dustOn = true;
                    break;
                case 2:
                    altRunnerOn = true;
                    allPassed = true;
                    break;
                case 3:
                    invincible = !invincible;
                    break;
            }
            return;
        }
        if (action == 0) {
            hudTimer = 2;
            return;
        }
        if (action == 1) {
            hideMenu();
            switch (id) {
                case 0:
                    // Main menu: play, bonus (while locked it rebuilds the menu with item 1
                    // selected), text page 0, options, exit confirmation.
                    switch (index) {
                        case 0:
                            panelHeight = 0;
                            panelMaxHeight = 110;
                            bonusMode = false;
                            setState(10);
                            break;
                        case 1:
                            if (!finalBeaten) {
                                showMenu(0);
                                selectedIndex = 1;
                                break;
                            }
                            panelHeight = 0;
                            panelMaxHeight = 110;
                            bonusMode = true;
                            setState(20);
                            break;
                        case 2:
                            setupText(0, miscTexts[1], textColors, smallFont, null, 146, 10);
                            setState(91);
                            break;
                        case 3:
                            showMenu(2);
                            break;
                        case 4:
                            showMenu(3);
                            break;
                    }
                    break;
                case 1:
                    switch (index) {
                        // Pause menu item 0 restarts the level, restarting the music first if the
                        // run had already ended (player state 10 or more).
                        case 0:
                            saveProgress(0);
                            if (player.state >= 10) {
                                playLevelMusic();
                            }
                            initLevel();
                            setState(0);
                            break;
                        case 1:
                            setupText(2, miscTexts[1], textColors, smallFont, null, 146, 10);
                            setState(91);
                            break;
                        case 2:
                            // Subtracting from 255 swaps the volume between its value and 255
                            // minus it, so 0 and 255 alternate. Music resumes only when the swap
                            // turns the sound on in the pause menu while the run is still going.
                            volume = 255 - volume;
                            if (volume == 0) {
                                stopSound();
                            } else if (menuId == 1 && player.state < 10) {
                                playLevelMusic();
                            }
                            showMenu(1);
                            selectedIndex = 2;
                            break;
                        case 3:
                            saveProgress(0);
                            if (bonusMode) {
                                setState(20);
                                break;
                            }
                            setState(10);
                            break;
                    }
                    break;
                case 2:
                    switch (index) {
                        case 0:
                            volume = 255 - volume;
                            if (volume == 0) {
                                stopSound();
                            }
                            showMenu(2);
                            break;
                        case 1:
                            setupText(1, miscTexts[2], textColors, smallFont, null, 146, 10);
                            setState(91);
                            break;
                    }
                    break;
                case 3:
                    switch (index) {
                        case 0:
                            main.destroyApp(true);
                            break;
                        case 1:
                            showMenu(0);
                            break;
                    }
                    break;
            }
            return;
        }
        if (action == 2) {
            // The back action from the pause menu resumes play, and from options it returns to the
            // main menu.
            if (hasHint) {
                hideMenu();
                switch (id) {
                    case 1:
                        setState(0);
                        break;
                    case 2:
                        showMenu(0);
                        break;
                }
                return;
            }
        } else {
            if (action == 4 || action == 5) {
                hudTimer = 2;
                return;
            }
            // Action 6 leaves a text page by its id: 0 and 3 to the main menu, 1 to options, 2 to
            // the pause menu.
            if (action == 6) {
                switch (id) {
                    case 0:
                    case 3:
                        showMenu(0);
                        return;
                    case 1:
                        showMenu(2);
                        break;
                    case 2:
                        showMenu(1);
                        return;
                }
            }
        }
    }

    /**
     * Reads ints in the order saveProgress writes them: volume, four saved selections, three world
     * statuses, then twelve (status, score, best) groups, all arrays in descending index, then two
     * flags. Returns false if no record exists or a read fails, and fields read before the failure
     * keep their new values.
     */
    public final boolean loadProgress(int i) {
        boolean z = false;
        byte[] bs;
        if ((bs = loadRecord(i)) != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(bs);
            DataInputStream stream1 = new DataInputStream(stream);
            try {
                volume = stream1.readInt();
                savedWorld = stream1.readInt();
                savedBonusWorld = stream1.readInt();
                savedLevel = stream1.readInt();
                savedBonusLevel = stream1.readInt();
                int i1 = 3;
                while (--i1 >= 0) {
                    worldUnlocked[i1] = stream1.readInt();
                }
                int i2 = 12;
                while (--i2 >= 0) {
                    levelUnlocked[i2] = stream1.readInt();
                    levelScores[i2] = stream1.readInt();
                    bestScores[i2] = stream1.readInt();
                }
                finalBeaten = stream1.readBoolean();
                allPassed = stream1.readBoolean();
                z = true;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return z;
    }

    /**
     * Serializes the same layout loadProgress reads, so the two must change together. If
     * serialization throws, bs stays null and is still passed to saveRecord.
     */
    public final boolean saveProgress(int i) {
        byte[] bs = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream stream1 = new DataOutputStream(stream);
        try {
            stream1.writeInt(volume);
            stream1.writeInt(savedWorld);
            stream1.writeInt(savedBonusWorld);
            stream1.writeInt(savedLevel);
            stream1.writeInt(savedBonusLevel);
            int i1 = 3;
            while (--i1 >= 0) {
                stream1.writeInt(worldUnlocked[i1]);
            }
            int i2 = 12;
            while (--i2 >= 0) {
                stream1.writeInt(levelUnlocked[i2]);
                stream1.writeInt(levelScores[i2]);
                stream1.writeInt(bestScores[i2]);
            }
            stream1.writeBoolean(finalBeaten);
            stream1.writeBoolean(allPassed);
            bs = stream.toByteArray();
            stream1.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return saveRecord(i, bs);
    }

    public final void startThread() {
        // Only one worker thread is started while gameThread is set.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Clearing running ends the loop in run, which then notifies the MIDlet. Clearing gameThread
     * allows startThread to create a new thread.
     */
    public final void stopThread() {
        stopSound();
        saveProgress(0);
        running = false;
        gameThread = null;
        Thread.yield();
    }

    @Override
    public final void hideNotify() {
        // Losing visibility during a run opens the pause menu, forces a full repaint and stops
        // sound. showNotify restarts music only if that pause menu is still up.
        if (state == 0) {
            showMenu(1);
        }
        flashTimer += 2;
        stopSound();
    }

    @Override
    public final void showNotify() {
        if (state == 90 && this.menuId == 1) {
            playLevelMusic();
        }
    }

    @Override
    protected final void keyPressed(int i) {
        // Presses are dropped while keysBlocked is set, which covers the time the intro builds the
        // level.
        if (keysBlocked) {
            return;
        }
        super.keyPressed(i);
    }

    /**
     * Clears both hints, then assigns each non-negative code (index 1 first) to the left slot
     * (codes 0, 1) or the right slot (codes 2, 3).
     */
    private final void updateKeyHints(int[] is) {
        hintLeft = -1;
        hintRight = -1;
        int i = 2;
        while (--i >= 0) {
            int i1;
            if ((i1 = is[i]) < 0) {
                continue;
            }
            setKeyHint(i1);
        }
    }

    private final void setKeyHint(int hint) {
        switch (hint) {
            case 0:
            case 1:
                hintLeft = hint;
                return;
            case 2:
            case 3:
                hintRight = hint;
                return;
            default:
                return;
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
    }
}
