/*
 * Runs one lap-based pseudo-3D road race on a 128-by-128 drawing area. The constructor derives
 * road type, segment size and difficulty from the current save profile and creates the lane,
 * hazard and opponent groups for that type. load must follow before any render: it reads the
 * images and row tables, copies the lap's segments, and lets a Scheduler place every object and
 * fill the depth slots. Each render call first advances scrolling, roadside lanes, hazards and
 * opponents, unless paused or the race is over. It then draws sky, road rows, lane items and
 * depth-sorted slots, then the countdown or the clock, and tests collisions last. Fields such as
 * tilt, currentSegment, nextStop, startTime and the slot arrays carry state from one frame to the
 * next.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole scene state; the static instance field points at the most recently constructed
 * scene.
 */
public final class RoadScene
{
    /**
     * Assigned in the constructor, so each new scene replaces the previous one for any code
     * reading RoadScene.instance.
     */
    public static RoadScene instance;

    /**
     * Built in load from the lap's entries; updateScroll walks them by currentSegment and wraps
     * back to index 0 after the last.
     */
    private Player[] segments;
    /**
     * Number of entries in segments, set by load; it must be at least 1 because segments[0] is
     * read there.
     */
    private int segmentCount;
    /**
     * Roadside item groups built per road type. drawLanes reaches them by fixed index (for example
     * lanes[4] only on road type 2), so the order set in the constructor is part of the drawing
     * contract.
     */
    public Lane[] lanes;
    
    /**
     * One slot per hazard item and per opponent item, sized in load; drawSlots walks them in the
     * order that sortSlots writes into their index fields.
     */
    private Slot[] slots;
    /**
     * First used as a running item count to size slots, then replaced by the count fillSlots
     * returns, which sizes order.
     */
    private int slotCount;

    /**
     * Road types 1 to 3 come from level % 3 + 1, and levels 12 and up use 4; the type selects
     * lanes, images, tables and background bands.
     */
    public short roadType;

    /**
     * level / 3 with integer division, so levels 0 to 2 give 0, levels 3 to 5 give 1, and so on;
     * it also feeds difficulty and the Scheduler.
     */
    private short segmentSize;
    
    /**
     * Draws the far or the near scenery layer, chosen by inSegment in drawBackground.
     */
    private Background scenery;
    /**
     * Hazard groups. The last group gets separate treatment in updateVehicles, drawSlots and
     * checkCollisions, where its items can stop items of the other groups.
     */
    public Hazard[] vehicles;
    /**
     * 0 for road types 1 and 2, and 1 for types 3 and 4. updateVehicles subtracts it from its loop
     * bound, and when it is 1 drawSlots passes true as the last draw flag for the last group.
     */
    public int lastVehicleLane;
    /**
     * Three groups on every road type; checkCollisions reads opponents[0] to opponents[2] to rank
     * the player, so it relies on there being three.
     */
    public Opponent[] opponents;
    
    private Image skyImage;
    private Image arrowImage;
    private Image stripesImage;
    private Image arrowsImage; 
    /**
     * Strip of 7-pixel-wide glyphs; drawDigits shows glyph d by shifting the image left by d * 7
     * inside a 7-wide clip.
     */
    private Image digitsImage;
    private Image[] countdownImages; //images for countdown timer
    private Image roadImage;


    /**
     * Sum of segment lengths from load, also copied to Config.trackLength; updateLanes and
     * drawLanes compare the player against it for items near the wrap to a new lap.
     */
    private int trackLength;

    /**
     * Half the road width for each row, taken from column 2 of map; each row is centred by
     * subtracting it from the road's middle x.
     */
    private int[] offsets;

    /**
     * Road frame table of at least 2 * Config.rowCount entries. drawRoad takes row r from entry r
     * for one stripe phase and from entry rowCount + r for the other.
     */
    private short[][] map;

    /**
     * Track positions used on road type 4; for 500 units past each one, drawLanes shows the arrow
     * images and the stepping stripes.
     */
    private int[] gates = {1500, 3100, 5700, 7300};
    /**
     * 200 entries that alternate true, false from index 0, so even indices are true; drawRoad
     * picks each row's frame set from it.
     */
    private boolean[] pattern;
    /**
     * Set when the player comes within 200 units of nextStop and cleared on reaching nextStop; it
     * keeps updateScroll from advancing currentSegment twice for one boundary.
     */
    private boolean turning;
    /**
     * Shift of the stripes image in pixels. It grows by half the image width every 150 ms and
     * resets to 0 once it exceeds the full width.
     */
    private int blinkOffset = 0;

    /**
     * Index into segments; during the last 200 units before a boundary it already names the coming
     * segment.
     */
    private int currentSegment;

    /**
     * Scratch depths kept parallel to slots while sortSlots runs; load first fills it from the
     * scheduler.
     */
    private int[] order;
    
    /**
     * Reset by timeElapsed each time it fires, so the countdown and the blinking gate stripes
     * share it; the race clock reads raceStart instead.
     */
    private long startTime;
    
    /**
     * The race clock shows now - raceStart - elapsedOffset; raceStart is set when the countdown
     * ends.
     */
    public long raceStart;
    /**
     * Subtracted from the race clock in drawTimer; the constructor sets it to 0.
     */
    public long elapsedOffset;
    
    /**
     * Per-row tables in loadTable's origin-and-size layout; drawBarrier and drawFinishLine read
     * column 2 of rightSidewalk to place shapes past the road edge.
     */
    private short[][] leftSidewalk;
    private short[][] rightSidewalk;
    /**
     * drawLanes reads offsets2[5 - t][0] to shift the lower frame of each stacked pair; t runs
     * from 0 to 5 there, so it needs at least six rows.
     */
    public short[][] offsets2;
    
    /**
     * updateScroll sets it. Every draw scales it by (50 - row) squared over 2500, so it applies in
     * full at the top road row and fades to 0 at row 50.
     */
    private int tilt;   //horizontal shift of the road caused by curves
    /**
     * Track position where the current segment ends. It starts at segments[0].length and grows by
     * each later segment's length until the lap wraps.
     */
    private int nextStop;

    /**
     * True while the current segment is a curve. drawRoad flips it after drawBackground has run,
     * so the background follows one frame behind.
     */
    private boolean inSegment;

