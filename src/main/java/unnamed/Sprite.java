/*
 * Loads and paints sprites from one of three sources: a .spr chunk file with its numbered PNG
 * sheets, a font whose data comes from a matching .rff file, or a plain image. The static loaders
 * fill a new Sprite through parseSprite, which reads the chunk table and each frame's first
 * module, and then loadFrames, which decodes the PNGs into a grid of images with one row per
 * palette variant. For paletted loads, each row is made by writing one palette row into the PNG's
 * PLTE chunk and recomputing its CRC before decoding. paintFrame draws a .spr frame one module at
 * a time, and other sprites draw their first image whole.
 */
package unnamed;

final class Sprite {
	/**
	 * Two-character chunk tags searched for in the .spr data, indexed the same way as chunkOffsets
	 * and fieldSizes: 1 holds one byte per frame, 2 holds alias pairs, 3 reference points, 4
	 * source positions, 5 sizes and 6 offsets. Tags ending in 'b' have an 's' form with 4-byte
	 * entries.
	 */
	private static final char[][] chunkTags = { { 'H', 'D' }, { 'F', 'R' }, { 'F', 'M' }, { 'F', 'b' }, { 'S', 'b' }, { 'D', 'b' }, { 'O', 'b' }, { 'f', 'H' }, { 'f', 'A' }, { 'f', 'U' } };

	/**
	 * Scratch buffer for building file names, shared by every static loader; each use resets its
	 * length before appending.
	 */
	private static StringBuffer pathBuffer = new StringBuffer(32);

	/**
	 * Decoded images indexed [palette row][sheet]; plain and font sprites draw only [0][0].
	 */
	private ImageBuffer[][] frames;

	/**
	 * Raw bytes of the .spr file, or of the .rff file for a font; null for a plain image.
	 */
	private byte[] pixelData;

	/**
	 * Index of each frame's first module entry, counted across the module chunks; aliased frames
	 * share the value of their source frame.
	 */
	private short[] frameStarts;

	/**
	 * Start of each tag's data inside pixelData, or -1 when the tag is absent; code tests > 0 to
	 * see whether a chunk exists.
	 */
	private int[] chunkOffsets;

	/**
	 * Bytes per entry for each chunk: 2 for pairs of single bytes, 4 for pairs of 16-bit
	 * little-endian values.
	 */
	private byte[] fieldSizes;

	/**
	 * Widths computed once at load when the fH chunk exists; otherwise getFrameWidth measures the
	 * frame on every call.
	 */
	private short[] frameWidths;

	/**
	 * Number of PNG sheets, read from header byte 4; when above one, sheet names get a _digit
	 * suffix.
	 */
	private int sequenceCount;

	private int frameCount;

	/**
	 * Number of palette rows: 1 unless a palette was given.
	 */
	private int rowCount;

	/**
	 * Font object built from the .rff data; when it is non-null, every drawing and size method
	 * treats the sprite like a plain image.
	 */
	private Object image;

	public Sprite() {
		this.frames = null;
		this.pixelData = null;
		this.frameStarts = null;
		this.chunkOffsets = null;
		this.fieldSizes = null;
		this.frameWidths = null;
		this.sequenceCount = 0;
		this.frameCount = 0;
		this.rowCount = 0;
		this.image = null;
	}

	/**
	 * Drops every reference so the images can be collected; afterwards paintFrame draws nothing.
	 */
	public final void clear() {
		if (this.frames != null) {
			for (int i = 0; i < this.rowCount; i++) {
				for (int j = 0; j < this.sequenceCount; j++)
					if (this.frames[i][j] != null)
						this.frames[i][j] = null;
				this.frames[i] = null;
			}
		}
		this.frames = null;
		this.pixelData = null;
		this.frameStarts = null;
		this.chunkOffsets = null;
		this.fieldSizes = null;
		this.frameWidths = null;
		this.image = null;
		this.image = null;
	}

