/*
 * Builds career races straight from SaveProfile and Config with the frame loop taken over, then
 * checks the racer's driving numbers, its collisions, what RoadScene places along the lap, and the
 * ranking. race ends any race under way, sets a one-profile career with the given level, car and
 * upgrades, and requests a race, which App sets up in one frame. pauseMenu then holds the race,
 * its world field the RoadScene and its player field the racer. Most checks call the racer's and
 * the scene's methods by name through Phone.call, one frame or one step at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race: its road types, the racer's driving rules, the placement and the ranking. */
public class RaceTest
{
    /**
     * takeOverFrames stops App's loop, so a race moves only by the frames these tests run.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.takeOverFrames();
    }

    /** Builds the race of a career profile at level, as App does when MenuScreen asks for it. */
    static Object race( int level, int carId, int... upgrades ) throws Exception
    {
        // A race left over from an earlier test is ended first, so the frame below starts a new
        // one.
        if( Phone.get( Phone.app(), "pauseMenu" ) != null ) Phone.call( Phone.app(), "endRace" );
        Phone.set( "SaveProfile", "profileCount", 0 );
        Object p = ProfileTest.profile( "Т", level, carId, 0 );
        // Without upgrade values the profile keeps its own array. Three values set engine, tyres
        // and gearbox, in that order, as the driving test shows.
        if( upgrades.length > 0 ) Phone.set( p, "upgrades", upgrades );
        Phone.set( "SaveProfile", "current", p );
        Phone.set( "SaveProfile", "currentIndex", 0 );
        // One frame lets App act on raceRequested and set pauseMenu to the new race.
        Phone.set( "Config", "raceRequested", true );
        Phone.frames( 1 );
        return Phone.get( Phone.app(), "pauseMenu" );
    }

    static Object racer( Object race ) throws Exception
    {
        return Phone.get( race, "player" );
    }

    /** One driven frame of the racer alone. */
    static void drive( Object racer, boolean gas, boolean brake, int steer ) throws Exception
    {
        // control sets the keys, drive runs one frame and releaseKeys follows, so each call is a
        // single frame with those inputs.
        Phone.call( racer, "control", gas, brake, steer );
        Phone.call( racer, "drive" );
        Phone.call( racer, "releaseKeys" );
    }

    @Test
    public void everyRoadTypeIsRacedToTheEnd() throws Exception
    {
        // {level, car, road type}; FlowTest races road type 1, and the last class races with
        // every upgrade bought.
        int[][] levels = { { 1, 0, 2 }, { 2, 0, 3 }, { 12, 3, 4 } };
        for( int[] l : levels )
        {
            // Level 12 with car 3 gets every upgrade at option 2. The other races pass -1 for all
            // three.
            int u = l[ 0 ] == 12 ? 2 : -1;
            Object race = race( l[ 0 ], l[ 1 ], u, u, u );
            assertEquals( l[ 2 ], Phone.num( Phone.get( race, "world" ), "roadType" ) );
            Phone.countdown();
            Driver.race( 8000 );
            // A race ends on 38 or 28, as after a win or a loss in FlowTest. Either way the
            // racer's progress must cover trackLength.
            assertTrue( Phone.screen() == 38 || Phone.screen() == 28 );
            assertTrue( "the whole lap of road type " + l[ 2 ], Phone.num( racer( race ), "progress" ) >= Phone.num( "Config", "trackLength" ) );
        }
    }

    @Test
    public void theRacerAcceleratesToItsCarsTopSpeedBrakesAndSteersWithinTheRoad() throws Exception
    {
        // Car 0 at level 0: ten gas frames reach 200, which is 20 a frame, and 50 frames reach its
        // top speed of 600.
        Object r = racer( race( 0, 0 ) );
        for( int i = 0; i < 10; i++ )
            drive( r, true, false, 0 );
        assertEquals( 200, Phone.num( r, "speed" ) );
        for( int i = 0; i < 40; i++ )
            drive( r, true, false, 0 );
        assertEquals( "car 0 without an engine upgrade", 600, Phone.num( r, "speed" ) );
        // Braking takes 80 off (600 to 520), and coasting takes 5 (520 to 515).
        drive( r, false, true, 0 );
        assertEquals( 520, Phone.num( r, "speed" ) );
        drive( r, false, false, 0 );
        assertEquals( 515, Phone.num( r, "speed" ) );

        // Steering 1 adds 2 to x.
        int x = (Integer)Phone.call( r, "getX" );
        drive( r, true, false, 1 );
        assertEquals( "left moves the racer to the left, 2 a frame", x + 2, Phone.call( r, "getX" ) );
        for( int i = 0; i < 100; i++ )
            drive( r, true, false, -1 );
        // Holding -1 for 100 frames stops x at minus roadOffsets[9] × 25 / 45, the road's edge.
        int limit = ( (int[])Phone.get( "Config", "roadOffsets" ) )[ 9 ] * 25 / 45;
        assertEquals( -limit, Phone.call( r, "getX" ) );

        // Level 9 and car 2 with engine 2, tyres 1 and gearbox 0 give top speed 950, steering 40 ×
        // 7 = 280 and acceleration 25.
        Object tuned = racer( race( 9, 2, 2, 1, 0 ) );
        for( int i = 0; i < 100; i++ )
            drive( tuned, true, false, 0 );
        assertEquals( "car 2 with the engine at option 2", 950, Phone.num( tuned, "speed" ) );
        assertEquals( "tyres at option 1", 40 * ( 5 + 2 ), Phone.num( tuned, "steering" ) );
        assertEquals( "gearbox at option 0", 25, Phone.num( tuned, "acceleration" ) );
    }

