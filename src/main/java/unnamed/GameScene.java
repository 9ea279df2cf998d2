/*
 * Renders and animates the gameplay screen in two modes chosen by GameState.active2. The classic
 * mode draws everything from one sprite sheet, with a line-drawn landscape and scrolling stars.
 * The enhanced mode uses per-kind sprites, a tiled foreground layer, bar HUD elements and
 * particles. load(mode) brings resources in by stage number, update() advances bullets, particles,
 * timers, stars and HUD change tracking each tick, and render() draws one frame back to front,
 * refreshing the camera through updateCamera part-way. A shared 30-slot bullet pool carries
 * sprite-piece effects, sparks and grab pieces, and the fade methods run queued restart or menu
 * actions once the screen is fully covered.
 */
package unnamed;

// Main gameplay scene.
// Handles both classic gameplay and the enhanced mode.
// Draws the world, HUD, sprites, bullets, and player feedback.
final class GameScene {
    // Twelve-entry palette cycled by stars, radar items, lasers and screen flashes.
    public static final int palette[] = new int[] {
        -16728610, -12386338, -108, -7012608, -12386560, -4325632, -256, -27648, -65470, -65388, -65314, -9756194
    };

    /**
     * Scratch text buffer for the wave and points lines in drawMenuBackgroud; load mode 0 creates
     * it in both modes and cleanup releases it.
     */
    private static Surface infoText;
    /**
     * Classic sprite sheet: every classic draw picks a frame number from it, and classicsprites
     * holds each frame's width at frame*2 and height at frame*2+1.
     */
    private static Sprite gameSprite;
    /**
     * Eight by two pixel zigzag tile built in classic load mode 0 and repeated along flat
     * landscape segments by render.
     */
    private static Sprite edgeTile;
    
    /**
     * Index into landscapeData of the outline point found at the left of the view last frame;
     * render starts its search here, so a slowly moving camera needs only a few steps.
     */
    private static int landscapeIndex;
    /**
     * Number of shorts before the first -1 in landscapeData, i.e. the outline's x,y pairs; render
     * wraps its indices modulo this count.
     */
    private static int landscapeLength;

    /**
     * Height per world column, 2048 entries: classic load fills it from the second polyline in
     * landscape.bin, enhanced load sets every column to 75.
     */
    public static short terrain[];
    /**
     * Player sprite size in pixels, and the same two values shifted left 16 into fixed point.
     */
    public static int playerWidth, playerHeight,  playerXs, playerYs;
    /**
     * Camera values set by updateCamera: playerXTelegraph is slot 0's x in whole pixels, playerX
     * the whole-pixel part of GameState.bonus. A world x maps to the screen as (wrapX(x + playerX)
     * - playerXTelegraph) * 192 >> 8.
     */
    public static int playerXTelegraph, playerX;

    // 30 bullet slots of 11 ints: source, sprite, x, y, target x, target y,
    // step x, step y, frame offset x (or width), frame offset y (or height), time to live
    private static int[] bullets = new int[330];
    
    /**
     * Forty stars stored as x,y pairs in the first 80 entries; resetStars, update and render touch
     * only those.
     */
    private static short stars[] = new short[1600];
    /**
     * Star field width: update keeps star x inside 0..sceneStarWidth and render draws it shifted
     * by playerX - 240.
     */
    private static int sceneStarWidth = 480;

    private static int layerColours[][] = {
        {0x6B,0x52,0x39},
        {0x66,0x70,0x7F},
        {0x92,0x52,0x39},
        {0x92,0x98,0x43}
    }; 

    /**
     * Enhanced playfield background colour per level, picked in render with Menu.vars[6], which
     * therefore must stay within 0..3.
     */
    private static int bg[] =
    {
        -4958716,
        -5456196,
        -9661172,
        -15475503
    };

    
    /**
     * Indexed foreground tile sprite for the current level, drawn as 48-pixel tiles by the
     * enhanced branch of render.
     */
    private static Sprite parallaxSpr;
    /**
     * Foreground map of 2 rows by 32 columns of tile frame numbers, stored row-major at y*32+c; a
     * negative byte leaves that cell empty.
     */
    private static byte fgMap[];
    
    /**
     * Per-phase duration in update ticks, indexed by lightingPhase.
     */
    private static byte lightingLengths[];
    /**
     * Counts up from 0 once setEffectMode starts it; -1 means idle.
     */
    private static int lightingLengthTimer;
    /**
     * Phase chosen by setEffectMode; it indexes lightingLengths, so it must stay inside that
     * table.
     */
    private static int lightingPhase;
    
    private static int sprsINFO[][] = {
        {0,1,2,1,1},
        {0,1,2,3,2,2,1}
    };

    /**
     * Radar scroll computed in render from playerX and added to each radar dot by drawItem, so
     * drawItem relies on render having set it earlier in the same frame.
     */
    private static int radarScrollX;
    /**
     * Dithered edge frames loaded by initOld in enhanced mode; render draws frame 0 and frame 1
     * just inside the radar side masks.
     */
    private static Sprite transEdges;
    /**
     * Width of transEdges frame 1, used to place the right edge frame so it ends at the right
     * mask.
     */
    private static int transWidth;

    private static int infoMessageY;
    /**
     * Pause text image, loaded by initSpritesOld in both modes.
     */
    public static Sprite pauseTXT;
    
    /**
     * Enhanced HUD images, loaded only when active2 is set; the classic HUD draws from gameSprite
     * and plain fills instead.
     */
    private static Sprite hud_topbtm;
    private static Sprite hud_leftright;
    private static Sprite hud_elements;
    
    /**
     * Redraw flags: dirtyHUD repaints the counters and dirtyHUDFull also the frame around the
     * radar. render clears both after drawing, and its flashes and drawFade set them again so the
     * HUD comes back after being covered.
     */
    public static boolean dirtyHUD;
    public static boolean dirtyHUDFull;

    /**
     * Values seen on the previous update: classic mode tracks bombs, lives and score in
     * prevX0..prevX2, enhanced mode uses prevX3, prevX4, prevS1 and prevS2; any change sets
     * dirtyHUD.
     */
    private static int prevX0, prevX1, prevX2, prevX3;
    private static int prevX4;
    private static int prevS1;
    private static int prevS2;
    
    /**
     * Text y for the classic HUD, set in initSpritesOld so the font sits centred in the 12-pixel
     * top bar.
     */
    private static int sTXTY;
    /**
     * Bar image for drawBar; frames 0 to 4 hold the fill and background pieces of the three bar
     * types.
     */
    private static Sprite health_spr;

    /**
     * Particles in groups of four ints: x, y, step x, step y, all in screen pixels with 8
     * fractional bits.
     */
    private static int parts[];
    /**
     * Particle age per slot: -1 marks a free slot, update raises it by one per tick and frees the
     * slot when it reaches 20.
     */
    private static byte partTTL[];
    /**
     * True draws the particle as a 2 by 2 square, false as a single pixel.
     */
    private static boolean partTTLHL[];
    
    /**
     * Enhanced sprite table of 40 slots addressed by fixed numbers; initSprites fills only the
     * slots the wave needs, and enhancedsprites holds slot n's width at n*2 and height at n*2+1.
     */
    public static Sprite sprites[];

    public static byte mbOffsets[];
    /**
     * One x,y byte pair per level at level*2, placing the boss energy bar relative to the type 28
     * entity.
     */
    private static byte bossBullets[];
    
    /**
     * platformSlot is the entity slot offset whose position anchors the bonus markers drawn in
     * render while GameState.bonusEnabled is set.
     */
    public static int platformSlot, platformX,  platformHalfWidth;
    
    /**
     * One x,y byte pair per base type 44..49, read at (type-44)*2, offsetting each base's energy
     * bar from the base.
     */
    private static byte bossBulletsBase[];
    
    /**
     * Cycles 0..7 in the enhanced update and picks the pickup sparkle frame in render.
     */
    private static int animTimer;
    
    /**
     * Byte tables of width and height per classic frame or enhanced sprite slot, loaded by
     * load_resource_palettes for the active mode only.
     */
    public static byte classicsprites[];
    public static byte enhancedsprites[];

    /**
     * Fade coverage from 0, nothing drawn, to 255, screen covered; updateFade moves it 16 per
     * call.
     */
    private static int fade;
    public static int fadeState;
    /**
     * Direction of updateFade: true moves fade toward 0, false toward 255.
     */
    private static boolean fadeLocked;
    /**
     * Actions run by updateFade once fade reaches 255; a restart takes priority over a menu
     * request, and each flag is cleared when acted on.
     */
    public static boolean pendingRestart = false, pendingNextLevel = false, pendingMenu = false;

    static {
        // Colour tables that are built but never read
        int bgColours[][] = {
            {146,121,84},
            {172,173,162},
            {146,119,118},
            {146,211,89}
        };
        int shadeColours[][] = {
            {70,60,45},
            {65,75,85},
            {146,-22,-23},
            {146,70,-52}
        };
    }
    