    /**
     * Takes level, option and mode from SaveProfile and writes road type, difficulty and level
     * option into Config. It then builds the groups for the chosen road type, and each branch
     * returns early. For example, level 7 gives road type 7 % 3 + 1 = 2, segmentSize 2 and
     * difficulty 4. Level 12 gives road type 4, segmentSize 4 and difficulty 4 + 1 = 5.
     * Config.loadProgress grows by 5 on entry and by 5 more at the end of each branch.
     */
    public RoadScene()
    {
        instance = this;
        Config.loadProgress += 5;
        // Level 12 and above overrides the cycle: level 13 would give 13 % 3 + 1 = 2 but becomes
        // 4.
        this.roadType = (short)(SaveProfile.current.level % 3 + 1);
        if (SaveProfile.current.level >= 12) roadType = 4;
        this.segmentSize = (short)(SaveProfile.current.level / 3);
        
        // Difficulty is segmentSize + 2 below level 9 and segmentSize + 1 from level 9, so level 8
        // gives 2 + 2 = 4 and level 9 gives 3 + 1 = 4. Mode -1 then forces 4 regardless.
        Config.difficulty = (short)(this.segmentSize + 2);
        if (SaveProfile.current.level >= 9) Config.difficulty = (short)(this.segmentSize + 1);
        if(SaveProfile.mode == -1) Config.difficulty = 4;
        Config.roadType = this.roadType;
        
        Config.levelOption = SaveProfile.current.option;
        this.scenery = new Background(this.roadType);
        this.nextStop = 0;

        trackLength = 0;
        
        currentSegment = 0;
        
        tilt = 0;
        
        slotCount = 0;
        
        raceStart = 0;
        elapsedOffset = 0;
        
        
        // The images stay null until load assigns them. lanes starts as an empty array, so it is
        // not null even before a branch sets it.
        arrowsImage = null;
        stripesImage = null;
        skyImage = null;
        roadImage = null;
        lanes = new Lane[0];

        // Seeded from the clock, so hazards 3 and 4 vary per race. Math.abs(r.nextInt() % 2) is 0
        // or 1, so the second argument is 21 or 24 for vehicles[3] and 22 or 23 for vehicles[4].
        Random r = new Random();
        r.setSeed(System.currentTimeMillis());
        if(this.roadType == 1)
        {
            lanes = new Lane[4];

            lanes[0] = new Lane(3,(short)5);
            // Each depthOrder here has one entry per lane item; assignSlots fills it by distance
            // band for lanes whose count is 3, 4 or 6.
            lanes[0].depthOrder = new int[lanes[0].count];

            lanes[1] = new Lane(3,(short)10);
            lanes[1].depthOrder = new int[lanes[1].count];

            lanes[2] = new Lane(2,(short)7);
            lanes[2].depthOrder = new int[lanes[2].count];
            
            lanes[3] = new Lane(1,(short)8);
            lanes[3].depthOrder = new int[lanes[3].count];

            // Leaves every depthOrder entry at 0, so until assignSlots finds an item in a band,
            // the draw loops read item 0 for that band.
            for(int t = 0; t < lanes.length; t++)
            {
                for (int i = 0; i < lanes[t].depthOrder.length; i++)
                    lanes[t].depthOrder[i] = 0;
            }


            vehicles = new Hazard[5];
            vehicles[0] = new Hazard((byte)1,(short)13);
            vehicles[1] = new Hazard((byte)1,(short)11);
            vehicles[2] = new Hazard((byte)1,(short)14);
            vehicles[3] = new Hazard((byte)1,(short)(21+Math.abs(r.nextInt()%2)*3));
            vehicles[4] = new Hazard((byte)1,(short)(22+Math.abs(r.nextInt()%2)));
            // 0 sends all five hazard groups, the last one included, through the main loop in
            // updateVehicles.
            lastVehicleLane = 0;

            opponents = new Opponent[3];
            opponents[0] = new Opponent((short)31,(byte)1);
            opponents[1] = new Opponent((short)31,(byte)1);
            opponents[2] = new Opponent((short)31,(byte)1);
            // Counts the three opponents plus the player.
            Config.racerCount = opponents.length + 1;
            
            Config.loadProgress += 5;
                                
            return;
        }
        if(this.roadType == 2)
        {
            // Road type 2 has a fifth lane at index 4, which drawLanes treats the way it treats
            // lanes[3] on types 1, 3 and 4.
            lanes = new Lane[5];

            lanes[0] = new Lane(3,(short)5);
            lanes[0].depthOrder = new int[lanes[0].count];

            lanes[1] = new Lane(3,(short)6);
            lanes[1].depthOrder = new int[lanes[1].count];

            
            lanes[2] = new Lane(3,(short)2);
            lanes[2].depthOrder = new int[lanes[2].count];

            lanes[3] = new Lane(2,(short)7);
            lanes[3].depthOrder = new int[lanes[3].count];
            
            lanes[4] = new Lane(1,(short)8);
            lanes[4].depthOrder = new int[lanes[4].count];

            for(int t = 0; t < lanes.length; t++)
            {
                for (int i = 0; i < lanes[t].depthOrder.length; i++)
                    lanes[t].depthOrder[i] = 0;
            }

            vehicles = new Hazard[5];
            vehicles[0] = new Hazard((byte)1,(short)13);
            vehicles[1] = new Hazard((byte)1,(short)11);
            vehicles[2] = new Hazard((byte)1,(short)14);
            vehicles[3] = new Hazard((byte)1,(short)(21+Math.abs(r.nextInt()%2)*3));
            vehicles[4] = new Hazard((byte)1,(short)(22+Math.abs(r.nextInt()%2)));
            lastVehicleLane = 0;

            opponents = new Opponent[3];
            opponents[0] = new Opponent((short)31,(byte)1);
            opponents[1] = new Opponent((short)31,(byte)1);
            opponents[2] = new Opponent((short)31,(byte)1);
            Config.racerCount = opponents.length + 1;
            
            
            Config.loadProgress += 5;
            return;
        }
        else if(this.roadType == 3)
        {
            // Types 3 and 4 size depthOrder with fixed lengths 4, 6 and 14 instead of the lane
            // count; only the last lane uses its count.
            lanes = new Lane[4];

            lanes[0] = new Lane(2,(short)7);
            lanes[0].depthOrder = new int[4];

            lanes[1] = new Lane(3,(short)2);
            lanes[1].depthOrder = new int[6];

            lanes[2] = new Lane(3,(short)10);
            lanes[2].depthOrder = new int[14];

            lanes[3] = new Lane(1,(short)8);
            lanes[3].depthOrder = new int[lanes[3].count];

            for(int t = 0; t < lanes.length; t++)
                for(int i = 0; i < lanes[t].depthOrder.length; i++)
                    lanes[t].depthOrder[i] = 0;

            vehicles = new Hazard[4];
            vehicles[0] = new Hazard((byte)1,(short)13);
            vehicles[1] = new Hazard((byte)1,(short)11);
            vehicles[2] = new Hazard((byte)1,(short)14);
            // The fourth group is built with different arguments from the rest. With
            // lastVehicleLane 1 it stays out of the main loop in updateVehicles and is updated
            // only by the call with false.
            vehicles[3] = new Hazard((byte)6,(short)9);
            lastVehicleLane = 1;

            opponents = new Opponent[3];
            for(int i = 0; i < opponents.length; i++)
                opponents[i] = new Opponent((short)31, (byte)1);
            Config.racerCount = opponents.length + 1;
            // turning is set here only on these two types; on types 1 and 2 it keeps the field
            // default of false.
            turning = false;
            
            Config.loadProgress += 5;
            return;
        }
        else if(this.roadType == 4)
        {
            lanes = new Lane[4];

            lanes[0] = new Lane(3,(short)1);
            lanes[0].depthOrder = new int[4];

            lanes[1] = new Lane(4,(short)2);
            lanes[1].depthOrder = new int[6];

            lanes[2] = new Lane(6,(short)3);
            lanes[2].depthOrder = new int[14];

            lanes[3] = new Lane(1,(short)8);
            lanes[3].depthOrder = new int[lanes[3].count];

            for(int t = 0; t < lanes.length; t++)
                for(int i = 0; i < lanes[t].depthOrder.length; i++)
                    lanes[t].depthOrder[i] = 0;

            vehicles = new Hazard[4];
            vehicles[0] = new Hazard((byte)1,(short)13);
            vehicles[1] = new Hazard((byte)1,(short)11);
            vehicles[2] = new Hazard((byte)1,(short)14);
            vehicles[3] = new Hazard((byte)6,(short)9);
            lastVehicleLane = 1;

            opponents = new Opponent[3];
            opponents[0] = new Opponent((short)31, (byte)1);
            opponents[1] = new Opponent((short)31, (byte)1);
            opponents[2] = new Opponent((short)31, (byte)1);
            Config.racerCount = opponents.length + 1;
            turning = false;
            
            Config.loadProgress += 5;
            return;
        }
               
        
    }
    
    
    
    
    /**
     * Loads images and tables, copies the lap's segments and schedules all objects. lap must hold
     * at least segmentCount entries, and segmentCount must be at least 1 since segments[0] is
     * read.
     */
    public final void load(Player[] lap, int segmentCount, Racer racer)
    {
        Config.loadProgress += 5;
        this.segmentCount = segmentCount;
        // One offset per road row; map must hold at least rowCount entries before the loop below
        // reads them.
        this.offsets = new int[Config.rowCount];
        Config.loadProgress += 5;

        try
        {
            // Every image and table loads inside one try block, so a failure at any step skips the
            // rest of the block, including the offsets setup and the Config writes after it.
            skyImage = Image.createImage("/images/data/image/common/nebo.png");
            arrowImage = Image.createImage("/images/data/image/strelka.png");
            stripesImage = Image.createImage("/images/data/image/strelki.png");
            arrowsImage = Image.createImage("/images/data/image/strelki2.png");
            countdownImages = new Image[4];
            countdownImages[0] = Image.createImage("/images/data/image/interface/cifri/c3.png");
            countdownImages[1] = Image.createImage("/images/data/image/interface/cifri/c2.png");
            countdownImages[2] = Image.createImage("/images/data/image/interface/cifri/c1.png");
            countdownImages[3] = Image.createImage("/images/data/image/interface/cifri/start.png");
            digitsImage = Image.createImage("/images/cifri.png");
            // Road types 1 and 2 share one road image and frame table; types 3 and 4 share
            // another.
            if(this.roadType == 1 || this.roadType == 2)
            {
                roadImage = Image.createImage("/images/data/image/road2/4.png");
                map = loadTable("/images/data/image/road2/4.bin");
            }
            else
            {
                roadImage = Image.createImage("/images/data/image/road1/3.png");
                map = loadTable("/images/data/image/road1/3.bin");
            }
            if(this.roadType == 1)
            {
                rightSidewalk = loadTable("/images/data/image/common/trotuari/gazon1.bin");
                leftSidewalk = loadTable("/images/data/image/common/trotuari/gazon2.bin");
            }
            else if(this.roadType == 2)
            {
                // Road type 2 takes rows 0 to 12 of each loaded table and repeats row 12 as row
                // 13. These rows are the loaded arrays themselves, not copies.
                leftSidewalk = new short[14][4];
                rightSidewalk = new short[14][4];
                
                short[][] sidewalk = loadTable("/images/data/image/common/trotuari/trotuar.bin");
                for(int i = 0; i < 13; i++)
                    leftSidewalk[i] = sidewalk[i];
                leftSidewalk[13] = sidewalk[12];
                
                sidewalk = loadTable("/images/data/image/common/trotuari/trotuar3.bin");
                for(int i = 0; i < 13; i++)
                    rightSidewalk[i] = sidewalk[i];
                rightSidewalk[13] = sidewalk[12];
            }
            else if(this.roadType == 3)
            {
                // Road type 3 builds only the right table this way; the left one comes straight
                // from its file.
                rightSidewalk = new short[14][4];
                
                short[][] sidewalk = loadTable("/images/data/image/common/trotuari/trotuar3.bin");
                for(int i = 0; i < 13; i++)
                    rightSidewalk[i] = sidewalk[i];
                rightSidewalk[13] = sidewalk[12];
                
                leftSidewalk = loadTable("/images/data/image/common/trotuari/gazon2.bin");
            }
            else if(this.roadType == 4)
            {
                // Road type 4 does the same for the left table and loads the right one directly;
                // the later reads into sidewalk are not stored in any field.
                leftSidewalk = new short[14][4];
                
                short[][] sidewalk = loadTable("/images/data/image/common/trotuari/trotuar.bin");
                for(int i = 0; i < 13; i++)
                    leftSidewalk[i] = sidewalk[i];
                leftSidewalk[13] = sidewalk[12];
                
                rightSidewalk = loadTable("/images/data/image/common/trotuari/trotuar2.bin");
                sidewalk = loadTable("/images/data/image/common/trotuari/trotuar2.bin");
                sidewalk = loadTable("/images/data/image/road1/smotrovaya.bin");
                
            }
            
            
            
            // loadTable stores column 2 as a width, so each offset is half of a row's width: a row
            // 40 pixels wide gives offset 20.
            for (int i = 0; i < Config.rowCount; i++)
                offsets[i] = map[i][2] / 2;
            Config.loadProgress += 5;
            // The top width is the first row's full width. The bottom width is the last row's full
            // width plus 180, so a last offset of 50 gives 280.
            Config.topRoadWidth = (short)(2 * offsets[0]);
            Config.bottomRoadWidth = (short)(2 * offsets[Config.rowCount - 1] + 180); 
            Config.setRoadOffsets(offsets);
            Config.roadType = this.roadType;
        }
        catch (Exception e)
        {

        }

        // A new Player is built from each lap entry, and trackLength sums their lengths: lengths
        // 1000 and 800 give 1800.
        this.segments = new Player[this.segmentCount];

        Config.loadProgress += 5;
        for (int i = 0; i < this.segmentCount; i++)
        {

            this.segments[i] = new Player(lap[i]);
            trackLength += this.segments[i].length;
        }
        // The first boundary is the end of segment 0; updateScroll moves it forward from there.
        nextStop = segments[0].length;
        Config.loadProgress += 5;
        // Stored as a short, so totals above 32767 do not fit in Config.trackLength.
        Config.trackLength = (short)trackLength;

        // Alternates from true at index 0, so pattern[i] is true exactly for even i; drawRoad
        // reads it modulo 200.
        pattern = new boolean[200];
        pattern[0] = true;
        pattern[1] = false;
        for(int i = 2; i < 200; i++)
            pattern[i] = !pattern[i-1];
        
        // The scheduler places lanes, hazards and opponents for this road type, track length and
        // segment size; racer is handed over together with the opponents.
        Scheduler scheduler = new Scheduler(this.roadType,this.trackLength,this.segmentSize);
        scheduler.placeLanes(lanes);
        scheduler.placeHazards(vehicles);
        scheduler.placeOpponents(opponents, racer);
        // Road types 1 and 2 start the player at offset -1300, the others at 0.
        if(this.roadType == 1 || this.roadType == 2) racer.startOffset = -1300;
        else racer.startOffset = 0;
        
        Config.loadProgress += 5;
        
        // Counts every hazard item and every opponent item so slots gets one entry each.
        for(int i = 0; i < vehicles.length; i++)
            for(int t = 0; t < vehicles[i].count; t++)
                this.slotCount++;
        for(int i = 0; i < opponents.length; i++)
            for(int t = 0; t < opponents[i].count; t++)
                this.slotCount++;
            
        slots = new Slot[slotCount];
        for(int i = 0; i < slots.length; i++)
            slots[i] = new Slot();
        
        // sortSlots and drawSlots walk slots.length entries and write order[i] for each, so
        // fillSlots is expected to return the full slot count here.
        this.slotCount = scheduler.fillSlots(vehicles, opponents, slots);
        
        // order starts with each slot's depth from the scheduler; sortSlots later overwrites it
        // from the slots' own depth fields.
        order = new int[slotCount];
        for(int i = 0; i < slotCount; i++)
            order[i] = scheduler.getDepth(i);
        
        // Starts the countdown: render measures the clock against this value until
        // timeElapsed(4000) fires.
        this.startTime = System.currentTimeMillis();
        
        Config.loadProgress += 5;
        System.gc();
    }
    
    

    

