/*
 * Owns the road scene and the player racer, builds a level into that scene, and draws each frame
 * as either the live race or the pause overlay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PauseMenu
{
	
	public RoadScene world;
	public Racer player;
    private Image menuImage, daImage, netImage;
	
	/**
	 * Adds 15 to Config.loadProgress in three steps, around building the scene and the racer.
	 */
	public PauseMenu() {
		
		Config.loadProgress += 5;
		world = new RoadScene();
		Config.loadProgress += 5;
		player = new Racer( 20, 5 );		
		Config.loadProgress += 5;
        try 
        {
       	    menuImage = Image.createImage( "/images/data/image/pause/menu.png" );
       	    daImage = Image.createImage( "/images/data/image/pause/da.png" );
       	    netImage = Image.createImage( "/images/data/image/pause/net.png" );
        } catch( Exception exception ) { exception.printStackTrace(); }
	}
    
	
	/**
	 * world.roadType selects the level, and Config.nextScreen is set to 1 once the level is
	 * loaded.
	 */
	public final void startLevel() {
        LevelData lap = new LevelData();
        lap.build( world.roadType );
        world.load( lap.segments, lap.count, player );
        System.gc();
        Config.nextScreen = 1;
	}
	
	
	public final void render( Graphics graphics, Screen screen )	
	{
		if( !Config.paused ) {
		world.render( graphics, player );
		if( Config.racing )		
			screen.updateFor( player );
		player.drawOverlay( graphics );
		// The racer drives and its keys are released after drawing, so each frame's input is
		// consumed once.
		if( Config.racing )
		{	player.drive();
			player.releaseKeys();
		}
		} else {
			screen.updateFor( player );
			// Centers the menu in a 128-pixel area: a 100-wide image gives x = 14.
			graphics.drawImage( menuImage,( -128 + 256 - menuImage.getWidth() ) / 2, ( -128 + 256 - menuImage.getHeight() ) / 2, 0 );
			// Screen.showDa picks which highlight to draw, at +31 or at +52.
			if( Screen.showDa )
			 graphics.drawImage( daImage, ( -128 + 256 - menuImage.getWidth() ) / 2 + 31, ( -128 + 256 - menuImage.getHeight() ) / 2 + 28, 0 );
			else
			 graphics.drawImage( netImage, ( -128 + 256 - menuImage.getWidth() ) / 2 + 52, ( -128 + 256 - menuImage.getHeight() ) / 2 + 28, 0 );

			graphics.setClip( 0, 0, 176, 220 );
		}
	}
        
}
