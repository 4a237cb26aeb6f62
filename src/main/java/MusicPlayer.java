import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The menu music: one MIDI tune played in a loop while Config.soundEnabled.
 */
public final class MusicPlayer
{
    private Player player;

    /** Plays the tune at path from the start, or stops the music when sound is off. */
    public final void play( String path )
    {
        if( player != null ) player.close();
        player = null;
        if( !Config.soundEnabled ) return;
        try
        {
            player = Manager.createPlayer( getClass().getResourceAsStream( path ), "audio/midi" );
            player.setLoopCount( -1 );
            player.start();
        }
        catch( Exception e )
        {
            // A phone that cannot play the tune stays silent; the game goes on.
            e.printStackTrace();
            player = null;
        }
    }
}
