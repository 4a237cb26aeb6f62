import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * A career profile. The class keeps the five profile slots, the quick race profile and the
 * settings, and saves them all in one record of a RecordStore.
 */
public final class SaveProfile
{
    private static final String STORE = "profiles";

    public static SaveProfile current;
    public static SaveProfile[] profiles = new SaveProfile[ 5 ];
    public static int profileCount;
    /** The slot of current, or -1 in quick race. */
    public static int currentIndex = -1;
    public static SaveProfile quickRaceProfile = new SaveProfile();
    /** Sound and vibration, each 0 (off) or 1 (on). */
    public static int[] settings = { 1, 1 };
    /** -1 races every level at difficulty 4. */
    public static int mode;

    public String name = "";
    /** The next race, 0..12; 13 once all are won. */
    public int level;
    public int option;
    /** The owned car 0..3, or -1 before the first one is bought. */
    public int carId = -1;
    /** Enough for car 0. */
    public int money = 8000;
    /** The owned option of each upgrade, -1 for none. */
    public int[] upgrades = { -1, -1, -1 };
    public int racesPlayed;

    public static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeInt( settings[ 0 ] );
            out.writeInt( settings[ 1 ] );
            out.writeInt( profileCount );
            for( int i = 0; i < profileCount; i++ )
            {
                SaveProfile p = profiles[ i ];
                out.writeUTF( p.name );
                out.writeInt( p.level );
                out.writeInt( p.option );
                out.writeInt( p.carId );
                out.writeInt( p.money );
                for( int u = 0; u < p.upgrades.length; u++ )
                    out.writeInt( p.upgrades[ u ] );
                out.writeInt( p.racesPlayed );
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore( STORE, true );
            if( store.getNumRecords() == 0 ) store.addRecord( data, 0, data.length );
            else store.setRecord( 1, data, 0, data.length );
            store.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /** Reads back what save wrote, if anything, and switches sound and vibration to match. */
    public static void load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( STORE, true );
            if( store.getNumRecords() > 0 )
            {
                DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
                settings = new int[] { in.readInt(), in.readInt() };
                profileCount = in.readInt();
                for( int i = 0; i < profileCount; i++ )
                {
                    SaveProfile p = profiles[ i ] = new SaveProfile();
                    p.name = in.readUTF();
                    p.level = in.readInt();
                    p.option = in.readInt();
                    p.carId = in.readInt();
                    p.money = in.readInt();
                    for( int u = 0; u < p.upgrades.length; u++ )
                        p.upgrades[ u ] = in.readInt();
                    p.racesPlayed = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        Config.soundEnabled = settings[ 0 ] == 1;
        Config.vibrationEnabled = settings[ 1 ] == 1;
    }
}