    @Test
    public void curvesPushOutwardsAndHitsSlowStopOrThrowBack() throws Exception
    {
        Object r = racer( race( 0, 0 ) );
        // At speed 600, curve 30 gives x 120, and curve -60 then takes 240 off, to -120: four per
        // curve unit at this speed.
        Phone.set( r, "speed", 600 );
        Phone.call( r, "applyCurve", 30 );
        assertEquals( "a right curve pushes to the left", 120, Phone.num( r, "x" ) );
        Phone.call( r, "applyCurve", -60 );
        assertEquals( -120, Phone.num( r, "x" ) );

        // setSpeed(3) gives 300. setSpeed(5) leaves it at 300, because a hit only lowers the
        // speed.
        Phone.call( r, "setSpeed", 3 );
        assertEquals( 300, Phone.num( r, "speed" ) );
        Phone.call( r, "setSpeed", 5 );
        assertEquals( "a hit never speeds the racer up", 300, Phone.num( r, "speed" ) );

        // After collide(-13) the next frame moves trackPos back by 12. Thirteen more gas frames
        // bring the speed to 20.
        Phone.call( r, "collide", -13 );
        int pos = Phone.num( r, "trackPos" );
        drive( r, true, false, 0 );
        assertEquals( "thrown back, recovering", pos - 12, Phone.num( r, "trackPos" ) );
        for( int i = 0; i < 13; i++ )
            drive( r, true, false, 0 );
        assertEquals( 20, Phone.num( r, "speed" ) );
    }

    @Test
    public void runningIntoTrafficSlowsTheRacerAndAnObstacleThrowsItBack() throws Exception
    {
        Object race = race( 0, 0 );
        Object scene = Phone.get( race, "world" ), r = racer( race );
        Object[] vehicles = (Object[])Phone.get( scene, "vehicles" );
        Graphics g = new Graphics();
        // The racer has just passed the car, which moves on: it is hit where it is drawn next.
        Phone.set( r, "trackPos", 1000 );
        ( (int[][])Phone.get( vehicles[ 0 ], "cells" ) )[ 0 ][ 0 ] = 990;
        // The first render moves the car on. getTrackPos then gives where it is drawn, and the
        // racer is put 10 behind that point at speed 600.
        Phone.call( scene, "render", g.g, r );
        Object drawn = Phone.call( vehicles[ 0 ], "getTrackPos", 0, Phone.call( vehicles[ 0 ], "getPosition", 0 ) );
        Phone.set( r, "trackPos", (Integer)drawn - 10 );
        Phone.set( r, "speed", 600 );
        Phone.call( scene, "render", g.g, r );
        assertEquals( "one below the kind 1 car's 250", 100, Phone.num( r, "speed" ) );
        // That one hit leaves the crash count at 2.
        assertEquals( 2, Phone.num( r, "crashes" ) );

        ( (int[][])Phone.get( vehicles[ 0 ], "cells" ) )[ 0 ][ 0 ] = 5000;
        ( (int[][])Phone.get( vehicles[ 2 ], "cells" ) )[ 0 ][ 0 ] = (Integer)drawn;
        Phone.call( scene, "render", g.g, r );
        assertEquals( -1300, Phone.num( r, "speed" ) );
    }

    /** A Graphics to render into outside App's frames. */
    static final class Graphics
    {
        /**
         * An off-screen 128 by 128 image, the same size takeOverFrames draws into.
         */
        final javax.microedition.lcdui.Graphics g = Image.createImage( 128, 128 ).getGraphics();
    }

