import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectUtils;

/**
 * Integer maths, boxes and image helpers. Boxes are {left, top, right, bottom} in pixels with
 * inclusive edges; angles of cosine, sine and hypot are in 256ths of a turn, positive sine down.
 */
public final class MathUtil {

	public static final Random random = new Random();

	// 四分之一周期的正弦表, 放大256倍
	private static final short[] SIN = { 0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109,
			115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209,
			213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255,
			255, 256, 256, 256 };

	/**
	 * Loads /bin/name.png; prints the failure and returns null when it is missing.
	 */
	public static final Image loadImage ( String name, boolean flag )
	{
		try
		{
			return Image.createImage ( "/bin/" + name + ".png" );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fills the rectangle with an ARGB colour, blending its alpha byte.
	 */
	public static final void fillAlpha ( Graphics g, int x, int y, int w, int h, int argb )
	{
		if ( w <= 0 || h <= 0 )
			return;
		DirectUtils.getDirectGraphics ( g ).fillPolygon ( new int[] { x, x + w, x + w, x }, 0,
				new int[] { y, y, y + h, y + h }, 0, 4, argb );
	}

	public static final boolean intersects ( short[] a, short[] b )
	{
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static final void offset ( short[] box, int dx, int dy )
	{
		box[0] += dx;
		box[2] += dx;
		box[1] += dy;
		box[3] += dy;
	}

	public static final boolean contains ( short[] box, int x, int y )
	{
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}

	/**
	 * Integer length of (dx, dy), worked in long so large vectors do not overflow.
	 */
	public static final int distance ( int dx, int dy )
	{
		long sq = (long) dx * dx + (long) dy * dy;
		long root = 0;
		for ( long bit = 1L << 62; bit != 0; bit >>= 2 )
		{
			if ( sq >= root + bit )
			{
				sq -= root + bit;
				root = ( root >> 1 ) + bit;
			}
			else
				root >>= 1;
		}
		return (int) root;
	}

	/**
	 * Uniform value in [min, max], both ends included.
	 */
	public static final int random ( int min, int max )
	{
		return min + ( random.nextInt() & 0x7fffffff ) % ( max - min + 1 );
	}

	/**
	 * which 0 gives the cosine, 1 the sine of an angle in degrees, scaled to 256.
	 */
	public static final int trig ( int which, int degrees )
	{
		int a = degrees * 256 / 360;
		return which == 0 ? cosine ( 256, a ) : sine ( 256, a );
	}

	public static final int sine ( int r, int a )
	{
		a &= 255;
		int s = a < 128 ? 1 : -1;
		a &= 127;
		return s * r * SIN[a <= 64 ? a : 128 - a] >> 8;
	}

	public static final int cosine ( int r, int a )
	{
		return sine ( r, a + 64 );
	}

	/**
	 * Direction of (dx, dy) as an angle 0..255: the angle whose unit vector lies closest to it.
	 */
	public static final int hypot ( int dx, int dy )
	{
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for ( int a = 0; a < 256; a++ )
		{
			long dot = (long) cosine ( 256, a ) * dx + (long) sine ( 256, a ) * dy;
			if ( dot > bestDot )
			{
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	/**
	 * -1 when the aim box misses the target box, else the third of the target its centre is in:
	 * 0 top (the head), 1 middle, 2 bottom.
	 */
	public static final int findHit ( short[] target, short[] aim )
	{
		if ( !intersects ( target, aim ) )
			return -1;
		int third = ( ( aim[1] + aim[3] ) / 2 - target[1] ) * 3 / ( target[3] - target[1] + 1 );
		return third < 0 ? 0 : third > 2 ? 2 : third;
	}
}
