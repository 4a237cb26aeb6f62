/*
 * Loads backdrop pictures for one road kind and draws them as two layers whose bottoms sit on
 * screen row 78. The constructor picks the asset set by kind and adds 5 to Config.loadProgress
 * before and after loading. drawFar and drawNear are separate layers. For kind 4 both choose and
 * place five strips by Racer.sceneIndex, and drawFar also scrolls them with Racer.trackPos. Kinds
 * 1 to 3 draw a single image at a fixed x, with its top at 78 minus MainClass.d[kind - 1].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background {
   /**
    * Scroll offset for the kind-4 far layer. drawFar recomputes it on every call from trackPos, so
    * the starting value of 10 is never used for drawing.
    */
   private int offsetX;
   public Image[] images;
   /**
    * Picks both the images loaded and the branch taken in each draw method. Only 1 to 4 are
    * handled, and any other value leaves images null.
    */
   private int kind;

   public Background(int i)
   {
      Config.loadProgress += 5;
      kind = i;
      offsetX = 10;
      try
      {
         if( kind == 1 )
      {         
         images = new Image[ 1 ];
         images[ 0 ] = Image.createImage( "/images/data/image/road4/back.png" );
      }
         else         
            if( kind == 2 )
      {         
         images = new Image[ 1 ];
         images[ 0 ] = Image.createImage( "/images/data/image/road2/back.png" );
      }
            else         
                 if( kind == 3 )
      {         
         images = new Image[ 1 ];
         images[ 0 ] = Image.createImage( "/images/data/image/road3/back.png" );
      }
         else
      if( kind == 4 )         
         {
         // The draw code refers to these strips by index, so their order here fixes which picture
         // each index draws.
         images = new Image[ 5 ];
            images[ 0 ] = Image.createImage( "/images/data/image/road1/mgy.png" );
            images[ 1 ] = Image.createImage( "/images/data/image/road1/les.png" );
            images[ 2 ] = Image.createImage( "/images/data/image/road1/gorod.png" );
            images[ 3 ] = Image.createImage( "/images/data/image/road1/gorodles.png" );
            images[ 4 ] = Image.createImage( "/images/data/image/road1/lesgorod.png" );
         }
      }
      catch( Exception ioe )
      {
      }
      Config.loadProgress += 5;
   }

   public final void drawFar( Graphics f,  Racer w  )
   {
      // Kind 4 with a sceneIndex outside 0..3 draws nothing, and kinds 1 and 2 have no far layer
      // at all.
      if( kind == 4 )
      {
      if( w.sceneIndex == 1 )
      {
         // Strips move one pixel per three units of w.trackPos past the state's start, 1800 here.
         // Position 2100 gives offsetX 10 + 300 / 3 = 110.
         offsetX = 10 + ( w.trackPos - ( 1600 + 200  ) ) / 3;
         // The loop body runs once, with i = 0, which places the strip one width to the left of
         // images[3].
         for( int i = 0; i < 1 - 0; i++ )
            f.drawImage( images[2], -190 + offsetX + ( ( i - 1 ) * images[2].getWidth() ), 78 - images[2].getHeight(), 20 );
         f.drawImage( images[3], -190 + offsetX + ( 0 * images[3].getWidth() ), 78 - images[3].getHeight(), 20 );
         // i runs from 2 to 8, so seven strips follow the one drawn at i = 0.
         for( int i = 2; i < 8  + 1; i++ )
            f.drawImage( images[1], -190 + offsetX + ( ( i - 1 ) * images[1].getWidth() ), 78 - images[1].getHeight(), 20 );
         f.drawImage( images[0], offsetX - 25, 78 - images[0].getHeight() + 5, 20 );
      }
      else
         if( w.sceneIndex == 2 )
         {
            // Scene 2 starts at 3400, so trackPos 3700 gives offsetX 20 + 300 / 3 = 120.
            offsetX = 20 + ( w.trackPos - ( 1600 + 200 + 600 + 1000 ) ) / 3;
            for( int i = 0; i < 4; i++ )
               f.drawImage( images[1], offsetX + ( i * images[1].getWidth() ), 78 - images[1].getHeight(), 20 );
            for( int i = -3; i < 10; i++ )
               f.drawImage( images[2], -200 + offsetX + ( ( i - 1 ) * images[2].getWidth() ), 78 - images[2].getHeight() + 5, 20 );
         }
         else
         if( w.sceneIndex == 3 )
         {
               // Scene 3 starts at 6000. The sum grows by each scene's length, so changing one
               // scene length shifts every later start.
               offsetX = 20 +  ( w.trackPos - ( 1600 + 200 + 600 + 1000 + 600 + 2000 ) ) / 3;
               for( int i = -3; i < 10; i++ )
               f.drawImage( images[2], -10 + offsetX + ( ( i - 1 ) * images[2].getWidth() ), 78 - images[2].getHeight() + 5, 20 );
               for( int i = 0; i < 7; i++ )
               f.drawImage( images[1], -200 + offsetX + ( ( i - 4 ) * images[1].getWidth() ), 78 - images[1].getHeight(), 20 );
         }
         else
         if( w.sceneIndex == 0 )
         {
               // Scene 0 starts at 7600 and its base is -194, so at exactly 7600 the strips begin
               // 194 pixels to the left.
               offsetX = -194 + ( w.trackPos - ( 1600 + 200 + 600 + 1000 + 600 + 2000 + 600 + 1000 ) ) / 3;
               for( int i = -2; i < 2; i++ )
               f.drawImage( images[1], offsetX - images[1].getWidth() + ( i * images[1].getWidth() ), 78 - images[1].getHeight() , 20  );
               for( int i = -2; i < 13; i++ )
               f.drawImage( images[1], 144 + offsetX + ( i * images[1].getWidth() ), 78 - images[1].getHeight() , 20  );
               f.drawImage( images[0], offsetX - 25, 78 - images[0].getHeight() + 5, 20 );
         }
      }
      else if (kind == 3)
      {
      	 // Anchor 0 is treated as top-left in MIDP, the same as 20 (TOP | LEFT), so the image top
      	 // lands at 78 minus the stored height.
      	 f.drawImage( images[ 0 ], -49, 78 - MainClass.d[kind - 1], 0 );
      }
   }

   /**
    * Unlike drawFar, this layer does not scroll: every kind-4 scene uses fixed x values, starting
    * at 20 or at 0.
    */
   public final void drawNear( Graphics f,  Racer w  )
   {
      if( kind == 4 )
      {
      if( w.sceneIndex == 0 )
      {
         for( int i = 0; i < 2; i++ )
            f.drawImage( images[1], 0 + i * images[1].getWidth(), 78 - images[1].getHeight(), 20 );
         f.drawImage( images[0], -15, 78 - images[0].getHeight() + 5, 20 );
      }
         else
         if( w.sceneIndex == 1 )
         {
            for( int i = 0; i < 1 ; i++ )
               f.drawImage( images[2], 20 + ( ( i - 1 ) * images[2].getWidth() ), 78 - images[2].getHeight(), 20 );
            f.drawImage( images[3], 20 + ( 0 * images[3].getWidth() ), 78 - images[3].getHeight(), 20 );
            for( int i = 2; i < 8; i++ )
               f.drawImage( images[1], 20 + ( ( i - 1 ) * images[1].getWidth() ), 78 - images[1].getHeight(), 20 );
         }
         else               
         if( w.sceneIndex == 2 )
         {
            for( int i = -3; i < 9; i++ )
               f.drawImage( images[2], 20 + ( ( i - 1 ) * images[2].getWidth() ), 78 - images[2].getHeight() + 5, 20 );
         } 
         else               
         if( w.sceneIndex == 3 )
         {
            // The x start mixes images[1].getWidth() into the placement of images[2]. Two strips
            // go past four widths of images[1], pulled back 10 pixels.
            for( int i = 1; i < 3; i++ )
               f.drawImage( images[2], 20 + 4 * images[1].getWidth() - 10 +  ( ( i - 1 ) * images[2].getWidth() ), 78 - images[2].getHeight() + 5, 20 );
            for( int i = 0; i < 4; i++ )
               f.drawImage( images[1], 20 +  ( ( i - 1 ) * images[1].getWidth() ), 78 - images[1].getHeight(), 20 );
            // Each of these two strips sits 5 or 10 pixels lower than the one before it.
            f.drawImage( images[1], 20 +  ( 3 * images[1].getWidth() ), 78 - images[1].getHeight() + 5, 20 );
            f.drawImage( images[1], 20 +  ( 4 * images[1].getWidth() ), 78 - images[1].getHeight() + 10, 20 );
         } 
      }
      else if( kind == 2 )
      {
    	 // Each single-image kind has its own fixed x: 10 for kind 2, -29 for kind 3 and 0 for
    	 // kind 1.
    	 f.drawImage( images[ 0 ], 10, 78 - MainClass.d[kind - 1], 0 );
      }
	  else if (kind == 3)
	  {
    	 f.drawImage( images[ 0 ], -29, 78 - MainClass.d[kind - 1], 0 );
	  }
      else if (kind == 1)
      {
    	 f.drawImage( images[ 0 ], 0, 78 - MainClass.d[kind - 1], 0 );
      }

      }
}