    @Test
    public void theSchedulerPlacesLanesTrafficAndOpponentsAlongTheLap() throws Exception
    {
        // Level 0 races road type 1, whose lap, trackLength, is 9000.
        Object race = race( 0, 0 );
        Object scene = Phone.get( race, "world" ), r = racer( race );
        int lap = Phone.num( "Config", "trackLength" );
        assertEquals( 9000, lap );

        Object[] lanes = (Object[])Phone.get( scene, "lanes" );
        // Lane 0 has three rows of trees with one tree every 200, so 9000 / 200 = 45 per row, and
        // each row starts 66 after the one before.
        int[][] trees = (int[][])Phone.get( lanes[ 0 ], "cells" );
        assertEquals( 3, trees.length );
        assertEquals( lap / 200, trees[ 0 ].length );
        assertEquals( 66, trees[ 1 ][ 0 ] - trees[ 0 ][ 0 ] );
        assertEquals( 200, trees[ 0 ][ 1 ] - trees[ 0 ][ 0 ] );
        assertEquals( "the start banner", 0, ( (int[][])Phone.get( lanes[ 3 ], "cells" ) )[ 0 ][ 0 ] );
        assertEquals( 12, ( (short[][])Phone.get( lanes[ 2 ], "frames" ) ).length );
        assertEquals( "type 7 fills RoadScene.offsets2", 6, ( (short[][])Phone.get( scene, "offsets2" ) ).length );

        Object[] vehicles = (Object[])Phone.get( scene, "vehicles" );
        // Five vehicle groups, of kinds 1, 2, -2, 3 and 1. Every one starts between 600 and the
        // end of the lap, group 2 stands still and group 4 moves at 1.
        int[] kinds = { 1, 2, -2, 3, 1 };
        for( int g = 0; g < vehicles.length; g++ )
        {
            assertEquals( kinds[ g ], Phone.call( vehicles[ g ], "getKind", 0 ) );
            assertEquals( 6, ( (short[][])Phone.get( vehicles[ g ], "frameSet" ) ).length );
            for( int c : ( (int[][])Phone.get( vehicles[ g ], "cells" ) )[ 0 ] )
                assertTrue( c >= 600 && c < lap );
        }
        assertEquals( "obstacles stand still", 0, Phone.call( vehicles[ 2 ], "getSpeed", 0 ) );
        assertEquals( "the last group crawls", 1, Phone.call( vehicles[ 4 ], "getSpeed", 0 ) );

        // The racer starts 1300 before the line. Opponent k starts 20·(k+1) ahead of it, at -1280,
        // -1260 and -1240, with that gap already in its totalDistance.
        assertEquals( "road type 1 starts 1300 before the line", -1300, Phone.num( r, "trackPos" ) );
        assertEquals( -1300, Phone.num( r, "startOffset" ) );
        Object[] opponents = (Object[])Phone.get( scene, "opponents" );
        int[] speeds = new int[ 3 ];
        for( int k = 0; k < 3; k++ )
        {
            assertEquals( -1300 + 20 * ( k + 1 ), Phone.call( opponents[ k ], "getTrackPos", 0, 0 ) );
            assertEquals( "as the racer's progress counts", 20 * ( k + 1 ), Phone.num( opponents[ k ], "totalDistance" ) );
            assertEquals( lap, Phone.num( opponents[ k ], "loopLength" ) );
            // distances[0] is read as each opponent's pace. It rises with k, and the first
            // opponent of a level 3 race with car 1 is faster still.
            speeds[ k ] = ( (int[])Phone.get( opponents[ k ], "distances" ) )[ 0 ];
        }
        assertTrue( speeds[ 0 ] < speeds[ 1 ] && speeds[ 1 ] < speeds[ 2 ] );

        Object[] stronger = (Object[])Phone.get( Phone.get( race( 3, 1 ), "world" ), "opponents" );
        assertTrue( "the next class is faster", ( (int[])Phone.get( stronger[ 0 ], "distances" ) )[ 0 ] > speeds[ 0 ] );
    }

    @Test
    public void roadSceneRanksTheRacerByDistanceDriven() throws Exception
    {
        Object race = race( 0, 0 );
        Object scene = Phone.get( race, "world" ), r = racer( race );
        Object[] opponents = (Object[])Phone.get( scene, "opponents" );
        // Opponents at 100, 200 and 300 give position 1 only above 300. A tie counts as behind, so
        // 300 ranks 2nd and 100 ranks 4th.
        for( int k = 0; k < 3; k++ )
            Phone.set( opponents[ k ], "totalDistance", 100 * ( k + 1 ) );
        Graphics g = new Graphics();
        int[][] cases = { { 301, 1 }, { 300, 2 }, { 201, 2 }, { 150, 3 }, { 100, 4 } };
        for( int[] c : cases )
        {
            Phone.set( r, "progress", c[ 0 ] );
            Phone.call( scene, "render", g.g, r );
            assertEquals( "progress " + c[ 0 ], c[ 1 ], Phone.num( "Config", "position" ) );
        }
    }
}
