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
      // Indexes at or past slotCount read as inactive. Negative indexes are not guarded.
      if( sq < slotCount )
	   return active[ sq ];
      else  return false;
    }

	public final int getDistance(int sq)
	{
		// Returns speeds[sq] / 100. A -1 also marks an index past slotCount, and a speed of
		// -100..-199 returns the same value.
		if( sq < slotCount )
          return speeds[ sq ] / 100;
		else return -1;
	}
	
	public final int getKind( int sq )
	{
		if( sq < slotCount )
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
		cells[ sq ][ getColumn( sq ) ] += speeds[ sq ] / 100;
		if( cells[ sq ][ getColumn( sq ) ] > loopLength ) cells[ sq ][ getColumn( sq ) ] = cells[ sq ][ getColumn( sq ) ] - loopLength;
		if( cells[ sq ][ getColumn( sq ) ] < 0 ) cells[ sq ][ getColumn( sq ) ] = loopLength + cells[ sq ][ getColumn( sq ) ];
	}
	
	public final void draw( Graphics f, Racer w, int offset, Slot sq, boolean instance, boolean attacked )
	{
	// instance picks frames by level / 51 (indexes 3..0, so at least four frames are needed).
	// attacked divides w.getSpeed() by 30 instead of 50, which shifts the sprite further sideways.
	// Inactive slots are computed but not drawn.
	if( getLevel( sq.index) >= 190 || getLevel( sq.index) <= 20  ) return;
          int z;
            z = Config.trackLength / 10 - positions[ sq.index ];
         int offsetdraw = getOffset( sq.index );
         int z0 = Config.scale * 10 + offsetdraw * 2 * Config.factor;
         int d2 = z0 * 100 * z / ( 2 * Config.trackLength / 10 ) / 1000;
         int r2 = z0 * 100 / 1000;
    	if( !instance && !attacked )
    	{
    		 int y = 78 + getOffset( sq.index ) - frameTable[ 5 - getLevel( sq.index ) / 40 ][ 3 ] - 10;
    		 
    		 if( y < 78 - frameTable[ 5 - getLevel( sq.index ) / 40 ][ 3 ] )
        		 y = 78 - frameTable[ 5 - getLevel( sq.index ) / 40 ][ 3 ];    	
    	    	
       	if( isActive( sq.index ) )
     	RoadScene.instance.drawClipped( f, sprite, frameTable[ frameTable.length - 1 - getLevel( sq.index ) / ( 200 / ( frameTable.length - 1 ) ) ],  ( ( ( 50 - offsetdraw ) * ( 50 - offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getSpeed() / 50 ) ) - r2 / 2 + d2 - frameTable[ 5 - getLevel( sq.index ) / 40 ][ 2 ] / 2, y );
     	}
     	else if( !attacked )
    	{
    		 int y = 78 + getOffset( sq.index ) - frameTable[ 3 - getLevel( sq.index ) / 51 ][ 3 ] - 10;
    		 if( y < 78 - frameTable[ 3 - getLevel( sq.index ) / 51 ][ 3 ] )
        		 y = 78 - frameTable[ 3 - getLevel( sq.index ) / 51 ][ 3 ];    	    	
    		 
       	if( isActive( sq.index ) )
     	RoadScene.instance.drawClipped( f, sprite, frameTable[ frameTable.length - 1 - getLevel( sq.index ) / 51 ], ( ( ( ( 50 - offsetdraw ) * ( 50 - offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getSpeed() / 50 ) ) - r2 / 2 + d2 - frameTable[ 3 - getLevel( sq.index ) / 51 ][ 2 ] / 2 ), y );
     	}
      else
        if( attacked )
        {
    	    int y = 78 + getOffset( sq.index ) - frameTable[ 5 - getLevel( sq.index ) / 40 ][ 3 ] - 10;
    	    if( y < 78 - frameTable[ 5 - getLevel( sq.index ) / 40][ 3 ] )
        	    y = 78 - frameTable[ 5 - getLevel( sq.index ) / 40 ][ 3 ];
            if( isActive( sq.index ) )
            RoadScene.instance.drawClipped( f, sprite, frameTable[ frameTable.length - 1 - getLevel( sq.index ) / ( 200 / ( frameTable.length - 1 ) ) ],  ( ( ( 50 - offsetdraw ) * ( 50 - offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getSpeed() / 30 ) ) - r2 / 2 + d2 - frameTable[ 5 - getLevel( sq.index ) / 40 ][ 2 ] / 2, y );
        }
	}
	
    public final void updateAll( Racer wall, int step, boolean complexMode )
    {	
		for( int i = 0; i < slotCount; i++ )	
	{
		// Every slot is cleared first, so active holds only for a call in which the slot lies
		// within step ahead of wall.position, or of fakeWall near the loop end.
		setActive( i, false );
        if( wall.position + 200 - loopLength > 0 && getCell( i, getColumn( i ) ) - wall.position + 50 < 0 )
        {
           int fakeWall = wall.position - loopLength;
           if( getCell( i, getColumn( i ) ) - fakeWall <= 0 )
           {
   		      if( getColumn( i ) - columnCount + 1 < 0 )
  	              setColumn( i, getColumn( i ) + 1 );
   		      else
   		          setColumn( i, 0 );
           }
           else
           {
        		if( getCell( i, getColumn( i ) ) - fakeWall - step <= 0 )
        		{
        			setActive( i, true );
        	          setRemaining( i,getCell( i, getColumn( i ) ) - fakeWall );
        		      // Same pace as Opponent.advance, since + binds before <<.
        		      setPace( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
        		      if( getOffset( i ) >= 50 ) setPace( i, 49 );
        		}
                    
        	}
         
        }
        else
         if( getCell( i, getColumn( i ) ) - wall.position + 100 > 0 && getCell( i, getColumn( i ) ) - wall.position - 300 < 0 )
         {
        	   if( getCell( i, getColumn( i ) ) - wall.position <= 0 )
        	   {
        		   // Passed slot: optionally re-place it further down the road before moving on.
        		   if( getColumn( i ) - columnCount + 1 < 0 )
			   {
                   // schedule gets the column being left, before the index moves on. The added gap
                   // is 500..1499 with a clock reseed here, and 300..1099 without one when
                   // wrapping from the last column.
                   if( complexMode )
                   {
                      random.setSeed( System.currentTimeMillis() );
                      schedule( i, getColumn( i ), getCell( i, getColumn( i ) ) + ( 500 + Math.abs( random.nextInt() % 1000 ) ) );
                   }
                   setColumn( i, getColumn( i ) + 1 );
			   }
        		   else
        		   {
                      if( complexMode )
                         schedule( i, getColumn( i ), getCell( i, getColumn( i ) ) + ( 300 + Math.abs( random.nextInt() % 800 ) ) );
                      setColumn( i, 0 );                   
        		   }
        	   } 
        	   else
            	if( getCell( i, getColumn( i ) ) - wall.position - step <= 0 )
                {           	
        	         setActive( i, true );
        	         setRemaining( i, getCell( i, getColumn( i ) ) - wall.position );
          		      setPace( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
          		      if( getOffset( i ) >= 50 ) setPace( i, 49 );
          		    }                    
         }
         else 
           if( getCell( i, getColumn( i ) ) - wall.position - 200 >= 0  )
           {
        	   // Reached only for slots 300 or more ahead. Slots 100 or more behind, outside the
        	   // loop-end case, keep their column.
        	   setActive( i, false );
        	   if( getColumn( i ) - columnCount + 1 >= 0 ) setColumn( i, 0 );
           }	
		}
    }
}
