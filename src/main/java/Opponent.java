import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Roster of AI racers. Same flat-array scheme as Hazard.
public final class Opponent extends Lane {
   /**
    * Values are scaled by 100: getDistance and checkCollisions use distances / 100, so
    * setDistance(i, 250) moves the slot 2 units per checkCollisions call.
    */
   private int[] distances;
   private int[] speeds;
   private boolean[] active;
   /**
    * Direction of the next one-unit step of positions. 1 decrements it, -1 increments it and 0
    * holds it.
    */
   private int[] pendingMove;
   /**
    * state is the lane value actually reached. lastState is the last target passed to transition,
    * so the two differ while a move is still under way.
    */
   private int[] state;
   private int[] lastState;
   public int loopLength;
   private int size;
   /**
    * Sum of the moves of every slot in whole units. It is shared by all slots and never wraps the
    * way the cells do.
    */
   public int totalDistance;

   /**
    * Arguments go to Lane in (c, l) order, and c sizes every per-slot array. All slots start
    * inactive, with state and lastState 1.
    */
   public Opponent( short l, int c )
   {
      super( c, l );
      size = c;
      distances = new int[ size ];
      speeds = new int[ size ];
      active = new boolean[ size ];
      pendingMove = new int[ size ];
      state = new int[ size ];
      lastState = new int[ size ];
      positions = new int[ size ];
      for( int i = 0; i < size; i++ )
      {
         distances[ i ] = 0;
         speeds[ i ] = 0;
         positions[ i ] = 0;
         pendingMove[ i ] = 0;
         active[ i ] = false;
         state[ i ] = 1;
         lastState[ i ] = 1;
      }
   }

   /**
    * Whole units, truncated toward zero: a stored 250 reads as 2.
    */
   public final int getDistance( int concurrentAfterimage )
   {
      return distances[ concurrentAfterimage ] / 100;
   }

   /**
    * Takes the raw value scaled by 100, not whole units.
    */
   public final void setDistance( int concurrentAfterimage, int speed )
   {
      distances[ concurrentAfterimage ] = speed;
   }

   public final void setActive( int concurrentAfterimage, boolean to )
   {
      active[ concurrentAfterimage ] = to;
   }

   public final void setState( int concurrentAfterimage, int s )
   {
      state[ concurrentAfterimage ] = s;
   }

   public final void setOffset( int concurrentAfterimage, int o )
   {
      setRow( concurrentAfterimage, o );
   }