    /**
     * Loads resources for one setup stage chosen by mode; GameState.active2 selects the classic or
     * enhanced table of stages, so it must be set before calling. Any exception sets
     * GameCore.waiting to 1 and prints its stack trace instead of propagating.
     */
    public static void load(int mode) {
        try
        {   
            // Classic mode handles modes 0 and 1; every other mode returns without loading
            // anything.
            if (!GameState.active2)
            {
                //Classic game loading
                switch(mode)
                {
                    // Mode 0 loads the size table and sheet, then turns landscape.bin into the
                    // terrain heights and a screen-scaled outline.
                    case 0:
                    {
                        // Has to run before the classicsprites reads just below.
                        load_resource_palettes();
                        gameSprite = Sprite.load("/game.spr");

                        // Bytes 82 and 83 are the width and height entry of classic frame 41.
                        playerWidth = classicsprites[82];
                        playerHeight = classicsprites[83];

                        playerXs = playerWidth << 16;
                        playerYs = playerHeight << 16;

                        infoText = new Surface (100,0);
                        
                        // landscape.bin holds two lists of x,y shorts, each ended by -1: the first
                        // is the outline render draws, the second the polyline that fills terrain.
                        GameState.landscapeData = ResourceLoader.loadShortArray("/landscape.bin", false);
                        
                        //Work out length
                        landscapeLength = 0;
                        // Counts the shorts of the first list, stopping at the first -1 or at the
                        // array end.
                        while (landscapeLength < GameState.landscapeData.length && GameState.landscapeData[landscapeLength] != -1)
                        {
                            landscapeLength++;
                        }
                        
                        // o is the first short after the first terminator, where the second list
                        // begins.
                        int o = landscapeLength + 1;
                        int i = o;
                        while (i < GameState.landscapeData.length && GameState.landscapeData[i] != -1)
                        {
                            i++;
                        }
                        // terrain_length equals i - o + 1; for example a second list starting at
                        // 100 with its -1 at 120 gives 21.
                        int terrain_length = (i - (o - 1));
                        terrain = new short[2048];

                        // Shifting left 10 and dividing by 1024 returns the same short value, so
                        // prevX and prevY are simply the first polyline point.
                        int prevX = ((GameState.landscapeData[o])<<10)/1024;
                        int prevY = ((GameState.landscapeData[o+1])<<10)/1024;
                        // The bound o + terrain_length - 2 equals i - 1, so i2 and i2+1 always
                        // stay before the terminator; each pass joins the previous point to the
                        // next.
                        for (int i2=o+2; i2<o+terrain_length-2; i2+=2)
                        {
                            int nX = ((GameState.landscapeData[i2])<<10)/1024;
                            int nY = ((GameState.landscapeData[i2+1])<<10)/1024;

                            int P1x = prevX;
                            int P1y = prevY;

                            int P2x = nX;
                            int P2y = nY;

                            // Flat segments fill from P1x up to but not including P2x; the next
                            // segment writes P2x.
                            if (P1y == P2y)
                            {
                                for (int p=P1x; p<P2x; p++)
                                {
                                    terrain[p] = (short)(P1y);
                                }
                            }
                            else
                            {
                                // Sloped segments change height by exactly one per column, so the
                                // end height lands on P2y only when the x and y distances match.
                                // Example: (10,50) to (13,47) writes 50, 49, 48, 47 at columns 10
                                // to 13.
                                if (P1y > P2y)
                                {
                                    for (int p=P1x; p<=P2x; p++)
                                    {
                                        terrain[p] = (short)(P1y - (p - P1x));
                                    }
                                }
                                else
                                {
                                    // Rising segments count the height up one per column; P2x is
                                    // included and then rewritten by the next segment's first
                                    // column.
                                    for (int p=P1x; p<=P2x; p++)
                                    {
                                        terrain[p] = (short)(P1y + (p - P1x));
                                    }
                                }
                            }

                            prevX = nX;
                            prevY = nY;
                        }

                        //Build a tile
                        edgeTile = Sprite.createSingle(8,2);
                        //Set up painter
                        Painter g = edgeTile.getRenderTarget();
                        // Clears the tile to colour 0 before the zigzag dots are drawn on it.
                        g.setColor(0);
                        g.fillRect(0,0,8,2);
                        
                        //Draw tile
                        g.setColor(-4374016);
                        // One pixel per column, alternating between row 0 for even p and row 1 for
                        // odd p, forming a two-row zigzag.
                        for (int p=0; p<8; p++)
                        {
                            g.fillRect(p,(p&1),1,1);
                        }
                        //Corrected for stretch so it draws correctly on screen
                        for (int i2=0; i2<landscapeLength; i2+=2)
                        {
                            // Rewrites each outline point in place into screen pixels: x times
                            // 192/256 and y times 153/256, so x 400 becomes 300 and y 100 becomes
                            // 59. From here on render compares these values with a view edge in
                            // screen pixels.
                            int x = ((GameState.landscapeData[i2])<<10)/1024*192>>8;
                            int y = ((GameState.landscapeData[i2+1])<<10)/1024*153>>8;
                            GameState.landscapeData[i2] = (short)x;
                            GameState.landscapeData[i2+1] = (short)y;
                        }
                        // Restarts render's outline search from the first point.
                        landscapeIndex = 0;
                        break;
                    }

                    // Mode 1 loads the pause text, sets the HUD text row, flags the HUD for redraw
                    // and marks the fade as finished.
                    case 1:
                        initOld();
                        initSpritesOld();
                        fadeState = 2;
                        return;

                    default:
                        return;
                }
                return;
            }
            
            //Enhanced mode loading

            switch (mode)
            {
                // Mode 0 starts a fade out of black: fade is set to 255, the direction is locked
                // toward 0 and one step runs at once, leaving fade 239 and fadeState 0.
                case 0:
                    setFadeTarget(true);
                    fadeLocked = true;
                    updateFade();
                    infoText = new Surface(100,0);
                    return;

                // Mode 1 loads the level art chosen by Menu.vars[6], flattens terrain, and loads
                // the tables later read by render and update.
                case 1:
                {
                    GameState.landscapeData = null;
                    
                    // Every column gets height 75, since enhanced mode has no landscape polyline.
                    terrain = new short[2048];
                    for (int i=0; i<2048; i++)
                    {
                        terrain[i] = 75;
                    }
                    
                    // Tries the palette file for the plain level number first and falls back to
                    // the _0 variant when that read returns null.
                    byte abParalPal[] = ResourceLoader.readBytes("/parallaxfglayer"+Menu.vars[6]+"pal.bin");
                    if (abParalPal == null)
                    {
                        abParalPal = ResourceLoader.readBytes("/parallaxfglayer"+Menu.vars[6]+"_0pal.bin");
                    }
                    // Bytes 4 and 5 form a little-endian 16-bit byte count; len/3 is the colour
                    // count given to loadIndexed. For example bytes 0x30, 0x00 give 48 bytes and
                    // 16 colours.
                    int len = ((abParalPal[4] & 0xff) | ((abParalPal[5] & 0xff) << 8));
                    parallaxSpr = Sprite.loadIndexed("/parallaxfglayer"+Menu.vars[6]+".spr", abParalPal, 8, len/3, 1); //Make indexed
                    fgMap = ResourceLoader.readBytes("/fgmap.i08");
                    //Read in lighting lengths
                    lightingLengths = ResourceLoader.readBytes("/lightinglength.i08");
                    // The lighting timer stays idle until setEffectMode starts it.
                    lightingLengthTimer = -1;
                    
                    // initOld calls getSpriteDimension(1), which in enhanced mode reads
                    // enhancedsprites, so load_resource_palettes must run before initOld as
                    // ordered here.
                    initSpritesOld();
                    //Load particles
                    initParticles();
                    
                    load_resource_palettes();
                    initOld();
                    
                    //Spritemap
                    mbOffsets = ResourceLoader.readBytes("/mboffsets.i08");
                    bossBullets = ResourceLoader.readBytes("/mbenergyoffsets.i08");
                    bossBulletsBase = ResourceLoader.readBytes("/baseoffsets.i08");
                    // Bar image for drawBar; the HUD, boss and base bars all draw from it.
                    health_spr = Sprite.load("/hud_health_bars.spr");
                    return;
                }

                // Mode 3 loads the wave's sprites and takes the player size from slot 0 of
                // enhancedsprites, so mode 1 must have loaded that table first.
                case 3:
                    initSprites();
                    playerWidth = enhancedsprites[0];
                    playerHeight = enhancedsprites[1];
                    playerXs = playerWidth << 16;
                    playerYs = playerHeight << 16;
                break;

                default:
                break;
            }
            return;

        }
        catch(Exception ex)
        {
            //Error
            GameCore.waiting = 1;
            // The error is reported and GameCore.waiting raised instead of the exception reaching
            // the caller.
            ex.printStackTrace();
        }

    }

    /**
     * Drops references to the loaded images and tables so they can be collected; load has to run
     * again before render or update use them. The bullet, star, terrain, foreground map and
     * lighting arrays are kept.
     */
    public static void cleanup()
    {
        infoText = null;
        parallaxSpr = null;
        transEdges = null;
        hud_topbtm = null;
        hud_leftright = null;
        hud_elements = null;
        pauseTXT = null;

        parts = null;
        partTTL = null;
        partTTLHL = null;
        
        if (sprites != null)
        {
            for (int i=0; i<26; i++)
            {
                sprites[i] = null;
            }
        }
        sprites = null;
        
        mbOffsets = null;
        bossBullets = null;
        bossBulletsBase = null;
        
        health_spr = null;
        
        classicsprites = null;
        enhancedsprites = null;
        
        gameSprite = null;
        edgeTile = null;
    }
        
    /**
     * Per-tick state step: moves bullets, flags the HUD when tracked values change, then enhanced
     * mode runs the lighting timer, particles and animation counter and returns early; classic
     * mode instead scrolls the stars on stage 0.
     */
    public static void update() {
        //Update bullet logic
        if (GameState.currentStage != 2)
        {
            for (int i=0; i<30; i++)
            {
                int base = i * 11;
                // Slots whose time to live is 0 or less are free and skipped.
                if (bullets[base+10] > 0)
                {
                    int idx = base;
                    int vx = bullets[idx+6];
                    int vy = bullets[idx+7];

                    boolean setX = false;
                    boolean setY = false;

                    int bType = bullets[idx];

                    if (bullets[idx+10] < 0) {
                        bullets[idx+10] = 0;
                    }
                    else
                    if (GameState.currentStage != 3 || bType == 1 || GameState.phaseTimer >= 2000)
                    {
                        // An axis counts as arrived once the position has reached or passed its
                        // target in the direction of travel. With a zero step both tests run, so
                        // that axis always counts as arrived.
                        if (vx >= 0)
                        {
                            if (bullets[idx+2] >= bullets[idx+4])
                            {
                                bullets[idx+2] = bullets[idx+2];
                                setX = true;
                            }
                        }
                        if (vx <= 0)
                        {
                            if (bullets[idx+2] <= bullets[idx+4])
                            {
                                bullets[idx+2] = bullets[idx+2];
                                setX = true;
                            }
                        }
                        

                        if (vy >= 0)
                        {
                            if (bullets[idx+3] >= bullets[idx+5])
                            {
                                bullets[idx+3] = bullets[idx+3];
                                setY = true;
                            }
                        }
                        if (vy <= 0)
                        {
                            if (bullets[idx+3] <= bullets[idx+5])
                            {
                                bullets[idx+3] = bullets[idx+3];
                                setY = true;
                            }
                        }

                        // The step is added every tick, arrival is tested on the position before
                        // the step.
                        bullets[idx+2] += vx;
                        bullets[idx+3] += vy;
                        
                        // Time to live falls 50 per tick and addBullet sets it to length*50, so a
                        // bullet lasts at most length moving ticks; a spark of length 40 starts at
                        // 2000.
                        bullets[idx+10] -= 50;

                        // Frees the slot early once both axes have arrived.
                        if (setX && setY)
                        {
                            bullets[idx+10] = 0;
                        }
                    }
                }
            }
        }
           
        //HUD Updates
        if (!GameState.active2)
        {
            // Compares against the previous tick's values; a difference makes the next render
            // repaint the HUD counters.
            if (GameState.bombCount != prevX0 ||
                GameState.lives    != prevX1    ||
                GameState.score        != prevX2)
            {
                dirtyHUD = true;
            }

            prevX0 = GameState.bombCount;
            prevX1 = GameState.lives;
            prevX2 = GameState.score;
        }
        else
        {
            // entities[12] is slot 0's field 12, the value drawBar shows in the HUD; accumulatedMs
            // is compared in whole seconds so the countdown redraws once a second.
            if (GameState.entities[12] != prevX3 ||
                    GameState.accumulatedMs/1000 != prevX4 ||
                    GameState.bonusA != prevS1 ||
                    GameState.kills3 != prevS2)
            {
                dirtyHUD = true;
            }
            prevX3 = GameState.entities[12];
            prevX4 = (int)(GameState.accumulatedMs/1000);
            prevS1 = GameState.bonusA;
            prevS2 = GameState.kills3;
        }
        
        if (GameState.active2)
        {
            //Animate the timer
            if (lightingLengthTimer >= 0)
            {
                // Counts only while started, i.e. at 0 or above.
                lightingLengthTimer++;
            }
            // The lighting timer runs from setEffectMode until it reaches the length for the current
            // phase, then -1 stops it.
            if (lightingLengthTimer >= lightingLengths[lightingPhase])
            {
                lightingLengthTimer = -1;
            }
                
            //Animate particles
            for (int p=0; p<29; p++)
            {
                if (partTTL[p] == -1)
                {
                    //Unused
                    continue;
                }
                // Ages rise by one each tick and a particle is freed at 20; spawnParticles starts
                // ages at 0 to 9, so each lives between 11 and 20 ticks.
                partTTL[p]++;
                if (partTTL[p] == 20)
                {
                    //Finished
                    partTTL[p] = -1;
                    continue;
                }
                // Adds the step to x and then to y, all in 8.8 fixed point.
                parts[p << 2] += parts[ (p << 2) + 2];
                parts[ p << 2  ] = parts[ p << 2];
                
                parts[ (p << 2) + 1 ] += parts[ (p << 2) + 3];
            }
            
            // Wraps after 7, giving render an eight-frame sparkle cycle.
            animTimer++;
            if (animTimer >= 8)
            {
                animTimer = 0;
            }
            
            return;
        }
        
        //Old mode
        //Star code
        if (GameState.currentStage == 0)
        {
            //Determine the direction and speed of the stars
            int sceneSpeed = ((GameState.entities[3]>>16) - playerXTelegraph) >> 1;
            //Keep the speed within half the world width
            if (sceneSpeed < -512)
            {
                // Example: a value of -600 becomes 424, the shorter way round a 1024 wrap.
                sceneSpeed += 1024;
            }
            if (sceneSpeed > 512)
            {
                sceneSpeed -= 1024;
            }

            int absSpeed = (sceneSpeed >= 0 ? sceneSpeed : -sceneSpeed);
            // At zero speed the stars stay put and the respawn code, which needs a nonzero
            // absSpeed, is skipped.
            if (sceneSpeed != 0)
            {
                for (int s=0; s<40; s++)
                {
                    int idx = (s << 1);
                    stars[idx] += sceneSpeed;
                    // A star leaving one edge respawns within absSpeed pixels of the opposite
                    // edge, matching one tick of travel; with width 480 and speed 10 the new x is
                    // 470 plus Trig.randomBelow(10).
                    if (stars[idx] <= 0 )
                    {
                        stars[idx] = (short)(sceneStarWidth-absSpeed+Trig.randomBelow(absSpeed));
                    }
                    if (stars[idx] >= sceneStarWidth)
                    {
                        stars[idx] = (short)(Trig.randomBelow(absSpeed));
                    }
                }
            }
        }
    }

    //Bullets part
    private static void addBullet(int source, int sprType, int WX, int WY, int startX, int startY, int endX, int endY, int length)
    {
        // Takes the first slot whose time to live is exactly 0; when all 30 are taken the new
        // bullet is dropped without notice.
        int bulletIndex = -1;
        //See if we have space for more bullets
        for (int fb=0; fb<30; fb++)
        {
            int testIndex = fb * 11;
            if (bullets[testIndex + 10] == 0)
            {
                bulletIndex = testIndex;
                break;
            }
        }
        int nb = bulletIndex;
        if (nb == -1)
        {
            return;
        }
        
        // Per-tick step is the distance divided by length, truncated toward zero, so length must
        // not be 0. Example: 60 pixels in 16.16 (3932160) over 16 ticks gives 245760, 3.75 pixels
        // per tick.
        int deltaX = (endX - startX)/(length);
        int deltaY = (endY - startY)/(length);
        
        bullets[nb+0] = source;
        bullets[nb+1] = sprType;
        // Fields 8 and 9 hold the piece's offset within its sprite for types 0 and 3, or the
        // rectangle size for type 2.
        bullets[nb+8] = WX;
        bullets[nb+9] = WY;
        bullets[nb+2] = startX;
        bullets[nb+3] = startY;
        
        bullets[nb+4] = endX;
        bullets[nb+5] = endY;
        
        bullets[nb+6] = deltaX;
        bullets[nb+7] = deltaY;
        //Set the time to live
        bullets[nb+10] = length*50;
    }
    
