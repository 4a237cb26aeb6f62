/**
 * Places a race's roadside objects, traffic and opponents along the lap of one road type.
 */
public final class Scheduler
{
    /** Kind of each traffic group but the last: cars of speed kind 1..3, or -2, an obstacle. */
    private static final int[] KINDS = { 1, 2, -2, 3 };
    /**
     * Each traffic item stands at one place, the one RoadScene's hits test; Hazard.updateAll
     * re-places a passed item further ahead.
     */
    private static final int PLACES = 1;
    /** Starting {state, sideways position} of each opponent: three lanes. */
    private static final int[][] GRID = { { 1, -16 }, { 2, 0 }, { 3, 13 } };

    private int roadType;
    private int trackLength;
    private int segmentSize;
    private Slot[] slots;

    public Scheduler( int roadType, int trackLength, int segmentSize )
    {
        this.roadType = roadType;
        this.trackLength = trackLength;
        this.segmentSize = segmentSize;
    }

    /**
     * Spreads a lane's items 200 / count apart, so that each distance band holds one, every 200
     * units of the lap. A lane of one item is the start banner, at 0.
     */
    public final void placeLanes( Lane[] lanes )
    {
        for( int i = 0; i < lanes.length; i++ )
        {
            Lane lane = lanes[ i ];
            lane.positionCount = lane.count == 1 ? 1 : trackLength / 200;
            lane.cells = new int[ lane.count ][ lane.positionCount ];
            if( lane.count == 1 ) continue;
            for( int t = 0; t < lane.count; t++ )
                for( int p = 0; p < lane.positionCount; p++ )
                    lane.cells[ t ][ p ] = p * 200 + t * 200 / lane.count;
        }
    }

    /**
     * Traffic from 600 on, the groups spread along the lap. The last group is a slow
     * column of its items, 40 apart, that stops whatever runs into it.
     */
    public final void placeHazards( Hazard[] vehicles )
    {
        int spacing = ( trackLength - 600 ) / ( PLACES * vehicles.length );
        for( int g = 0; g < vehicles.length; g++ )
        {
            Hazard h = vehicles[ g ];
            boolean last = g == vehicles.length - 1;
            int kind = last ? 1 : KINDS[ g ];
            h.loopLength = trackLength;
            h.positionCount = PLACES;
            h.cells = new int[ h.count ][ PLACES ];
            for( int t = 0; t < h.count; t++ )
            {
                h.setKind( t, kind );
                // Speeds in hundredths of a unit per frame, as RoadScene keeps them for kinds 1..3.
                h.setSpeed( t, last ? 100 : kind > 0 ? 150 + 100 * kind : 0 );
                for( int p = 0; p < PLACES; p++ )
                    h.cells[ t ][ p ] = 600 + ( p * vehicles.length + g ) * spacing + 40 * t;
            }
        }
    }

    /**
     * Puts the racer on the grid, 1300 before the start line on road types 1 and 2 as its
     * startOffset says, and the opponents 20 apart ahead of it, each in its own lane, their
     * distance counted from the racer's place as its progress is. Later opponents are faster,
     * and all of them more so with the class and the difficulty.
     */
    public final void placeOpponents( Opponent[] opponents, Racer racer )
    {
        racer.trackPos = roadType < 3 ? -1300 : 0;
        for( int k = 0; k < opponents.length; k++ )
        {
            Opponent o = opponents[ k ];
            o.loopLength = trackLength;
            o.positionCount = 1;
            o.cells = new int[ o.count ][ 1 ];
            o.totalDistance = 20 * ( k + 1 );
            for( int t = 0; t < o.count; t++ )
            {
                o.cells[ t ][ 0 ] = racer.trackPos + 20 * ( k + 1 );
                o.setState( t, GRID[ k ][ 0 ] );
                o.positions[ t ] = GRID[ k ][ 1 ];
                o.setDistance( t, 400 + 50 * k + 100 * segmentSize + 25 * Config.difficulty );
                o.convertUnits( 1, t );
            }
        }
    }

    /** One slot per vehicle and opponent item; returns how many. */
    public final int fillSlots( Hazard[] vehicles, Opponent[] opponents, Slot[] slots )
    {
        this.slots = slots;
        return fill( opponents, 2, fill( vehicles, 1, 0 ) );
    }

    private int fill( Lane[] groups, int kind, int n )
    {
        for( int g = 0; g < groups.length; g++ )
            for( int t = 0; t < groups[ g ].count; t++ )
            {
                Slot s = slots[ n ];
                s.index = n++;
                s.kind = kind;
                s.group = g;
                s.item = t;
                s.depth = groups[ g ].getTrackPos( t, 0 );
            }
        return n;
    }

    public final int getDepth( int i )
    {
        return slots[ i ].depth;
    }
}
