/**
 * One segment of a lap.
 */
public final class Player
{
    public int length;
    /** '|' straight, '<' curve to the left, '>' curve to the right. */
    public char direction;
    /** How sharp the curve is. */
    public int curve;

    public Player( int length, char direction, int curve )
    {
        this.length = length;
        this.direction = direction;
        this.curve = curve;
    }

    public Player( Player other )
    {
        this( other.length, other.direction, other.curve );
    }
}
