/**
 * A player who holds the throttle and steers into whichever of three lanes is clear ahead.
 */
final class Driver
{
    /**
     * Sideways targets in getX units; clearLane tests half of each against an item's getX, so 26
     * checks items near 13.
     */
    private static final int[] LANES = { -26, 0, 26 };

    /** Drives until App is back in the menu, at most frames frames. */
    static void race( int frames ) throws Exception
    {
        // The throttle stays held all race and is let go after the loop.
        Phone.press( Phone.UP );
        int steering = 0;
        // pauseMenu turns null once App.endRace runs, after a finish or quit.
        for( int n = 0; n < frames && Phone.get( Phone.app(), "pauseMenu" ) != null; n++ )
        {
            Object racer = Phone.get( Phone.get( Phone.app(), "pauseMenu" ), "player" );
            int x = (Integer)Phone.call( racer, "getX" );
            int lane = clearLane( racer, x );
            // A dead band of 3 stops the steering from flickering; x grows to the left, so from x
            // = 10, lane 0 < 7 means RIGHT.
            int want = lane < x - 3 ? Phone.RIGHT : lane > x + 3 ? Phone.LEFT : 0;
            // Keys change only when the wanted direction does, so each press is paired with one
            // release.
            if( want != steering )
            {
                if( steering != 0 ) Phone.release( steering );
                if( want != 0 ) Phone.press( want );
                steering = want;
            }
            Phone.frames( 1 );
        }
        Phone.release( Phone.UP );
        if( steering != 0 ) Phone.release( steering );
    }

    /** The lane nearest x with nothing in it from 0 to 80 ahead. */
    private static int clearLane( Object racer, int x ) throws Exception
    {
        Object scene = Phone.get( "RoadScene", "instance" );
        int pos = Phone.num( racer, "trackPos" );
        int best = x, bestCost = Integer.MAX_VALUE;
        for( int lane : LANES )
        {
            // Cost starts as the distance from x, so the nearest clear lane wins; each blocking
            // item adds 1000.
            int cost = Math.abs( lane - x );
            for( String group : new String[] { "vehicles", "opponents" } )
                for( Object lanes : (Object[])Phone.get( scene, group ) )
                    for( int t = 0; t < Phone.num( lanes, "count" ); t++ )
                    {
                        // Items up to 5 behind the racer still count as blocking.
                        int ahead = (Integer)Phone.call( lanes, "getTrackPos", t, Phone.call( lanes, "getPosition", t ) ) - pos;
                        int side = (Integer)Phone.call( lanes, "getX", t );
                        if( ahead > -5 && ahead < 80 && Math.abs( lane / 2 - side ) < 12 ) cost += 1000;
                    }
            // Strict less keeps the earlier lane on a tie.
            if( cost < bestCost )
            {
                best = lane;
                bestCost = cost;
            }
        }
        return best;
    }
}
