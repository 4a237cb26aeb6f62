import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The player's car. Speeds are in hundredths of a track unit per frame, and the sideways
 * position is positive to the left of the road's middle, the way RoadScene shifts the road.
 */
public final class Racer
{
    private static final String CARS = "/images/data/image/cars/cars";

    /** The car atlas: the player's car, three frames per car id, and the opponents. */
    public static Image sprite;

    public int trackPos;
    public int progress;
    public int crashes;
    public int stripe;
    public int startOffset;
    public int sceneIndex;

    private short[][] frames;
    private int topSpeed;
    private int acceleration;
    private int steering;
    private int speed;
    /** Hundredths driven but not yet added to trackPos. */
    private int travel;
    /** Sideways position in hundredths. */
    private int x;
    private boolean gas;
    private boolean brake;
    /** 1 to the left, -1 to the right. */
    private int steer;

    /**
     * The engine (upgrade 0) raises the top speed, the tyres (1) the steering and the gearbox (2)
     * the acceleration; -1 is no upgrade.
     */
    public Racer( int acceleration, int steering )
    {
        SaveProfile p = SaveProfile.current;
        topSpeed = 600 + 100 * p.carId + 50 * ( p.upgrades[ 0 ] + 1 );
        this.steering = 40 * ( steering + p.upgrades[ 1 ] + 1 );
        this.acceleration = acceleration + 5 * ( p.upgrades[ 2 ] + 1 );
        try
        {
            if( sprite == null ) sprite = Image.createImage( CARS + ".png" );
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        frames = RoadScene.instance.loadTable( CARS + ".bin" );
    }

    public final int getX()
    {
        return x / 100;
    }

    /** Slows the racer to s units per frame, as when it runs into a car. */
    public final void setSpeed( int s )
    {
        speed = Math.min( speed, s * 100 );
    }

    /** 0 stops the racer; a negative speed throws it back. */
    public final void collide( int s )
    {
        speed = s * 100;
    }

    /** A steady curve pushes the racer outwards, the more the faster it goes. */
    public final void applyCurve( int tilt )
    {
        x += tilt * speed / 150;
    }

    /** The race's keys, for this frame. */
    public final void control( boolean gas, boolean brake, int steer )
    {
        this.gas = gas;
        this.brake = brake;
        this.steer = steer;
    }

    /**
     * Drives one frame: the speed follows the keys, the racer stays within reach of the nearest
     * road row, and the race is over once the distance from the grid to the start line, a lap
     * away, is driven, by the racer or by the last of the opponents.
     */
    public final void drive()
    {
        if( speed < 0 ) speed = Math.min( 0, speed + 100 );
        else if( brake ) speed = Math.max( 0, speed - 4 * acceleration );
        else if( gas ) speed = Math.min( topSpeed, speed + acceleration );
        else speed = Math.max( 0, speed - acceleration / 4 );
        if( speed > 0 ) x += steer * steering;
        // The nearest road row, 45 px below the horizon, moves by 45 * x / 25.
        int limit = Config.roadOffsets[ Config.rowCount - 1 ] * 2500 / 45;
        x = Math.max( -limit, Math.min( limit, x ) );
        travel += speed;
        trackPos += travel / 100;
        progress += travel / 100;
        travel %= 100;
        int distance = Config.trackLength - startOffset;
        boolean opponentsIn = true;
        for( int k = 0; k < RoadScene.instance.opponents.length; k++ )
            opponentsIn &= RoadScene.instance.opponents[ k ].totalDistance >= distance;
        if( progress >= distance || opponentsIn ) Config.raceOver = true;
    }

    /** Lets go of the keys until the next frame's control. */
    public final void releaseKeys()
    {
        control( false, false, 0 );
    }

    /** The car, turned the way it steers, the place and the speed. */
    public final void drawOverlay( Graphics g )
    {
        short[] f = frames[ 3 * SaveProfile.current.carId + ( steer > 0 ? 1 : steer < 0 ? 2 : 0 ) ];
        RoadScene.instance.drawClipped( g, sprite, f, 64 - f[ 2 ] / 2, 126 - f[ 3 ] );
        g.setColor( 0xFFFFFF );
        g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );
        g.drawString( Config.position + "/" + Config.racerCount, 2, 14, Graphics.TOP | Graphics.LEFT );
        g.drawString( String.valueOf( speed / 5 ), 126, 14, Graphics.TOP | Graphics.RIGHT );
    }
}