    /**
     * The steps must stay in this order. The updates set tilt, rows and distances that every draw
     * reads, and drawBackground must run before drawRoad, which flips inSegment. drawLanes runs
     * before drawSlots, so hazards and opponents cover roadside items. Hazard advance runs every
     * frame regardless of pause or start, while opponents drive only once the race has started.
     */
    public final void render(Graphics g, Racer r)
    {
        //Update and draw things here
        if(!App.paused && !Config.raceOver)
        {
            updateScroll(r);
            updateLanes(r);
            updateVehicles(r);
            updateOpponents(r);
        }

        drawBackground(g,r);
        
        drawRoad(g, r);
        drawLanes(g, r);   
        drawSlots(g, r);
        for(int i = 0; i < vehicles.length; i++)
            for(int t = 0; t < vehicles[i].count; t++)
                vehicles[i].advance(t);
        if(Config.raceStarted)
        {
            for(int i = 0; i < opponents.length; i++)
            {
                for(int t = 0; t < opponents[i].count; t++)
                    opponents[i].drive(r, vehicles, t);
            }

            drawTimer(g);
        }
        else
        {
            // timeElapsed resets startTime when it fires, so the race begins once more than 4000
            // ms have passed, and startTime is then free for the stripe blink timer. Until then,
            // the image for the current second slides from x = -w to x = 128 + w. With a
            // 40-pixel-wide image, x is -40 at 0 ms, 64 at 500 ms and 168 at 1000 ms. The y
            // position uses the image width, not its height. At exactly 3000 ms none of the
            // branches draws.
            if(timeElapsed(3000 + 1000))
            {
                Config.raceStarted = true;
                // raceStart marks zero on the race clock that drawTimer shows.
                raceStart = System.currentTimeMillis();
                System.gc();
            }                
            else if(System.currentTimeMillis() - this.startTime - 1000 < 0)
                g.drawImage(countdownImages[0], 0 - countdownImages[0].getWidth() + (128 + 2*countdownImages[0].getWidth()) * ((int)(System.currentTimeMillis() - this.startTime))/1000,  (128 - countdownImages[0].getWidth())/2, 0);
            else if(System.currentTimeMillis() - this.startTime - 2000 < 0)
                g.drawImage(countdownImages[1], 0 - countdownImages[1].getWidth() + (128 + 2*countdownImages[1].getWidth()) * ((int)(System.currentTimeMillis() - this.startTime - 1000))/1000,  (128 - countdownImages[1].getWidth())/2, 0);
            else if(System.currentTimeMillis() - this.startTime - 3000 < 0)
                g.drawImage(countdownImages[2], 0 - countdownImages[2].getWidth() + (128 + 2*countdownImages[2].getWidth()) * ((int)(System.currentTimeMillis() - this.startTime - 2000))/1000,  (128 - countdownImages[2].getWidth())/2, 0);
            else if(System.currentTimeMillis() - this.startTime - 3000 > 0)
            {
                // Shown centred from just after 3000 ms until the countdown ends; savedTime takes
                // pausedTime on each of these frames.
                g.drawImage(countdownImages[3], (128 - countdownImages[3].getWidth())/2, (128 - countdownImages[3].getHeight())/2, 0);
                App.instance.savedTime = App.instance.pausedTime;
            }
            // Before the start the clock reads all zeros.
            drawZeroTimer(g);
        }
        // Runs before the start too, but not while paused.
        if(!App.paused) checkCollisions(r); 
    }
    
    /**
     * Resets the speeds of the non-last hazard groups by kind, then tests each item against the
     * player. An item counts as hit when it is more than 0 and less than 20 units ahead and its x
     * lies strictly within 8 of r.getX() / 2. For r.getX() 100 the centre is 50, so x 43 to 57
     * hits. Positive kinds add 2 crashes and drop the player to the item's speed minus 1; negative
     * kinds call collide(-13). Opponents get the same test, and the player's place is computed
     * last.
     */
    private void checkCollisions(Racer r)
    {
        for(int i = 0; i < vehicles.length; i++)
        {
            for(int t = 0; t < vehicles[i].count; t++)
            {
                // Runs on every call for all but the last group: kinds 1, 2 and 3 get speeds 250,
                // 350 and 450, so a speed of 0 set further down lasts only until the next call.
                if(i != vehicles.length - 1)
                {
                    if(vehicles[i].getKind(t) == 1)
                        vehicles[i].setSpeed(t,250);
                    else if(vehicles[i].getKind(t) == 2)
                        vehicles[i].setSpeed(t,350);
                    else if(vehicles[i].getKind(t) == 3)
                        vehicles[i].setSpeed(t,450);
                }
                // Items 200 or more units ahead are skipped, and items of kind 0 match neither
                // branch inside. The hit test reads track position index 0, not the item's current
                // position index.
                if(vehicles[i].getTrackPos(t,0) - r.trackPos < 200)
                {
                    if(vehicles[i].getKind(t) > 0)
                    {
                        if( vehicles[i].getTrackPos(t,0) - r.trackPos < 20 && r.getX()/2 - 8 < vehicles[i].getX(t) && r.getX()/2 + 8 > vehicles[i].getX(t) && vehicles[i].getTrackPos(t,0) - r.trackPos > 0)
                        {

                            // The hit repeats on every frame the overlap lasts, adding 2 crashes
                            // and setting the speed again each time.
                            r.crashes += 2;
                            r.setSpeed(vehicles[i].getSpeed(t) - 1);
                            if(Config.vibrationEnabled)
                            {
                                App.instance.vibrator.vibrate(500);
                                System.gc();
                            }
                        }
                    }
                    else if(vehicles[i].getKind(t) < 0)
                    {
                        if( vehicles[i].getTrackPos(t,0) - r.trackPos < 20 && r.getX()/2 - 8 < vehicles[i].getX(t) && r.getX()/2 + 8 > vehicles[i].getX(t) && vehicles[i].getTrackPos(t,0) - r.trackPos > 0)
                        {
                            // Negative-kind items go through collide with -13 instead of the speed
                            // change, with a vibration twice as long.
                            r.collide(-13);
                            if(Config.vibrationEnabled)
                            {
                                App.instance.vibrator.vibrate(1000);
                                System.gc();
                            }
                        }
                    }
                }
            }
        }
        // The last group also blocks traffic. Besides its own player hit test, any other group's
        // item lying more than 0 and less than 20 units behind one of its items, and within 8 in
        // x, gets speed 0. That check runs only while the last-group item is less than 200 units
        // ahead of the player.
        for(int t = 0; t < vehicles[vehicles.length - 1].count; t++)
        {
            if(vehicles[vehicles.length - 1].getTrackPos(t,0) - r.trackPos < 20 && r.getX()/2 - 8 < vehicles[vehicles.length - 1].getX(t) && r.getX()/2 + 8 > vehicles[vehicles.length - 1].getX(t) && vehicles[vehicles.length - 1].getTrackPos(t,0) - r.trackPos > 0)
            {
                // A hit moves the player one unit further along both trackPos and progress before
                // collide(0).
                r.trackPos += 1;
                r.progress += 1;
                r.collide(0);
                if(Config.vibrationEnabled)
                {
                    App.instance.vibrator.vibrate(1000);
                    System.gc();
                }

            }
            if(vehicles[vehicles.length - 1].getTrackPos(t,0) - r.trackPos < 200)
            {
                for(int i = 0; i < vehicles.length - 1; i++)
                {
                    for(int q = 0; q < vehicles[i].count; q++)
                    {
                        if(vehicles[vehicles.length - 1].getTrackPos(t,0) - vehicles[i].getTrackPos(q,0) < 20 && vehicles[i].getX(q) - 8 < vehicles[vehicles.length - 1].getX(t) && vehicles[i].getX(q) + 8 > vehicles[vehicles.length - 1].getX(t) && vehicles[vehicles.length - 1].getTrackPos(t,0) - vehicles[i].getTrackPos(q,0) > 0)
                        {
                            vehicles[i].setSpeed(q,0);
                        }                      
                    }
                }
            }
        }

        
        
        // Opponent items use the same 20-unit, 8-pixel test as positive-kind hazards, with the
        // same crash and speed effects.
        for(int i = 0; i < opponents.length; i++)
            for(int t = 0; t < opponents[i].count; t++)
                if( opponents[i].getTrackPos(t,0) - r.trackPos < 20 && r.getX()/2 - 8 < opponents[i].getX(t) && r.getX()/2 + 8 > opponents[i].getX(t) && opponents[i].getTrackPos(t,0) - r.trackPos > 0)
                {
                    r.crashes += 2;
                    r.setSpeed(opponents[i].getSpeed(t) - 1);
                    if(Config.vibrationEnabled)
                    {
                        App.instance.vibrator.vibrate(500);
                        System.gc();
                    }
                }
        // Checks opponents 2, 1 and 0 in that order; the first whose totalDistance the player's
        // progress exceeds sets place 1, 2 or 3, and passing none gives 4. For example, progress
        // above opponents[1] but not opponents[2] gives place 2, and an exact tie counts as not
        // passed.
        if(r.progress > opponents[2].totalDistance) Config.position = 1;
        else if(r.progress > opponents[1].totalDistance) Config.position = 2;
        else if(r.progress > opponents[0].totalDistance) Config.position = 3;
        else Config.position = 4;
        
    }