	/**
	 * Loads without a palette: one row, with images decoded straight from the PNG files. Returns
	 * null if parsing or any image load fails.
	 */
	public static Sprite load(String path) {
		Sprite s;
		s = new Sprite();
		if (!parseSprite(path, s, null, 0, 0, 0, 0, false))
			s = null;
		return s;
	}

	public static Sprite loadIndexed(String path, byte[] palette, int paletteOffset, int colorCount, int bands) {
		Sprite s;
		s = new Sprite();
		int rowMask = 0;

		// Sets the low bands bits, so bands 3 gives mask 7 and rows 0 to 2 are decoded.
		for (int i = 0; i < bands; i++) {
			rowMask |= 1 << i;
		}
		// Palette rows start at byte 8 of palette; with the last argument true, the stride between
		// rows comes from palette bytes 4 and 5.
		if (!parseSprite(path, s, palette, 8, colorCount, rowMask, bands, true))
			s = null;
		return s;
	}

	/**
	 * One blank image as row 0, sheet 0, reachable for drawing through getRenderTarget.
	 */
	public static Sprite createSingle(int width, int height) {
		Sprite s = new Sprite();
		s.rowCount = 1;
		s.sequenceCount = 1;
		s.frameCount = 1;
		s.frames = new ImageBuffer[1][1];
		s.frames[0][0] = ImageUtil.createImage(width, height);
		return s;
	}

	public static Sprite loadPaletted(String path, int defaultWidth, int defaultHeight) {
		// Derives the palette name by dropping .spr and appending pal.bin, so hero.spr reads
		// heropal.bin.
		pathBuffer.setLength(0);
		pathBuffer.append(path);
		if (path.endsWith(".spr"))
			pathBuffer.setLength(path.length() - 4);
		byte[] palette = ResourceLoader.readBytes(new StringBuffer().append(pathBuffer).append("pal.bin").toString());

		Sprite s = new Sprite();
		if (palette != null) {
			// The 16-bit value at palette byte 4, divided by 3, gives the RGB color count; mask 15
			// with 4 rows decodes all four rows.
			if (!parseSprite(path, s, palette, 8, ResourceLoader.readShort(palette, 4, true) / 3, 15, 4, true))
				s = null;
		} else {

			s = null;
		}
		return s;
	}

	/**
	 * Only .spr sprites have several frames; plain and font sprites report 1.
	 */
	public final int getFrameCount() {
		if (this.pixelData != null && this.image == null)
			return this.frameCount;
		return 1;
	}

	/**
	 * Measures the horizontal extent of a frame's modules. Each module's width is its size entry
	 * shifted right once, because the low bit is a band flag, and it sits at its Ob x offset, or
	 * at 0 without that chunk. For raw widths 20 and 11 at offsets 0 and 8, the widths become 10
	 * and 5, minX is 0 and maxX is 13, so the result is 13.
	 */
	public final int getFrameWidth(int frame) {
		if (frame < 0 || frame > this.frameCount || this.sequenceCount <= 0)
			return -1;
		if (this.pixelData == null || this.image != null)
			return this.frames[0][0].getWidth();
		if (this.frameWidths != null)
			return this.frameWidths[frame];
		int pixelCount = this.pixelData[this.chunkOffsets[1] + frame] & 0x1F;
		int pixelOffset = this.chunkOffsets[5] + this.frameStarts[frame] * this.fieldSizes[5];
		int offsetDataPtr = this.chunkOffsets[6] + this.frameStarts[frame] * this.fieldSizes[6];
		int minX = 0, maxX = 0;
		int copy = 0;

		for (int i = 0; i < pixelCount; i++) {
			int w;
			if (this.fieldSizes[5] == 4) {
				// Little-endian 16-bit width; the offset's high byte is not masked, so 16-bit
				// offsets are signed and a module can sit left of the origin.
				w = (this.pixelData[pixelOffset] & 0xFF | (this.pixelData[pixelOffset + 1] & 0xFF) << 8) >> 1;
				if (this.chunkOffsets[6] > 0)
					copy = this.pixelData[offsetDataPtr] & 0xFF | this.pixelData[offsetDataPtr + 1] << 8;
			} else {
				w = (this.pixelData[pixelOffset] & 0xFF) >> 1;
				if (this.chunkOffsets[6] > 0)
					copy = this.pixelData[offsetDataPtr];
			}
			if (i == 0 || copy < minX)
				minX = copy;
			if (i == 0 || copy + w > maxX)
				maxX = copy + w;
			pixelOffset += this.fieldSizes[5];
			offsetDataPtr += this.fieldSizes[6];
		}
		return maxX - minX;
	}

