import java.util.Random;

import javax.microedition.lcdui.Graphics;

// Roadside hazards kept as parallel arrays, one entry per slot.
public final class Hazard extends Lane {
	private boolean[] active;
	private int[] speeds;
	private int[] kinds;
	public int loopLength;
	private Random random;

	/**
	 * Arguments go to Lane in (laneCount, laneWidth) order, and laneCount sizes every per-slot
	 * array.
	 */
	public Hazard( int laneCount, short laneWidth )
	{
		super( laneCount, laneWidth );
		speeds = new int[ laneCount ];
		kinds = new int[ laneCount ];
		active = new boolean[ laneCount ];
		positions = new int[ laneCount];
		random = new Random();
		for( int i = 0; i < laneCount; i++ )
			positions[ i ] = 0;
	}
	
	public final boolean isActive( int sq )
    {
      // Indexes at or past count read as inactive. Negative indexes are not guarded.
      if( sq < count )
	   return active[ sq ];
      else  return false;
    }

	public final int getDistance(int sq)
	{
		// Returns speeds[sq] / 100. A -1 also marks an index past count, and a speed of
		// -100..-199 returns the same value.
		if( sq < count )
          return speeds[ sq ] / 100;
		else return -1;
	}
	
	public final int getKind( int sq )
	{
		if( sq < count )
          return kinds[ sq ];
		else  return -1;
	}
	
	public final void setActive( int sq, boolean on )
	{
		active[ sq ] = on;
	}

	public final void setSpeed( int sq, int d )
	{
		speeds[ sq ] = d;
	}
	
	public final void setKind( int sq, int k )
	{
		kinds[ sq ] = k;
	}
	
	// Moves the slot along its lane and wraps it around the loop length.
	public final void advance( int sq )
	{
		// Wraps once and keeps the overshoot: loopLength 5000, cell 4990 and speed 3000 give 20. A
		// cell equal to loopLength stays as it is, and a move larger than loopLength leaves the
		// cell out of range.
		cells[ sq ][ getPosition( sq ) ] += speeds[ sq ] / 100;
		if( cells[ sq ][ getPosition( sq ) ] > loopLength ) cells[ sq ][ getPosition( sq ) ] = cells[ sq ][ getPosition( sq ) ] - loopLength;
		if( cells[ sq ][ getPosition( sq ) ] < 0 ) cells[ sq ][ getPosition( sq ) ] = loopLength + cells[ sq ][ getPosition( sq ) ];
	}
	