    /**
     * Draws the sky anchored top-left (0x14 is Graphics.TOP | Graphics.LEFT), then three colour
     * bands at y 78 to 88, 88 to 103 and from 103 down, then one scenery layer. Types 1 and 2
     * split the bands at x 64 with different colours per half. Type 4 splits them only when
     * r.sceneIndex is 3, and there the split follows tilt.
     */
    private void drawBackground(Graphics g, Racer r)
    {
        g.drawImage(skyImage, 0,0,0x14);
        
        if(this.roadType == 1 || this.roadType == 2)
        {
            g.setColor(166,155,148);
            g.fillRect(0, 78, 64, 10);
            g.setColor(134,122,115);
            g.fillRect(0, 88, 64, 15);
            g.setColor(116,102,93);
            g.fillRect(0, 103, 64, 25);
            g.setColor(114,165,56);
            g.fillRect(64, 78, 64, 10);
            g.setColor(95,139,45);
            g.fillRect(64, 88, 64, 15);
            g.setColor(77,111,38);
            g.fillRect(64, 103, 64, 25);
        }
        
        if(this.roadType == 4)
        {
            if(r.sceneIndex != 3)
            {
                g.setColor(114,165,56);
                g.fillRect(0, 78, 128, 10);
                g.setColor(95,139,45);
                g.fillRect(0, 88, 128, 15);
                g.setColor(77,111,38);
                g.fillRect(0, 103, 128, 50);

            }
            else
            {
                // With tilt 30 the right-hand bands begin at x 94 and are 34 wide, while the
                // left-hand bands reach x 94, 84 and 71 from top to bottom.
                g.setColor(188,185,180);
                g.fillRect(64 + tilt, 78, 64 - tilt, 10);
                g.setColor(120,110,106);
                g.fillRect(64 + tilt, 88, 64 - tilt, 15);
                g.setColor(92,74,69);
                g.fillRect(64 + tilt, 103, 64 - tilt, 50);
                g.setColor(114,165,56);
                g.fillRect(0, 78, 64 + tilt, 10);
                g.setColor(95,139,45);
                g.fillRect(0, 88, 64 + 2*tilt/3, 15);
                g.setColor(77,111,38);
                g.fillRect(0, 103, 64 + tilt/4, 50);                

            }
        }
        else if(this.roadType == 3)
        {
            g.setColor(114,165,56);
            g.fillRect(0, 78, 128, 10);
            g.setColor(95,139,45);
            g.fillRect(0, 88, 128, 15);
            g.setColor(77,111,38);
            g.fillRect(0, 103, 128, 50);
        }
        
        if(inSegment)
            scenery.drawFar(g, r);
        else
            scenery.drawNear(g, r);
    }
    /**
     * Moves through the lap's segments. Within 200 units of nextStop the next segment becomes
     * current and turning starts; reaching nextStop ends turning and sets the next end. In between
     * tilt is blended, otherwise it follows the current segment.
     */
    private void updateScroll(Racer r)
    {
        // Example with two segments of lengths 1000 and 800 and nextStop 1000. At trackPos 800,
        // turning starts and currentSegment becomes 1. At 1000, turning ends and nextStop becomes
        // 1800. At 1600, currentSegment wraps to 0. At 1800, nextStop resets to 1000 and trackPos
        // to 0, starting a new lap.
        if(r.trackPos + 200 -nextStop >= 0 && !turning)
        {
            turning = true;
            // currentSegment - segmentCount + 1 < 0 means currentSegment < segmentCount - 1: step
            // forward unless on the last segment, where it wraps to 0.
            if(currentSegment - this.segmentCount + 1 < 0)
                this.currentSegment++;
            else
            {
                this.currentSegment = 0;
            }
        }
        else if(r.trackPos - nextStop >= 0 && turning)
        {
            turning = false;
            // The wrap case overwrites this sum: with currentSegment 0 the lap restarts, so
            // nextStop goes back to segment 0's length and the player's trackPos to 0.
            nextStop += segments[currentSegment].length;
            if(currentSegment == 0)
            {
                nextStop = segments[currentSegment].length;
                r.trackPos = 0;
            }
        }
        else if(r.trackPos + 200 - nextStop >= 0)
        {
            // During the blend currentSegment already names the coming segment; prev is the one
            // being left.
            int prev;
            if(this.currentSegment > 0)
                prev = this.currentSegment - 1;
            else
                prev = this.segmentCount - 1;
            // Blending into a straight fades the old curve's tilt from prev.curve * 30 at 200
            // units out to 0 at the boundary. With a '>' curve of 2 and 100 units left, that gives
            // 2 * 30 * 100 / 200 = 30. Blending into a curve ramps from 0 toward curve * 45, so
            // the same numbers give 2 * 45 * 100 / 200 = 45. When both segments are straight, tilt
            // keeps its last value.
            if(segments[currentSegment].direction == '|')
            {
                if(segments[prev].direction == '>')
                {
                    tilt = segments[prev].curve * 30 * (nextStop - r.trackPos)/200;
                }
                else if(segments[prev].direction == '<')
                {
                    tilt = -segments[prev].curve * 30 * (nextStop - r.trackPos)/200;
                }
            }
            else
            {
                if(segments[currentSegment].direction == '<')
                {
                    tilt = -(segments[currentSegment].curve * 45 * (200 - (nextStop - r.trackPos)))/200;
                }
                else if(segments[currentSegment].direction == '>')
                {
                    tilt = (segments[currentSegment].curve * 45 * (200 - (nextStop - r.trackPos)))/200;
                }
            }
        }
        else
        {
            // Steady state: a curve sets tilt to 30 * curve, negative for '<', and passes it to
            // the player through applyCurve. A straight sets tilt from its own curve value without
            // calling applyCurve.
            if(segments[currentSegment].direction == '<')
            {
                tilt = -30*segments[currentSegment].curve;
                r.applyCurve(tilt);
            }
            if(segments[currentSegment].direction == '>')
            {
                tilt = 30*segments[currentSegment].curve;
                r.applyCurve(tilt);
            }
            if(segments[currentSegment].direction == '|')
            {
                tilt = 30*segments[currentSegment].curve;                
            }
        }
    }


    /**
     * For each lane item, keeps its current position index inside a window around the player and
     * turns the gap ahead into a screen row. Near the end of the lap (trackPos within 200 of
     * trackLength), items more than 50 behind are measured against m = trackPos - trackLength, as
     * if the player were already on the next lap. An item at or behind the reference point steps
     * to its next position index, wrapping to 0 after positionCount - 1.
     */
    private void updateLanes(Racer r)
    {
        //now go through every lane and update panels
        for(int i = 0; i < lanes.length; i++)
        {
            for(int t = 0; t < lanes[i].count; t++)
            {
                if (r.trackPos + 200 - this.trackLength > 0 && lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - r.trackPos + 50 < 0)
                {
                    // With trackLength 1800 and trackPos 1700, m is -100, so an item at track
                    // position 50 counts as 150 ahead.
                    int m = r.trackPos - this.trackLength;
                    if(lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - m <= 0)
                    {
                        //handle looping case here
                        if(lanes[i].getPosition(t) - lanes[i].positionCount + 1 < 0)
                        {
                            lanes[i].setPosition(t, lanes[i].getPosition(t) + 1);
                        }
                        else
                            lanes[i].setPosition(t, 0);
                    }
                    else
                    {
                        if(lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - m - 200 <= 0)
                        {                            
                            lanes[i].setDistance(t, lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - m);
                            // (11880 - 30d) / ((33 + d) * 4) maps distance d to a row offset that
                            // the draw code adds to y 78. d 200 gives 5880 / 932 = 6, d 100 gives
                            // 8880 / 532 = 16, d 50 gives 10380 / 332 = 31, and d 20 gives 53,
                            // which is clamped to 49.
                            lanes[i].setRow(t, (11880 - (30*lanes[i].getDistance(t)))/((33+lanes[i].getDistance(t))<<2));
                            if(lanes[i].getRow(t) >= 50) lanes[i].setRow(t, 49);                                
                        }
                    }
                }
                else
                {
                    //normal ops - use the racer's track position
                    if(lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - r.trackPos + 100 > 0 && lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - r.trackPos - 300 < 0)
                    {
                        // Inside the window from 100 behind to 300 ahead, an item at or behind the
                        // player moves to its next position index, and one up to 200 ahead gets
                        // the same distance-to-row mapping as the wrap branch.
                        if(lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - r.trackPos <= 0)
                        {
                             //handle looping case here
                            if(lanes[i].getPosition(t) - lanes[i].positionCount + 1 < 0)
                            {
                                lanes[i].setPosition(t, lanes[i].getPosition(t) + 1);
                            }
                            else
                                lanes[i].setPosition(t, 0);                        
                        }
                        else
                        {
                            if(lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - r.trackPos - 200 <= 0)
                            {                            
                                lanes[i].setDistance(t, lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - r.trackPos);
                                lanes[i].setRow(t, (11880 - (30*lanes[i].getDistance(t)))/((33+lanes[i].getDistance(t))<<2));
                                if(lanes[i].getRow(t) >= 50) lanes[i].setRow(t, 49);                                
                            }
                        }                    

                    }
                    else if(lanes[i].getTrackPos(t,lanes[i].getPosition(t)) - r.trackPos - 300 >= 0)
                    {
                        // Items 300 or more units ahead that sit at their last position index
                        // restart from index 0.
                        if(lanes[i].getPosition(t) - lanes[i].positionCount + 1 >= 0)
                            lanes[i].setPosition(t, 0);
                    }
                }
            }
        }
    }