	/**
	 * Same measurement as getFrameWidth, using the second value of each size and offset entry;
	 * heights are never cached.
	 */
	public final int getFrameHeight(int frame) {
		if (frame < 0 || frame > this.frameCount || this.sequenceCount <= 0)
			return -1;
		if (this.pixelData == null || this.image != null)
			return this.frames[0][0].getHeight();
		int pixelCount = this.pixelData[this.chunkOffsets[1] + frame] & 0x1F;
		int pixelOffset = this.chunkOffsets[5] + this.frameStarts[frame] * this.fieldSizes[5];
		int offsetDataPtr = this.chunkOffsets[6] + this.frameStarts[frame] * this.fieldSizes[6];
		int minY = 0, maxY = 0;
		int copy = 0;

		for (int i = 0; i < pixelCount; i++) {
			int hh;
			if (this.fieldSizes[5] == 4) {
				hh = (this.pixelData[pixelOffset + 2] & 0xFF | (this.pixelData[pixelOffset + 3] & 0xFF) << 8) >> 1;
				if (this.chunkOffsets[6] > 0)
					copy = this.pixelData[offsetDataPtr + 2] & 0xFF | this.pixelData[offsetDataPtr + 3] << 8;
			} else {
				hh = (this.pixelData[pixelOffset + 1] & 0xFF) >> 1;
				if (this.chunkOffsets[6] > 0)
					copy = this.pixelData[offsetDataPtr + 1];
			}
			if (i == 0 || copy < minY)
				minY = copy;
			if (i == 0 || copy + hh > maxY)
				maxY = copy + hh;
			pixelOffset += this.fieldSizes[5];
			offsetDataPtr += this.fieldSizes[6];
		}
		return maxY - minY;
	}