    /**
     * Frees all 30 bullet slots by zeroing every field, including time to live.
     */
    public static void clear() {
        for (int i=0; i<330; i++)
        {
            bullets[i] = 0;
        }
    }
    
    /**
     * Cuts a sprite into square pieces and launches one bullet per piece between a tight and a
     * spread layout. Pieces are GRID pixels square, 6 in classic mode and 12 in enhanced mode, and
     * every position is 16.16 fixed point.
     */
    public static void drawSpriteGrid(int sprType, int posX, int posY, int moveX, int moveY, int length, boolean reverse, int source)
    {
        int WX;
        int WY;

        if (!GameState.active2)
        {
            WX = classicsprites[sprType<<1];
            WY = classicsprites[(sprType<<1)+1];
        }
        else
        {
            WX = enhancedsprites[sprType << 1];
            WY = enhancedsprites[(sprType << 1)+1];
        }
        
        int GRID = 6;
        if (GameState.active2)
        {
            GRID = 12;
        }
        
        int gridX = (WX/GRID);
        int gridY = (WY/GRID);
        
        // 5 and 60 pixels in 16.16 fixed point
        int scaledGX = 327680;
        int scaledGY = 3932160;
        
        // Nothing is spawned when GameState.isInRange rejects the start position.
        if (!GameState.isInRange(posX, posY)) {
            return;
        }
        
        // Piece counts round up: a classic sprite 20 pixels wide gives 20/6 = 3 plus one for the
        // remainder, 4 columns.
        if (WX%GRID!=0)
        {
            gridX++;
        }
        if (WY%GRID!=0)
        {
            gridY++;
        }
        
        int endX = posX + moveX;
        int endY = posY + moveY;
        // Moving right pushes the end further by the difference of the two spacings, 55 pixels.
        if (moveX > 0)
        {
            endX += scaledGY - scaledGX;
        }

        // Reverse swaps start with end and the two spacings, so the pieces travel the opposite
        // way.
        if (reverse)
        {
            int t = endX; endX = posX; posX = t;
                t = endY; endY = posY; posY = t;
                t = scaledGY; scaledGY = scaledGX; scaledGX = t;
        }
        
        int frameX = 0;
        // Each grid is centred on its point: 4 columns put the tight layout 10 pixels and the
        // spread layout 120 pixels left of centre, with pieces 5 pixels apart in one and 60 in the
        // other.
        int fromX = posX - ((scaledGX*gridX)>>1);
        int toX = endX - ((scaledGY*gridX)>>1);
        for (int x=0; x<gridX; x++)
        {
            int frameY = 0;
            int fromY = posY - ((scaledGX*gridY)>>1);
            int toY = endY - ((scaledGY*gridY)>>1);
            for (int y=0; y<gridY; y++)
            {
                //Each piece flies from the spread position back to the sprite
                addBullet(source, sprType, frameX, frameY, toX, toY, fromX, fromY, length);

                frameY += GRID;
                fromY += scaledGX;
                toY += scaledGY;
            }
            frameX += GRID;
            fromX += scaledGX;
            toX += scaledGY;
        }
    }
    
    /*Explode the player when he dies*/
    public static void spark() {
        //Create loads of sparks
        int px = GameState.entities[1];
        // px and py are slot 0's 16.16 position, the centre of the burst.
        int py = GameState.entities[2];
        
        // Fifty sparks, each starting at a random radius below 5 and ending at a radius from that
        // value up to below 200, at one of 512 angle steps.
        for (int i=0; i<50; i++)
        {        
            //random length
            int lineR = Trig.randomBelow(5);
            int lineR2 = Trig.randomBelow(200 - lineR) + lineR;
            int ang = Trig.randomBelow(512);
            int cosA = Trig.cos(ang);
            int sinA = Trig.sin(ang);
            
            // (r * cos) >> 16 << 16 keeps only whole pixels of each offset in 16.16 form before
            // adding the centre; every spark travels outward for 40 ticks.
            addBullet(1, -1, 0, 0, ((lineR * cosA)>>16<<16) + px, ((lineR * sinA)>>16<<16) + py,
                ((lineR2 * cosA)>>16<<16) + px, ((lineR2 * sinA)>>16<<16) + py, 40);
        }
    }

    /**
     * Spawns 16 type-2 pieces around px,py that fly outward from 5-pixel to 60-pixel spacing over
     * 16 ticks: four corners, eight along the sides and four across the middle.
     */
    public static void grab(int px, int py)
    {
        // D is 5 pixels and far 60 pixels in 16.16; size is 20 pixels, so sX,sY is the top-left of
        // a 20 by 20 square centred on the point.
        int D = 327680;
        int far = 3932160;
        int size = D << 2;

        int sX = px - (size>>1);
        int sY = py - (size>>1);

        //Top left
        addBullet(2, -1, 3, 3, sX - D - (D>>1), sY - D - (D>>1), sX - far - (far>>1), sY - far - (far>>1), 16);
        //Top right
        addBullet(2, -1, 3, 3, sX + D + (D>>1), sY - D - (D>>1), sX + far + (far>>1), sY - far - (far>>1), 16);
        //Bottom left
        addBullet(2, -1, 3, 3, sX - D - (D>>1), sY + D + (D>>1), sX - far - (far>>1), sY + far + (far>>1), 16);
        //Bottom right
        addBullet(2, -1, 3, 3, sX + D + (D>>1), sY + D + (D>>1), sX + far + (far>>1), sY + far + (far>>1), 16);

        //Draw vertical lines
        int yA = sY - D - (D>>1);
        // Each side gets four pieces, starting 7.5 pixels above the square and stepping 5 pixels
        // down at the start and 60 at the end.
        int yB = sY - far - (far>>1);
        for (int q=0; q<4; q++)
        {
            addBullet(2, -1, 6, 6, sX - (D>>1), yA, sX - (far>>1), yB, 16);
            addBullet(2, -1, 6, 6, sX + (D>>1), yA, sX + (far>>1), yB, 16);
            
            yA += D;
            yB += far;
        }

        //Draw horizontal pieces
        addBullet(2, -1, 6, 6, sX - D - (D>>1), sY - (D>>1), sX - far - (far>>1), sY - (far>>1), 16);
        addBullet(2, -1, 6, 6, sX - D - (D>>1), sY + (D>>1), sX - far - (far>>1), sY + (far>>1), 16);
        addBullet(2, -1, 6, 6, sX + D + (D>>1), sY - (D>>1), sX + far + (far>>1), sY - (far>>1), 16);
        addBullet(2, -1, 6, 6, sX + D + (D>>1), sY + (D>>1), sX + far + (far>>1), sY + (far>>1), 16);
    }

    /*Draw the bullets*/
    private static void drawBullets(Painter r) {
        // Piece size in pixels: 6 in classic mode, 12 in enhanced mode, matching drawSpriteGrid.
        int gW = 6;

        if (GameState.active2)
        {
            gW = 12;
        }
        
        // Walks all 30 slots and draws each live bullet by its type.
        for (int b=0; b<30; b++)
        {
            int idx = b * 11;
            int bType = bullets[idx];
            
            if (bullets[idx + 10] <= 0)
            {
                continue;
            }

            // World x is shifted by playerX and wrapped around the camera, the same mapping used
            // for entities; y gains the playfield's 59-pixel top offset.
            int drawX = ((bullets[idx+2]>>16) + playerX);
            int drawY = (bullets[idx+3]>>16);

            drawX = ((wrapX(drawX) - playerXTelegraph)*192>>8);
            drawY = ((drawY*153)>>8)+59;

            
            // Culls bullets right of the 176-pixel screen, too far left, or above the playfield.
            if (drawX >= 176||drawX < -playerWidth)
            {
                continue;
            }
            if (drawY < 59)
            {
                continue;
            }

            int TTL = bullets[idx+10];

            // Types 0 and 3 draw one piece of a sprite: the clip exposes a single gW square and
            // the frame is placed using the piece's offset and half the frame size, so only that
            // piece shows.
            if (bType == 0 || bType==3)
            {
                r.setClip(drawX, drawY, gW, gW);
				
				int w = bullets[idx+8], h = bullets[idx+9];
				
                if (!GameState.active2)
                {
                    int frame;
                    if (bType == 3)
                    {
                        // Type 3 cycles through frames 89 to 94 with frameCount.
                        frame = 89 + (int)(GameState.frameCount % 6L);
                    }
                    else
                    {
                        frame = bullets[idx+1];
                    }
                    
                    int SW = classicsprites[frame << 1] >> 1;
                    int SH = classicsprites[(frame << 1)+1] >> 1;
                    gameSprite.paintFrame(r, drawX - w + SW, drawY-h + SH, frame, 0, 20);
                }
                else
                {
                    int SW = enhancedsprites[bullets[idx+1] << 1] >> 1;
                    int SH = enhancedsprites[(bullets[idx+1] << 1)+1] >> 1;

                    sprites[bullets[idx+1]].paintFrame(r,drawX - w + SW,drawY-h +SH,0,0, 20);
                
                }
            }
            else
            //Spark
            if (bType == 1)
            {
                // Sparks cool as time to live falls: LF = TTL*255/1000, so TTL 2000 gives 510 and
                // packs red 255 with green 255, and at TTL 1000 LF reaches 255 and the spark turns
                // plain red; only LF above 510 draws white.
                int LF = (TTL*255)/1000;
                if (LF <= 255)
                {
                    r.setColor(packCol(LF,0,0));
                }
                else
                if (LF <= 255<<1)
                {
                    //Yellow-Orange
                    r.setColor(packCol(255,LF>>1,0));
                }
                else
                {
                    //White
                    r.setColor(-1);
                }
                
                // Resets the clip that earlier pieces may have narrowed.
                clear(r);
                r.fillRect(drawX,drawY,gW,gW);
            }
            else
            if (bType == 2)
            {
                // Type 2 draws a plain rectangle of the stored width and height, coloured from its
                // time to live.
                int dW = bullets[idx+8];
                int dH = bullets[idx+9];

                clear(r);
                r.setColor(packCol(255,TTL,0));

                r.fillRect(drawX,drawY,dW,dH);
            }
        }
    }
    
    /**
     * Scatters the 40 stars over the full star field width and 155 rows.
     */
    public static void resetStars() {
        for (int s=0; s<40; s++)
        {
            int idx = (s << 1);
            stars[idx] = (short)Trig.randomBelow(sceneStarWidth);
            stars[idx+1] = (short)Trig.randomBelow(155);
        }
    }
    
    /**
     * Sets the fade direction and takes one fade step immediately.
     */
    public static void lock(boolean flag) {
        fadeLocked = flag;
        updateFade();
    }
    
    public static void setEffectMode(int idx) {
        //Start a timer
        lightingPhase = idx;
        // update stops the timer once it reaches lightingLengths[idx], so idx must index that
        // table.
        lightingLengthTimer = 0;
    }
    
    private static void initOld() {
        infoMessageY = 4;
        // Divides 129 by getSpriteDimension(1), so the mode's size table must already be loaded
        // and that value must not be 0.
        infoMessageY = 4+(129/getSpriteDimension(1));

        if (GameState.active2)
        {
            // Only enhanced mode loads the dithered radar edges.
            transEdges = Sprite.load("/trans_edges_dithered.spr");
            transWidth = transEdges.getFrameWidth(1);
        }
    }