    /**
     * Advances each opponent group, then sets frames 4 and 5 from frameSet for items less than 200
     * units ahead, including any behind. A negative tilt always uses frameSet 2 and 3. Otherwise
     * r.getX() / 2 more than 10 right of the item uses 2 and 3, more than 10 left uses 4 and 5,
     * and within 10 uses 1 and 0. frames belongs to the group, so when several items qualify, the
     * last one in the loop decides.
     */
    private void updateOpponents(Racer r)
    {
        for(int i = 0; i < opponents.length; i++)
        {
            opponents[i].advance(r,200);
            for(int t = 0; t < opponents[i].count; t++)
            {
                if(opponents[i].getTrackPos(t,opponents[i].getPosition(t)) - r.trackPos - 200< 0)
                {
                    if(tilt < 0)
                    {
                        opponents[i].frames[5] = opponents[i].frameSet[2]; 
                        opponents[i].frames[4] = opponents[i].frameSet[3];                         
                    }
                    else
                    {
                        if(r.getX()/2 - 10 > opponents[i].getX(t))
                        {
                            opponents[i].frames[5] = opponents[i].frameSet[2]; 
                            opponents[i].frames[4] = opponents[i].frameSet[3];                             
                        }
                        else if( r.getX()/2 + 10 < opponents[i].getX(t))
                        {
                            opponents[i].frames[5] = opponents[i].frameSet[4]; 
                            opponents[i].frames[4] = opponents[i].frameSet[5];                             
                        }
                        else
                        {
                            opponents[i].frames[5] = opponents[i].frameSet[1]; 
                            opponents[i].frames[4] = opponents[i].frameSet[0];                         
                        }
                    }
                }
            }
        }
    }
    /**
     * Same frame choice as updateOpponents, for items of positive kind. lastVehicleLane decides
     * whether the last group is in this loop; below it is always updated with false.
     */
    private void updateVehicles(Racer r)
    {
        // The loop bound is vehicles.length - lastVehicleLane. On types 3 and 4 that is 4 - 1 = 3
        // groups, so the last group is updated only by the call after the loop. On types 1 and 2
        // all five groups run here with true, and the last one is updated again afterwards with
        // false. Items are walked from the highest index down, so item 0 sets the group's frames
        // last when it qualifies.
        for(int i = 0; i < vehicles.length - this.lastVehicleLane; i++)
        {
            vehicles[i].updateAll(r,200,true);
            for(int t = vehicles[i].count - 1; t >= 0; t--)
            {
                if(vehicles[i].getTrackPos(t,vehicles[i].getPosition(t)) - r.trackPos - 200< 0 && vehicles[i].getKind(t) > 0)
                {
                    if(tilt < 0)
                    {
                        vehicles[i].frames[5] = vehicles[i].frameSet[2]; 
                        vehicles[i].frames[4] = vehicles[i].frameSet[3];                         
                    }
                    else
                    {
                        if(r.getX()/2 - 10 > vehicles[i].getX(t))
                        {
                            vehicles[i].frames[5] = vehicles[i].frameSet[2]; 
                            vehicles[i].frames[4] = vehicles[i].frameSet[3];                             
                        }
                        else if( r.getX()/2 + 10 < vehicles[i].getX(t))
                        {
                            vehicles[i].frames[5] = vehicles[i].frameSet[4]; 
                            vehicles[i].frames[4] = vehicles[i].frameSet[5];                             
                        }
                        else
                        {
                            vehicles[i].frames[5] = vehicles[i].frameSet[1]; 
                            vehicles[i].frames[4] = vehicles[i].frameSet[0];                         
                        }
                    }
                }
            }
        }
        vehicles[vehicles.length - 1].updateAll(r,200,false);
        
    }
    
    /**
     * Splits the time since raceStart, less elapsedOffset, into minutes, seconds and hundredths,
     * each drawn as two digits 14 pixels apart starting at x 44. For 83456 ms that gives 83456 %
     * 3600000 / 60000 = 1, 83456 % 60000 / 1000 = 23 and 83456 % 1000 / 10 = 45. Each field stays
     * within 0 to 99, the range drawDigits handles.
     */
    private void drawTimer(Graphics g)
    {
        int temp;
        
        temp = (int)((System.currentTimeMillis() - raceStart - elapsedOffset)% 3600000L)/60000;
        
        drawDigits(g,temp,44,0,digitsImage, true);
        
        // Separator between fields: a 7-by-10 clip at y 3 shows the band of digitsImage that
        // starts 13 pixels below its top, because the image is drawn at y 3 - 13.
        g.setClip(44 + 10, 0 + 3, 7, 10);
        g.drawImage(digitsImage, 44 + 10, 0 + 3 - 13, 0);
        
        temp = (int)((System.currentTimeMillis() - raceStart - elapsedOffset)% 60000L)/1000;
        
                
        drawDigits(g,temp,44+14,0,digitsImage, true);
        
        g.setClip(44 + 24, 0 + 3, 7, 10);
        g.drawImage(digitsImage, 44 + 24, 0 + 3 - 13, 0);
        
        temp = (int)((System.currentTimeMillis() - raceStart - elapsedOffset)% 1000L)/10;
        drawDigits(g,temp,44+2*14,0,digitsImage, true);
        
    }
    /**
     * Same layout as drawTimer with every field 0, so the clock reads zero throughout the
     * countdown.
     */
    private void drawZeroTimer(Graphics g)
    {
        int temp;
        
        temp = 0;
        
        drawDigits(g,temp,44,0,digitsImage, true);
        
        g.setClip(44 + 10, 0 + 3, 7, 10);
        g.drawImage(digitsImage, 44 + 10, 0 + 3 - 13, 0);
        
                
        drawDigits(g,temp,44+14,0,digitsImage, true);
        
        g.setClip(44 + 24, 0 + 3, 7, 10);
        g.drawImage(digitsImage, 44 + 24, 0 + 3 - 13, 0);
        
        drawDigits(g,temp,44+2*14,0,digitsImage, true);
        
        
        
    }

    /**
     * Draws one road strip per row i from 0 up to 49, in steps of Config.rowStep, at y 78 + i. Row
     * x is 64 + (50 - i)^2 * tilt / 2500 + i * r.getX() / 25, minus half the row width. With tilt
     * 60 the curve shift is 60 at i 0, 15 at i 25 and 0 at i 50. map must hold entries up to
     * rowCount + 49 / rowStep.
     */
    private void drawRoad(Graphics g, Racer r)
    {
        for(int i = 0; i < 50; i+= Config.rowStep)
        {
            g.setColor(0);            
            
            // The check sits inside the row loop but changes state only on its first pass in a
            // frame. Entering a curve adds 1 to r.sceneIndex, which counts 0 to 3 and back to 0,
            // and sets inSegment; a straight clears it.
            if(segments[currentSegment].direction == '|')
            {
                if(inSegment)
                {
                    inSegment = false;
                }
            }
            else if(!inSegment)
            {
                r.sceneIndex++;
                if(r.sceneIndex == 4) r.sceneIndex = 0;
                inSegment = true;
            }
            
            // Index ((progress + (50 - i) * 33 / (30 + i)) / 20) % 200: rows higher on screen add
            // a bigger lead, so the stripe phase shifts with depth. With progress 100 at row 0 the
            // index is (100 + 55) / 20 = 7, which is odd, so the second frame set is used.
            // r.stripe ends up holding the last row's choice.
            if(pattern[((r.progress + (50 - i) * 33/(30+i))/20)%200] )
            {
                drawClipped(g, roadImage, map[i/Config.rowStep] , (50-i)*(50-i)*tilt/2500 + 64 + i*r.getX()/25 - offsets[i/Config.rowStep], 78+i);
                r.stripe = 1;
            }
            else
            {
                drawClipped(g, roadImage, map[Config.rowCount + i/Config.rowStep] , (50-i)*(50-i)*tilt/2500 + 64 + i*r.getX()/25 - offsets[i/Config.rowStep], 78+i);
                r.stripe = 0;
            }
        }
    }