	public final void draw( Graphics f, Racer w, int offset, Slot sq, boolean instance, boolean attacked )
	{
	// instance picks frames by level / 51 (indexes 3..0, so at least four frames are needed).
	// attacked divides w.getX() by 30 instead of 50, which shifts the sprite further sideways.
	// Inactive slots are computed but not drawn.
	if( getLevel( sq.item) >= 190 || getLevel( sq.item) <= 20  ) return;
          int z;
            z = Config.trackLength / 10 - positions[ sq.item ];
         int offsetdraw = getRow( sq.item );
         int z0 = Config.scale * 10 + offsetdraw * 2 * Config.factor;
         int d2 = z0 * 100 * z / ( 2 * Config.trackLength / 10 ) / 1000;
         int r2 = z0 * 100 / 1000;
    	if( !instance && !attacked )
    	{
    		 int y = 78 + getRow( sq.item ) - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ] - 10;
    		 
    		 if( y < 78 - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ] )
        		 y = 78 - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ];    	
    	    	
       	if( isActive( sq.item ) )
     	RoadScene.instance.drawClipped( f, atlas, frames[ frames.length - 1 - getLevel( sq.item ) / ( 200 / ( frames.length - 1 ) ) ],  ( ( ( 50 - offsetdraw ) * ( 50 - offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getX() / 50 ) ) - r2 / 2 + d2 - frames[ 5 - getLevel( sq.item ) / 40 ][ 2 ] / 2, y );
     	}
     	else if( !attacked )
    	{
    		 int y = 78 + getRow( sq.item ) - frames[ 3 - getLevel( sq.item ) / 51 ][ 3 ] - 10;
    		 if( y < 78 - frames[ 3 - getLevel( sq.item ) / 51 ][ 3 ] )
        		 y = 78 - frames[ 3 - getLevel( sq.item ) / 51 ][ 3 ];    	    	
    		 
       	if( isActive( sq.item ) )
     	RoadScene.instance.drawClipped( f, atlas, frames[ frames.length - 1 - getLevel( sq.item ) / 51 ], ( ( ( ( 50 - offsetdraw ) * ( 50 - offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getX() / 50 ) ) - r2 / 2 + d2 - frames[ 3 - getLevel( sq.item ) / 51 ][ 2 ] / 2 ), y );
     	}
      else
        if( attacked )
        {
    	    int y = 78 + getRow( sq.item ) - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ] - 10;
    	    if( y < 78 - frames[ 5 - getLevel( sq.item ) / 40][ 3 ] )
        	    y = 78 - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ];
            if( isActive( sq.item ) )
            RoadScene.instance.drawClipped( f, atlas, frames[ frames.length - 1 - getLevel( sq.item ) / ( 200 / ( frames.length - 1 ) ) ],  ( ( ( 50 - offsetdraw ) * ( 50 - offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getX() / 30 ) ) - r2 / 2 + d2 - frames[ 5 - getLevel( sq.item ) / 40 ][ 2 ] / 2, y );
        }
	}
	
    public final void updateAll( Racer wall, int step, boolean complexMode )
    {	
		for( int i = 0; i < count; i++ )	
	{
		// Every slot is cleared first, so active holds only for a call in which the slot lies
		// within step ahead of wall.trackPos, or of fakeWall near the loop end.
		setActive( i, false );
        if( wall.trackPos + 200 - loopLength > 0 && getTrackPos( i, getPosition( i ) ) - wall.trackPos + 50 < 0 )
        {
           int fakeWall = wall.trackPos - loopLength;
           if( getTrackPos( i, getPosition( i ) ) - fakeWall <= 0 )
           {
   		      if( getPosition( i ) - positionCount + 1 < 0 )
  	              setPosition( i, getPosition( i ) + 1 );
   		      else
   		          setPosition( i, 0 );
           }
           else
           {
        		if( getTrackPos( i, getPosition( i ) ) - fakeWall - step <= 0 )
        		{
        			setActive( i, true );
        	          setRemaining( i,getTrackPos( i, getPosition( i ) ) - fakeWall );
        		      // Same pace as Opponent.advance, since + binds before <<.
        		      setRow( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
        		      if( getRow( i ) >= 50 ) setRow( i, 49 );
        		}
                    
        	}
         
        }
        else
         if( getTrackPos( i, getPosition( i ) ) - wall.trackPos + 100 > 0 && getTrackPos( i, getPosition( i ) ) - wall.trackPos - 300 < 0 )
         {
        	   if( getTrackPos( i, getPosition( i ) ) - wall.trackPos <= 0 )
        	   {
        		   // Passed slot: optionally re-place it further down the road before moving on.
        		   if( getPosition( i ) - positionCount + 1 < 0 )
			   {
                   // schedule gets the column being left, before the index moves on. The added gap
                   // is 500..1499 here, and 300..1099 when wrapping from the last column.
                   if( complexMode )
                   {
                      schedule( i, getPosition( i ), getTrackPos( i, getPosition( i ) ) + ( 500 + Math.abs( random.nextInt() % 1000 ) ) );
                   }
                   setPosition( i, getPosition( i ) + 1 );
			   }
        		   else
        		   {
                      if( complexMode )
                         schedule( i, getPosition( i ), getTrackPos( i, getPosition( i ) ) + ( 300 + Math.abs( random.nextInt() % 800 ) ) );
                      setPosition( i, 0 );                   
        		   }
        	   } 
        	   else
            	if( getTrackPos( i, getPosition( i ) ) - wall.trackPos - step <= 0 )
                {           	
        	         setActive( i, true );
        	         setRemaining( i, getTrackPos( i, getPosition( i ) ) - wall.trackPos );
          		      setRow( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
          		      if( getRow( i ) >= 50 ) setRow( i, 49 );
          		    }                    
         }
         else 
           if( getTrackPos( i, getPosition( i ) ) - wall.trackPos - 200 >= 0  )
           {
        	   // Reached only for slots 300 or more ahead. Slots 100 or more behind, outside the
        	   // loop-end case, keep their column.
        	   setActive( i, false );
        	   if( getPosition( i ) - positionCount + 1 >= 0 ) setPosition( i, 0 );
           }	
		}
    }
}
