/*
 * Holds a sprite sheet's frame rectangles and one or more palette-swappable PNG images, and draws
 * single frames from them. readFrom parses a stream and selects set 0, palette 0. selectFrame
 * switches set and palette, building each recolored image on demand: it writes the chosen palette
 * into the PNG's PLTE chunk and recomputes that chunk's CRC. buildAllImages can instead cut every
 * frame of every palette into its own Image and switch to frame mode. drawFrame then draws
 * whatever the last selection left in curImage or curImageFrame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSet {
	private short frame;			// number of frames
	private short[] cropDescr;	// width and height per frame
	private short[] moduleDescr;	// x and y of each frame in the source image
	private byte setCount;			// number of image sets
	private byte[] paletteCounts;		// num of palettes contained per set.
	private short[] paletteSizes;			// size in bytes of one palette per set
	private byte[][] palettes;			// palettes per set
	private byte[][] pngData;		// PNG data per set
	private Image[][] imgSets;		// cached images per set and palette
	private Image[][] imgSetsFrames;	// per-frame images per set, used when frame based
	/**
	 * Current set and palette. The value -1 means nothing is selected, so the next selectFrame
	 * cannot take the early return.
	 */
	private int curModule,
				 curImg;
	private byte curPaletteCount; 			// palette count of the current set
	private short curPaletteSize;			// palette size of the current set
	private byte[] curPng;		// PNG data of the current set
	private byte[] curPalettes;	// palettes of the current set
	private Image curImage;			// current image
	private Image[] curImageFrame;		// per-frame images of the current set
	private boolean frameBased;
	private static int[] crcTbl;
	
	public final void selectFrame(int modIdx, int imgIdx) {
		if( ( modIdx == this.curModule ) && ( imgIdx == this.curImg ) ) {
			return;
		}
		
		if( ( modIdx < 0 ) || ( modIdx >= this.setCount ) ) {
			throw new IllegalArgumentException( "ContractionMLG->setImage():Image index is illegal!" );
		}
		
		// moduleChanged forces a rebuild when only the set differs, for example going from (0,1)
		// to (1,1).
		boolean moduleChanged = false;
		if( modIdx != this.curModule ) {
			moduleChanged = true;
			this.curModule = modIdx;
			this.curPaletteCount = this.paletteCounts[this.curModule];

			// In frame mode the palette and PNG arrays have been released, so only the palette
			// count is refreshed.
			if (!frameBased) {
			    this.curPaletteSize = this.paletteSizes[this.curModule];
			    this.curPalettes = this.palettes[this.curModule];
			    this.curPng = this.pngData[this.curModule];
			}
		}

		// The palette index is checked against the newly selected set's count.
		if( ( imgIdx < 0 ) || ( imgIdx >= this.curPaletteCount ) ) {
			throw new IllegalArgumentException( "ContractionMLG->setPallette():Pallette index is illegal!" );
		} else if (( imgIdx == this.curImg ) && (!moduleChanged)) {
			return;
		}

		this.curImg = imgIdx;
		// curImage is cleared first so that in frame mode it stays null, which drawFrame reads as
		// the signal to use curImageFrame.
		this.curImage = null;
		if (frameBased) {
		    this.curImageFrame = this.imgSetsFrames[this.curModule];
            return;
		}

		if( this.imgSets[this.curModule][this.curImg] != null ) {
			this.curImage = this.imgSets[this.curModule][this.curImg];
			return;
		}

		// The set's PNG bytes are rewritten in place with palette curImg, so one buffer serves
		// every palette of the set.
		applyPalette(curPng, curPalettes, curImg, curPaletteSize);
		this.imgSets[this.curModule][this.curImg] = Image.createImage(pngData[this.curModule], 0, pngData[this.curModule].length);
		this.curImage = this.imgSets[this.curModule][this.curImg];
		// Once every palette of the set has an image, the source palettes and PNG bytes are
		// released. If any slot is still empty, they are kept.
		for( int i = 0; i < this.curPaletteCount; ++i ) {
			if (this.imgSets[this.curModule][i] == null) {
			    return;
			}
		}
		palettes[this.curModule] = null;
		pngData[this.curModule] = null;
	}

	/**
	 * Walks the PNG chunks from offset 8, past the signature, to the PLTE chunk. It copies palette
	 * palIndex over that chunk's data and rewrites its CRC. Palettes are setLength bytes apart, so
	 * palette 2 of 48-byte palettes starts at byte 96. The chunk's own length n is what gets
	 * copied.
	 */
	private void applyPalette(byte[] out, byte[] input, int palIndex, int setLength) {
		int index = 8;
		int n = 0;
        
        while (true) {
            // Big-endian chunk length. Each skipped chunk advances index by 12 plus its length, so
            // an IHDR chunk of length 13 at offset 8 moves index to 33.
            n = ((out[index] & 0xFF) << 24) + ((out[index + 1] & 0xFF) << 16) + ((out[index + 2] & 0xFF) << 8) + (out[index + 3] & 0xFF);
            // PLTE chunk
            if (out[index + 4] == 80 && out[index + 5] == 76 && out[index + 6] == 84 && out[index + 7] == 69) {
                System.arraycopy(input, (palIndex * setLength), out, (index + 4) + 4, n);
                // The CRC covers the 4-byte type plus the n data bytes, as PNG requires, and lands
                // right after the data.
                appendCrc(out, index + 4, n + 4);
                // palette written, done
                return;
            }

			// set pointer to next chunk
			// 		4 length					4 type						4 crc
			index = n + 4 + 4 + 4 + index;
		}
	}
	
	/**
	 * Builds the 256-entry byte table for CRC-32. Each entry is its byte value shifted right eight
	 * times, with the polynomial XORed in whenever the bit shifted out is 1.
	 */
	private static void buildCrcTable() {
		int n2;
		
		int n3 = 0;
        
        crcTbl = new int[256];
		
		while (n3 < 256) {
			int i;
			int crc = i = n3;
			n2 = 0;
			
			// eight rounds with the reflected CRC-32 polynomial
			while (n2 < 8) {
				if ((i & 1) == 1) {
					crc = crc >>> 1;
					crc ^= -306674912;
                    i = crc;
				} else {
					crc = crc >>> 1;
					i = crc;
				}

				++n2;
			}
			crcTbl[n3] = crc;
			++n3;
		}
	}

	/**
	 * Computes the CRC-32 of out[position, position+length), starting from all ones and inverting
	 * at the end. The result is stored big-endian in the four bytes after that range, so out must
	 * have room for them. The table is built on first use.
	 */
	private static void appendCrc(byte[] out, int position, int length) {
		int n = -1;
		int n2 = position + length;
		if (crcTbl == null) {
			buildCrcTable();
		}
		
		for (int i = position; i < n2; ++i) {
			n = crcTbl[(n ^ out[i]) & 255] ^ n >>> 8;
		}
        // write final CRC after the data
		final int n3 = ~n;
		// The masks 16711680 and 65280 are 0xFF0000 and 0xFF00.
		out[n2] = (byte)((n3 & 0xFF000000) >> 24);
        out[n2 + 1] = (byte)((n3 & 16711680) >> 16);
        out[n2 + 2] = (byte)((n3 & 65280) >> 8);
        out[n2 + 3] = (byte)(n3 & 255);
        
    }

	/**
	 * Packs the set into the high byte and the palette into the low byte. For example, set 2 with
	 * palette 3 gives 0x0203 = 515.
	 */
	public final short getSelection() {
		return (short) ((curModule & 0xFF)<< 8 | (this.curImg & 0xFF));
	}
	
	/**
	 * With no whole image selected (frame mode), draws the pre-cut frame at index frame +
	 * frameCount * curImg. For example, frame 1 of palette 2 with 4 frames is entry 9. Otherwise
	 * it crops the frame's moduleDescr rectangle from curImage.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int trans, int flag) {
		int iy = 0;
		int width = this.cropDescr[frame << 1];
		int height = this.cropDescr[(frame << 1) + 1];
		if (curImage == null) {
			MainCanvas.drawImageRotated(g, curImageFrame[frame + this.frame * this.curImg], 0, 0, width, height, x, y, trans, flag);
			return;
		}
		
		int ox = this.moduleDescr[frame << 1];
		iy = this.moduleDescr[(frame << 1) + 1];
		MainCanvas.drawImageRotated(g, curImage, ox, iy, width, height, x, y, trans, flag);
	}

	/**
	 * Selects each set and palette in turn and cuts every frame from the selected image, stored
	 * palette after palette to match drawFrame's indexing. With byFrame true, the whole-image data
	 * is dropped. Resetting the selection to -1 and reselecting (0,0) applies the new mode.
	 */
	public final Image[][] buildAllImages(boolean byFrame) {
		int n = 0;
		for (int i = 0; i < this.setCount; ++i) {
			n = 0;
			// selectFrame(i, 0) updates curPaletteCount for set i, so later passes use that set's palette
			// count.
			for(int j = 0; j < this.curPaletteCount; ++j) {
				selectFrame(i, j);
				for(int k = 0; k < this.frame; ++k) {
					int ix = this.moduleDescr[k << 1];
					int iy = this.moduleDescr[(k << 1) + 1];
					int width = this.cropDescr[k << 1];
					int height = this.cropDescr[(k << 1) + 1];
                    
                    int srcIndex = n;

                    imgSetsFrames[i][srcIndex] = Image.createImage(curImage, ix, iy, width, height, 0);
					n = ++srcIndex;
				}
			}
		}
        
        this.frameBased = byFrame;
		if (byFrame) {
			moduleDescr = null;
			palettes = null;
			paletteSizes = null;
			pngData = null;
			imgSets = null;
			curPalettes = null;
			curPng = null;
			curImage = null;
		}
		curImg = -1;
		curModule = -1;
		selectFrame(0, 0);
		return this.imgSetsFrames;
	}
	
	/**
	 * Sizes are interleaved width, height pairs, so frame n uses indexes 2n and 2n+1.
	 */
	public final int getFrameWidth(int n) {
		return this.cropDescr[n << 1];
	}
	
	public final int getFrameHeight(int n) {
		return this.cropDescr[(n << 1) + 1];
	}
	
	/**
	 * Reads in this order: a frame count; that many width,height shorts; that many x,y shorts; a
	 * set count byte. Then, for each set: a palette count byte, a palette size short, count × size
	 * palette bytes, an int PNG length and the PNG bytes.
	 */
	public static final ImageSet readFrom(final DataInputStream dataInputStream) throws Exception {
		int n = 0;
		ImageSet animImageSet = new ImageSet();
		animImageSet.frame = dataInputStream.readShort();
		animImageSet.cropDescr = new short[animImageSet.frame << 1];
		for (int i = 0; i < animImageSet.frame; ++i) {
			animImageSet.cropDescr[i << 1] = dataInputStream.readShort();
			animImageSet.cropDescr[(i << 1) + 1] = dataInputStream.readShort();
		}
		animImageSet.moduleDescr = new short[animImageSet.frame << 1];
		for (int j = 0; j < animImageSet.frame; ++j) {
			animImageSet.moduleDescr[j << 1] = dataInputStream.readShort();
			animImageSet.moduleDescr[(j << 1) + 1] = dataInputStream.readShort();
		}
		animImageSet.setCount = dataInputStream.readByte();
		animImageSet.paletteCounts = new byte[animImageSet.setCount];
		animImageSet.paletteSizes = new short[animImageSet.setCount];
		animImageSet.palettes = new byte[animImageSet.setCount][];
		animImageSet.pngData = new byte[animImageSet.setCount][];
		animImageSet.imgSets = new Image[animImageSet.setCount][];
		animImageSet.imgSetsFrames = new Image[animImageSet.setCount][];
		for (int k = 0; k < animImageSet.setCount; ++k) {
			animImageSet.paletteCounts[k] = dataInputStream.readByte();
			animImageSet.imgSets[k] = new Image[animImageSet.paletteCounts[k]];
			animImageSet.paletteSizes[k] = dataInputStream.readShort();
			animImageSet.palettes[k] = new byte[n = animImageSet.paletteCounts[k] * animImageSet.paletteSizes[k]];
			dataInputStream.readFully(animImageSet.palettes[k]);
			n = dataInputStream.readInt();
			animImageSet.pngData[k] = new byte[n];
			dataInputStream.readFully(animImageSet.pngData[k]);
			animImageSet.imgSetsFrames[k] = new Image[animImageSet.frame * animImageSet.paletteCounts[k]];
		}
		// The -1 values make selectFrame(0, 0) build the first image. A stream with no sets makes
		// that call throw IllegalArgumentException.
		animImageSet.curImg = -1;
		animImageSet.curModule = -1;
		animImageSet.selectFrame(0, 0);
		return animImageSet;
	}
	
	/**
	 * drawFrame and any selectFrame of a new selection need these arrays, so call this only when
	 * the set is no longer drawn.
	 */
	public final void releaseData() {
		cropDescr = null;
		moduleDescr = null;
		paletteCounts = null;
		paletteSizes = null;
		palettes = null;
		pngData = null;
		imgSets = null;
		imgSetsFrames = null;
		curPalettes = null;
		curPng = null;
		curImage = null;
		curImageFrame = null;
	}
}