    /**
     * Draws the current road type's roadside lane items in a fixed sequence, after assignSlots
     * updates each lane's depthOrder; later loops draw over earlier ones. Only items with distance
     * above 20 and at most 190 are drawn, and the frame index grows as distance shrinks. Stacked
     * pairs draw frame t first and then frame t + 6 directly above it, raised by frame t's height.
     */
    private void drawLanes(Graphics g, Racer r)
    {
        assignSlots(); //order each lane into separate slots
        int t = 0;
        //draw all lane items here based on their slots
        if(this.roadType == 1)
        {            
            for(int i = lanes[3].count - 1; i >= 0; i--)
            {
                // Besides the distance band, the next test also needs getTrackPos(0, i) to be 0 to
                // 200 ahead, or the player to be past trackLength - 190 with that position less
                // than 200 ahead.
                if(lanes[3].getDistance(i) <= 190 && lanes[3].getDistance(i) > 20)
                {
                    //first handle the loop section 
                    if( (lanes[3].getTrackPos(0,i) - r.trackPos > 0  && lanes[3].getTrackPos(0,i) - r.trackPos < 200) || (r.trackPos > this.trackLength - 190  && lanes[3].getTrackPos(0,i) - r.trackPos < 200))
                    {
                        // 4 - d / 50 gives frame 1 for d 150 to 190, 2 for 100 to 149, 3 for 50 to
                        // 99 and 4 for 21 to 49. The item is centred on half its frame width and
                        // shifted by the same squared row term as the road.
                        t = 4-lanes[3].getDistance(i)/50;
                        drawClipped(g,lanes[3].atlas, lanes[3].frames[t], (50-lanes[3].getRow(i))*(50-lanes[3].getRow(i))*tilt/2500 + 64 + lanes[3].getRow(i)*r.getX()/50 - lanes[3].frames[t][2]/2, 78+lanes[3].getRow(i) - lanes[3].frames[t][3] - 10);
                    }
                }
            }
            for(int i = 0; i < lanes[0].count; i++)
            {
                // Picks image 3 - d / 66: d 132 to 190 gives 1, 66 to 131 gives 2, and 21 to 65
                // gives 3. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if(lanes[0].getDistance(i) <= 190 && lanes[0].getDistance(i) > 20)
                    g.drawImage(lanes[0].images[3 - lanes[0].getDistance(lanes[0].depthOrder[i])/66], (50-lanes[0].getRow(lanes[0].depthOrder[i]))*tilt/50 + 64 + lanes[0].getRow(lanes[0].depthOrder[i])*r.getX()/60 - lanes[0].images[3 - lanes[0].getDistance(lanes[0].depthOrder[i])/66].getWidth() - 20*lanes[0].getRow(lanes[0].depthOrder[i])/10 - 30, 78 + lanes[0].getRow(lanes[0].depthOrder[i]) - lanes[0].images[3 - lanes[0].getDistance(lanes[0].depthOrder[i])/66].getHeight() - 5,20);
            }
            for(int i = lanes[1].count - 1; i >= 0; i--)
            {
                // 5 - d / 40 gives frame 1 for d 160 to 190, rising to 5 for d 21 to 39.
                if(lanes[1].getDistance(i) <= 190 && lanes[1].getDistance(i) > 20)
                    drawClipped(g,lanes[1].atlas, lanes[1].frames[(5 - lanes[1].getDistance(lanes[1].depthOrder[i])/40)], (50-lanes[1].getRow(lanes[1].depthOrder[i]))*tilt/50 + 64 + lanes[1].getRow(lanes[1].depthOrder[i])*r.getX()/60 - lanes[1].frames[(5 - lanes[1].getDistance(lanes[1].depthOrder[i])/40)][2] - 20*lanes[1].getRow(lanes[1].depthOrder[i])/10 - 20, 78 + lanes[1].getRow(lanes[1].depthOrder[i]) - lanes[1].frames[(5 - lanes[1].getDistance(lanes[1].depthOrder[i])/40)][3] - 5);
            }
            for(int i = lanes[2].count - 1; i >= 0; i--)
            {
                if(lanes[2].getDistance(i) <= 190 && lanes[2].getDistance(i) > 20)
                {
                    // The pair's base y is 78 + row - 10, raised to no less than 78. Frame t = 5 -
                    // d / 34 runs from 0 at d 170 to 190 up to 5 at d 21 to 33, and its partner t
                    // + 6 runs from 6 to 11.
                    int offset = 78+lanes[2].getRow(i) - 10;
                    if(offset < 78) offset = 78;
                    
                    
                    t = (5 - lanes[2].getDistance(i)/34);
                    drawClipped(g,lanes[2].atlas, lanes[2].frames[t], (50-lanes[2].getRow(i))*tilt/50 + 64 + lanes[2].getRow(i)*r.getX()/50 - lanes[2].frames[t][2]  - 5 - 15*lanes[2].getRow(i)/10 - offsets2[5 - t][0], offset - lanes[2].frames[t][3]  );
                    t = (5 - lanes[2].getDistance(i)/34) + 6;
                    drawClipped(g,lanes[2].atlas, lanes[2].frames[t], (50-lanes[2].getRow(i))*tilt/50 + 64 + lanes[2].getRow(i)*r.getX()/50 - lanes[2].frames[t][2]  - 5 - 15*lanes[2].getRow(i)/10 , offset - lanes[2].frames[t][3] - lanes[2].frames[t-6][3]);
                }
            }
            // Draws the same lane a second time with x offset +10 + 23 * row / 10 in place of -5 -
            // 15 * row / 10.
            for(int i = lanes[2].count - 1; i >= 0; i--)
            {
                if(lanes[2].getDistance(i) <= 190 && lanes[2].getDistance(i) > 20)
                {
                    int offset = 78+lanes[2].getRow(i) - 10;
                    if(offset < 78) offset = 78;
                    
                    
                    t = (5 - lanes[2].getDistance(i)/34);
                    drawClipped(g,lanes[2].atlas, lanes[2].frames[t], (50-lanes[2].getRow(i))*tilt/50 + 64 + lanes[2].getRow(i)*r.getX()/50 - lanes[2].frames[t][2]  +10 + 23*lanes[2].getRow(i)/10 - offsets2[5 - t][0], offset - lanes[2].frames[t][3]  );
                    t = (5 - lanes[2].getDistance(i)/34) + 6;
                    drawClipped(g,lanes[2].atlas, lanes[2].frames[t], (50-lanes[2].getRow(i))*tilt/50 + 64 + lanes[2].getRow(i)*r.getX()/50 - lanes[2].frames[t][2]  +10 + 23*lanes[2].getRow(i)/10 , offset - lanes[2].frames[t][3] - lanes[2].frames[t-6][3]);
                }
            }
            return;
        }
        // Type 2 order: loop-section lane 4, lane 2, the barrier, lane 0, lane 1, the finish-line
        // shape, then lane 3 at two x offsets.
        if(this.roadType == 2)
        {
            //draw loop here
            for(int i = 0; i < lanes[4].count; i++)
            {
                if(lanes[4].getDistance(i) <= 190 && lanes[4].getDistance(i) > 20)
                {
                    //first handle the loop section 
                    if( (lanes[4].getTrackPos(0,i) - r.trackPos > 0  && lanes[4].getTrackPos(0,i) - r.trackPos < 200) || (r.trackPos > this.trackLength - 190  && lanes[4].getTrackPos(0,i) - r.trackPos < 200))
                    {
                        t = 4-lanes[4].getDistance(i)/50;
                        drawClipped(g,lanes[4].atlas, lanes[4].frames[t], (50-lanes[4].getRow(i))*(50-lanes[4].getRow(i))*tilt/2500 + 64 + lanes[4].getRow(i)*r.getX()/50 - lanes[4].frames[t][2]/2, 78+lanes[4].getRow(i) - lanes[4].frames[t][3] - 10);
                    }
                }
            }
            // t = 3 - d / 51 gives 0 for d 153 to 190, 1 for 102 to 152, 2 for 51 to 101 and 3 for
            // 21 to 50.
            for(int i = 0; i < lanes[2].count; i++)
            {
                if(lanes[2].getDistance(i) <= 190 && lanes[2].getDistance(i) > 20)
                {
                    t = (3 - lanes[2].getDistance(lanes[2].depthOrder[i])/51);
                    drawClipped(g,lanes[2].atlas, lanes[2].frames[t], (50-lanes[2].getRow(lanes[2].depthOrder[i]))*tilt/50 + 64 + lanes[2].getRow(lanes[2].depthOrder[i])*r.getX()/50 + 20*lanes[2].getRow(lanes[2].depthOrder[i])/10 + 30, 78+lanes[2].getRow(lanes[2].depthOrder[i]) - lanes[2].frames[t][3] + 5);
                }
            }
            // The barrier sits between lane 2 and lane 0, so lane 0 and everything drawn later
            // covers it.
            drawBarrier(g,r);
            for(int i = 0; i < lanes[0].count; i++)
            {
                if(lanes[0].getDistance(i) <= 190 && lanes[0].getDistance(i) > 20)
                    g.drawImage(lanes[0].images[3 - lanes[0].getDistance(lanes[0].depthOrder[i])/66], (50-lanes[0].getRow(lanes[0].depthOrder[i]))*tilt/50 + 64 + lanes[0].getRow(lanes[0].depthOrder[i])*r.getX()/60 - lanes[0].images[3 - lanes[0].getDistance(lanes[0].depthOrder[i])/66].getWidth() - 20*lanes[0].getRow(lanes[0].depthOrder[i])/10 - 20, 78 + lanes[0].getRow(lanes[0].depthOrder[i]) - lanes[0].images[3 - lanes[0].getDistance(lanes[0].depthOrder[i])/66].getHeight() - 5,20);
            }
            for(int i = 0; i < lanes[1].count; i++)
            {
                // Lane 1 on type 2 uses row / 2 in its y, so its items sit higher than the full
                // row would place them.
                if(lanes[1].getDistance(i) <= 190 && lanes[1].getDistance(i) > 20)
                    drawClipped(g,lanes[1].atlas, lanes[1].frames[(5 - lanes[1].getDistance(i)/40)], (50-lanes[1].getRow(i))*tilt/50 + 64 + lanes[1].getRow(i)*r.getX()/50 + 20*lanes[1].getRow(i)/10 + 25, 78+lanes[1].getRow(i)/2 - lanes[1].frames[(5 - lanes[1].getDistance(i)/40)][3] - 3);
            }
            // The finish-line shape is drawn before lane 3, so lane 3's stacked pairs cover it.
            drawFinishLine(g,r);
            for(int i = 0; i < lanes[3].count; i++)
            {
                if(lanes[3].getDistance(i) <= 190 && lanes[3].getDistance(i) > 20)
                {
                    int offset = 78+lanes[3].getRow(i) - 10;
                    if(offset < 78) offset = 78;
                    
                    
                    t = (5 - lanes[3].getDistance(i)/34);
                    drawClipped(g,lanes[3].atlas, lanes[3].frames[t], (50-lanes[3].getRow(i))*tilt/50 + 64 + lanes[3].getRow(i)*r.getX()/50 - lanes[3].frames[t][2]  - 5 - 15*lanes[3].getRow(i)/10 - offsets2[5 - t][0], offset - lanes[3].frames[t][3]  );
                    t = (5 - lanes[3].getDistance(i)/34) + 6;
                    drawClipped(g,lanes[3].atlas, lanes[3].frames[t], (50-lanes[3].getRow(i))*tilt/50 + 64 + lanes[3].getRow(i)*r.getX()/50 - lanes[3].frames[t][2]  - 5 - 15*lanes[3].getRow(i)/10 , offset - lanes[3].frames[t][3] - lanes[3].frames[t-6][3]);
                }
            }
            for(int i = 0; i < lanes[3].count; i++)
            {
                if(lanes[3].getDistance(i) <= 190 && lanes[3].getDistance(i) > 20)
                {
                    int offset = 78+lanes[3].getRow(i) - 10;
                    if(offset < 78) offset = 78;
                    
                    
                    t = (5 - lanes[3].getDistance(i)/34);
                    drawClipped(g,lanes[3].atlas, lanes[3].frames[t], (50-lanes[3].getRow(i))*tilt/50 + 64 + lanes[3].getRow(i)*r.getX()/50 - lanes[3].frames[t][2]  +20 + 23*lanes[3].getRow(i)/10 - offsets2[5 - t][0], offset - lanes[3].frames[t][3]  );
                    t = (5 - lanes[3].getDistance(i)/34) + 6;
                    drawClipped(g,lanes[3].atlas, lanes[3].frames[t], (50-lanes[3].getRow(i))*tilt/50 + 64 + lanes[3].getRow(i)*r.getX()/50 - lanes[3].frames[t][2]  +20 + 23*lanes[3].getRow(i)/10 , offset - lanes[3].frames[t][3] - lanes[3].frames[t-6][3]);
                }
            }
            return;
        }
        // Type 3 order: loop-section lane 3, then lanes 1 and 2 read through depthOrder, then lane
        // 0 as stacked pairs at one x offset.
        if(this.roadType == 3)
        {
            //draw loop here
            for(int i = 0; i < lanes[3].count; i++)
            {
                if(lanes[3].getDistance(i) <= 190 && lanes[3].getDistance(i) > 20)
                {
                    //first handle the loop section 
                    if( (lanes[3].getTrackPos(0,i) - r.trackPos > 0  && lanes[3].getTrackPos(0,i) - r.trackPos < 200) || (r.trackPos > this.trackLength - 190  && lanes[3].getTrackPos(0,i) - r.trackPos < 200))
                    {
                        drawClipped(g,lanes[3].atlas, lanes[3].frames[4 - lanes[3].getDistance(i)/50], (50-lanes[3].getRow(i))*(50-lanes[3].getRow(i))*tilt/2500 + 64 + lanes[3].getRow(i)*r.getX()/50 - lanes[3].frames[4 - lanes[3].getDistance(i)/50][2]/2, 78+lanes[3].getRow(i) - lanes[3].frames[4 - lanes[3].getDistance(i)/50][3] - 10);
                    }
                }
            }

            for(int i = 0; i < lanes[1].count; i++)
            {
                if(lanes[1].getDistance(i) <= 190 && lanes[1].getDistance(i) > 20)
                {
                    drawClipped(g,lanes[1].atlas, lanes[1].frames[(3 - lanes[1].getDistance(lanes[1].depthOrder[i])/51)], (50-lanes[1].getRow(lanes[1].depthOrder[i]))*tilt/50 + 64 + lanes[1].getRow(lanes[1].depthOrder[i])*r.getX()/60 + 15 + 45*lanes[1].getRow(lanes[1].depthOrder[i])/10, 78+lanes[1].getRow(lanes[1].depthOrder[i]) - lanes[1].frames[(3 - lanes[1].getDistance(lanes[1].depthOrder[i])/51)][3] + 5);
                }
            }
            for(int i = 0; i < lanes[2].count; i++)
            {
                if(lanes[2].getDistance(i) <= 190 && lanes[2].getDistance(i) > 20)
                {
                    drawClipped(g,lanes[2].atlas, lanes[2].frames[(5 - lanes[2].getDistance(lanes[2].depthOrder[i])/40)], (50-lanes[2].getRow(lanes[2].depthOrder[i]))*tilt/50 + 64 - lanes[2].frames[(5 - lanes[2].getDistance(lanes[2].depthOrder[i])/40)][2] + lanes[2].getRow(lanes[2].depthOrder[i])*r.getX()/60 - 20*lanes[2].getRow(lanes[2].depthOrder[i])/10 - 10, 78+lanes[2].getRow(lanes[2].depthOrder[i]) - lanes[2].frames[(5 - lanes[2].getDistance(lanes[2].depthOrder[i])/40)][3] - 3);
                }
            }
            for(int i = 0; i < lanes[0].count; i++)
            {
                if(lanes[0].getDistance(i) <= 190 && lanes[0].getDistance(i) > 20)
                {
                    int offset = 78+lanes[0].getRow(i) - 10;
                    if(offset < 78) offset = 78;
                    
                    
                    t = (5 - lanes[0].getDistance(i)/34);
                    drawClipped(g,lanes[0].atlas, lanes[0].frames[t], (50-lanes[0].getRow(i))*tilt/50 + 64 + lanes[0].getRow(i)*r.getX()/40 - lanes[0].frames[t][2]  +10 + 17*lanes[0].getRow(i)/8 - offsets2[5 - t][0], offset - lanes[0].frames[t][3]  );
                    t = (5 - lanes[0].getDistance(i)/34) + 6;
                    drawClipped(g,lanes[0].atlas, lanes[0].frames[t], (50-lanes[0].getRow(i))*tilt/50 + 64 + lanes[0].getRow(i)*r.getX()/40 - lanes[0].frames[t][2]  +10 + 17*lanes[0].getRow(i)/8 , offset - lanes[0].frames[t][3] - lanes[0].frames[t-6][3]);
                }
            }
            return;
        }        
        if(this.roadType == 4)
        {
            //draw loop here
            for(int i = 0; i < lanes[3].count; i++)
            {
                if(lanes[3].getDistance(i) <= 190 && lanes[3].getDistance(i) > 20)
                {
                    //first handle the loop section 
                    if( (lanes[3].getTrackPos(0,i) - r.trackPos > 0  && lanes[3].getTrackPos(0,i) - r.trackPos < 200) || (r.trackPos > this.trackLength - 190  && lanes[3].getTrackPos(0,i) - r.trackPos < 200))
                    {
                        drawClipped(g,lanes[3].atlas, lanes[3].frames[4 - lanes[3].getDistance(i)/50], (50-lanes[3].getRow(i))*(50-lanes[3].getRow(i))*tilt/2500 + 64 + lanes[3].getRow(i)*r.getX()/50 - lanes[3].frames[4 - lanes[3].getDistance(i)/50][2]/2, 78+lanes[3].getRow(i) - lanes[3].frames[4 - lanes[3].getDistance(i)/50][3] - 10);
                    }
                }
            }

            for(int i = 0; i < lanes[1].count; i++)
            {
                if(lanes[1].getDistance(i) <= 190 && lanes[1].getDistance(i) > 20)
                {
                    drawClipped(g,lanes[1].atlas, lanes[1].frames[(3 - lanes[1].getDistance(lanes[1].depthOrder[i])/51)], (50-lanes[1].getRow(lanes[1].depthOrder[i]))*tilt/50 + 64 + lanes[1].getRow(lanes[1].depthOrder[i])*r.getX()/50 + 15 + 23*lanes[1].getRow(lanes[1].depthOrder[i])/10, 78+lanes[1].getRow(lanes[1].depthOrder[i]) - lanes[1].frames[(3 - lanes[1].getDistance(lanes[1].depthOrder[i])/51)][3] + 5);
                }
            }
            for(int i = 0; i < lanes[2].count; i++)
            {
                if(lanes[2].getDistance(i) <= 190 && lanes[2].getDistance(i) > 20)
                {
                    drawClipped(g,lanes[2].atlas, lanes[2].frames[(5 - lanes[2].getDistance(lanes[2].depthOrder[i])/40)], (50-lanes[2].getRow(lanes[2].depthOrder[i]))*tilt/50 + 64 - lanes[2].frames[(5 - lanes[2].getDistance(lanes[2].depthOrder[i])/40)][2] + lanes[2].getRow(lanes[2].depthOrder[i])*r.getX()/60 - 20*lanes[2].getRow(lanes[2].depthOrder[i])/10 - 20, 78+lanes[2].getRow(lanes[2].depthOrder[i]) - lanes[2].frames[(5 - lanes[2].getDistance(lanes[2].depthOrder[i])/40)][3] );
                }
            }
            for(int i = 0; i < lanes[0].count; i++)
            {
                if(lanes[0].getDistance(i) <= 190 && lanes[0].getDistance(i) > 20)
                {
                    int offset = 78+lanes[0].getRow(i) - 10;
                    if(offset < 78) offset = 78;
                    
                    
                    // Type 4 draws lane 0 as single frames, 6 - d / 34, from 1 at d 170 to 190 up
                    // to 6 at d 21 to 33.
                    t = (6 - lanes[0].getDistance(i)/34);
                    drawClipped(g,lanes[0].atlas, lanes[0].frames[t], (50-lanes[0].getRow(i))*tilt/50 + 64 + lanes[0].getRow(i)*r.getX()/50 - lanes[0].frames[t][2] +10 + 23*lanes[0].getRow(i)/10, offset - lanes[0].frames[t][3] );
                }
            }
            
            // Within 500 units past a gate, three copies of arrowsImage and one of stripesImage
            // are drawn, all positioned from stripesImage's size, and the stripes shift by
            // blinkOffset. Every 150 ms blinkOffset grows by half the stripes width and resets
            // once above the full width, so a 20-wide image cycles 0, 10, 20, 0. timeElapsed also
            // resets startTime, so this shares the countdown's timer field.
            for(int i = 0; i < gates.length; i++)
            {
                if(r.trackPos - gates[i] > 0 && r.trackPos - gates[i] < 500)
                {
                    g.drawImage(arrowsImage, ((128 - stripesImage.getWidth())/2) + 2*stripesImage.getWidth() - 20, (128 - stripesImage.getHeight())/2, 0 );
                    g.drawImage(arrowsImage, ((128 - stripesImage.getWidth())/2) + 2*stripesImage.getWidth() - stripesImage.getWidth()/2 - 20, (128 - stripesImage.getHeight())/2, 0 );
                    g.drawImage(arrowsImage, ((128 - stripesImage.getWidth())/2) + 2*stripesImage.getWidth() - stripesImage.getWidth() - 19, (128 - stripesImage.getHeight())/2, 0 );
                    
                    g.drawImage(stripesImage, ((128 - stripesImage.getWidth())/2) + 2*stripesImage.getWidth() - blinkOffset - 20, (128 - stripesImage.getHeight())/2, 0 );
                    if(timeElapsed(150L))
                    {
                        blinkOffset += stripesImage.getWidth()/2;
                        if(blinkOffset > stripesImage.getWidth()) blinkOffset = 0;
                    }
                }

            }
            
            return;            
        }
        
        
    }

