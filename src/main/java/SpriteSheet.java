import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One animated sheet of /bin/animation.bin: actions made of frames, each frame with its body and
 * attack box, hit data and the image pieces it draws from the sheet's ImageSets.
 *
 * Layout: int size, then size bytes: byte actionCount; per action byte frameCount and byte
 * motionIndex; per frame (in action order) short data (duration in bits 10-14, key frame in bit
 * 15), short[4] body box, short[4] attack box, byte pushX, byte hitDelay, byte hitAction, byte
 * pieceCount and per piece byte part, byte image frame, short dx, short dy; byte motionCount and
 * five bytes per motion; byte partCount and the parts in ImageSet.readFrom's layout.
 */
public final class SpriteSheet {
	public byte[] frameCounts;			// 每个动作的帧数
	public short[] frameOffsets;		// 每个动作在frameData中的起点
	public short[] frameData;			// 每帧两个short
	public byte[] motionIndex;			// 每个动作的运动数据序号
	public byte[] motionData;			// 每条运动数据5字节: vx, vy, ax, ay, 备用

	private short[][] bodyBoxes;
	private short[][] attackBoxes;
	private byte[] pushX;
	private byte[] hitDelay;
	private byte[] hitAction;
	private byte[][] pieces;			// 每块: part, image frame
	private short[][] pieceOffsets;		// 每块: dx, dy
	private ImageSet[] parts;

	public static final SpriteSheet read ( DataInputStream dataInputStream ) throws Exception
	{
		// The sheet is read whole first, so it takes exactly its size from the file.
		byte[] body = new byte[dataInputStream.readInt()];
		dataInputStream.readFully ( body );
		DataInputStream in = new DataInputStream ( new ByteArrayInputStream ( body ) );

		SpriteSheet sheet = new SpriteSheet();
		int actionCount = in.readByte();
		sheet.frameCounts = new byte[actionCount];
		sheet.frameOffsets = new short[actionCount];
		sheet.motionIndex = new byte[actionCount];
		int frames = 0;
		for ( int i = 0; i < actionCount; i++ )
		{
			sheet.frameOffsets[i] = (short) ( frames << 1 );
			sheet.frameCounts[i] = in.readByte();
			sheet.motionIndex[i] = in.readByte();
			frames += sheet.frameCounts[i];
		}
		sheet.frameData = new short[frames << 1];
		sheet.bodyBoxes = new short[frames][4];
		sheet.attackBoxes = new short[frames][4];
		sheet.pushX = new byte[frames];
		sheet.hitDelay = new byte[frames];
		sheet.hitAction = new byte[frames];
		sheet.pieces = new byte[frames][];
		sheet.pieceOffsets = new short[frames][];
		for ( int f = 0; f < frames; f++ )
		{
			sheet.frameData[f << 1] = in.readShort();
			for ( int k = 0; k < 4; k++ )
				sheet.bodyBoxes[f][k] = in.readShort();
			for ( int k = 0; k < 4; k++ )
				sheet.attackBoxes[f][k] = in.readShort();
			sheet.pushX[f] = in.readByte();
			sheet.hitDelay[f] = in.readByte();
			sheet.hitAction[f] = in.readByte();
			int count = in.readByte();
			sheet.pieces[f] = new byte[count << 1];
			sheet.pieceOffsets[f] = new short[count << 1];
			for ( int k = 0; k < count << 1; k += 2 )
			{
				sheet.pieces[f][k] = in.readByte();
				sheet.pieces[f][k + 1] = in.readByte();
				sheet.pieceOffsets[f][k] = in.readShort();
				sheet.pieceOffsets[f][k + 1] = in.readShort();
			}
		}
		sheet.motionData = new byte[in.readByte() * 5];
		in.readFully ( sheet.motionData );
		sheet.parts = new ImageSet[in.readByte()];
		for ( int i = 0; i < sheet.parts.length; i++ )
			sheet.parts[i] = ImageSet.readFrom ( in );
		return sheet;
	}

	public final void release()
	{
		for ( int i = 0; i < parts.length; i++ )
			parts[i].releaseData();
		parts = null;
	}

	/**
	 * Index of the frame; a frame index past the last gives the last one.
	 */
	private int frameIndex ( int action, int frame )
	{
		if ( frame >= frameCounts[action] )
			frame = frameCounts[action] - 1;
		return ( frameOffsets[action] >> 1 ) + ( frame < 0 ? 0 : frame );
	}

	/**
	 * type 1 the body box, 2 the attack box, {left, top, right, bottom} facing right.
	 */
	public final short[] getBox ( byte type, int action, int frame )
	{
		return type == 1 ? bodyBoxes[frameIndex ( action, frame )] : attackBoxes[frameIndex ( action, frame )];
	}

	public final int getPushX ( int action, int frame )
	{
		return pushX[frameIndex ( action, frame )];
	}

	public final int getHitDelay ( int action, int frame )
	{
		return hitDelay[frameIndex ( action, frame )];
	}

	public final int getHitAction ( int action, int frame )
	{
		return hitAction[frameIndex ( action, frame )];
	}

	public final boolean isKeyFrame ( int action, int frame )
	{
		return frameData[frameIndex ( action, frame ) << 1] < 0;
	}

	public final short[] createSuitInfo()
	{
		short[] suit = new short[parts.length];
		for ( int i = 0; i < suit.length; i++ )
			suit[i] = parts[i].getSelection();
		return suit;
	}

	public final void drawSprite ( Graphics g, int action, int frame, int x, int y, boolean flip )
	{
		drawFrame ( g, action, frame, x, y, flip, null );
	}

	public final void drawFrame ( Graphics g, int action, int frame, int x, int y, boolean flip )
	{
		drawFrame ( g, action, frame, x, y, flip, null );
	}

	/**
	 * Draws the pieces of a frame at the actor's screen position; facing left mirrors them. A suit
	 * entry selects the set (high byte) and palette (low byte) of its part.
	 */
	public final void drawFrame ( Graphics g, int action, int frame, int x, int y, boolean flip, short[] suit )
	{
		int f = frameIndex ( action, frame );
		for ( int k = 0; k < pieces[f].length; k += 2 )
		{
			int p = pieces[f][k];
			int image = pieces[f][k + 1];
			parts[p].selectFrame ( suit == null ? 0 : suit[p] >> 8 & 0xff, suit == null ? 0 : suit[p] & 0xff );
			int dx = pieceOffsets[f][k];
			int px = flip ? x - dx - parts[p].getFrameWidth ( image ) : x + dx;
			parts[p].drawFrame ( g, image, px, y + pieceOffsets[f][k + 1], Graphics.TOP | Graphics.LEFT, flip ? 4 : 0 );
		}
	}

	/**
	 * Effects tick once a paint: timing[1] counts up to the frame's duration, then timing[0] steps
	 * to the next frame and wraps to 0 after the last.
	 */
	public final void updateFrames ( int action, short[] timing )
	{
		timing[1]++;
		if ( timing[1] >= ( frameData[frameIndex ( action, timing[0] ) << 1] >> 10 & 0x1f ) )
		{
			timing[1] = 0;
			timing[0]++;
			if ( timing[0] >= frameCounts[action] )
				timing[0] = 0;
		}
	}
}
