/**
 * Tile grid of the loaded level, filled by Camera.load: 16 x 16 pixel tiles, row-major. The low
 * seven bits of a tile are its id (10 and up is solid), bit 0x80 mirrors a slope.
 */
public final class TileMap {
	public static byte[] tiles;
	public static int widthInTiles;
	public static int heightInTiles;
	public static int pixelWidth;
	public static int pixelHeight;
	/** the raw byte of the last tileAt */
	public static int lastTile;

	/**
	 * Tile id at a tile position; off the map, or with no map loaded, it answers solid (10).
	 */
	public static final int tileAt ( int tileX, int tileY )
	{
		if ( tiles == null || tileX < 0 || tileY < 0 || tileX >= widthInTiles || tileY >= heightInTiles )
			lastTile = 10;
		else
			lastTile = tiles[tileY * widthInTiles + tileX] & 0xFF;
		return lastTile & 0x7F;
	}

	/**
	 * Tile id at a world position in 8.8 fixed point.
	 */
	public static final int tileAtPosition ( int x, int y )
	{
		return tileAt ( x >> 12, y >> 12 );
	}
}