    // Draws an object as a dot on the radar
    private static void drawItem(Painter r, int i)
    {
		// Draws only in GameCore state 7, in state 6 with cancelRequested, or in state 6 on even
		// advanceTicks; render gates the radar with the same test.
		if (!(GameCore.state == 6 && !Menu.cancelRequested && (GameState.advanceTicks&1) == 0 || GameCore.state == 6 && Menu.cancelRequested || GameCore.state == 7))
		{
			return;
		}
        int type = GameState.entities[i];
        int WX = GameState.entities[i+1]>>16;
        int WY = GameState.entities[i+2]>>16;

        // Radar x compresses the camera-relative distance by 172/2048 and centres it at 77 plus
        // radarScrollX, so an item 1024 pixels ahead lands 86 pixels right; y maps 0..241 world
        // rows onto 43 rows from 14.
        int drawX = (((wrapX(WX)-playerXTelegraph)*172)>>11)+radarScrollX+77;
        int drawY = ((WY*43)/241);
        drawY+=14;
        
        // Each type has a fixed colour and size from 2 by 2 up to 4 by 8; types 3 and 6 cycle the
        // palette with frameCount, and type 21 or any unlisted type draws nothing.
        switch (type)
        {
			case 2:
                r.setColor(-477184);
                r.fillRect(drawX,drawY,4,2);
                r.setColor(-16730112);
                r.fillRect(drawX,drawY+2,4,2);
            break;
            
            case 3:
                r.setColor(palette[(int)(GameState.frameCount % 12L)]);
                r.fillRect(drawX,drawY,4,2);
                r.setColor(-16730112);
                r.fillRect(drawX,drawY+2,4,2);
            break;

            case 4:
                r.setColor(-16730112);
                r.fillRect(drawX,drawY,4,4);
            break;

            case 5:
                r.setColor(-524072);
                r.fillRect(drawX,drawY,4,4);
            break;

            case 6:
                r.setColor(palette[(int)(GameState.frameCount % 12L)]);
                r.fillRect(drawX,drawY,4,4);
            break;

            case 7:
                r.setColor(-65536);
                r.fillRect(drawX,drawY,2,4);

                r.setColor(-477184);
                r.fillRect(drawX+2,drawY,2,4);
            break;

            case 8:
                r.setColor(-7303024);
                r.fillRect(drawX,drawY,4,4);
            break;
            
            case 15:
                r.setColor(-16730112);
                r.fillRect(drawX,drawY,2,2);
            break;
            
            case 16:
                r.setColor(-16729896);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 17:
                r.setColor(-477184);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 18:
                r.setColor(-16730112);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 19:
                r.setColor(-7303024);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 20:
                r.setColor(-7309096);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 21:
            break;

            case 22:
                r.setColor(-256);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 24:
                r.setColor(-65536);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 29:
                r.setColor(-65536);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 43:
                r.setColor(-256);
                r.fillRect(drawX,drawY,4,4);
            break;
            
            case 44:
            case 45:
            case 46:
                r.setColor(-65536);
                r.fillRect(drawX,drawY,2,2);
            break;
            
            case 47:
            case 48:
            case 49:
                r.setColor(-16730112);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 50:
                r.setColor(-16730112);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 51:
                r.setColor(-524072);
                r.fillRect(drawX,drawY,2,2);
            break;

            case 52:
                r.setColor(-16730112);
                r.fillRect(drawX-4,drawY-4,4,8);
            break;

            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            // Pickups 54 to 62 show only while bit 8 of accumulatedMs is clear, since (ms << 2) >>
            // 10 equals ms >> 8, so the dot is on for 256 ms and off for 256 ms.
            case 62:
                //Pickups blink
                if ((GameState.accumulatedMs << 2 >> 10 & 1L) == 0L)
                {
                    r.setColor(-16730112);
                    r.fillRect(drawX,drawY,2,2);
                }
            break;

            default:
            break;
        }
    }

    /**
     * Loads the HUD frame images in enhanced mode and the pause text in both, sets the HUD text
     * row, and marks the whole HUD for a repaint.
     */
    private static void initSpritesOld() {
        if (GameState.active2)
        {
            hud_topbtm = Sprite.load("/hud_top_bottom.spr");
            hud_leftright = Sprite.load("/hud_left_right.spr");
            hud_elements = Sprite.load("/hud_elements.spr");
        }
        pauseTXT = Sprite.load("/pause_text.png");
        // Subtraction binds before the shift, so this is (12 - text height) / 2; a height of 8
        // gives 2.
        sTXTY = 12 - Menu.measureText(1) >> 1;
        dirtyHUD = true;
        dirtyHUDFull = true;
    }

    /**
     * Returns 75 percent of the player width using 8 fractional bits, truncating at each step:
     * width 40 gives 10240/100 = 102, times 75 is 7650, shifted right 8 is 29.
     */
    public static int getPlayerHalfWidth() {
        return (enhancedsprites[0] << 8)/100*75 >> 8;
    }

    /**
     * Loads only the table for the active mode; the other table keeps whatever it held.
     */
    private static void load_resource_palettes() {
        if (!GameState.active2)
        {
            classicsprites = ResourceLoader.readBytes(("/classicsprites.i08"));
            return;
        }
        enhancedsprites = ResourceLoader.readBytes(("/enhancedsprites.i08"));
    }
    