   /**
    * Advances one slot by its distance, then picks a lane target from nearby hazards or from the
    * racer.
    */
   public final void checkCollisions( Racer wall, Hazard[] obstacle, int concurrentAfterimage )
   {
      cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] += distances[ concurrentAfterimage ] / 100;
      totalDistance += distances[ concurrentAfterimage ] / 100;
      // The overshoot is dropped: with loopLength 5000, 4990 + 30 becomes 0, not 20.
      if( cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] > loopLength ) cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] = 0;
      // Inside -10 < cell - wall.trackPos < 200 the slot reacts to hazards 1..99 units ahead of
      // it. Outside that window it returns when it is 200 or more ahead. When it trails
      // wall.trackPos by 10 or more and its positions entry is within 9 of wall.getX(), it
      // swaps state 1 to 2, 2 to 1, or 3 to 2.
      if( cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] - wall.trackPos < 200 && cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] - wall.trackPos > -10 )
      {
         // Every slot of every hazard is scanned, inactive ones too, so several hazards in range
         // can each call transition in one frame.
         for( int k = 0; k < obstacle.length; k++ )
            for( int i = 0; i < obstacle[ k ].count; i++ )
               if( obstacle[ k ].getTrackPos( i, obstacle[ k ].getPosition( i ) ) - cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] < 100 && obstacle[ k ].getTrackPos( i, obstacle[ k ].getPosition( i ) ) - cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] > 0 )
                  if( obstacle[ k ].getKind( i ) == 3 )
                  {
                     if( state[ concurrentAfterimage ] == 3 ) transition( concurrentAfterimage, 2 );
                  }
                  else if( obstacle[ k ].getKind( i ) == 2 )
                  {
                     if( Config.difficulty == 4 || Config.difficulty == 3 )
                     {                      
                        // A lastState of 3 means the move to 3 is unfinished, so it is continued
                        // rather than turned back to 1.
                        if( lastState[ concurrentAfterimage ] == 3 ) transition( concurrentAfterimage, 3 );
                        else
                        if( state[ concurrentAfterimage ] == 2 ) transition( concurrentAfterimage, 1 );
                     }
                     else if( Config.difficulty == 2 || Config.difficulty == 1 )
                     {
                        // Same rule for an unfinished move to -2 on difficulty 1 or 2.
                        if( lastState[ concurrentAfterimage ] == -2 ) transition( concurrentAfterimage, -2 );
                        else if( state[ concurrentAfterimage ] == 2 ) transition( concurrentAfterimage, 1 );
                     }
                  }
                  else if( obstacle[ k ].getKind( i ) == 1 )
                  {
                     // Kind 1 moves 1 to 2, then 2 on to 3 (difficulty 3-4) or to -2 (difficulty
                     // 1-2). Other difficulty values do nothing here.
                     if( Config.difficulty == 4 || Config.difficulty == 3 )
                     {                      
                        if( state[ concurrentAfterimage ] == 1 ) transition( concurrentAfterimage, 2 );
                        else
                        if( state[ concurrentAfterimage ] == 2 && lastState[ concurrentAfterimage ] == 1 ) transition( concurrentAfterimage, 3 );
                     }
                     else if( Config.difficulty == 2 || Config.difficulty == 1 )
                     {
                        if( state[ concurrentAfterimage ] == 1 ) transition( concurrentAfterimage, 2 );
                        else
                        if( state[ concurrentAfterimage ] == 2 && lastState[ concurrentAfterimage ] == 1 ) transition( concurrentAfterimage, -2 );
                     }
                  }
                  else if( obstacle[ k ].getKind( i ) == -2 )
                  {
                     if( state[ concurrentAfterimage ] == -2 ) transition( concurrentAfterimage, 2 );
                  }
         }
         else
          if( wall.trackPos - cells[ concurrentAfterimage ][ getPosition( concurrentAfterimage ) ] < 10 || Math.abs( wall.getX() - positions[ concurrentAfterimage ] ) >= 10 ) return;
          else
             if( state[ concurrentAfterimage ] == 1 ) transition( concurrentAfterimage, 2 );
          else
             if( state[ concurrentAfterimage ] == 2 ) transition( concurrentAfterimage, 1 );
          else
             if( state[ concurrentAfterimage ] == 3 ) transition( concurrentAfterimage, 2 );
   }

           
   /**
    * Each call steps positions by at most one unit. state changes only when the settle value is
    * hit exactly.
    */
   private void transition( int concurrentAfterimage, int num )
   {
      lastState[ concurrentAfterimage ] = num;
      // Values between the move and settle tests (-15 here) leave pendingMove as it was, so the
      // previous direction carries the slot past them. Difficulty values outside 1-4 never set it.
      if( num == 1 && state[ concurrentAfterimage ] != 1 )
      {
         if( Config.difficulty == 4 || Config.difficulty == 3 )
         {                      
            if( positions[ concurrentAfterimage ] > -15 ) pendingMove[ concurrentAfterimage ] = 1;
            else
            if( positions[ concurrentAfterimage ] < -15 ) { state[ concurrentAfterimage ] = 1; pendingMove[ concurrentAfterimage ] = 0; }
        }
        else 
        if( Config.difficulty == 2 || Config.difficulty == 1 )
        {
            if( positions[ concurrentAfterimage ] > -18 ) pendingMove[ concurrentAfterimage ] = 1;
            else
            if( positions[ concurrentAfterimage ] < -18 ) { state[ concurrentAfterimage ] = 1; pendingMove[ concurrentAfterimage ] = 0; }
        }
        
      }
      else
      if( num == 2 )
      { 
         if( Config.difficulty == 4 || Config.difficulty == 3 )
         {                      
           // Values 1..4 and -3..-1 fall through: from 13 the slot keeps stepping down and settles
           // at 0, and from -16 it keeps stepping up.
           if( positions[ concurrentAfterimage ] > 4 ) pendingMove[ concurrentAfterimage ] = 1;
           else
           if( positions[ concurrentAfterimage ] <= -4 ) pendingMove[ concurrentAfterimage ] = -1;
           else
           if( positions[ concurrentAfterimage ] == 0 ) { pendingMove[ concurrentAfterimage ] = 0; state[ concurrentAfterimage ] = 2; }
        }
        else 
        if( Config.difficulty == 2 || Config.difficulty == 1 )
        {
            // Settles at -5. From above it carries through 0..-4, and from -18 or below through
            // -17..-6.
            if( positions[ concurrentAfterimage ] > 0 ) pendingMove[ concurrentAfterimage ] = 1;
            else
            if( positions[ concurrentAfterimage ] <= -18 ) pendingMove[ concurrentAfterimage ] = -1;
            else
            if( positions[ concurrentAfterimage ] == -5 ) { pendingMove[ concurrentAfterimage ] = 0; state[ concurrentAfterimage ] = 2; }
         }
      }
      else
      if( num == 3 )
      {
         // Above 13 only a carried pendingMove moves the slot.
         if( positions[ concurrentAfterimage ] < 13 ) pendingMove[ concurrentAfterimage ] = -1;
         else
         if( positions[ concurrentAfterimage ] == 13 ) { pendingMove[ concurrentAfterimage ] = 0; state[ concurrentAfterimage ] = 3; }
      }
      else
      if( num == -2 )
      {
         // 6..17 carry the previous direction until 5 is hit.
         if( positions[ concurrentAfterimage ] >= 18 ) pendingMove[ concurrentAfterimage ] = 1;
         else
         if( positions[ concurrentAfterimage ] < 5 ) pendingMove[ concurrentAfterimage ] = -1;
         else
         if( positions[ concurrentAfterimage ] == 5 ) { pendingMove[ concurrentAfterimage ] = 0; state[ concurrentAfterimage ] = -2; }
      }
      else
      if( num == -1 )
      {
         // Exactly 18 carries; anything above 18 settles at once.
         if( positions[ concurrentAfterimage ] < 18 ) pendingMove[ concurrentAfterimage ] = -1;
         else if( positions[ concurrentAfterimage ] > 18 ) { state[ concurrentAfterimage ] = -1; pendingMove[ concurrentAfterimage ] = 0; }
      }
      // pendingMove 1 lowers positions and -1 raises it.
      if( pendingMove[ concurrentAfterimage ] == 1 ) positions[ concurrentAfterimage ]--;
      else
         if( pendingMove[ concurrentAfterimage ] == -1 ) positions[ concurrentAfterimage ]++;
   }

   public final void draw( Graphics f, Racer w, int offset, Slot sq, Image portrait )
   {
      // Nothing is drawn for levels outside 21..189, or when the shared totalDistance is outside
      // -10..199 of w.progress.
      if( getLevel( sq.item ) >= 190 || getLevel( sq.item ) <= 20 || totalDistance - w.progress <= -10 || totalDistance - w.progress >= 200 ) return;
      int z;
       z = Config.trackLength / 10 - positions[ sq.item ];
      int offsetdraw = getRow( sq.item );
      int z0 = Config.scale * 10 + offsetdraw * 2 * Config.factor;

      // With positions 0, d2 cancels r2 / 2. For z0 200 and trackLength 1000: z 100, d2 2000000 /
      // 200 / 1000 = 10, r2 / 2 = 10.
      int d2 = z0 * 100 * z / ( 2 * Config.trackLength / 10 ) / 1000;
      int r2 = z0 * 100 / 1000;

      // Offsets below 10 would lift the sprite above row 78 minus the frame's [3] value, so y is
      // clamped there.
      int y = 78 + getRow( sq.item ) - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ] - 10;

       if( y < 78 - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ] )
         y = 78 - frames[ 5 - getLevel( sq.item ) / 40 ][ 3 ];

      // The first term shrinks to 0 as offsetdraw nears 50. With offsetdraw 0 and offset 10 it is
      // 2500 * 10 * 15 / 25000 + 64 = 79. Half the frame's [2] value is then taken off x.
      RoadScene.instance.drawClipped( f, Racer.sprite, frames[ frames.length - 1 - getLevel( sq.item ) / ( 200 / ( frames.length - 1 ) ) ],  ( ( 50 - offsetdraw ) * ( 50 - offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getX() / 40 )  - r2 / 2 + d2 - frames[ 5 - getLevel( sq.item ) / 40 ][ 2 ] / 2, y );
      // Anchor 20 is TOP|LEFT. The portrait uses x before the half-frame shift, minus 9, and sits
      // 15 above the sprite.
      f.drawImage( portrait, ((( 50 - offsetdraw ) * ( 50- offsetdraw ) * offset * 15 / 25000 + 64 ) + ( offsetdraw * w.getX() / 40 )  - r2 / 2 + d2 ) - 9, y - 15, 20 );
   }

   public final void advance( Racer wall, int step )
   {
      int offMonitor = 50;
      for( int i = 0; i < count; i++ )
         if( wall.trackPos + 200 - loopLength > 0 && getTrackPos( i, getPosition( i ) ) - wall.trackPos + offMonitor < 0 )
         {
            // Near the loop end, slots 50 or more behind are measured on the next lap: loopLength
            // 5000 and position 4900 give fakeWall -100, so a cell at 40 is 140 ahead.
            int fakeWall = wall.trackPos - loopLength;
            setActive( i, true );
            if( getTrackPos( i, getPosition( i ) ) - fakeWall > 0 )
            {
               if( getTrackPos( i, getPosition( i ) ) - fakeWall - step <= 0 )
               {
                  setRemaining( i, getTrackPos( i, getPosition( i ) ) - fakeWall );
                  // The + binds before <<, so the divisor is (33 + level) * 4. Level 100 gives
                  // 8880 / 532 = 16.
                  setRow( i, ( 11880 - 30 * getLevel( i ) ) / ( 33 + getLevel( i ) << 2 ) );
                  if( getRow( i ) >= 50 ) setRow( i, 49 );
               }
            }
            else
            {
               // A slot already passed moves to the next column, wrapping to 0 after the last.
               if( getPosition( i ) - positionCount + 1 < 0 ) setPosition( i, getPosition( i ) + 1 );
               else
                  setPosition( i, 0 );
            }
         }
         else
            if( getTrackPos( i, getPosition( i ) ) - wall.trackPos + 100 > 0 && getTrackPos( i, getPosition( i ) ) - wall.trackPos - 300 < 0 )
            {
               setActive( i, true );
               if( getTrackPos( i, getPosition( i ) ) - wall.trackPos > 0 )
               {
                 if( getTrackPos( i, getPosition( i ) ) - wall.trackPos - step <= 0 )
                 {
                     setRemaining( i, getTrackPos( i, getPosition( i ) ) - wall.trackPos );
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
               if( getTrackPos( i, getPosition( i ) ) - wall.trackPos - 200 >= 0  )
               {
                  // Reached only for slots 300 or more ahead. Slots 100 or more behind, outside
                  // the loop-end case, keep their column and active flag.
                  setActive( i, false );
                  if( getPosition( i ) - positionCount + 1 >= 0 ) setPosition( i, 0 );
               }
   }
   
   /**
    * type 1 scales by rate / 20 and any other type by 20 / rate. distances[position] * rate must
    * stay below about 21 million or the int product overflows.
    */
   public final void convertUnits( int type, int position )
   {
      int result;      
      if( type == 1 ) result = roundUp( distances[ position ] * 100 * App.instance.rate / 20 );
      else result = roundUp( distances[ position ] * 100 * 20 / App.instance.rate );
      distances[ position ] = result;
   }
   
   private int roundUp(int x)
   {
      // Divides by 100. A remainder above 50 rounds up, so 1075 gives 11 and 1050 gives 10.
      // Negative inputs truncate toward zero.
      if( x % 100 > 50 ) return x / 100 + 1;      
      return x / 100;
   }
}