	public final void paintFrame(Painter ga, int x, int y, int frame, int seq, int flags) {
		if (this.pixelData == null || this.image != null) {
			if (this.frames == null || this.frames[0] == null)
				return;
			// 0x72 covers the MIDP vertical anchors VCENTER, TOP, BOTTOM and BASELINE, and 0xD
			// covers HCENTER, LEFT and RIGHT; a group with no bit set defaults to TOP or LEFT.
			if ((flags & 0x72) == 0)
				flags |= 0x10;
			if ((flags & 0xD) == 0)
				flags |= 0x4;
			ga.drawImage(this.frames[0][0], x, y, flags);
			return;
		}
		// seq selects the palette row; a frame or row out of range draws nothing.
		if (frame < 0 || frame >= this.frameCount || seq < 0 || seq >= this.rowCount)
			return;
		// The anchor is applied here by moving x and y by the measured frame size, because every
		// module is then drawn with TOP|LEFT (20). HCENTER moves left by half the width and RIGHT
		// by the whole width, and VCENTER and BOTTOM do the same vertically.
		if ((flags & 0x1) != 0) {
			x -= getFrameWidth(frame) >> 1;
		} else if ((flags & 0x8) != 0) {
			x -= getFrameWidth(frame);
		}
		if ((flags & 0x2) != 0) {
			y -= getFrameHeight(frame) >> 1;
		} else if ((flags & 0x20) != 0) {
			y -= getFrameHeight(frame);
		}
		// The low 5 bits give the module count, at most 31, and bit 7 mirrors the frame; 2 is the
		// MIDP TRANS_MIRROR transform.
		int modules = this.pixelData[this.chunkOffsets[1] + frame];
		int pixels = modules & 0x1F;
		boolean flipX = ((modules >> 7 & 0x1) == 1);
		int trans = flipX ? 2 : 0;
		int refX = 0, refY = 0;
		// When the chunk exists, the frame's reference point is subtracted so that x and y land on
		// it.
		if (this.chunkOffsets[3] > 0) {
			int cp = this.chunkOffsets[3] + frame * this.fieldSizes[3];
			if (this.fieldSizes[3] == 4) {
				refX = this.pixelData[cp] & 0xFF | (this.pixelData[cp + 1] & 0xFF) << 8;
				refY = this.pixelData[cp + 2] & 0xFF | (this.pixelData[cp + 3] & 0xFF) << 8;
			} else {
				refX = this.pixelData[cp] & 0xFF;
				refY = this.pixelData[cp + 1] & 0xFF;
			}
		}
		// All three module streams are indexed by the same module number, each with its own entry
		// size.
		short fs = this.frameStarts[frame];
		int src = this.chunkOffsets[4] + fs * this.fieldSizes[4];
		int screen = this.chunkOffsets[5] + fs * this.fieldSizes[5];
		int offs = this.chunkOffsets[6] + fs * this.fieldSizes[6];
		int offX = 0, offY = 0;
		int sx, sy, sw, sh;
		// The entry size of the source-position chunk picks 16-bit or 8-bit reading for all three
		// streams.
		if (this.fieldSizes[4] == 4) {
			for (int j = 0; j < pixels; j++) {
				sx = this.pixelData[src] & 0xFF | (this.pixelData[src + 1] & 0xFF) << 8;
				sy = this.pixelData[src + 2] & 0xFF | (this.pixelData[src + 3] & 0xFF) << 8;
				sw = this.pixelData[screen] & 0xFF | (this.pixelData[screen + 1] & 0xFF) << 8;
				sh = this.pixelData[screen + 2] & 0xFF | (this.pixelData[screen + 3] & 0xFF) << 8;
				if (this.chunkOffsets[6] > 0) {
					offX = this.pixelData[offs] & 0xFF | this.pixelData[offs + 1] << 8;
					offY = this.pixelData[offs + 2] & 0xFF | this.pixelData[offs + 3] << 8;
				}
				// low bits of width and height select the image band
				int bandIdx = ((sw & 0x1) << 1 | sh & 0x1);
				// For example, raw sw 21 and sh 10 give band 2 and a 10 by 5 region taken from
				// frames[seq][2].
				sw >>= 1;
				sh >>= 1;
				int dx, dy;
				// Mirrored modules are placed from the right edge: dx subtracts the module width
				// and adds refX, and dy does not use refY.
				if (flipX) {
					dx = x - sw - offX + refX;
					dy = y + offY;
				} else {
					dx = x + offX - refX;
					dy = y + offY - refY;
				}
				ga.drawRegion(this.frames[seq][bandIdx], sx, sy, sw, sh, trans, dx, dy, 20);
				src += this.fieldSizes[4];
				screen += this.fieldSizes[5];
				offs += this.fieldSizes[6];
			}
		} else {
			// With 8-bit entries, positions and sizes are unsigned while offsets are signed bytes.
			for (int j = 0; j < pixels; j++) {
				sx = this.pixelData[src] & 0xFF;
				sy = this.pixelData[src + 1] & 0xFF;
				sw = this.pixelData[screen] & 0xFF;
				sh = this.pixelData[screen + 1] & 0xFF;
				if (this.chunkOffsets[6] > 0) {
					offX = this.pixelData[offs];
					offY = this.pixelData[offs + 1];
				}
				int bandIdx = ((sw & 0x1) << 1 | sh & 0x1);
				sw >>= 1;
				sh >>= 1;
				int dx, dy;
				if (flipX) {
					dx = x - sw - offX + refX;
					dy = y + offY;
				} else {
					dx = x + offX - refX;
					dy = y + offY - refY;
				}
				ga.drawRegion(this.frames[seq][bandIdx], sx, sy, sw, sh, trans, dx, dy, 20);
				src += this.fieldSizes[4];
				screen += this.fieldSizes[5];
				offs += this.fieldSizes[6];
			}
		}
	}