    /**
     * Draws hazard and opponent items from largest depth first. sortSlots orders them by the depth
     * each slot stored in the previous frame, and each draw then stores the item's current track
     * position as that slot's depth for the next sort. slots[i].index names the slot to draw at
     * step i. Kind 1 slots are hazards and kind 2 are opponents. A hazard whose item kind is 0 or
     * below is drawn with the first flag true.
     */
    private void drawSlots(Graphics g, Racer r)
    {
        sortSlots();
        
        
        for(int i = 0; i < slots.length; i++)
        {
            int temp = slots[i].index;
            if(slots[temp].kind - 1 == 0)
            {                
                if(vehicles[slots[temp].group].getKind(slots[temp].item) > 0)
                {
                    // With lastVehicleLane 1 the last hazard group is drawn with its final flag
                    // true; on types 1 and 2 every group passes false.
                    if(this.lastVehicleLane == 1 && slots[temp].group == vehicles.length - 1)
                        vehicles[slots[temp].group].draw(g, r, tilt, slots[temp], false, true);
                    else
                        vehicles[slots[temp].group].draw(g, r, tilt, slots[temp], false, false);
                }
                else                
                    if(this.lastVehicleLane == 1 && slots[temp].group == vehicles.length - 1)
                        vehicles[slots[temp].group].draw(g, r, tilt, slots[temp], true, true);
                    else
                        vehicles[slots[temp].group].draw(g, r, tilt, slots[temp], true, false);
                
                slots[temp].depth = vehicles[slots[temp].group].getTrackPos(slots[temp].item,vehicles[slots[temp].group].getPosition(slots[temp].item));
            }
            else if(slots[temp].kind - 2 == 0)
            {
                opponents[slots[temp].group].draw(g, r, tilt, slots[temp], arrowImage);
                slots[temp].depth = opponents[slots[temp].group].getTrackPos(slots[temp].item,opponents[slots[temp].group].getPosition(slots[temp].item));
            }
        }
    }

