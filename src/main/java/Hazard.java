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
	
	public final boolean isActive( int slot )
    {
      // Indexes at or past count read as inactive. Negative indexes are not guarded.
      if( slot < count )
	   return active[ slot ];
      else  return false;
    }

	public final int getDistance(int slot)
	{
		// Returns speeds[slot] / 100. A -1 also marks an index past count, and a speed of
		// -100..-199 returns the same value.
		if( slot < count )
          return speeds[ slot ] / 100;
		else return -1;
	}
	
	public final int getKind( int slot )
	{
		if( slot < count )
          return kinds[ slot ];
		else  return -1;
	}
	
	public final void setActive( int slot, boolean on )
	{
		active[ slot ] = on;
	}

	public final void setSpeed( int slot, int d )
	{
		speeds[ slot ] = d;
	}
	
	public final void setKind( int slot, int k )
	{
		kinds[ slot ] = k;
	}
	
	// Moves the slot along its lane and wraps it around the loop length.
	public final void advance( int slot )
	{
		// Wraps once and keeps the overshoot: loopLength 5000, cell 4990 and speed 3000 give 20. A
		// cell equal to loopLength stays as it is, and a move larger than loopLength leaves the
		// cell out of range.
		cells[ slot ][ getPosition( slot ) ] += speeds[ slot ] / 100;
		if( cells[ slot ][ getPosition( slot ) ] > loopLength ) cells[ slot ][ getPosition( slot ) ] = cells[ slot ][ getPosition( slot ) ] - loopLength;
		if( cells[ slot ][ getPosition( slot ) ] < 0 ) cells[ slot ][ getPosition( slot ) ] = loopLength + cells[ slot ][ getPosition( slot ) ];
	}
	
	public final void draw( Graphics g, Racer racer, int offset, Slot slot, boolean obstacle, boolean lastGroup )
	{
	// obstacle picks frames by level / 51 (indexes 3..0, so at least four frames are needed).
	// lastGroup divides racer.getX() by 30 instead of 50, which shifts the sprite further sideways.
	// Inactive slots are computed but not drawn.
	if( getLevel( slot.item) >= 190 || getLevel( slot.item) <= 20  ) return;
          int z = Config.trackLength / 10 - positions[ slot.item ];
         int row = getRow( slot.item );
         int z0 = Config.scale * 10 + row * 2 * Config.factor;
         int d2 = z0 * 100 * z / ( 2 * Config.trackLength / 10 ) / 1000;
         int r2 = z0 * 100 / 1000;
    	if( !obstacle && !lastGroup )
    	{
    		 int y = 78 + getRow( slot.item ) - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ] - 10;
    		 
    		 if( y < 78 - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ] )
        		 y = 78 - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ];    	
    	    	
       	if( isActive( slot.item ) )
     	RoadScene.instance.drawClipped( g, atlas, frames[ frames.length - 1 - getLevel( slot.item ) / ( 200 / ( frames.length - 1 ) ) ],  ( ( ( 50 - row ) * ( 50 - row ) * offset * 15 / 25000 + 64 ) + ( row * racer.getX() / 50 ) ) - r2 / 2 + d2 - frames[ 5 - getLevel( slot.item ) / 40 ][ 2 ] / 2, y );
     	}
     	else if( !lastGroup )
    	{
    		 int y = 78 + getRow( slot.item ) - frames[ 3 - getLevel( slot.item ) / 51 ][ 3 ] - 10;
    		 if( y < 78 - frames[ 3 - getLevel( slot.item ) / 51 ][ 3 ] )
        		 y = 78 - frames[ 3 - getLevel( slot.item ) / 51 ][ 3 ];    	    	
    		 
       	if( isActive( slot.item ) )
     	RoadScene.instance.drawClipped( g, atlas, frames[ frames.length - 1 - getLevel( slot.item ) / 51 ], ( ( ( ( 50 - row ) * ( 50 - row ) * offset * 15 / 25000 + 64 ) + ( row * racer.getX() / 50 ) ) - r2 / 2 + d2 - frames[ 3 - getLevel( slot.item ) / 51 ][ 2 ] / 2 ), y );
     	}
      else
        if( lastGroup )
        {
    	    int y = 78 + getRow( slot.item ) - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ] - 10;
    	    if( y < 78 - frames[ 5 - getLevel( slot.item ) / 40][ 3 ] )
        	    y = 78 - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ];
            if( isActive( slot.item ) )
            RoadScene.instance.drawClipped( g, atlas, frames[ frames.length - 1 - getLevel( slot.item ) / ( 200 / ( frames.length - 1 ) ) ],  ( ( ( 50 - row ) * ( 50 - row ) * offset * 15 / 25000 + 64 ) + ( row * racer.getX() / 30 ) ) - r2 / 2 + d2 - frames[ 5 - getLevel( slot.item ) / 40 ][ 2 ] / 2, y );
        }
	}
	
    public final void updateAll( Racer racer, int step, boolean reschedule )
    {	
		for( int i = 0; i < count; i++ )	
	{
		// Every slot is cleared first, so active holds only for a call in which the slot lies
		// within step ahead of racer.trackPos, or of wrappedPos near the loop end.
		setActive( i, false );
        if( racer.trackPos + 200 - loopLength > 0 && getTrackPos( i, getPosition( i ) ) - racer.trackPos + 50 < 0 )
        {
           int wrappedPos = racer.trackPos - loopLength;
           if( getTrackPos( i, getPosition( i ) ) - wrappedPos <= 0 )
           {
   		      if( getPosition( i ) - positionCount + 1 < 0 )
  	              setPosition( i, getPosition( i ) + 1 );
   		      else
   		          setPosition( i, 0 );
           }
           else
           {
        		if( getTrackPos( i, getPosition( i ) ) - wrappedPos - step <= 0 )
        		{
        			setActive( i, true );
        	          setRemaining( i,getTrackPos( i, getPosition( i ) ) - wrappedPos );
        		      // Same pace as Opponent.advance, since + binds before <<.
        		      setRow( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
        		      if( getRow( i ) >= 50 ) setRow( i, 49 );
        		}
                    
        	}
         
        }
        else
         if( getTrackPos( i, getPosition( i ) ) - racer.trackPos + 100 > 0 && getTrackPos( i, getPosition( i ) ) - racer.trackPos - 300 < 0 )
         {
        	   if( getTrackPos( i, getPosition( i ) ) - racer.trackPos <= 0 )
        	   {
        		   // Passed slot: optionally re-place it further down the road before moving on.
        		   if( getPosition( i ) - positionCount + 1 < 0 )
			   {
                   // schedule gets the column being left, before the index moves on. The added gap
                   // is 500..1499 here, and 300..1099 when wrapping from the last column.
                   if( reschedule )
                   {
                      schedule( i, getPosition( i ), getTrackPos( i, getPosition( i ) ) + ( 500 + Math.abs( random.nextInt() % 1000 ) ) );
                   }
                   setPosition( i, getPosition( i ) + 1 );
			   }
        		   else
        		   {
                      if( reschedule )
                         schedule( i, getPosition( i ), getTrackPos( i, getPosition( i ) ) + ( 300 + Math.abs( random.nextInt() % 800 ) ) );
                      setPosition( i, 0 );                   
        		   }
        	   } 
        	   else
            	if( getTrackPos( i, getPosition( i ) ) - racer.trackPos - step <= 0 )
                {           	
        	         setActive( i, true );
        	         setRemaining( i, getTrackPos( i, getPosition( i ) ) - racer.trackPos );
          		      setRow( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
          		      if( getRow( i ) >= 50 ) setRow( i, 49 );
          		    }                    
         }
         else 
           if( getTrackPos( i, getPosition( i ) ) - racer.trackPos - 200 >= 0  )
           {
        	   // Reached only for slots 300 or more ahead. Slots 100 or more behind, outside the
        	   // loop-end case, keep their column.
        	   setActive( i, false );
        	   if( getPosition( i ) - positionCount + 1 >= 0 ) setPosition( i, 0 );
           }	
		}
    }
}