	/**
	 * Cache of the font and row last installed in ImageUtil, shared by every Sprite so that
	 * repeated calls skip installing them again.
	 */
	private static int lastFrame;

	private static Object lastImage;

	/**
	 * Installs this font and the image of its row in ImageUtil and returns ImageUtil's font.
	 * Non-font sprites and rows outside rowCount return null, and forceRedraw installs them again
	 * even when the cache matches.
	 */
	public final Object getFrameImage(int frame, boolean forceRedraw) {
		if (frame < 0 || frame >= this.rowCount)
			return null;
		if (this.image == null)
			return null;
		if (this.image != lastImage || frame != lastFrame || forceRedraw) {
			ImageUtil.setFont(this.image);

			ImageUtil.setFontImage(this.frames[frame][0]);
			lastImage = this.image;
			lastFrame = frame;
		}
		return ImageUtil.getFont();
	}

	/**
	 * Sets src as ImageUtil's painter and selects font row ix before rendering; for a non-font
	 * sprite, getFrameImage changes nothing and ImageUtil keeps its previous font.
	 */
	public final void draw(Surface dest, int dx, int dy, Painter src, int mask, int overlay, int ix, int iy) {
		ImageUtil.setPainter(src);

		getFrameImage(ix, false);
		ImageUtil.render(dest, dx, dy, mask, overlay, iy);
	}

	/**
	 * Needs frames[0][0]; for a createSingle sprite this is its blank image.
	 */
	public final Painter getRenderTarget() {
		return this.frames[0][0].getGraphics();
	}

	/**
	 * Walks the chunk list from byte 4. Each chunk is a 2-byte tag, a 2-byte little-endian length
	 * and then its data, and the result is where the data starts. For example, a first chunk of
	 * length 6 puts the next tag at 14.
	 */
	private static int findChunk(byte[] data, char t0, char t1) {
		for (int i = 4; i < data.length; ) {
			if (data[i] == (byte) t0 && data[i + 1] == (byte) t1)
				return i + 4;
			i += (data[i + 2] & 0xFF | (data[i + 3] & 0xFF) << 8) + 4;
		}
		return -1;
	}

	/**
	 * Reads a 16-bit value from pixelData using ResourceLoader.readShort with its flag set to
	 * true.
	 */
	private static int readInt(Sprite this_sp, int offset) {
		return ResourceLoader.readShort(this_sp.pixelData, offset, true);
	}

