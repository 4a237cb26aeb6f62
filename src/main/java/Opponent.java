/*
 * Runs a set of computer racers as parallel per-slot arrays on top of Lane's cell grid. advance is
 * called per frame: it marks slots near the racer active, and when a slot's current cell is within
 * step ahead it sets the slot's remaining distance and its row from level. drive moves a slot's
 * cell by distances / 100, adds that amount to the shared totalDistance and steers it with a small
 * state machine. The machine's targets come from nearby Hazard slots and difficulty, and
 * transition shifts positions by at most one per call. draw projects the slot with row, offset and
 * racer.getX(). convertUnits rescales distances by App.instance.rate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Roster of AI racers. Same flat-array scheme as Hazard.
public final class Opponent extends Lane {
   /**
    * Values are scaled by 100: getDistance and drive use distances / 100, so
    * setDistance(i, 250) moves the slot 2 units per drive call.
    */
   private int[] distances;
   private boolean[] active;
   /**
    * Holds -1, 0 or 1 and persists between transition calls: 1 lowers positions by one and -1
    * raises it by one. A call that matches no threshold reuses the previous direction.
    */
   private int[] pendingMove;
   /**
    * Steering state: 1, 2, 3, -2 or -1. It changes only when transition finds positions at the
    * exact settle value.
    */
   private int[] state;
   /**
    * The last target passed to transition, whether or not it was reached. drive uses it to decide
    * which way to continue.
    */
   private int[] lastState;
   public int loopLength;
   private int size;
   /**
    * A single sum for all slots. draw compares it with racer.progress, so every slot's visibility
    * depends on the same total.
    */
   public int totalDistance;

   /**
    * Arguments go to Lane in (laneCount, laneWidth) order, and laneCount sizes every per-slot
    * array. All slots start inactive, with state and lastState 1.
    */
   public Opponent( short laneWidth, int laneCount )
   {
      super( laneCount, laneWidth );
      size = laneCount;
      distances = new int[ size ];
      active = new boolean[ size ];
      pendingMove = new int[ size ];
      state = new int[ size ];
      lastState = new int[ size ];
      positions = new int[ size ];
      for( int i = 0; i < size; i++ )
      {
         distances[ i ] = 0;
         positions[ i ] = 0;
         pendingMove[ i ] = 0;
         active[ i ] = false;
         state[ i ] = 1;
         lastState[ i ] = 1;
      }
   }

   public final int getDistance( int slot )
   {
      // Integer division truncates toward zero, so -250 gives -2.
      return distances[ slot ] / 100;
   }

   public final void setDistance( int slot, int speed )
   {
      distances[ slot ] = speed;
   }

   public final void setActive( int slot, boolean to )
   {
      active[ slot ] = to;
   }

   public final void setState( int slot, int s )
   {
      state[ slot ] = s;
   }

   /**
    * Despite the name, this writes the Lane row, not the positions entry.
    */
   public final void setOffset( int slot, int o )
   {
      setRow( slot, o );
   }

   public final void drive( Racer racer, Hazard[] hazards, int slot )
   {
      cells[ slot ][ getPosition( slot ) ] += distances[ slot ] / 100;
      totalDistance += distances[ slot ] / 100;
      // Any overshoot is dropped: with loopLength 5000, a cell at 4999 moved by 3 becomes 0, not
      // 2.
      if( cells[ slot ][ getPosition( slot ) ] > loopLength ) cells[ slot ][ getPosition( slot ) ] = 0;
      // Inside -10 < cell - racer.trackPos < 200 the slot reacts to hazards 1..99 units ahead of
      // it. Outside that window it returns when it is 200 or more ahead. When it trails
      // racer.trackPos by 10 or more and its positions entry is within 9 of racer.getX(), it
      // swaps state 1 to 2, 2 to 1, or 3 to 2.
      if( cells[ slot ][ getPosition( slot ) ] - racer.trackPos < 200 && cells[ slot ][ getPosition( slot ) ] - racer.trackPos > -10 )
      {
         // Every slot of every hazard group is scanned. Several matching hazards can fire several
         // transitions in one call, each moving positions by up to one.
         for( int k = 0; k < hazards.length; k++ )
            for( int i = 0; i < hazards[ k ].count; i++ )
               if( hazards[ k ].getTrackPos( i, hazards[ k ].getPosition( i ) ) - cells[ slot ][ getPosition( slot ) ] < 100 && hazards[ k ].getTrackPos( i, hazards[ k ].getPosition( i ) ) - cells[ slot ][ getPosition( slot ) ] > 0 )
                  if( hazards[ k ].getKind( i ) == 3 )
                  {
                     if( state[ slot ] == 3 ) transition( slot, 2 );
                  }
                  else if( hazards[ k ].getKind( i ) == 2 )
                  {
                     // On difficulty 3 or 4, a slot whose last target was 3 keeps heading for 3.
                     // Otherwise a slot in state 2 heads back to 1.
                     if( Config.difficulty == 4 || Config.difficulty == 3 )
                     {                      
                        if( lastState[ slot ] == 3 ) transition( slot, 3 );
                        else
                        if( state[ slot ] == 2 ) transition( slot, 1 );
                     }
                     else if( Config.difficulty == 2 || Config.difficulty == 1 )
                     {
                        // On difficulty 1 or 2 the same role is played by -2. Difficulties outside
                        // 1..4 skip kind-2 and kind-1 hazards entirely.
                        if( lastState[ slot ] == -2 ) transition( slot, -2 );
                        else if( state[ slot ] == 2 ) transition( slot, 1 );
                     }
                  }
                  else if( hazards[ k ].getKind( i ) == 1 )
                  {
                     if( Config.difficulty == 4 || Config.difficulty == 3 )
                     {                      
                        // A slot in state 2 that last aimed for 1 escalates to 3 on difficulty 3
                        // or 4, and to -2 on difficulty 1 or 2.
                        if( state[ slot ] == 1 ) transition( slot, 2 );
                        else
                        if( state[ slot ] == 2 && lastState[ slot ] == 1 ) transition( slot, 3 );
                     }
                     else if( Config.difficulty == 2 || Config.difficulty == 1 )
                     {
                        if( state[ slot ] == 1 ) transition( slot, 2 );
                        else
                        if( state[ slot ] == 2 && lastState[ slot ] == 1 ) transition( slot, -2 );
                     }
                  }
                  else if( hazards[ k ].getKind( i ) == -2 )
                  {
                     if( state[ slot ] == -2 ) transition( slot, 2 );
                  }
         }
         else
          if( racer.trackPos - cells[ slot ][ getPosition( slot ) ] < 10 || Math.abs( racer.getX() - positions[ slot ] ) >= 10 ) return;
          else
             if( state[ slot ] == 1 ) transition( slot, 2 );
          else
             if( state[ slot ] == 2 ) transition( slot, 1 );
          else
             if( state[ slot ] == 3 ) transition( slot, 2 );
   }

           
   /**
    * Records the target, chooses a direction from positions and thresholds, then applies one step.
    * Reaching a state takes repeated calls. For example, target 2 on difficulty 3 from 6 steps 6,
    * 5, 4, 3, 2, 1, 0 using the stored direction, and the next call at 0 sets state 2.
    */
   private void transition( int slot, int target )
   {
      lastState[ slot ] = target;
      // When the slot is already in state 1, no branch below runs, but the stored pendingMove
      // still applies at the end.
      if( target == 1 && state[ slot ] != 1 )
      {
         if( Config.difficulty == 4 || Config.difficulty == 3 )
         {                      
            // The threshold is -15 here and -18 for difficulty 1 or 2. A positions value exactly
            // on the threshold keeps the previous direction.
            if( positions[ slot ] > -15 ) pendingMove[ slot ] = 1;
            else
            if( positions[ slot ] < -15 ) { state[ slot ] = 1; pendingMove[ slot ] = 0; }
        }
        else 
        if( Config.difficulty == 2 || Config.difficulty == 1 )
        {
            if( positions[ slot ] > -18 ) pendingMove[ slot ] = 1;
            else
            if( positions[ slot ] < -18 ) { state[ slot ] = 1; pendingMove[ slot ] = 0; }
        }
        
      }
      else
      if( target == 2 )
      { 
         if( Config.difficulty == 4 || Config.difficulty == 3 )
         {                      
           if( positions[ slot ] > 4 ) pendingMove[ slot ] = 1;
           else
           if( positions[ slot ] <= -4 ) pendingMove[ slot ] = -1;
           else
           if( positions[ slot ] == 0 ) { pendingMove[ slot ] = 0; state[ slot ] = 2; }
        }
        else 
        if( Config.difficulty == 2 || Config.difficulty == 1 )
        {
            // On difficulty 1 or 2, state 2 settles at -5 instead of 0.
            if( positions[ slot ] > 0 ) pendingMove[ slot ] = 1;
            else
            if( positions[ slot ] <= -18 ) pendingMove[ slot ] = -1;
            else
            if( positions[ slot ] == -5 ) { pendingMove[ slot ] = 0; state[ slot ] = 2; }
         }
      }
      else
      if( target == 3 )
      {
         // Above 13 no branch matches, so the previous direction is kept.
         if( positions[ slot ] < 13 ) pendingMove[ slot ] = -1;
         else
         if( positions[ slot ] == 13 ) { pendingMove[ slot ] = 0; state[ slot ] = 3; }
      }
      else
      if( target == -2 )
      {
         // Between 6 and 17 the previous direction carries the slot toward 5.
         if( positions[ slot ] >= 18 ) pendingMove[ slot ] = 1;
         else
         if( positions[ slot ] < 5 ) pendingMove[ slot ] = -1;
         else
         if( positions[ slot ] == 5 ) { pendingMove[ slot ] = 0; state[ slot ] = -2; }
      }
      else
      if( target == -1 )
      {
         // At exactly 18 the previous direction is kept, so state -1 is set only once positions
         // has passed 18.
         if( positions[ slot ] < 18 ) pendingMove[ slot ] = -1;
         else if( positions[ slot ] > 18 ) { state[ slot ] = -1; pendingMove[ slot ] = 0; }
      }
      if( pendingMove[ slot ] == 1 ) positions[ slot ]--;
      else
         if( pendingMove[ slot ] == -1 ) positions[ slot ]++;
   }

   public final void draw( Graphics g, Racer racer, int offset, Slot slot, Image portrait )
   {
      // Nothing is drawn for levels outside 21..189, or when the shared totalDistance is outside
      // -10..199 of racer.progress.
      if( getLevel( slot.item ) >= 190 || getLevel( slot.item ) <= 20 || totalDistance - racer.progress <= -10 || totalDistance - racer.progress >= 200 ) return;
      // With positions 0, z equals trackLength / 10, so d2 is about r2 / 2 and the -r2 / 2 + d2
      // term nearly cancels. Positive positions push the sprite left.
      int z = Config.trackLength / 10 - positions[ slot.item ];
      int row = getRow( slot.item );
      int z0 = Config.scale * 10 + row * 2 * Config.factor;

      int d2 = z0 * 100 * z / ( 2 * Config.trackLength / 10 ) / 1000;
      int r2 = z0 * 100 / 1000;

      // For visible levels 21..189, 5 - level / 40 ranges from 5 down to 1, so frames needs at
      // least six entries.
      int y = 78 + getRow( slot.item ) - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ] - 10;

       // The clamp keeps the sprite top at or below 78 minus its frame height.
       if( y < 78 - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ] )
         y = 78 - frames[ 5 - getLevel( slot.item ) / 40 ][ 3 ];

      // The first term shrinks to 0 as row nears 50. With row 0 and offset 10 it is
      // 2500 * 10 * 15 / 25000 + 64 = 79. Half the frame's [2] value is then taken off x.
      RoadScene.instance.drawClipped( g, Racer.sprite, frames[ frames.length - 1 - getLevel( slot.item ) / ( 200 / ( frames.length - 1 ) ) ],  ( ( 50 - row ) * ( 50 - row ) * offset * 15 / 25000 + 64 ) + ( row * racer.getX() / 40 )  - r2 / 2 + d2 - frames[ 5 - getLevel( slot.item ) / 40 ][ 2 ] / 2, y );
      // The portrait uses the same x before half the frame width is taken off, minus 9, and sits
      // 15 pixels above y.
      g.drawImage( portrait, ((( 50 - row ) * ( 50- row ) * offset * 15 / 25000 + 64 ) + ( row * racer.getX() / 40 )  - r2 / 2 + d2 ) - 9, y - 15, 20 );
   }

   public final void advance( Racer racer, int step )
   {
      for( int i = 0; i < count; i++ )
         if( racer.trackPos + 200 - loopLength > 0 && getTrackPos( i, getPosition( i ) ) - racer.trackPos + 50 < 0 )
         {
            // Near the loop end, slots 50 or more behind are measured on the next lap: loopLength
            // 5000 and position 4900 give wrappedPos -100, so a cell at 40 is 140 ahead.
            int wrappedPos = racer.trackPos - loopLength;
            // Near the loop end, each slot 50 or more behind is activated, whether or not its cell
            // is in range.
            setActive( i, true );
            if( getTrackPos( i, getPosition( i ) ) - wrappedPos > 0 )
            {
               if( getTrackPos( i, getPosition( i ) ) - wrappedPos - step <= 0 )
               {
                  setRemaining( i, getTrackPos( i, getPosition( i ) ) - wrappedPos );
                  // Shift binds looser than +, so the divisor is (33 + level) * 4. Level 100 gives
                  // 8880 / 532 = 16, and level 0 gives 90, which is clamped to 49.
                  setRow( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
                  if( getRow( i ) >= 50 ) setRow( i, 49 );
               }
            }
            else
            {
               // A passed cell moves the slot to its next column, wrapping to 0 after column
               // positionCount - 1.
               if( getPosition( i ) - positionCount + 1 < 0 ) setPosition( i, getPosition( i ) + 1 );
               else
                  setPosition( i, 0 );
            }
         }
         else
            if( getTrackPos( i, getPosition( i ) ) - racer.trackPos + 100 > 0 && getTrackPos( i, getPosition( i ) ) - racer.trackPos - 300 < 0 )
            {
               setActive( i, true );
               if( getTrackPos( i, getPosition( i ) ) - racer.trackPos > 0 )
               {
                 if( getTrackPos( i, getPosition( i ) ) - racer.trackPos - step <= 0 )
                 {
                     setRemaining( i, getTrackPos( i, getPosition( i ) ) - racer.trackPos );
                     setRow( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
                     if( getRow( i ) >= 50 ) setRow( i, 49 );
                  }
               }
               else
               {
                  if( getPosition( i ) - positionCount + 1 < 0 ) setPosition( i, getPosition( i ) + 1 );
                  else
                     setPosition( i, 0 );
               }
            }
            else
               if( getTrackPos( i, getPosition( i ) ) - racer.trackPos - 200 >= 0  )
               {
                  // Slots 200 or more ahead are hidden, and a slot on its last column is reset to
                  // column 0.
                  setActive( i, false );
                  if( getPosition( i ) - positionCount + 1 >= 0 ) setPosition( i, 0 );
               }
   }
   
   /**
    * type 1 scales by rate / 20 and any other type by 20 / rate. distances[slot] * rate must
    * stay below about 21 million or the int product overflows.
    */
   public final void convertUnits( int type, int slot )
   {
      int result;      
      // distances 250 with rate 20 and type 1 gives 25000, which rounds back to 250. With rate 40
      // it gives 500.
      if( type == 1 ) result = roundUp( distances[ slot ] * 100 * App.instance.rate / 20 );
      else result = roundUp( distances[ slot ] * 100 * 20 / App.instance.rate );
      distances[ slot ] = result;
   }
   
   private int roundUp(int x)
   {
      // Rounds up only above .50: 12351 gives 124 and 12350 gives 123. For negative x the
      // remainder is never above 50, so the value truncates toward zero.
      if( x % 100 > 50 ) return x / 100 + 1;      
      return x / 100;
   }
}