    /**
     * Draws one frame in layers: background with stars or foreground tiles, landscape outline,
     * radar, HUD, classic ship, entities, enhanced bars and platform markers, bullets and
     * particles, then full-screen overlays. Clips change throughout, so each layer sets its own
     * clip before drawing.
     */
    public static void render(Painter a) {
        Painter r = a;
        
        if (!GameState.active2)
        {
            clear(r);
            
            r.setColor(0);
            // The playfield spans rows 59 to 204, below the HUD and radar.
            r.fillRect(0,59,176,146);
            
            for (int s=0; s<40; s++)
            {
                int idx = (s << 1);
                // Stars are placed at playerX - 240 plus their field x, then scaled by 192/256.
                int drawX = ((playerX - 240 + stars[idx]) * 192) >> 8;

                int drawY = (stars[idx+1]*153)>>8;
                drawY+=59;
                //Twinkle through the palette
                int twinkle = GameState.frameCount + drawX + drawY;
                // Dividing by 4 slows the cycle; values 12 to 17 of the 18-step cycle skip
                // drawing, so each star is dark for 6 steps out of 18.
                int colour = ((twinkle >= 0 ? twinkle : -twinkle) >> 2) % 18;
                if (colour < 12)
                {
                    r.setColor(palette[colour]);
                    r.fillRect(drawX,drawY,1,1);
                }
            }
        }
        else
        //Enhanced mode
        {
            // Background colour for the level chosen by Menu.vars[6].
            r.setColor(bg[Menu.vars[6]]);
            r.fillRect(0,59,176,146);
            clear(r);
        }
        
        r = a;
        
        //Work out horizontal offset in pixels
        int offX = (-playerXTelegraph + playerX)*192>>8;
        
        if (!GameState.active2)
        {
            // The classic outline is drawn when specialCooldown is 0 or Menu.vars[5] is 3.
            if (GameState.specialCooldown == 0
             || Menu.vars[5] == 3)
            {
				Painter pT = r;
                // FX is the view's left edge in outline units, brought into 0..1535 by one wrap;
                // 1536 is the 2048-pixel world scaled by 192/256.
                int FX = -offX;
                if (FX < 0)
                {
                    FX += 1536;
                }
                else
                if (FX >= 1536)
                {
                    FX -= 1536;
                }

                //Scan from the last index until the pair of points around FX is found
                int tI = landscapeIndex;
                int tI2 = tI + 2;
                if (tI2 >= landscapeLength)
                {
                    tI2 -= landscapeLength;
                }

                // Forward search runs while the point is left of FX and the pair does not straddle
                // it; otherwise the backward search runs while the point is at or right of FX
                // without straddling. The pair is kept adjacent in both directions.
                if (GameState.landscapeData[tI] < FX)
                {
                    while (GameState.landscapeData[tI] < FX && (GameState.landscapeData[tI] <= FX && GameState.landscapeData[tI2] > FX)== false)
                    {
                        tI = tI2;
                        tI2+=2;
                        if (tI2>= landscapeLength)
                        {
                            tI2-=landscapeLength;
                        }
                    }
                }
                else
                {
                    //Scan in the opposite direction until found
                    while (GameState.landscapeData[tI] >= FX
                     && (GameState.landscapeData[tI] <= FX && GameState.landscapeData[tI2] > FX)== false )
                    {
                        tI2 = tI;
                        tI -= 2;
                        if (tI < 0)
                        {
                            tI += landscapeLength;
                        }
                    }
                }
                // Saved so the next frame begins its search here.
                landscapeIndex = tI;

                int pX = GameState.landscapeData[tI];
                int pY = (GameState.landscapeData[tI+1]);

                // Moves points into screen space; adding 151 places the outline within the
                // playfield.
                pX -= FX;
                pY+=151;

                pT.setColor(-4374016);

                // Walks segments until one starts at or past the right edge; when tI2 wraps to the
                // first point, FX drops by 1536 so the next lap keeps moving right. Example: FX
                // 1500 and a wrapped point at x 10 gives screen x 10 - (1500 - 1536) = 46.
                while (pX < 176)
                {
                    int X = GameState.landscapeData[tI2];
                    int Y = (GameState.landscapeData[tI2+1]);

                    X -= FX;
                    Y+=151;

                    // Flat segments use the zigzag tile clipped to the segment width and two rows;
                    // any slope is drawn as a single line.
                    if (pY == Y)
                    {
                        pT.setClip(pX,pY-1,(X-pX),2);
                        //edgeTile
                        for (int x=pX; x<X; x+=8)
                        {
                            edgeTile.paintFrame(pT,x,pY-1,0,0, 20);
                        }
                        // Restores the full-screen clip for the following segments.
                        pT.setClip(0,0,176,205);
                    }
                    else
                    {
                        pT.drawLine(pX,pY,X,Y);
                    }
                    pX = X;
                    pY = Y;

                    tI2+=2;
                    if (tI2 >= landscapeLength)
                    {
                        tI2 -= landscapeLength;
                        FX-=1536;
                    }
                }
            }
        }
        else
        {
			Painter o = r;
			// Vx is the camera shift in screen pixels; column c sits 48*c pixels to its right and
			// row y at 109 + 48*y.
			int Vx = offX;
			//Foreground layer of 32 columns by 2 rows, wrapping every 1536 pixels
			for (int c=0; c<32; c++)
			{
				for (int y=0; y<2; y++)
				{
					byte idx = fgMap[(y<<5)+c];
					if (idx < 0)
					{
						continue;
					}
					
					int WX = Vx+((c*(48)));
					
					// Only tiles overlapping the 176-pixel screen are drawn, including partly
					// visible ones starting as far left as -47.
					if ((WX > -48&&WX < 176))
					{
						parallaxSpr.paintFrame(o,WX,109+(y*48),idx,0, 20);
					}
					
					// -1360 is 176 - 1536: below it the map's right end is on screen, so each
					// column is also drawn one wrap to the right, and at Vx 0 or more one wrap to
					// the left. Example: Vx -1400 puts column 0 at -1400 and its copy at 136.
					if (Vx < -1360)
					{
						WX+=1536;
						if ((WX > -48&&WX < 176))
						{
							parallaxSpr.paintFrame(o,WX,109+(y*48),idx,0, 20);
						}
					}
					else
					if (Vx>=0)
					{
						int wrappedX = WX-1536;
						if ((wrappedX > -48&&wrappedX < 176))
						{
							parallaxSpr.paintFrame(o,wrappedX,109+(y*48),idx,0, 20);
						}
					}
				}
			}
			clear(o);
        }

        // Camera values are refreshed here, so everything below uses the current player position
        // while the background above used the values from the previous call.
        updateCamera();
        
        // J is slot 0's y in whole pixels; mainX and mainY, its fields 10 and 11, pick the classic
        // ship frame and facing.
        int J = GameState.entities[2]>>16;
    
        int mainX = GameState.entities[10];
        int mainY = GameState.entities[11];
        
        //Radar
		if (GameCore.state == 6 && !Menu.cancelRequested && (GameState.advanceTicks&1) == 0 || GameCore.state == 6 && Menu.cancelRequested || GameCore.state == 7
		        || GameCore.state == 6 && !GameState.active2 && (GameState.currentStage == 1 || GameState.currentStage == 2))
		{
			// Radar drawn under the same condition as drawItem, plus every state 6 frame of
			// classic stages 1 and 2; radarScrollX is shared with drawItem so dots and the marker
			// shift together.
			radarScrollX = playerX * 172 / 2048;
			int markerX = 81 + radarScrollX + 2;
			// Player marker y uses drawItem's 43/241 mapping plus 2 more pixels.
			int drawY = J * 43 / 241 + 14;
			drawY += 2;
			
			if (!GameState.active2)
			{
				r.setClip(2, 14, 172, 43);
				if (GameState.specialCooldown != 0 && Menu.vars[5] != 3)
				{
					r.setColor(0);
					r.fillRect(0,0,176,12);
				}
				else
				{
					r.setColor(-16777216);
					r.fillRect(2,14,172,43);
				}
				
				clear(r);
				// White brackets above and below the radar frame the view window between x 77 and
				// 97.
				r.setColor(-1);
				r.fillRect(77, 12, 21, 2);
				r.fillRect(77, 14, 2, 2);
				r.fillRect(96, 14, 2, 2);
				
				r.fillRect(77, 57, 21, 2);
				r.fillRect(77, 55, 2, 2);
				r.fillRect(96, 55, 2, 2);
				
				if (GameState.currentStage == 1)
				{
					drawMenuBackgroud(r);
				}
			}
			else
			{
				r.setClip(2, 14, 172, 43);
				r.setColor(-16501732);
				r.fillRect(2, 14, 172, 43);
			}
			
			// The marker sits at 79 + radarScrollX, four pixels left of markerX.
			int drawX = markerX + 0 - 4;
			clear3(r);

			if (!GameState.active2)
			{
				gameSprite.paintFrame(r, drawX, drawY, 81, 0, 20);
			}
			else
			{
				r.setColor(-256);
				r.fillRect(drawX - 2, drawY - 2, 3, 3);
			}
			clear(r);

			// Menu.vars[5] of 3 with submode 4 and index 1 adds frame 110 beside the radar marker.
			if (Menu.vars[5] == 3 && Menu.subMode == 4)
			{
				if (Menu.menuIndex == 1)
				{
					gameSprite.paintFrame(r, markerX + 0, drawY, 110, 0, 20);
				}
			}
		}

        r = a;
        clear(r);
        
        if (!GameState.active2)
        {
            r = a;
            
            // The classic top bar is redrawn only while dirtyHUD is set: bombs at left, score
            // centred at x 90, lives at right, with negative counts shown as 0.
            if (dirtyHUD)
            {
                r.setColor(0);
                r.fillRect(0,0,176,12);
            }
            
            if (dirtyHUD)
            {
                r = a;
                gameSprite.paintFrame(r, 13,  6, 74, 0, 20);
                
                Menu.messageBuffer.setLength(0);
                Menu.messageBuffer.append("x");
                int digi = GameState.bombCount;
                if (digi < 0)
                {
                    digi = 0x000;
                }
                Menu.messageBuffer.append(digi);
                Menu.drawText(r, 24, sTXTY, 1, Menu.messageBuffer, 0, Menu.messageBuffer.length(), 1, 20);
                
                //Draw bonus
                Menu.messageBuffer.setLength(0);
                Menu.messageBuffer.append(GameState.score);
                Menu.drawText(r, 90, sTXTY, 1, Menu.messageBuffer, 0, Menu.messageBuffer.length(), 1, 17);
                
                gameSprite.paintFrame(r, 151,  6, 73, 0, 20);

                Menu.messageBuffer.setLength(0);
                Menu.messageBuffer.append("x");
                digi = GameState.lives;
                if (digi < 0)
                {
                    digi = 0x000;
                }
                Menu.messageBuffer.append(digi);
                Menu.drawText(r, 162, sTXTY, 1, Menu.messageBuffer, 0, Menu.messageBuffer.length(), 1, 20);
            }

            r = a;
            // The blue lines around the radar repaint only on a full redraw.
            if (dirtyHUDFull)
            {
                r.setColor(-14614380);
                r.fillRect(0,12,176,2);
                r.fillRect(0,57,176,2);
                r.fillRect(0,14,2,43);
                r.fillRect(174,14,2,43);
                r.setColor(0);
            }
        }
        else
        {
            r = a;
            if (dirtyHUD)
            {
                hud_topbtm.paintFrame(r,0,0,0,0, 20);
            }

            if (dirtyHUD)
            {
                // Health bar limit by difficulty: 54 for 1, 66 for 2, 60 otherwise; drawBar fills
                // value/limit of its 22 pixels.
                int px = 60;
                
                switch (GameState.difficulty)
                {
                    case 1:
                        px = 54;
                    break;
                    
                    case 2:
                        px = 66;
                    break;

                    default:
                    break;
                }
        
                drawBar(r,18,3,px,GameState.entities[12],0);

                if (GameState.active && GameState.sceneTimeExpire == false)
                {
                    // Seconds left are the truncated quotient plus 1: 4500 ms left shows 5, and
                    // exactly 4000 ms shows 5 as well.
                    int fSH = (int)((GameState.timeLimit-GameState.accumulatedMs)/1000L+1L);
                    Menu.messageBuffer.setLength(0);
                    Menu.messageBuffer.append(fSH);
                    Menu.drawText(r,85,8, 3,Menu.messageBuffer,0, Menu.messageBuffer.length(), 0, 20);
                }

                Menu.messageBuffer.setLength(0);
                Menu.messageBuffer.append(GameState.kills3);
                Menu.drawText(r,146,4,3,Menu.messageBuffer,0, Menu.messageBuffer.length(), 0, 20);

                // Draws maxCount markers 7 pixels apart, frame 0 for the first bonusA and frame 1
                // for the rest; with bonusA 2 and maxCount 5 the frames are 0, 0, 1, 1, 1.
                boolean DIE = false;
                for (int i=0; i<GameState.maxCount; i++)
                {
                    if (!DIE && i >= GameState.bonusA)
                    {
                        DIE = true;
                    }
                    hud_elements.paintFrame(r, 26+i*7, 7, (DIE? 1 : 0), 0, 20);
                }
            }
            r = a;
            if (dirtyHUDFull)
            {
                hud_topbtm.paintFrame(r,0,0,0,0, 20);
                hud_topbtm.paintFrame(r,0,57,1,0, 20);
                
                hud_leftright.paintFrame(r,0,14,0,0, 20);
                hud_leftright.paintFrame(r,174,14,1,0, 20);
            }
        }
        
        // Cleared after drawing; the flashes below set them again so the next frame repaints the
        // HUD over the flash.
        dirtyHUD = false;
        dirtyHUDFull = false;

        //Classic player ship and its exhaust
        if (!GameState.active2)
        {
            // On stage 3 the ship frame shifts by 3 and stays hidden until phaseTimer reaches
            // 2000; a negative field 16 on slot 0 hides it too.
            if (GameState.currentStage == 3)
            {
                mainX += 3;
                if (GameState.phaseTimer < 2000)
                {
                    mainX = -1;
                }
            }
            if (GameState.entities[16] < 0)
            {
                mainX = -1;
            }
            if (mainX >= 0)
            {
                // Ship x comes from playerX alone scaled by 192/256, while its y maps J into the
                // playfield.
                int shipX = playerX * 192 >> 8;
                // Thrust is on while either of the two low bits of heldKeys is set.
                boolean thrust = (GameState.heldKeys & 3) != 0;
                int shipY = (J * 153 >> 8) + 59;
                r = a;
                clear2(r);
                int flame;
                // A negative mainY uses ship frames from 47 and places the flame to the right of
                // the ship; otherwise frames from 41 with the flame to its left.
                if (mainY < 0)
                {
                    gameSprite.paintFrame(r, shipX, shipY, mainX + 47, 0, 20);
                    flame = 100;
                }
                else
                {
                    gameSprite.paintFrame(r, shipX, shipY, mainX + 41, 0, 20);
                    flame = 95;
                }
                int flameOffset;
                if (!thrust)
                {
                    flame = 105;
                    flameOffset = 9;
                }
                else
                {
                    flameOffset = 11;
                }
                // Height of the flame's first frame, read from its entry in classicsprites.
                byte flameHeight = classicsprites[(flame << 1) + 1];
                // The flame cycles through five frames with frameCount.
                int flameFrame = flame + GameState.frameCount % 5;
                // Centres the flame on the ship vertically: a flame 6 high on a ship 10 high gives
                // flameY = shipY + 2.
                int flameY = shipY - (flameHeight - playerHeight >> 1);
                int flameX;
                if (mainY < 0)
                {
                    flameX = shipX + flameOffset;
                }
                else
                {
                    flameX = shipX - flameOffset;
                }
                gameSprite.paintFrame(r, flameX, flameY, flameFrame, 0, 20);
            }
        }

        //Objects
        r = a;
        if (!GameState.active2)
        {
            // Sixty entity slots of 26 ints: field 0 is the type with 0 empty, fields 1 and 2 the
            // 16.16 position, field 10 drives the frame, and a negative field 16 hides the entity.
            // Most types draw a radar dot under the radar clip, then the sprite under the
            // playfield clip.
            for (int e=0; e<60; e++)
            {
                int slot = e * 26;
                int type = GameState.entities[slot];
                if (type == 0 || GameState.entities[slot+16] < 0)
                {
                    continue;
                }
                switch (type)
                {
                    case 2:
                        clear3(r);
                        drawItem(r, slot);
                        clear2(r);
                        drawEntityFrame(r, slot, false);
                    break;

                    case 3:
                        clear3(r);
                        drawItem(r, slot);
                        clear2(r);
                        drawEntityFrame(r, slot, true);
                    break;

                    case 4:
                        clear3(r);
                        drawItem(r, slot);
                        clear2(r);
                        drawObjectSprite(r, slot, GameState.entities[slot+10]/4 + 38);
                    break;

                    case 5:
                    {
                        clear3(r);
                        drawItem(r, slot);
                        clear2(r);
                        int frame = GameState.entities[slot+10]/3;
                        int base;
                        // Type 5 picks one of two frame sets at random each frame, choosing the
                        // pair by whether field 4 exceeds field 2.
                        if (GameState.entities[slot+4] - GameState.entities[slot+2] > 0)
                        {
                            if (Trig.randomBelow(2) == 0)
                            {
                                base = 22;
                            }
                            else
                            {
                                base = 25;
                            }
                        }
                        else
                        if (Trig.randomBelow(2) == 0)
                        {
                            base = 28;
                        }
                        else
                        {
                            base = 31;
                        }
                        drawObjectSprite(r, slot, base + frame);
                    }
                    break;

                    case 6:
                        clear3(r);
                        drawItem(r, slot);
                        clear2(r);
                        drawObjectSprite(r, slot, GameState.entities[slot+10]/3 + 53);
                    break;

                    case 7:
                        clear3(r);
                        drawItem(r, slot);
                        clear2(r);
                        drawObjectSprite(r, slot, 69);
                    break;

                    case 8:
                    {
                        clear3(r);
                        drawItem(r, slot);
                        clear2(r);
                        // Type 8 advances one frame per 16 counts of field 10, starting at 18 when
                        // field 11 is 1 and at 20 otherwise.
                        int frame = GameState.entities[slot+10]/16;
                        int state = GameState.entities[slot+11];
                        int base = 20;
                        if (state == 1)
                        {
                            base = 18;
                        }
                        drawObjectSprite(r, slot, base + frame);
                    }
                    break;

                    case 9:
                        clear2(r);
                        drawObjectSprite(r, slot, 111);
                    break;

                    case 10:
                    {
                        //Laser beam
                        clear2(r);
                        // Laser length grows from 0 to 180 as field 9 rises to 450 and shrinks
                        // back to 0 over the next 150; age 225 and age 525 both give 90.
                        int camX = playerXTelegraph - 11;
                        int viewX = playerX - 11;
                        int laserX = wrapX((GameState.entities[slot+1] >> 16) + viewX);
                        int laserY = ((GameState.entities[slot+2] >> 16) * 153 >> 8) + 59;
                        int colour = palette[(int)(GameState.frameCount % 12L)];
                        int age = GameState.entities[slot+9];
                        int len;
                        if (age > 450)
                        {
                            len = (150 - (age - 450)) * 180 / 150;
                        }
                        else
                        {
                            len = age * 180 / 450;
                        }
                        // The rear three quarters of the beam gets black pixels where
                        // Trig.nextRandom() & 3 is 0.
                        int tail = (len >> 2) * 3;
                        int startX = (laserX - camX) * 192 >> 8;
                        int lenPx = len * 192 >> 8;
                        int tailPx = tail * 192 >> 8;
                        r.setColor(colour);
                        // Field 11 of -1 draws the beam rightward from startX, clipped to the left
                        // of the view x, with a 2-pixel white head at startX; otherwise it reaches
                        // leftward from startX, clipped to start past viewX plus the player width,
                        // with the head at its right end.
                        if (GameState.entities[slot+11] == -1)
                        {
                            r.setClip(0, 0, viewX * 192 >> 8, 205);
                            int tailStart = startX + lenPx - tailPx;
                            r.fillRect(startX, laserY, lenPx, 1);
                            r.setColor(-16777216);
                            for (int x = tailStart; x < tailStart + tailPx; x++)
                            {
                                if ((Trig.nextRandom() & 3) == 0)
                                {
                                    r.fillRect(x, laserY, 1, 1);
                                }
                            }
                            r.setColor(-1);
                            r.fillRect(startX, laserY, 2, 1);
                            break;
                        }
                        int left = startX - lenPx;
                        int tailEnd = left + tailPx;
                        r.setClip((viewX + playerWidth) * 192 >> 8, 0, (240 - viewX - playerWidth) * 192 >> 8, 205);
                        r.fillRect(left, laserY, lenPx, 1);
                        r.setColor(-16777216);
                        for (int x = left; x < tailEnd; x++)
                        {
                            if ((Trig.nextRandom() & 3) == 0)
                            {
                                r.fillRect(x, laserY, 1, 1);
                            }
                        }
                        r.setColor(-1);
                        r.fillRect(left + lenPx - 2, laserY, 2, 1);
                    }
                    break;

                    case 11:
                    {
                        clear2(r);
                        // Type 11 takes field 10/2 and starts from 85 when that is even and 81
                        // when odd, advancing one frame every two of those steps.
                        int frame = GameState.entities[slot+10]/2;
                        int base = 81;
                        if ((frame & 1) == 0)
                        {
                            base = 85;
                        }
                        drawObjectSprite(r, slot, base + (frame >> 1));
                    }
                    break;

                    case 12:
                    {
                        clear2(r);
                        int drawX = (wrapX((GameState.entities[slot+1] >> 16) + playerX) - playerXTelegraph) * 192 >> 8;
                        int drawY = ((GameState.entities[slot+2] >> 16) * 153 >> 8) + 59;
                        int frame = GameState.entities[slot+10]/4;
                        int base;
                        // Type 12 uses frames from 78 when field 13 is 250 and from 75 otherwise,
                        // and is drawn without drawObjectSprite's culling.
                        if (GameState.entities[slot+13] == 250)
                        {
                            base = 78;
                        }
                        else
                        {
                            base = 75;
                        }
                        gameSprite.paintFrame(r, drawX, drawY, base + frame, 0, 20);
                    }
                    break;

                    case 43:
                    {
                        // Type 43 shows on the radar unless field 13 is 2, which also changes its
                        // frame from 72 to 70.
                        if (GameState.entities[slot+13] != 2)
                        {
                            clear3(r);
                            drawItem(r, slot);
                        }
                        clear2(r);
                        int base = 72;
                        if (GameState.entities[slot+13] == 2)
                        {
                            base = 70;
                        }
                        drawObjectSprite(r, slot, base);
                    }
                    break;

                    default:
                    break;
                }
            }
        }
        else
        {
            // Radar dots for the listed types are drawn first under one radar clip; sprites follow
            // in three passes by field 25, so entities with lower layer values end up underneath.
            clear3(r);
            for (int e=0; e<60; e++)
            {
                int slot = e * 26;
                int type = GameState.entities[slot];
                if (type == 0 || GameState.entities[slot+16] < 0)
                {
                    continue;
                }
                switch (type)
                {
                    case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22:
                    case 24: case 29:
                    case 44: case 45: case 46: case 47: case 48: case 49: case 50: case 51: case 52:
                    case 54: case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62:
                        drawItem(r, slot);
                    break;

                    default:
                    break;
                }
            }
            clear2(r);
            //Three depth layers
            for (int layer=0; layer<3; layer++)
            {
                for (int e=0; e<60; e++)
                {
                    int slot = e * 26;
                    int type = GameState.entities[slot];
                    if (type == 0 || GameState.entities[slot+25] != layer || GameState.entities[slot+16] < 0)
                    {
                        continue;
                    }
                    switch (type)
                    {
                        case 1:
                        case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20: case 21: case 22:
                        case 24: case 25: case 26: case 27:
                        case 29: case 30: case 31: case 32: case 33:
                        case 35: case 36: case 37: case 38: case 39: case 40: case 41: case 42:
                        case 44: case 45: case 46: case 47: case 48: case 49: case 50: case 51: case 52: case 53:
                        case 54: case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62:
                        {
                            int spr = GameState.entities[slot+18];
                            int drawX = (wrapX((GameState.entities[slot+1] >> 16) + playerX) - playerXTelegraph) * 192 >> 8;
                            // Culled by the sprite width read from enhancedsprites at the sprite
                            // slot; type 29 is always drawn.
                            if (drawX > -enhancedsprites[spr << 1] && drawX < 176 + enhancedsprites[spr << 1] || GameState.entities[slot] == 29)
                            {
                                int frame = GameState.entities[slot+10];
                                // For slot 0 with field 11 of -1, animateEnemy keeps field 10 in
                                // the first half of the frames, and this adds half the frame count
                                // to draw the matching second-half frame.
                                if (slot == 0 && GameState.entities[slot+11] == -1)
                                {
                                    frame += sprites[spr].getFrameCount() >> 1;
                                }
                                int drawY = ((GameState.entities[slot+2] >> 16) * 153 >> 8) + 59;
                                if (GameState.entities[slot] == 29)
                                {
                                    //Mini boss is built from eight parts
                                    for (int part=0; part<8; part++)
                                    {
                                        // mbOffsets holds eight x,y byte offsets per level index
                                        // (16 bytes each) for the boss parts.
                                        byte ox = mbOffsets[(Menu.vars[6] << 3 << 1) + (part << 1)];
                                        byte oy = mbOffsets[(Menu.vars[6] << 3 << 1) + (part << 1) + 1];
                                        // Each part draws frame number part at its own offset from
                                        // the entity position.
                                        sprites[spr].paintFrame(r, drawX + ox, drawY + oy, part, 0, 20);
                                    }
                                }
                                else
                                {
                                    sprites[spr].paintFrame(r, drawX, drawY, frame, 0, 20);
                                }
                                switch (type)
                                {
                                    case 54: case 55: case 56: case 57: case 58: case 59: case 60: case 61: case 62:
                                        //Pickup sparkle
                                        if (drawX > -enhancedsprites[76] && drawX < 176)
                                        {
                                            sprites[38].paintFrame(r, drawX, drawY, animTimer, 0, 20);
                                        }
                                    break;

                                    default:
                                    break;
                                }
                            }
                        }
                        break;

                        default:
                        break;
                    }
                }
            }
        }

        //Energy bars, landing platform and radar edges
        if (GameState.active2 == true)
        {
            r = a;
            // Boss bar: shown while a type 29 entity exists, placed at the type 28 entity plus the
            // level's offset from bossBullets, with limit from the type 29 entity's field 20 and
            // value from its field 12.
            if (GameState.findSlotOfType(29) != -1)
            {
                int enemy = GameState.findSlotOfType(28);
                int EX = (wrapX((GameState.entities[enemy+1]>>16) + playerX)-playerXTelegraph)*192>>8;
                int EY = (GameState.entities[enemy+2]>>16)*153>>8;
                EY+=59;
                
                drawBar(r, EX + bossBullets[Menu.vars[6] << 1], EY + bossBullets[(Menu.vars[6] << 1)+1],
                    GameState.entities[GameState.findSlotOfType(29)+20], GameState.entities[GameState.findSlotOfType(29)+12], 1);
            }

            //Do the same for bases
            r = a;
            // smode is set in the same pass as baseType, so each bar uses its own base's style: 1
            // for types 44 to 46 and 2 for 47 to 49.
            int smode = 0;
            for (int e=0; e<60; e++)
            {
                int slot = e * 26;
                int type = GameState.entities[slot];
                int baseType = 0;
                switch (type)
                {
                    case 44:
                    case 45:
                    case 46:
                        baseType = 1;
                        smode = 1;
                    break;

                    case 47:
                    case 48:
                    case 49:
                        baseType = 2;
                        smode = 2;
                    break;

                    default:
                    break;
                }
                if (baseType == 0)
                {
                    continue;
                }
                int WX = (wrapX((GameState.entities[slot+1]>>16) + playerX)-playerXTelegraph)*192>>8;
                int WY = (GameState.entities[slot+2]>>16)*153>>8;
                WY+=59;

                // type - 44 << 1 is (type - 44) * 2, since subtraction binds before the shift.
                drawBar(r, WX + bossBulletsBase[type - 44 << 1], WY + bossBulletsBase[(type - 44 << 1)+1],
                    GameState.entities[slot+20], GameState.entities[slot+12], smode);
            }

            //Draw landing layer
            r = a;
            // Bonus markers: bonusSpawn icons in rows of five, 6 pixels apart, each row 6 pixels
            // higher than the last, frame 2 for the first bonusB and frame 3 after, starting 13
            // left of and 106 above the platform's screen point.
            if (GameState.bonusEnabled)
            {
                int x = (wrapX((GameState.entities[platformSlot+1]>>16) + playerX)-playerXTelegraph)*192>>8;
                int y = GameState.entities[platformSlot+2]>>16;
                y+=59;
                x-=13;
                y-=106;

                int s = 2;
                int c = 0;

                for (int i=0; i<GameState.bonusSpawn; i++)
                {
                    if (s == 2 && (i >= GameState.bonusB))
                    {
                        s = 3;
                    }
                    hud_elements.paintFrame(r,x,y,s,0, 20);
                    x+=6;
                    c++;
                    if (c == 5)
                    {
                        x-=30;
                        y-=6;
                        c = 0;
                    }
                }
            }

            //Draw side bars
            r = a;
            r.setClip((2),(14),(172),(43));
            // Side masks narrow the radar by difficulty: 8 pixels on each side at 0, 17 at 1, none
            // at 2, with the dithered edges drawn just inside them.
            int iSW = 0;
            
            switch (GameState.difficulty)
            {
                case 0:
                    iSW = 8;
                break;
            
                case 1:
                    iSW = 17;
                break;

                default:
                break;
            }
            if (GameState.difficulty != 2)
            {
                r.setColor(0);
                r.fillRect(2,14,iSW,43);
                r.fillRect(174-iSW,14,iSW,43);
                transEdges.paintFrame(r,(iSW+2),(14),0,0, 20);
                // The right edge frame sits transWidth pixels left of the right mask so it ends
                // where the mask begins.
                transEdges.paintFrame(r,(174-iSW)-(transWidth),(14),1,0, 20);
            }
        }

        //Draw FX layer
        r = a;
        if (!GameState.active2)
        {
            // Classic mode has no particles, only the bullet pool.
            drawBullets(r);
        }
        else
        {
            //Material bullets then particles
            drawBullets(r);
            
            r = a;
            clear2(r);
            for (int p=0; p<29; p++)
            {
                if (partTTL[p] == -1)
                {
                    //Unused
                    continue;
                }
                int partSize = (partTTLHL[p]? 2 : 1);
                
                // Particle colour shifts with age: the packed value drops by 4352 for every 4
                // ticks, so age 12 subtracts 13056.
                int col = 16777028-(4352*(partTTL[p]>>2));
                r.setColor(col);
                // Shifting right 8 turns the 8.8 positions into pixels.
                r.fillRect((parts[ p << 2  ])>>8,(parts[ (p << 2) + 1 ])>>8,partSize,partSize);
            }
        }

        //Draw overlay
        if (GameState.currentStage == 2)
        {
            // Stage 2 overlays its centred label on top of the whole frame.
            drawMenuBackgroud(a);
        }

        r = a;
        // White flash on even animFrame while gameTime is positive; the HUD flags force a full
        // repaint afterwards.
        if (GameState.gameTime>0 && (GameState.animFrame%2) == 0)
        {
            r.setColor(-1);
            clear(r);
            r.fillRect(0,0,176,205);
            dirtyHUD = true;
            dirtyHUDFull = true;
        }

        r = a;
        // Palette flash while specialCooldown is positive and fadeColor differs from -16777216,
        // cycling one step ahead of the other palette users.
        if (GameState.specialCooldown>0 && GameState.fadeColor != -16777216)
        {
            r.setColor(palette[(int)((GameState.frameCount+1L) % 12L)]);
            clear(r);
            r.fillRect(0,0,176,205);
            dirtyHUD = true;
            dirtyHUDFull = true;
        }
        
        r = a;
        // With Menu.vars[5] of 3, frame 110 marks the top left for submode 2 and the top right for
        // submode 3 when the menu index is 1.
        if (Menu.vars[5] == 3)
        {
            if (Menu.subMode == 2 && Menu.menuIndex == 1)
            {
                gameSprite.paintFrame(r, 21, 14, 110, 0, 20);
            }

            if (Menu.subMode == 3 && Menu.menuIndex == 1)
            {
                gameSprite.paintFrame(r, 159, 14, 110, 0, 20);
            }
        }
    }
    