	/**
	 * Chooses by suffix: font.png, .spr, or anything else as one plain image. Each branch sets
	 * sequenceCount and frameCount, then rowCount is set and loadFrames decodes the images.
	 * Returns false when the .spr file cannot be read or image loading fails.
	 */
	private static boolean parseSprite(String filename, Sprite this_sp, byte[] palRows, int bitDepth, int paletteSize, int rowMask, int rowCount, boolean loadFrames) {
		boolean b = false;
		if (filename.endsWith("font.png")) {
			pathBuffer.setLength(0);
			pathBuffer.append(filename);
			// Replaces .png with .rff, so smallfont.png reads smallfont.rff.
			pathBuffer.setLength(filename.length() - 4);
			pathBuffer.append(".rff");
			this_sp.pixelData = ResourceLoader.readBytes(pathBuffer.toString());
			this_sp.image = ImageUtil.createFont(null, this_sp.pixelData);
			this_sp.sequenceCount = 1;
			this_sp.frameCount = 1;
			b = true;
		} else if (filename.endsWith(".spr")) {
			Sprite sprite = this_sp;
			String sprFile = filename;

			boolean loaded = false;
			sprite.pixelData = ResourceLoader.readBytes(sprFile);
			if (sprite.pixelData != null) {
				sprite.chunkOffsets = new int[10];
				sprite.fieldSizes = new byte[10];
				for (int i = 0; i < 10; i++) {
					// The short cast keeps -1 for missing tags.
					sprite.chunkOffsets[i] = (short) findChunk(sprite.pixelData, chunkTags[i][0], chunkTags[i][1]);
					sprite.fieldSizes[i] = 2;
					if (chunkTags[i][1] == 'b' && sprite.chunkOffsets[i] == -1) {
						// fall back to the 16-bit variant of the chunk
						sprite.chunkOffsets[i] = (short) findChunk(sprite.pixelData, chunkTags[i][0], 's');

						sprite.fieldSizes[i] = 4;
					}
				}
				loaded = true;
				// Header layout: frame count at 0, alias count at 2 and sheet count byte at 4.
				if (sprite.chunkOffsets[0] > 0)
					sprite.sequenceCount = sprite.pixelData[sprite.chunkOffsets[0] + 4] & 0xFF;
			}
			if (loaded) {
				Sprite parsed = this_sp;
				int i, curChunk = 0;

				int frameTotal = readInt(this_sp, parsed.chunkOffsets[0]);
				int aliasCount = readInt(parsed, parsed.chunkOffsets[0] + 2);
				parsed.frameCount = frameTotal;
				parsed.frameStarts = new short[frameTotal];

				i = 0;
				curChunk = 0;
				int n = parsed.chunkOffsets[1];
				int o = parsed.chunkOffsets[2];
				// Numbers modules frame by frame; a frame listed as an alias target gets no start
				// and adds no modules, and the pairs must be sorted by target for this check to
				// match. Counts 3, 2, 4 with frame 1 aliased to 0 give starts 0, unset and 3, and
				// the next loop then sets frame 1 to 0.
				while (i < frameTotal) {
					if (aliasCount > 0 && readInt(parsed, o) == i) {
						o += 4;
					} else {
						parsed.frameStarts[i] = (short) curChunk;
						curChunk += parsed.pixelData[n] & 0x1F;
					}
					i++;
					n++;
				}
				// aliased frames reuse the start of another frame
				i = 0;
				int m = parsed.chunkOffsets[2];
				while (i < aliasCount) {
					parsed.frameStarts[readInt(parsed, m)] = parsed.frameStarts[readInt(parsed, m + 2)];
					i++;
					m += 4;
				}
				// Widths are computed while frameWidths is still null, so getFrameWidth measures
				// instead of reading the cache.
				if (parsed.chunkOffsets[7] > 0) {
					short[] widths = new short[frameTotal];
					for (int j = 0; j < frameTotal; ) {
						widths[j] = (short) parsed.getFrameWidth(j);
						j++;
					}
					parsed.frameWidths = widths;
				}
				b = true;
			}
		} else {
			this_sp.sequenceCount = 1;
			this_sp.frameCount = 1;
			b = true;
		}
		// Without a palette only row 0 exists.
		this_sp.rowCount = 1;
		if (palRows != null)
			this_sp.rowCount = rowCount;
		if (b)
			b = loadFrames(filename, this_sp, null, palRows, bitDepth, paletteSize, rowMask, loadFrames);
		return b;
	}

