import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level map: Camera.load reads /bin/map<level>.bin (short width and short height in tiles,
 * then one byte per tile, row-major) into TileMap, and the play view of 176 x 188 pixels is drawn
 * from it, one flat colour per tile id.
 */
public final class Camera {
	public static int width;			// 地图宽度(像素)
	public static int height;			// 地图高度(像素)

	// 每种地块的颜色: 0 空, 1-9 平台/梯子/斜坡, 10以上 实心
	private static final int[] TILE_COLORS = { 0x5A7D9A, 0x8C6A3E, 0xA08040, 0x707070, 0x6B8E23, 0x6B8E23, 0x6B8E23,
			0x556B2F, 0x6B8E23, 0x6B8E23, 0x4A4A4A, 0x5C5C5C, 0x3A3A3A, 0x606060, 0x8B0000, 0x505050, 0x5C5C5C };

	private static Image view;			// 背景缓存
	private static int viewX;
	private static int viewY;
	private static boolean dirty;

	public static final void init()
	{
		view = Image.createImage ( 176, 188 );
		width = height = 0;
		dirty = true;
	}

	public static final void load ( int level )
	{
		try
		{
			DataInputStream in = new DataInputStream ( "".getClass().getResourceAsStream ( "/bin/map" + level + ".bin" ) );
			TileMap.widthInTiles = in.readShort();
			TileMap.heightInTiles = in.readShort();
			TileMap.tiles = new byte[TileMap.widthInTiles * TileMap.heightInTiles];
			in.readFully ( TileMap.tiles );
			in.close();
			width = TileMap.pixelWidth = TileMap.widthInTiles << 4;
			height = TileMap.pixelHeight = TileMap.heightInTiles << 4;
			dirty = true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the cached view when the camera moved, the map changed or refresh asks for it.
	 */
	public static final void update ( int x, int y, boolean refresh )
	{
		if ( TileMap.tiles == null || !( refresh || dirty || x != viewX || y != viewY ) )
			return;
		Graphics g = view.getGraphics();
		for ( int ty = y >> 4; ty <= ( y + 187 ) >> 4; ty++ )
		{
			for ( int tx = x >> 4; tx <= ( x + 175 ) >> 4; tx++ )
			{
				int tile = TileMap.tileAt ( tx, ty );
				g.setColor ( TILE_COLORS[tile < TILE_COLORS.length ? tile : 10] );
				g.fillRect ( ( tx << 4 ) - x, ( ty << 4 ) - y, 16, 16 );
			}
		}
		viewX = x;
		viewY = y;
		dirty = false;
	}

	public static final void draw ( Graphics g, int x, int y )
	{
		if ( TileMap.tiles == null )
			return;
		g.setClip ( 0, 0, 176, 188 );
		g.drawImage ( view, 0, 0, Graphics.TOP | Graphics.LEFT );
		g.setClip ( 0, 0, 176, 208 );
	}

	public static final void release()
	{
		TileMap.tiles = null;
		dirty = true;
	}
}