    /**
     * Draws between-wave text: stage 1 shows a label with waveNumber + 1, a second label, a points
     * line and one icon per tally, while stage 2 shows a single centred label. infoText and
     * Menu.labelBuffer serve as scratch buffers.
     */
    private static void drawMenuBackgroud(Painter r) {
        
        // Line spacing is twice the font height.
        int fSH = Menu.measureText(1)<<1;

		infoText.setLength(0);
        clear(r);
        if (GameState.currentStage == 1)
        {
            Menu.renderText(Menu.labelBuffer, 182, 0);
            infoText.append(Menu.labelBuffer);
            infoText.append(GameState.waveNumber + 1);
            int len = infoText.length();
            Menu.drawTextAt(88,68,1,infoText,0,len,1, 17);
            
            int y = fSH + 68;
            Menu.labelBuffer = Menu.renderText(Menu.labelBuffer, 183, 0);
            Menu.drawTextAt(88,y,1,Menu.labelBuffer,0,Menu.labelBuffer.length(),1, 17);
            y += fSH*3;
            
			infoText.setLength(0);
			Menu.renderText(Menu.labelBuffer, 184, 0);
			infoText.append(Menu.labelBuffer);
			infoText.append(GameState.getPointsForLevel());
            int len2 = infoText.length();
            Menu.drawTextAt(88,y,1,infoText,0,len2,1, 17);
            
            y += fSH;
            
            // Icons start at the left edge of the centred points line, spaced twice
            // getSpriteDimension(8) apart.
            int textW = (Menu.measureTextRange(1,infoText,0,len2));
            
            int DX2 = getSpriteDimension(8)<<1;
            
            int dX = (176-textW)>>1;
            for (int b=0; b<GameState.tallyCount; b++)
            {
                gameSprite.paintFrame(r, dX, y, 18, 0, 20);
                dX += DX2;
            }
        }
        else
        if (GameState.currentStage == 2)
        {
            Menu.labelBuffer = Menu.renderText(Menu.labelBuffer, 185, 0);
            int len = Menu.labelBuffer.length();
            Menu.drawTextAt(88,102,1,Menu.labelBuffer,0,len,1, 3);
        }
    }
    
    /*Draw a frame of the classic sprite sheet at an object's position*/
    private static void drawObjectSprite(Painter r, int i, int frame)
    {
        // Maps the entity to screen as drawBullets does, then culls it: off right when x minus its
        // type's dimension is 176 or more, off left below -playerWidth.
        int offX = (wrapX((GameState.entities[i+1]>>16) + playerX)-playerXTelegraph);
        offX = (offX * 192)>>8;
        int WY = (GameState.entities[i+2]>>16)*153>>8;
        WY+=59;
        
        if (offX - getSpriteDimension(GameState.entities[i]) >= 176)
        {
            return;
        }
        if (offX < -playerWidth)
        {
            return;
        }
        
        gameSprite.paintFrame(r,offX,WY,frame,0, 20);
    }
    
