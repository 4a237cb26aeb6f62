import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Roadside objects of one art type, kept as parallel arrays with one entry per item. Each item
 * stands at one of its positionCount places on the lap at a time, cells[item][position], and moves
 * on to the next once the racer passes it. The Scheduler fills the places.
 */
public class Lane
{
    private static final String OBJECTS = "/images/data/image/objects/";

    public int count;
    public int positionCount;
    /** Track position of each item at each of its places. */
    public int[][] cells;
    /** Sideways position of each item; allocated by the subclasses that move sideways. */
    public int[] positions;
    /** The item drawn in each distance band, nearest band first. */
    public int[] depthOrder;

    public Image atlas;
    /** Source rectangles {x, y, width, height} in atlas, far to near. */
    public short[][] frames;
    /** Cars only: {straight pair, pair seen from the left, pair seen from the right}. */
    public short[][] frameSet;
    /** Type 5 only: separate images, near to far. */
    public Image[] images;

    private int[] position;
    /** Distance ahead of the racer, 0..200. */
    private int[] distance;
    /** Screen row below the horizon, 0..49. */
    private int[] row;

    public Lane( int count, short type )
    {
        this.count = count;
        position = new int[ count ];
        distance = new int[ count ];
        row = new int[ count ];
        try
        {
            if( type == 5 )
            {
                images = new Image[ 4 ];
                for( int i = 0; i < images.length; i++ )
                    images[ i ] = Image.createImage( OBJECTS + type + "-" + i + ".png" );
                return;
            }
            short[][] table = RoadScene.instance.loadTable( OBJECTS + type + ".bin" );
            // Type 7 draws each object in two parts, 12 frames, followed by 6 rows whose x moves
            // the first part; cars (types above 8) have 6 frames followed by the 6 of frameSet.
            int n = type == 7 ? 12 : type > 8 ? 6 : table.length;
            frames = new short[ n ][];
            short[][] rest = new short[ table.length - n ][];
            System.arraycopy( table, 0, frames, 0, n );
            System.arraycopy( table, n, rest, 0, rest.length );
            if( type == 7 ) RoadScene.instance.offsets2 = rest;
            else frameSet = rest;
            // Opponents draw from the racer's car atlas, Racer.sprite.
            if( type != 31 ) atlas = Image.createImage( OBJECTS + type + ".png" );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public final int getTrackPos( int item, int pos )
    {
        return cells[ item ][ pos ];
    }

    /** Moves the item's place pos to trackPos. */
    public final void schedule( int item, int pos, int trackPos )
    {
        cells[ item ][ pos ] = trackPos;
    }

    public final int getPosition( int item )
    {
        return position[ item ];
    }

    public final void setPosition( int item, int pos )
    {
        position[ item ] = pos;
    }

    /** The distance ahead; Hazard and Opponent override this pair with their speed. */
    public int getDistance( int item )
    {
        return distance[ item ];
    }

    public void setDistance( int item, int d )
    {
        distance[ item ] = d;
    }

    /** The distance ahead, also where a subclass overrides getDistance. */
    public final int getLevel( int item )
    {
        return distance[ item ];
    }

    public final void setRemaining( int item, int d )
    {
        distance[ item ] = d;
    }

    public final int getRow( int item )
    {
        return row[ item ];
    }

    public final void setRow( int item, int r )
    {
        row[ item ] = r;
    }

    public final int getX( int item )
    {
        return positions[ item ];
    }

    public final int getSpeed( int item )
    {
        return getDistance( item );
    }
}