	/**
	 * Builds each sheet name from the base name: hero.spr with two sheets gives hero_0.png and
	 * hero_1.png, with the digit written in place as '0' + i. Without a palette each sheet loads
	 * into row 0; with one, each selected row is a decoded copy of the sheet with its palette
	 * replaced. Any exception returns false and leaves frames partly filled.
	 */
	private static boolean loadFrames(String filename, Sprite this_sp, byte[] transparent, byte[] palRows, int bitDepth, int paletteSize, int rowMask, boolean loadFrames) {
		boolean b = true;

		pathBuffer.setLength(0);
		pathBuffer.append(filename);
		pathBuffer.setLength(filename.length() - 4);
		int savedFilenameIndex = 0;
		if (this_sp.sequenceCount > 1) {
			pathBuffer.append("_0");
			savedFilenameIndex = pathBuffer.length() - 1;
		}
		pathBuffer.append(".png");
		this_sp.frames = new ImageBuffer[this_sp.rowCount][this_sp.sequenceCount];
		try {
			for (int i = 0; i < this_sp.sequenceCount; i++) {
				if (this_sp.sequenceCount > 1)
					pathBuffer.setCharAt(savedFilenameIndex, (char) (i + 48));
				if (palRows == null) {
					this_sp.frames[0][i] = ResourceLoader.loadImage(pathBuffer.toString());
				} else {

					int fileLength = ResourceLoader.getSize(pathBuffer.toString());
					byte[] fileData = ResourceLoader.readBytes(pathBuffer.toString());
					if (fileData != null) {
						int contentLength = fileLength;
						int plte = -1;
						// locate the PLTE chunk data in the PNG stream
						for (int j = 8; j < contentLength; ) {
							if (fileData[j + 4] == 80 && fileData[j + 5] == 76 && fileData[j + 6] == 84 && fileData[j + 7] == 69) {
								plte = j + 8;
								break;
							}
							// Steps over the data length plus 4 type bytes and 4 CRC bytes to
							// reach the next chunk.
							j += ((fileData[j] & 0xFF) << 24 | (fileData[j + 1] & 0xFF) << 16 | (fileData[j + 2] & 0xFF) << 8 | fileData[j + 3] & 0xFF) + 8 + 4;
						}
						int pal = 0;
						// Stride between rows in palRows: packed rows of paletteSize*3 bytes, or
						// the 16-bit value at palRows bytes 4 and 5.
						if (!loadFrames) {
							pal = paletteSize * 3;
						} else {
							pal = palRows[4] & 0xFF | (palRows[5] & 0xFF) << 8;
						}
						// row_offset starts at bitDepth, which both palette loaders pass as 8, and
						// advances by the stride for every row, including rows masked off, so row
						// k's colors are at 8 + k * stride.
						for (int k = 0, row_offset = bitDepth; k < this_sp.rowCount; ) {
							if ((rowMask & 1 << k) != 0) {
								int crc;
								if (plte > 0) {
									// The same fileData is patched for each row, so each row
									// overwrites the previous palette before its own decode.
									for (int m = 0; m < paletteSize * 3; m++)
										fileData[plte + m] = palRows[row_offset + m];
									// recompute the CRC of the patched PLTE chunk
									int off = plte;
									// off steps back to the chunk type, and len covers the type
									// plus the data, which is the span PNG's CRC-32 covers.
									off -= 4;
									int len = ((fileData[off - 4] & 0xFF) << 24 | (fileData[off - 3] & 0xFF) << 16 | (fileData[off - 2] & 0xFF) << 8 | fileData[off - 1] & 0xFF);
									len += 4;
									// Bitwise CRC-32 with the reflected polynomial 0xEDB88320, a
									// start value of all ones and a final inversion, as PNG
									// specifies; the result is stored big-endian right after the
									// data.
									crc = -1;
									for (int n = 0; n < len; n++) {
										crc = crc ^ (fileData[n + off] & 0xFF);
										for (int o = 0; o < 8; o++) {
											if ((crc & 0x1) != 0) {
												crc = (crc >>> 1 ^ 0xEDB88320);
												continue;
											}
											crc >>>= 1;
										}
									}
									int p = -1 ^ crc;
									fileData[off + len] = (byte) (p >>> 24);
									fileData[off + len + 1] = (byte) (p >> 16);
									fileData[off + len + 2] = (byte) (p >> 8);
									fileData[off + len + 3] = (byte) p;
								}
								// Rows whose mask bit is clear stay null.
								this_sp.frames[k][i] = ImageUtil.decodeImage(fileData, 0, fileLength);
								this_sp.frames[k][i].getWidth();
							}
							k++;
							row_offset += pal;
						}
					}
				}
			}
		} catch (Exception e) {
			b = false;
		}
		return b;
	}
}