    /**
     * Type 3 (is64 true) uses frames 0 or 9 plus field 10/4; type 2 uses 34 or 35 plus field 10/8,
     * with field 11 of 1 picking the second base in both.
     */
    private static void drawEntityFrame(Painter r, int i, boolean is64)
    {
        int frame = GameState.entities[i+10];
        int state = GameState.entities[i+11];
        int base = 0;
        int div = 0;
        if (is64)
        {
            base = 0;
            if (state == 1)
            {
                base = 9;
            }
            
            //Work out frame range
            div = (frame/4);
        }
        else
        {
            base = 34;
            if (state == 1)
            {
                base = 35;
            }
            
            //Work out frame range
            div = (frame/8);
        }
        
        drawObjectSprite(r, i, base+div);
    }

    /**
     * Returns a type's width from an even index of the active size table; classic types 9 and 10
     * and enhanced type 63 return fixed values, and every unlisted type gives 0. Enhanced type 1
     * returns 75 percent of the player width, and pickup types 54 to 62 share one entry.
     */
    public static int getSpriteDimension(int type)
    {
        if (!GameState.active2)
        {
            switch (type)
            {
                case 1:
                return classicsprites[82];
                
                case 2:
                return classicsprites[70];
                
                case 3:
                return classicsprites[18];
                
                case 4:
                return classicsprites[76];
                
                case 5:
                return classicsprites[44];
                
                case 6:
                return classicsprites[106];
                
                case 7:
                return classicsprites[138];
                
                case 8:
                return classicsprites[36];
                
                case 9:
                return 2;
                
                case 10:
                return 1;
                
                case 43:
                return classicsprites[144];

                default:
                break;
            }
            return 0;
        }
        
        switch (type)
        {
            case 1:
            return getPlayerHalfWidth();

            case 15:
            return enhancedsprites[26];

            case 16:
            return enhancedsprites[28];

            case 17:
            return enhancedsprites[30];

            case 18:
            return enhancedsprites[32];

            case 19:
            return enhancedsprites[34];

            case 20:
            return enhancedsprites[36];

            case 21:
            return enhancedsprites[38];

            case 22:
            return enhancedsprites[42];

            case 24:
            return enhancedsprites[44];

            case 25:
            return enhancedsprites[46];

            case 26:
            return enhancedsprites[48];

            case 27:
            return enhancedsprites[50];

            case 28:
            return enhancedsprites[52];

            case 29:
            return enhancedsprites[52];

            case 30:
            return enhancedsprites[4];

            case 31:
            return enhancedsprites[54];

            case 32:
            return enhancedsprites[6];

            case 33:
            return enhancedsprites[8];

            case 35:
            return enhancedsprites[10];

            case 37:
            return enhancedsprites[12];

            case 38:
            return enhancedsprites[14];

            case 39:
            return enhancedsprites[16];

            case 40:
            return enhancedsprites[18];

            case 41:
            return enhancedsprites[20];

            case 42:
            return enhancedsprites[22];

            case 44:
            return enhancedsprites[56];

            case 45:
            return enhancedsprites[58];

            case 46:
            return enhancedsprites[60];

            case 47:
            return enhancedsprites[62];

            case 48:
            return enhancedsprites[64];

            case 49:
            return enhancedsprites[66];

            case 50:
            return enhancedsprites[70];

            case 51:
            return enhancedsprites[72];

            case 52:
            return enhancedsprites[68];

            case 54:
            return enhancedsprites[76];

            case 55:
            return enhancedsprites[76];

            case 56:
            return enhancedsprites[76];

            case 57:
            return enhancedsprites[76];

            case 58:
            return enhancedsprites[76];

            case 59:
            return enhancedsprites[76];

            case 60:
            return enhancedsprites[76];

            case 61:
            return enhancedsprites[76];

            case 62:
            return enhancedsprites[76];

            case 63:
            return (100);

            default:
            break;
        }
        return 0;
    }

    /**
     * Companion to getSpriteDimension reading the odd, height entry for each type; enhanced type 1
     * returns 30 percent of the player height, so height 40 gives 10240/100 = 102, times 30 is
     * 3060, shifted right 8 is 11.
     */
    public static int getSpriteOffsetY(int type)
    {
        if (!GameState.active2)
        {
            switch (type)
            {
                case 1:
                return classicsprites[83];
                
                case 2:
                return classicsprites[71];
                
                case 3:
                return classicsprites[19];
                
                case 4:
                return classicsprites[77];
                
                case 5:
                return classicsprites[45];
                
                case 6:
                return classicsprites[107];
                
                case 7:
                return classicsprites[139];
                
                case 8:
                return classicsprites[37];
                
                case 9:
                return 2;
                
                case 10:
                return 1;
                
                case 43:
                return classicsprites[145];

                default:
                break;
            }
            return 0;
        }
        
        switch (type)
        {
            case 1:
            return (enhancedsprites[1] << 8)/100*30 >> 8;

            case 15:
            return enhancedsprites[27];

            case 16:
            return enhancedsprites[29];

            case 17:
            return enhancedsprites[31];

            case 18:
            return enhancedsprites[33];

            case 19:
            return enhancedsprites[35];

            case 20:
            return enhancedsprites[37];

            case 21:
            return enhancedsprites[39];

            case 22:
            return enhancedsprites[43];

            case 24:
            return enhancedsprites[45];

            case 25:
            return enhancedsprites[47];

            case 26:
            return enhancedsprites[49];

            case 27:
            return enhancedsprites[51];

            case 28:
            return enhancedsprites[53];

            case 29:
            return enhancedsprites[53];

            case 30:
            return enhancedsprites[5];

            case 31:
            return enhancedsprites[55];

            case 32:
            return enhancedsprites[7];

            case 33:
            return enhancedsprites[9];

            case 35:
            return enhancedsprites[11];

            case 37:
            return enhancedsprites[13];

            case 38:
            return enhancedsprites[15];

            case 39:
            return enhancedsprites[17];

            case 40:
            return enhancedsprites[19];

            case 41:
            return enhancedsprites[21];

            case 42:
            return enhancedsprites[23];

            case 44:
            return enhancedsprites[57];

            case 45:
            return enhancedsprites[59];

            case 46:
            return enhancedsprites[61];

            case 47:
            return enhancedsprites[63];

            case 48:
            return enhancedsprites[65];

            case 49:
            return enhancedsprites[67];

            case 50:
            return enhancedsprites[71];

            case 51:
            return enhancedsprites[73];

            case 52:
            return enhancedsprites[69];

            case 54:
            return enhancedsprites[77];

            case 55:
            return enhancedsprites[77];

            case 56:
            return enhancedsprites[77];

            case 57:
            return enhancedsprites[77];

            case 58:
            return enhancedsprites[77];

            case 59:
            return enhancedsprites[77];

            case 60:
            return enhancedsprites[77];

            case 61:
            return enhancedsprites[77];

            case 62:
            return enhancedsprites[77];

            case 63:
            return (100);

            default:
            break;
        }
        return 0;
    }
    
    /**
     * Brings x within 1024 of the camera x by one shift of 2048 so objects near the world seam
     * draw on the near side; camera 2000 and x 50 give 2098.
     */
    private static int wrapX(int x) {
        if ((x - playerXTelegraph) > 1024)
        {
            x-=(1024<<1);
        }
        else if ((x - playerXTelegraph) < -1024)
        {
            x+=(1024<<1);
        }
        
        return (x);
    }
    
    /* 
    Get the camera offset in pixels
    */
    public static void updateCamera() {
        // Both values are truncated to whole pixels from 16.16; render calls this itself before
        // its entity layers.
        playerXTelegraph = GameState.entities[1]>>16;
        playerX = GameState.bonus>>16;
    }

    // Clip to the whole screen
    private static void clear(Painter a) {
		a.setClip(0,0,176,205);
    }

    // Clip to the playfield
    private static void clear2(Painter r) {
        r.setClip(0,59,176,146);
    }

    // Clip to the radar
    private static void clear3(Painter r) {
        r.setClip(2,14,172,43);
    }

    /**
     * Packs r into bits 16 to 23 and g into bits 8 to 15.
     */
    private static int packCol(int r, int g, int b)
    {
		return (r<<16) | (g<<8);
    }

    /**
     * Only sets the starting coverage, 255 when incoming and 0 otherwise; the direction of travel
     * comes from fadeLocked.
     */
    public static void setFadeTarget(boolean incoming)
    {
        if (incoming)
        {
            fade = 255;
            return;
        }
        fade = 0;
    }

    /**
     * A regular tick to update the fade effect. 
     */
    public static void updateFade()
    {
        // Locked fades move toward clear, unlocked toward full cover, 16 per call clamped to
        // 0..255: from 0 unlocked it reads 16, 32 up to 240, then 255 on the sixteenth call.
        if (fadeLocked)
        {
            fade -= 0x10;
            fade = (fade >= 0? fade : 0);
        }
        else
        {
            fade += 0x10;
            fade = (fade <= 255? fade : 255);
        }

        //Discover if we have finished
        if (fade == 0)
        {
            // fadeState: 2 means clear, 1 means fully covered, 0 means still moving.
            fadeState = 2;
            return;
        }
        // Full cover runs at most one queued action per call: a restart loads wave hitCount or
        // hitCount + 1, switches GameCore to state 9 and resumes mode 1; a menu request calls
        // Menu.chooseAction and sets mode 0; otherwise mode 1 resumes with reset timers.
        if (fade == 0xFF)
        {
            fadeState = 1;
            if (pendingRestart)
            {
                if (pendingNextLevel)
                {
                    GameState.loadWave(GameState.hitCount+1);
                }
                else
                {
                    GameState.loadWave(GameState.hitCount);
                }
                pendingRestart = false;
                pendingNextLevel = false;
                GameCore.changeState(9);
                Menu.cancelRequested = false;
                GameState.mode = 1;
                GameState.resetTimers();
                return;
            }
            if (pendingMenu)
            {
                pendingMenu = false;
                Menu.chooseAction();
                GameState.mode = 0;
                return;
            }
            GameState.mode = 1;
            GameState.resetTimers();
            return;
        }
        fadeState = 0;
    }

    /**
     * Draws the fade across the entire screen.
     * @param g
     */
    public static void drawFade(Painter g)
    {
        // Any frame with a fade moving or fully covered forces a full HUD repaint afterwards.
        if (fadeState != 2)
        {
            dirtyHUDFull = true;
            dirtyHUD = true;
        }

        Painter r = g;

        // No coverage draws nothing and marks the fade clear.
        if (fade == 0)
        {
            fadeState = 2;
            return;
        }

        // Black rectangle centred on screen whose scale is (fade + 16)/255 with 8 fractional bits:
        // fade 128 gives 144, so 99 by 115 pixels; at 255 it grows past the 176 by 205 screen and
        // covers all of it.
        int nW = (((fade+0x10) << 8)/255) * 176 >> 8;
        int nH = (((fade+0x10) << 8)/255) * 205 >> 8;
        
        r.setClip(0, 0, 176, 205);
        r.setColor(0);
        
        // Each loop runs exactly once, so the rectangle is filled a single time.
        for (int y=0; y<205; y+=205)
        {
            for (int x=0; x<176; x+=176)
            {
                r.fillRect(0 + (176-nW>>1), 0 + (205-nH>>1), nW, nH);
            }
        }
        
        // Sets fadeState with the same meanings updateFade uses.
        if (fade == 0xFF)
        {
            fadeState=1;
            return;
        }
        fadeState = 0;
    }

    /**
     * Draws a 22 by 3 bar: frame mirror is clipped to the filled width and frame left to the rest.
     * barWidth = value*256/limit*22 >> 8, so value 30 with limit 60 gives 128*22 >> 8 = 11; limit
     * must not be 0.
     */
    public static void drawBar(Painter r, 
                                int dX, int dY,
                                int limit, int value, int type)
    {
        int barWidth = (value<<8)/limit;
        barWidth*=22;
        barWidth>>=8;
        int drawHeight = dY;
        if (type == 1)
        {
            // Type 1 keeps the clip top at or below row 59, the playfield top.
            drawHeight = (dY >= 59 ? dY : 59);
        }
            
        int mirror = 0;
        int left = 0;
            
        // Type 0 uses frames 0 and 1, type 1 frames 2 and 3, type 2 frames 4 and 3.
        switch (type)
        {
            case 0:
                mirror = 0;
                left = 1;
            break;

            case 1:
                mirror = 2;
                left = 3;
            break;

            case 2:
                mirror = 4;
                left = 3;
            break;

            default:
            break;
        }
        
        r.setClip(dX+barWidth,drawHeight,22-barWidth,3);
        health_spr.paintFrame(r,dX,dY,left,0, 20);
        
        r.setClip(dX,drawHeight,barWidth,3);
        health_spr.paintFrame(r,dX,dY,mirror,0, 20);
        // Restores the full-screen clip for later drawing.
        clear(r);
    }
    