    /**
     * Road type 2 only: for each pair of rows i and k = i + rowStep, below 50 - 7 * rowStep,
     * interpolates the x just past the right road edge across the rowStep scan lines between them.
     * It then draws two vertical lines at x - 4 and x - 2. Each line runs from y 78 + i + t up to
     * 78 - i - t - 10, so it lengthens toward lower rows: at i + t = 10 it spans y 58 to 88.
     */
    private void drawBarrier(Graphics g, Racer r)
    {
        if(this.roadType == 2)
        {

            for(int i = 0; i  < 50 - Config.rowStep - 6*Config.rowStep; i+= Config.rowStep)
            {            
                g.setColor(29,54,39);
                int k = i + Config.rowStep;

                int x1 = (50-i)*(50-i)*tilt/2500 + 64 + i*r.getX()/25 + offsets[i/Config.rowStep] + rightSidewalk[i/Config.rowStep][2]/2 - 5;
                int x2 = (50-k)*(50-k)*tilt/2500 + 64 + k*r.getX()/25 + offsets[k/Config.rowStep] + rightSidewalk[k/Config.rowStep][2]/2;

                int y1 = 78+i;
                int y2 = 78+k;

                for(int t = 0; t < Config.rowStep; t++)
                {
                    int offset = ((78+i+t) - y1)*(x2 - x1)/(y2 - y1) + x1;
                    g.drawLine(offset - 4, 78+i+t , offset - 4, 78 - i-t - 10);
                    g.drawLine(offset - 2, 78+i+t , offset - 2, 78 - i-t - 10);
                }
            }
        }
        
        
        // The body runs only in the pass where i equals 50 - 7 * rowStep. The loop reaches that
        // value only when rowStep divides 50 and is at most 7: with rowStep 2 it is i = 36, and
        // with rowStep 5 it is i = 15.
        for(int i = 0; i < 50 - Config.rowStep ; i+= Config.rowStep)
        {
            if(i == 50 - 7*Config.rowStep)
            {
                int k = i + Config.rowStep;

                int x1 = (50-i)*(50-i)*tilt/2500 + 64 + i*r.getX()/25 + offsets[i/Config.rowStep] + rightSidewalk[i/Config.rowStep][2];
                int x2 = (50-k)*(50-k)*tilt/2500 + 64 + k*r.getX()/25 + offsets[k/Config.rowStep] + rightSidewalk[k/Config.rowStep][2];

                int y1 = 78+i;
                int y2 = (78+i - y1)*(x2 - x1)/( 78+ k - y1) + x1;
                g.setColor(189,131,56);
                App.instance.drawTriangle(g, -5 + 2500*tilt/2500 + 64 + 0*r.getX()/25 + offsets[0/Config.rowStep] + rightSidewalk[0/Config.rowStep][2]/2, 69, y2, 33, y2, 14);

            }
        }
    }
    /**
     * Same single-row selection as the second part of drawBarrier, with its own colour and
     * triangle points; drawLanes calls it on road type 2 between lanes 1 and 3.
     */
    private void drawFinishLine(Graphics g, Racer r)
    {

        for(int i = 0; i < 50 - Config.rowStep ; i+= Config.rowStep)
        {
            if(i == 50 - 7*Config.rowStep)
            {
                int k = i + Config.rowStep;

                int x1 = (50-i)*(50-i)*tilt/2500 + 64 + i*r.getX()/25 + offsets[i/Config.rowStep] + rightSidewalk[i/Config.rowStep][2];
                int x2 = (50-k)*(50-k)*tilt/2500 + 64 + k*r.getX()/25 + offsets[k/Config.rowStep] + rightSidewalk[k/Config.rowStep][2];

                int y1 = 78+i;
                int y2 = (78+i - y1)*(x2 - x1)/( 78+ k - y1) + x1;
                g.setColor(90,34,29);                
                App.instance.drawTriangle(g, -5 + 2500*tilt/2500 + 64 + 0*r.getX()/25 + offsets[0/Config.rowStep] + rightSidewalk[0/Config.rowStep][2]/2, 80, y2, 78 + i, y2, 78 + i + 39);

            }
        }
    }

    
    /**
     * Resets slots[k].index = k, copies each slot's depth into order, and exchange-sorts both
     * together so order runs from largest depth down. For depths 50, 300 and 120 the resulting
     * index sequence is 1, 2, 0. The first two loops assume slots holds exactly one entry per
     * hazard item and opponent item, as load sizes it.
     */
    private void sortSlots()
    {
        int temp, index;
        index = 0;
        for(int i = 0; i < vehicles.length; i++)
            for(int t = 0; t < vehicles[i].count; t++)   
            {
                slots[index].index = index;
                index++;                
            }                            
        for(int i = 0; i < opponents.length; i++)
            for(int t = 0; t < opponents[i].count; t++)   
            {
                slots[index].index = index;
                index++;                
            }               
        for(int i = 0; i < slots.length; i++)
            order[i] = slots[i].depth;

        for(int i = 0; i < slots.length - 1; i++)
        {
            for(int t = i; t < slots.length; t++)
            {
                if(order[i] < order[t])
                {
                    temp = order[i];
                    order[i] = order[t];
                    order[t] = temp;
                    temp = slots[i].index;
                    slots[i].index = slots[t].index;
                    slots[t].index = temp;
                }
            }
        }
    }
    
    /**
     * For each lane with 3, 4 or 6 items, records in depthOrder which item lies in each distance
     * band, with index 0 taking the band of largest distance. For 3 items the bands are 141 to
     * 200, 81 to 140 and 1 to 80. When two items share a band the later one wins, and a band with
     * no item keeps its previous entry. Lanes with other counts are left untouched.
     */
    private void assignSlots()
    {
        for(int i = 0; i < lanes.length; i++)
        {
            for(int t = 0; t < lanes[i].count; t++)
            {                
                if(lanes[i].count == 3)
                {
                    //close
                    if(lanes[i].getDistance(t) > 140 && lanes[i].getDistance(t) <= 200)
                        lanes[i].depthOrder[0] = t;
                    //medium
                    if(lanes[i].getDistance(t) > 80 && lanes[i].getDistance(t) <= 140)
                        lanes[i].depthOrder[1] = t;
                    //far
                    if(lanes[i].getDistance(t) > 0 && lanes[i].getDistance(t) <= 80)
                        lanes[i].depthOrder[2] = t;
                }
                if(lanes[i].count == 4)
                {
                    //close
                    if(lanes[i].getDistance(t) > 150 && lanes[i].getDistance(t) <= 200)
                        lanes[i].depthOrder[0] = t;
                    //medium close
                    if(lanes[i].getDistance(t) > 100 && lanes[i].getDistance(t) <= 150)
                        lanes[i].depthOrder[1] = t;
                    //medium far
                    if(lanes[i].getDistance(t) > 50 && lanes[i].getDistance(t) <= 100)
                        lanes[i].depthOrder[2] = t;
                    //far
                    if(lanes[i].getDistance(t) > 0 && lanes[i].getDistance(t) <= 50)
                        lanes[i].depthOrder[3] = t;                    
                }
                else if(lanes[i].count == 6)
                {
                    //close
                    if(lanes[i].getDistance(t) > 170 && lanes[i].getDistance(t) <= 200)
                        lanes[i].depthOrder[0] = t;
                    //mediumclose
                    if(lanes[i].getDistance(t) > 140 && lanes[i].getDistance(t) <= 170)
                        lanes[i].depthOrder[1] = t;
                    //medium
                    if(lanes[i].getDistance(t) > 110 && lanes[i].getDistance(t) <= 140)
                        lanes[i].depthOrder[2] = t;
                    //medium far
                    if(lanes[i].getDistance(t) > 80 && lanes[i].getDistance(t) <= 110)
                        lanes[i].depthOrder[3] = t;
                    //far
                    if(lanes[i].getDistance(t) > 40 && lanes[i].getDistance(t) <= 80)
                        lanes[i].depthOrder[4] = t;
                    //super far
                    if(lanes[i].getDistance(t) > 0 && lanes[i].getDistance(t) <= 40)
                        lanes[i].depthOrder[5] = t;                    
                    
                }
                
            }
        }        
    }
    /**
     * Returns true and restarts the interval from now only when strictly more than interval ms
     * have passed since startTime; otherwise returns false. Both the countdown and the stripe
     * blink call it, so either one firing moves the other's reference point.
     */
    private boolean timeElapsed(long interval)
    {
        if(System.currentTimeMillis() - this.startTime - interval > 0)
        {
            this.startTime = System.currentTimeMillis();
            return true;
        }
        return false;
    }
    
    
    /**
     * With leaveLeadingZero, draws value as two glyphs 4 pixels apart, each through its own
     * 7-by-10 clip, shifting the strip left by digit * 7. For 45, the tens clip at x shows the
     * strip shifted by 28, and the ones clip at x + 4 shows it shifted by 35. Values from 0 to 99
     * map onto glyphs 0 to 9. Otherwise one clip shows glyph value. The clip always returns to the
     * full 128-by-128 area.
     */
    private void drawDigits(Graphics g, long value, int x, int y, Image img, boolean leaveLeadingZero)
    {
        try
        {
            if (leaveLeadingZero)
            {
                // two digits: tens first, then ones
                for (int i = 0; i < 2; i++)
                {
                    g.setClip(x + i * 4, y, 7, 10);
                    
                    if (i == 0)
                        g.drawImage(img, (int)(x + i * 4 - (value / 10) * 7), y, 0);
                    else if (i == 1 )
                        g.drawImage(img, (int)(x + i * 4 - (value % 10) * 7), y, 0);
                }
            }
            else
            {
                g.setClip(x, y, 7, img.getHeight());
                g.drawImage(img, (int)(x - value * 7), y, 0);
            }
            
            g.setClip(0, 0, 128, 128);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads a little-endian table: a 16-bit entry count, then four 16-bit values per entry. Any
     * exception is swallowed and the table built so far is returned. A path getResourceAsStream
     * cannot resolve, or a count above 32767 that turns negative, yields an empty table; rows not
     * yet read stay zero.
     */
    public final short[][] loadTable(String path)
    {
        short[][] newTable;
        newTable = new short[0][0];
        InputStream is = MainClass.instance.getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        short len;
        byte lowByte, highByte;
        try
        {
            lowByte = dis.readByte();
            highByte = dis.readByte();
            //number of entries in the table
            len = (short)((lowByte & 0x00FF) | ((highByte << 8) & 0xFF00));
            newTable = new short[len][4];
            for (int i = 0; i < len; i++)
            {
                newTable[i] = new short[4];
                lowByte = dis.readByte();
                highByte = dis.readByte();
                // The same little-endian assembly serves every field: bytes 0x10 then 0x01 give
                // 0x0110, which is 272.
                newTable[i][0] = (short) ((((short) (highByte) << 8) & 0xFF00) | (((short) (lowByte)) & 0x00FF));
                lowByte = dis.readByte();
                highByte = dis.readByte();
                newTable[i][1] = (short) ((((short) (highByte) << 8) & 0xFF00) | (((short) (lowByte)) & 0x00FF));
                lowByte = dis.readByte();
                highByte = dis.readByte();
                newTable[i][2] = (short)((((short)(highByte) << 8) & 0xFF00) | (((short)(lowByte)) & 0x00FF));
                // Turns the third and fourth values into differences from the first and second, so
                // each row holds x, y, width and height as drawClipped expects: stored values 10
                // and 50 become origin 10 and width 40.
                newTable[i][2] -= newTable[i][0];
                lowByte = dis.readByte();
                highByte = dis.readByte();
                newTable[i][3] = (short)((((short)(highByte) << 8) & 0xFF00) | (((short)(lowByte)) & 0x00FF));
                newTable[i][3] -= newTable[i][1];
            }
            is.close();
        }
        catch (Exception ex)
        {
        }
        return newTable;
    }
    
    /**
     * Clips to a frame-sized box at x, y and draws the atlas shifted by the frame's origin, so
     * only that frame shows there. clipRect intersects with the current clip, so it depends on the
     * clip being the full area on entry, which this method restores on exit.
     */
    public final void drawClipped(Graphics g, Image img, short[] frame, int x, int y)
    {
        g.clipRect(x, y, frame[2], frame[3]);
        g.drawImage(img, x - frame[0], y - frame[1], 0);
        g.setClip(0, 0, 128, 128);
    }
    
    
}
