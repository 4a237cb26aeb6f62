/**
 * The lap of each road type as a list of segments.
 */
public final class LevelData
{
    /**
     * {length, direction, curve} per segment, by road type 1..4. Road type 4's backdrop and
     * arrow signs expect its curves to start at 2000, 3600, 6200 and 7800.
     */
    private static final int[][][] LAPS = {
        { { 1500, '|', 0 }, { 500, '>', 1 }, { 1200, '|', 0 }, { 700, '<', 1 }, { 1600, '|', 0 }, { 500, '>', 2 }, { 1000, '|', 0 }, { 600, '<', 1 }, { 1400, '|', 0 } },
        { { 1200, '|', 0 }, { 400, '<', 1 }, { 1500, '|', 0 }, { 500, '<', 2 }, { 800, '|', 0 }, { 600, '>', 2 }, { 1400, '|', 0 }, { 400, '>', 1 }, { 1200, '|', 0 } },
        { { 2500, '|', 0 }, { 800, '>', 1 }, { 1500, '|', 0 }, { 600, '<', 2 }, { 2000, '|', 0 }, { 800, '<', 1 }, { 1800, '|', 0 } },
        { { 2000, '|', 0 }, { 600, '>', 1 }, { 1000, '|', 0 }, { 600, '<', 2 }, { 2000, '|', 0 }, { 600, '>', 2 }, { 1000, '|', 0 }, { 600, '<', 1 }, { 1600, '|', 0 } }
    };

    public Player[] segments;
    public int count;

    public final void build( int roadType )
    {
        int[][] lap = LAPS[ roadType - 1 ];
        count = lap.length;
        segments = new Player[ count ];
        for( int i = 0; i < count; i++ )
            segments[ i ] = new Player( lap[ i ][ 0 ], (char)lap[ i ][ 1 ], lap[ i ][ 2 ] );
    }
}