    /**
     * Allocates 29 particle slots of four ints each and marks every slot free with -1.
     */
    private static void initParticles() {
        parts = new int[116];
        partTTL = new byte[29];
        partTTLHL = new boolean[29];
        
        for (int p=0; p<29; p++)
        {
            partTTL[p] = -1;
        }
    }

    /**
     * Converts a 16.16 world point to screen pixels, then fills up to num free slots from the
     * start of the table; once all 29 are busy the remaining requests are skipped.
     */
    public static void spawnParticles(int WX, int WY, int num)
    {
        int X = (wrapX(((WX)>>16) + playerX) - playerXTelegraph);
        X = (X * 192)>>8;
        int Y = (WY>>16)*153>>8;
        Y+=59;
        for (int S=0; S<num; S++)
        {
            int I = -1;
            while (true)
            {
                I++;
                if (I == 29 )
                {
                    break;
                }
                
                if (partTTL[I] != -1)
                {
                    continue;
                }
                
                //Slot is free
                parts[I << 2] = (X<<8);
                parts[(I << 2)+1] = Y<<8;
                //Random direction
                parts[(I<<2)+2] = ((Trig.nextRandom()%3072)*192>>8);
                parts[(I<<2)+3] = ((Trig.nextRandom()%3072)*153>>8);
                //Size of particles
                int is2 = Trig.nextRandom()%3;
                if (is2 < 0)
                {
                    partTTLHL[I] = true;
                }
                else
                {
                    partTTLHL[I] = false;
                }
                int TTL = (Trig.nextRandom()%10);
                // The absolute value keeps the starting age within 0..9.
                partTTL[I] = (byte)(TTL>=0? TTL : -TTL);
                break;
            }
        }
    }

    /**
     * Loads enhanced sprites for the current wave into fixed slots; most optional kinds load only
     * when their slot is still empty, while the player ship, enemy bullets and several others load
     * on every call.
     */
    private static void initSprites() {
        if (sprites == null)
        {
            sprites = new Sprite[40];
        }
        
        // Difficulties 1 and 2 swap for the ship file number: 0 loads player_ship0, 1 loads
        // player_ship2 and 2 loads player_ship1.
        int type = GameState.difficulty;
        if (type == 1)
        {
            type = 2;
        }
        else
        if (type == 2)
        {
            type = 1;
        }
        sprites[0] = Sprite.load("/player_ship"+type+".spr");
        
        //Force load for enemy bullets
        sprites[2] = Sprite.load("/enemiesbullet.spr");
        
        // The standard bullet loads for weapon 0 and on boss stages.
        if (GameState.weapon == 0 || Menu.isBossStage(Menu.vars[6], Menu.vars[7], GameState.hitCount))
        {
            sprites[3] = Sprite.load("/standard_bullet.spr");
        }
        
        boolean workTwo = false;
        int LOAD = -1;
        
        // Pass -1 maps the current weapon to a load code; passes 0 to 5 take codes from
        // GameState.counters, and any code there other than -1 also requests the sparkle and
        // pickup images. Code 0 is the laser, 1 the bomb, 2 to 7 weapon images and 8 the shield.
        for (int p=-1; p<6; p++)
        {
            if (p == -1)
            {
                switch (GameState.weapon)
                {
                    case 1:
                        LOAD = 0;
                    break;

                    case 3:
                        LOAD = 2;
                    break;
                    
                    case 4:
                        LOAD = 3;
                    break;
                    
                    case 5:
                        LOAD = 4;
                    break;
                    
                    case 6:
                        LOAD = 5;
                    break;
                    
                    case 7:
                        LOAD = 6;
                    break;
                    
                    case 8:
                        LOAD = 7;
                    break;

                    case 10:
                        LOAD = 8;
                    break;

                    default:
                    break;
                }
            }
            else
            {
                LOAD = GameState.counters[p];
            }
        
            if (LOAD == -1)
            {
                continue;
            }
        
            switch (LOAD)
            {
                case 0:
                    if (sprites[4] == null)
                    {
                        sprites[4] = Sprite.load("/laser.spr");
                    }
                break;

                case 1:
                    if (sprites[11] == null)
                    {
                        sprites[11] = Sprite.load("/player_bomb.spr");
                    }
                break;
            
                case 2:
                    if (sprites[5] == null)
                    {
                        sprites[5] = Sprite.load("/broad_shot.spr");
                    }
                break;
                            
                case 3:
                    if (sprites[6] == null)
                    {
                        sprites[6] = Sprite.load("/multiplier.spr");
                    }
                break;
            
                case 4:
                    if (sprites[7] == null)
                    {
                        sprites[7] = Sprite.load("/heat_seeker.spr");
                    }
                break;
            
                case 5:
                    if (sprites[8] == null)
                    {
                        sprites[8] = Sprite.load("/tidal_wave.spr");
                    }
                break;
            
                case 6:
                    if (sprites[9] == null)
                    {
                        sprites[9] = Sprite.load("/bazooka.spr");
                    }
                break;
            
                case 7:
                    if (sprites[10] == null)
                    {
                        sprites[10] = Sprite.load("/sling_shot.spr");
                    }
                break;
                            
                case 8:
                    if (sprites[12] == null)
                    {
                        sprites[12] = Sprite.load("/shield.spr");
                    }
                break;

                default:
                break;
            }
            if (p != -1)
            {
                workTwo = true;
            }
        }
        if (workTwo == true)
        {
            sprites[38] = Sprite.load("/pickup_sparkle.spr");
            sprites[39] = Sprite.load("/pickup.spr");
        }
        
        // A positive kills3 needs the bomb sprite too.
        if (GameState.kills3 > 0)
        {
            //Load bomb sprite
            if (sprites[11] == null)
            {
                sprites[11] = Sprite.load("/player_bomb.spr");
            }
        }
        
        // Enemy kinds for the eight slots; kind 4 also builds an indexed copy in slot 35 from
        // snatcherpal.bin, whose bytes 4 and 5 give the palette byte count as in load.
        for (int e=0; e<8; e++)
        {
            switch (GameState.slotKind[e])
            {
                case 1:
                    if (sprites[13] == null)
                    {
                        sprites[13] = Sprite.load("/formationflyer.spr");
                    }
                break;
            
                case 2:
                    if (sprites[14] == null)
                    {
                        sprites[14] = Sprite.load("/flareship.spr");
                    }
                break;
            
                case 3:
                    if (sprites[15] == null)
                    {
                        sprites[15] = Sprite.load("/dark_matter.spr");
                    }
                break;
            
                case 4: 
                    if (sprites[16] == null)
                    {
                        sprites[16] = Sprite.load("/snatcher.spr");
						
						byte paletteBytes[] = ResourceLoader.readBytes("/snatcherpal.bin");
						int len = ((paletteBytes[4] & 0xff) | ((paletteBytes[5] & 0xff) << 8));
						sprites[35] = Sprite.loadIndexed("/snatcher.spr", paletteBytes, 8, len/3, 1);
                    }
                break;
            
                case 5:
                    if (sprites[17] == null)
                    {
                        sprites[17] = Sprite.load("/teleporter.spr");
                    }
                break;
                
                case 6:
                    if (sprites[18] == null)
                    {
                        sprites[18] = Sprite.load("/breeder.spr");
                    }
                break;
            
                case 8:
                    if (sprites[21] == null)
                    {
                        sprites[21] = Sprite.load("/pincher.spr");
                    }
                break;
            
                case 10:
                    if (sprites[22] == null)
                    {
                        sprites[22] = Sprite.load("/gun_turret.spr");
                    }
                break;
            
                case 11:
                    if (sprites[23] == null)
                    {
                        sprites[23] = Sprite.load("/meteor.spr");
                    }
                break;
                
                case 12:
                    if (sprites[24] == null)
                    {
                        sprites[24] = Sprite.load("/meteor_small.spr");
                    }
                break;
                
                case 13:
                    if (sprites[25] == null)
                    {
                        sprites[25] = Sprite.load("/mine.spr");
                    }
                break;

                default:
                break;
            }
        }
        
        if (GameState.hasEscort)
        {
            sprites[36] = Sprite.load("/humanoid.spr");
            sprites[37] = Sprite.load("/humanoid_beam_up.spr");
        }
        
        //Base enemies
       for (int b=0; b<8; b++)
        {
            // Base kinds 3 to 8 map to sprite slots 28 to 33.
            switch (GameState.slotKeys[b])
            {
                case 3:
                    if (sprites[28] == null)
                    {
                        sprites[28] = Sprite.load("/base0.spr");
                    }
                break;
                
                case 4:
                    if (sprites[29] == null)
                    {
                        sprites[29] = Sprite.load("/base1.spr");
                    }
                break;
                
                case 5:
                    if (sprites[30] == null)
                    {
                        sprites[30] = Sprite.load("/base2.spr");
                    }
                break;
                
                case 6:
                    if (sprites[31] == null)
                    {
                        sprites[31] = Sprite.load("/base3.spr");
                    }
                break;
                
                case 7:
                    if (sprites[32] == null)
                    {
                        sprites[32] = Sprite.load("/base4.spr");
                    }
                break;
                
                case 8:
                    if (sprites[33] == null)
                    {
                        sprites[33] = Sprite.load("/base5.spr");
                    }
                break;

                default:
                break;
            }
       }
        
        if (GameState.bonusEnabled)
        {
            sprites[34] = Sprite.load("/landing_platform.spr");
        }
            
        // Boss stages and autoPlay load the level's mini boss and the boss bullets, and reload the
        // snatcher into slot 16 whatever it held.
        if (Menu.isBossStage(Menu.vars[6], Menu.vars[7], GameState.hitCount) || GameState.autoPlay)
        {
            sprites[26] = Sprite.load("/miniboss"+(Menu.vars[6])+".spr");
            sprites[27] = Sprite.load("/boss_bullets.spr");
            sprites[16] = Sprite.load("/snatcher.spr");
        }
    }

    /**
     * Advances the animation of the entity at slot offset i: field 10 is the frame, 24 a tick
     * count, 19 the bounce step and 18 the sprite slot. anim 0 loops, 1 clears the type at the
     * end, 2 holds the last frame, 3 steps back two, 4 bounces and 5 leaves the frame unchanged.
     */
    public static void animateEnemy(int i, int anim, boolean mainEnemy)
    {
        GameState.entities[i+24]++;
        int LOOP;
        int LIMIT;
        
        if (!mainEnemy)
        {
            LOOP = 0;
            LIMIT = sprites[GameState.entities[i+18]].getFrameCount();
        }
        else
        {
            // Field 11 of -1 limits a main enemy to the first half of its frames, any other value
            // to the second half.
            if (GameState.entities[i+11] == -1)
            {
                //Only the first half of the frames
                LIMIT = sprites[GameState.entities[i+18]].getFrameCount() >> 1;
                LOOP = 0;
            }
            else
            {
                //Only the second half of the frames
                LIMIT = sprites[GameState.entities[i+18]].getFrameCount();
                LOOP = LIMIT >> 1;
            }
            int STOP = GameState.entities[i+10];
            // Clamps the frame into LOOP..LIMIT first, so a frame left over from the other half
            // moves into range.
            GameState.entities[i+10] = (STOP >= LOOP ? STOP : LOOP);
            STOP = GameState.entities[i+10];
            GameState.entities[i+10] = (STOP <= LIMIT ? STOP : LIMIT);
            
        }
        switch (anim)
        {
            case 0://Loop
            case 1://Kill
            case 2://Hold on last frame
            case 3://Hold two frames back
            {
                // Modes 0 to 3 step one frame and reset the tick count; while the frame is still
                // below LIMIT nothing else happens.
                GameState.entities[i+10]++;
                GameState.entities[i+24] = 0;
                
                if (GameState.entities[i+10] < LIMIT)
                {
                    break;
                }
                
                switch (anim)
                {
                    case 0:
                        GameState.entities[i+10] = LOOP;
                    return;
                    
                    case 1:
                        // Setting the type to 0 empties the slot, which removes the entity.
                        GameState.entities[i+0] = 0;
                    return;

                    case 2:
                        GameState.entities[i+10]--;
                    return;

                    case 3:
                        // Example with 8 frames: frame 8 becomes 6, the next call moves to 7, the
                        // one after hits 8 and returns to 6, so it alternates between 6 and 7.
                        GameState.entities[i+10]-=2;
                    break;

                    default:
                    break;
                }
                return;
            }

            case 4:
            //Bounce
                if ((GameState.entities[i+10]+GameState.entities[i+19] >= LIMIT ||
                    (GameState.entities[i+10]+GameState.entities[i+19]) < LOOP))
                {
                    // Bounce reverses the step when the next frame would leave LOOP..LIMIT-1: with
                    // LOOP 0, LIMIT 4 and step 1 at frame 3, the step turns to -1 and the frame
                    // becomes 2. Bounce and mode 5 leave the tick count rising, since only modes 0
                    // to 3 reset it.
                    GameState.entities[i+19] = -GameState.entities[i+19];
                }
                GameState.entities[i+10] += GameState.entities[i+19];
            break;

            case 5:
            return;

            default:
            break;
        }
    }
}
