/*
 * Shows a raster map kept in one tiled file. loadFile parses a header of tagged records, some
 * XOR-decoded, into the map size, tile grid, projection and a table of per-tile sizes and data
 * offsets. draw clips the requested area to the map and hands it to drawTiles, which snaps it to a
 * tile range, starts a background render pass when that range changes, and draws whatever the
 * fragment's TileCache already holds. The render thread calls renderTile for each missing key; it
 * reads tile bytes from the file opened by attach, decodes them, and for scaleMult 2 or 4 shrinks
 * a block of tiles into one composite bitmap before caching it. The busy flag, raised while memory
 * is reclaimed, stops the drawing and rendering loops; loading and dirty make drawTiles start
 * another pass when a finished pass still left tiles missing.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import app.dive.settings.AppSettings;
import app.alvezo.GeoPoint;
import app.alvezo.PathUtil;

import java.io.File;
import java.io.RandomAccessFile;

public class TileLayer extends WatermarkLayer
{

	/**
	 * Shared by every instance as a reusable 256x256 decode target; renderTile only touches it
	 * while holding the TileLayer.class monitor.
	 */
	public static Bitmap blankBitmap;
	/**
	 * One entry per tile in row-major order, index y * tilesAcross + x; xMax and yMax hold the
	 * pixel width and height, yMin the length of the encoded data, and xMin its file offset minus
	 * 66.
	 */
	public IntBounds[] tiles;
	public Canvas canvas;
	public int renderDepth = 0;
	public Rect dstRect;
	/**
	 * Reusable read buffer for tile data, reallocated only when a tile's length exceeds it.
	 */
	public byte[] chunkBuf;
	public Rect srcRect;
	public Paint paint2;
	public Rect viewRect;
	/**
	 * Read-only handle opened by attach and read by renderTile; detach closes it once no fragment
	 * is attached.
	 */
	public RandomAccessFile file2;
	/**
	 * Each render thread holds this monitor for its whole pass, so passes on one layer run one
	 * after another.
	 */
	public Object lock2;
	/**
	 * True only while out-of-memory recovery runs; every drawing and rendering loop checks it and
	 * stops early.
	 */
	public boolean busy;
	/**
	 * Eight bytes applied cyclically by xorDecode; initXorKey replaces the zero array when the
	 * file declares format 3.
	 */
	public byte[] xorKey;
	/**
	 * Tile range of the last started render pass; the -1 values make the first drawTiles call
	 * always start one.
	 */
	public int cacheLeft;
	public int cacheRight;
	public int cacheBottom;
	public int cacheTop;
	/**
	 * Set by the render thread when its pass ends and cleared when a new pass starts.
	 */
	public boolean loading;
	/**
	 * Set by drawTiles when a tile is still missing after a finished pass, which forces the next
	 * call to start another pass.
	 */
	public boolean dirty;
	public int tileWidth;
	public int tileHeight;
	public int tilesAcross;
	public int tilesDown;
	public int tileCount;
	/**
	 * 0 until a version record is read; loadFile accepts only 2 and 3, and 3 turns on XOR decoding
	 * of the header.
	 */
	public int formatVersion;
	public boolean forceUpdate;
	public static boolean forceRedraw;
	public boolean overviewFlag;
	public int originX;
	public int originY;
	public boolean loaded;
	public String rootPath;

/**
 * Allocates the rectangles, canvas and paint once so drawing and rendering reuse them instead of
 * allocating per tile.
 */
public TileLayer()
{
	this.renderDepth = 0;
	this.lock2 = new Object();
	this.xorKey = new byte[8];
	this.canvas = new Canvas();
	this.srcRect = new Rect();
	this.dstRect = new Rect();
	this.chunkBuf = null;
	this.viewRect = new Rect();
	this.cacheLeft = -1;
	this.cacheRight = -1;
	this.cacheBottom = -1;
	this.cacheTop = -1;
	this.loading = false;
	this.dirty = false;
	this.tileWidth = 0;
	this.tileHeight = 0;
	this.tilesAcross = 0;
	this.tilesDown = 0;
	this.tileCount = 0;
	this.paint2 = new Paint();
	this.paint2.setFilterBitmap(true);
	if(TileLayer.blankBitmap == null) TileLayer.blankBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.RGB_565);
}

/**
 * Clears the fragment's tile cache and frees its slot in the two-entry attached array; the file is
 * closed and release runs only when no fragment remains, which is also when this returns true.
 */
@Override
public boolean detach(MapFragment mapFrag)
{
	mapFrag.mapContext.primarySource.clear();
	for(int nViewCnt = 0; nViewCnt < 2; ++nViewCnt)
	{
		if(attached[nViewCnt] == mapFrag)
		{
			attached[nViewCnt] = null;
			break;
		}
	}
	boolean bResult = isAttached();
	if(!bResult)
	{
		try { file2.close(); } catch(Exception ex) { }
		release();
	}
	return !bResult;
}

public void release()
{
}

/**
 * Takes a rectangle in map pixels, where bottom is the smaller y and tile rows count upward from
 * it, and draws the cached tiles covering it onto the fragment's canvas.
 */
public final void drawTiles(MapFragment mapFrag, Rect rect)
{
	this.viewRect.set(rect);
	StringBuilder sbTile = new StringBuilder(72);
	// Nothing is drawn when the rectangle lies wholly outside the map.
	if(this.viewRect.left >= this.viewWidth || this.viewRect.right < 0 || this.viewRect.bottom >= this.viewHeight || this.viewRect.top < 0) return;
	// Converts the rectangle to an inclusive tile range; with tileHeight 256, bottom 300 and top
	// 900 this gives rows 1 to 4, and the loops below also stop at tilesDown.
	int nY = this.viewRect.bottom / this.tileHeight;
	int nY2 = 1 + this.viewRect.top / this.tileHeight;
	int nX = this.viewRect.left / this.tileWidth;
	int nX2 = 1 + this.viewRect.right / this.tileWidth;
	int scaleMult = 1;
	// Picks how many tiles share one composite: 4 when the camera scale is at least four times the
	// layer zoom, 2 when at least twice, else 1; zoom 1.0 with scale 2.5 gives 2.
	if(mapFrag.cameraState.scale >= this.zoom * 4) scaleMult = 4; else if(mapFrag.cameraState.scale >= this.zoom * 2) scaleMult = 2;
	// Snaps the start to a multiple of scaleMult so keys line up with the composites the render
	// thread builds; column 5 with scaleMult 4 becomes 4.
	nX = nX / scaleMult * scaleMult;
	nY = nY / scaleMult * scaleMult;
	// The rectangle is widened to whole tile edges, then clamped to the map size, before being
	// stored as the visible area.
	this.viewRect.bottom = nY * this.tileHeight;
	this.viewRect.top = nY2 * this.tileHeight;
	this.viewRect.left = nX * this.tileWidth;
	this.viewRect.right = nX2 * this.tileWidth;
	if(this.viewRect.right > this.viewWidth) this.viewRect.right = this.viewWidth;
	if(this.viewRect.top > this.viewHeight) this.viewRect.top = this.viewHeight;
	BitmapDrawable bitmapDrawable = null;
	mapFrag.mapContext.primarySource.markAllInvisible();
	Rect localRect = this.toLocalRect(mapFrag, this.visibleRect = this.viewRect);
	// A new render pass is needed when the tile range moved, the context asks for one through
	// isReady (which is then consumed), or a pass left gaps.
	if(this.cacheLeft != nX || this.cacheRight != nX2 || this.cacheBottom != nY || this.cacheTop != nY2 || mapFrag.mapContext.isReady || this.dirty || this.forceUpdate)
	{
		this.cacheLeft = nX;
		this.cacheRight = nX2;
		this.cacheBottom = nY;
		this.cacheTop = nY2;
		mapFrag.mapContext.isReady = false;
		// Only the fragment's target layer, or any layer while forceRedraw is set, starts a render
		// thread; others just draw what is cached.
		if(mapFrag.getTarget() == this || TileLayer.forceRedraw) this.startRenderThread(mapFrag, nX, nY, nX2, nY2, scaleMult);
	}
	int nOldX = 0;
	int nOldY = 0;
	int nScaledWidth = 0;
	int nScaledHeight = 0;
	float fOffsetX = 0.0f;
	float fOffsetY = 0.0f;
	try
	{
		// The two inner loops step by scaleMult inside a span of scaleMult, so each runs at most
		// once and every visited key is drawn a single time.
		for(int nCurrentY = nY; nCurrentY <= nY2 && nCurrentY < this.tilesDown && !this.busy; nCurrentY += scaleMult)
		{
			for(int nCurrentX = nX; nCurrentX <= nX2 && nCurrentX < this.tilesAcross && !this.busy; nCurrentX += scaleMult)
			{
				for(int nTileY = nCurrentY; nTileY < nCurrentY + scaleMult && nTileY <= nY2 && nTileY < this.tilesDown && !this.busy; nTileY += scaleMult)
				{
					for(int nTileX = nCurrentX; nTileX < nCurrentX + scaleMult && nTileX <= nX2 && nTileX < this.tilesAcross && !this.busy; nTileX += scaleMult)
					{
						// Builds the key "s<scaleMult>_<x>_<y>", for example "s2_4_6"; it has to
						// match the key the render thread stores under.
						sbTile.setLength(0);
						sbTile.append("s");
						sbTile.append(scaleMult);
						sbTile.append("_");
						sbTile.append(nTileX);
						sbTile.append("_");
						sbTile.append(nTileY);
						// With the setting on, blocks chosen by hitTest on the block origin draw
						// the watermark drawable instead of a tile.
						if(AppSettings.localeCode && this.hitTest(nCurrentX, nCurrentY)) bitmapDrawable = WatermarkLayer.watermarkDrawable;
						else
						{
							mapFrag.mapContext.primarySource.contains(sbTile);
							bitmapDrawable = (BitmapDrawable)mapFrag.mapContext.primarySource.get(sbTile);
						}
						// At full scale each tile is drawn from its own width, capped at 256, and
						// height, scaled by zoom / scale and rounded; xMax 256 with zoom 1 and
						// scale 0.5 gives 512 screen pixels.
						if(scaleMult == 1)
						{
							// sizes are only recomputed when the tile dimensions change
							if(this.tiles[nTileY * this.tilesAcross + nTileX].xMax != nOldX || this.tiles[nTileY * this.tilesAcross + nTileX].yMax != nOldY)
							{
								this.srcRect.left = 0;
								this.srcRect.top = 0;
								this.srcRect.right = this.tiles[nTileY * this.tilesAcross + nTileX].xMax;
								if(this.srcRect.right > 256) this.srcRect.right = 256;
								this.srcRect.bottom = this.tiles[nTileY * this.tilesAcross + nTileX].yMax;
								int nRight = this.tiles[nTileY * this.tilesAcross + nTileX].xMax;
								if(nRight > 256) nRight = 256;
								nScaledWidth = (int)((double)nRight * this.zoom / mapFrag.cameraState.scale + 0.5);
								nScaledHeight = (int)((double)this.tiles[nTileY * this.tilesAcross + nTileX].yMax * this.zoom / mapFrag.cameraState.scale + 0.5);
								// The step between tiles comes from the nominal tile size, so
								// narrower edge tiles stay aligned to the grid.
								fOffsetX = (float)((double)this.tileWidth * this.zoom / mapFrag.cameraState.scale);
								fOffsetY = (float)((double)this.tileHeight * this.zoom / mapFrag.cameraState.scale);
								nOldX = this.tiles[nTileY * this.tilesAcross + nTileX].xMax;
								nOldY = this.tiles[nTileY * this.tilesAcross + nTileX].yMax;
								// Column offsets go right from localRect.left and row offsets go
								// up from localRect.bottom, so row nY sits at the bottom of the
								// drawn area.
								this.dstRect.left = localRect.left + (int)((nTileX - nX) * fOffsetX);
								this.dstRect.right = this.dstRect.left + nScaledWidth;
								this.dstRect.bottom = localRect.bottom - (int)((nTileY - nY) * fOffsetY);
								this.dstRect.top = this.dstRect.bottom - nScaledHeight;
								if(bitmapDrawable != null)
								{
									bitmapDrawable.setBounds(this.dstRect);
									bitmapDrawable.draw(mapFrag.canvas);
								}
								else if(this.loading) this.dirty = true;
							}
							else
							{
								this.dstRect.left = localRect.left + (int)((nTileX - nX) * fOffsetX);
								this.dstRect.right = this.dstRect.left + nScaledWidth;
								this.dstRect.bottom = localRect.bottom - (int)((nTileY - nY) * fOffsetY);
								this.dstRect.top = this.dstRect.bottom - nScaledHeight;
								if(bitmapDrawable != null)
								{
									bitmapDrawable.setBounds(this.dstRect);
									bitmapDrawable.draw(mapFrag.canvas);
								}
								else if(this.loading) this.dirty = true;
							}
						}
						else
						{
							// A composite is sized from the drawable's intrinsic size times
							// scaleMult; a 256-wide drawable with scaleMult 2, zoom 1 and scale 2
							// spans 256 screen pixels, the same as two tile steps of 128.
							this.srcRect.left = 0;
							this.srcRect.top = 0;
							this.srcRect.right = this.tileWidth;
							this.srcRect.bottom = this.tileHeight;
							if(bitmapDrawable != null)
							{
								this.srcRect.right = bitmapDrawable.getMinimumWidth();
								this.srcRect.bottom = bitmapDrawable.getMinimumHeight();
							}
							nScaledWidth = (int)((double)(this.srcRect.right * scaleMult) * this.zoom / mapFrag.cameraState.scale + 0.5);
							nScaledHeight = (int)((double)(this.srcRect.bottom * scaleMult) * this.zoom / mapFrag.cameraState.scale + 0.5);
							fOffsetX = (float)((double)this.tileWidth * this.zoom / mapFrag.cameraState.scale);
							fOffsetY = (float)((double)this.tileHeight * this.zoom / mapFrag.cameraState.scale);
							nOldX = this.tileWidth;
							nOldY = this.tileHeight;
							this.dstRect.left = localRect.left + (int)((nCurrentX - nX) * fOffsetX);
							this.dstRect.right = this.dstRect.left + nScaledWidth;
							this.dstRect.bottom = localRect.bottom - (int)((nCurrentY - nY) * fOffsetY);
							this.dstRect.top = this.dstRect.bottom - nScaledHeight;
							if(bitmapDrawable != null)
							{
								bitmapDrawable.setBounds(this.dstRect);
								bitmapDrawable.draw(mapFrag.canvas);
							}
							else if(this.loading) this.dirty = true;
						}
					}
				}
			}
		}
	}
	catch(OutOfMemoryError e)
	{
		// On out-of-memory the loops are stopped through busy while invisible cache entries are
		// dropped, and the rest of this frame is skipped.
		this.busy = true;
		mapFrag.mapContext.primarySource.clearInvisible();
		System.gc();
		this.busy = false;
		Log.i("GMM", String.format("D1 %s", e.getMessage()));
	}
}

/**
 * Rewrites the four bytes after the leading tag: the in-view byte, the overview byte and two zero
 * bytes, which loadFile reads back as the flags record; any I/O error is ignored.
 */
public final void saveFlags()
{
	try
	{
		RandomAccessFile randomAccessFile = new RandomAccessFile(new File(this.filePath), "rw");
		randomAccessFile.seek(4L);
		byte[] headerBuf = new byte[4];
		headerBuf[0] = (byte)(this.isInView() ? 1 : 0);
		headerBuf[1] = (byte)(this.overviewFlag ? 1 : 0);
		headerBuf[3] = (headerBuf[2] = 0);
		randomAccessFile.write(headerBuf);
		randomAccessFile.close();
	}
	catch(Exception e) { }
}

/**
 * Static accessors used by the anonymous render thread for the lock, busy flag, renderTile and
 * loading flag.
 */
public static Object getLock(final TileLayer tileLayer) { return tileLayer.lock2; }

public static boolean getBusy(final TileLayer tileLayer) { return tileLayer.busy; }

/**
 * Builds the cache entry for one key: a single decoded tile when scaleMult is 1, or a composite of
 * up to scaleMult by scaleMult tiles, each shrunk by scaleMult.
 */
public final void renderTile(MapFragment mapFrag, StringBuilder sb, int nX, int nY, int scaleMult)
{
	try
	{
		++this.renderDepth;
		// Copies the key because the caller reuses its builder for the next tile.
		StringBuilder tileKey = new StringBuilder(sb.toString());
		BitmapFactory.Options instanceOptions = new BitmapFactory.Options();
		BitmapDrawable cachedTile = (BitmapDrawable)mapFrag.mapContext.primarySource.getOrEvict(tileKey);
		int nLastWidth = 0;
		int nLastHeight = 0;
		if(cachedTile != null)
		{
			nLastWidth = cachedTile.getBitmap().getWidth();
			nLastHeight = cachedTile.getBitmap().getHeight();
		}
		Bitmap compositeBitmap = null;
		int nTargetHeight = 0;
		if(scaleMult != 1)
		{
			// Composite size is the sum of capped widths along the first row and heights down the
			// first column, divided by scaleMult; two 256-wide tiles with scaleMult 2 give 256, a
			// lone 100-wide edge tile gives 50.
			int nAccumWidth = 0;
			int nAccumHeight = 0;
			for(int nCntX = nX; nCntX < nX + scaleMult && nCntX < this.tilesAcross; ++nCntX) nAccumWidth += ((this.tiles[nY * this.tilesAcross + nCntX].xMax > 256) ? 256 : this.tiles[nY * this.tilesAcross + nCntX].xMax);
			for(int nCntY = nY; nCntY < nY + scaleMult && nCntY < this.tilesDown; ++nCntY) nAccumHeight += this.tiles[nCntY * this.tilesAcross + nX].yMax;
			int nAvgWidth = nAccumWidth / scaleMult;
			int nAvgHeight = nAccumHeight / scaleMult;
			nTargetHeight = nAvgHeight;
			// The cached bitmap is drawn over again when its size matches; otherwise a new one is
			// allocated, with a second attempt after freeing memory.
			if(nLastWidth != 0 && nLastHeight != 0 && nAvgWidth == nLastWidth && nAvgHeight == nLastHeight)
			{
				compositeBitmap = cachedTile.getBitmap();
				this.canvas.setBitmap(compositeBitmap);
			}
			else
			{
				int nDimRetry = 2;
				while(true)
				{
					--nDimRetry;
					try
					{
						compositeBitmap = Bitmap.createBitmap(nAvgWidth, nAvgHeight, Bitmap.Config.RGB_565);
						compositeBitmap.setDensity(AppSettings.densityDpiRaw);
						this.canvas.setBitmap(compositeBitmap);
						break;
					}
					catch(OutOfMemoryError ex)
					{
						this.busy = true;
						mapFrag.mapContext.primarySource.clearInvisible();
						System.gc();
						this.busy = false;
						if(nDimRetry <= 0) break;
					}
				}
			}
		}
		for(int nTileY = nY; nTileY < nY + scaleMult && nTileY < this.tilesDown; ++nTileY)
		{
			for(int nTileX = nX; nTileX < nX + scaleMult && nTileX < this.tilesAcross; ++nTileX)
			{
				// xMin of -1 marks a tile with no data, which is skipped and leaves its area of
				// the composite undrawn.
				int nByteCount = this.tiles[nTileY * this.tilesAcross + nTileX].yMin;
				int nFileOffset = this.tiles[nTileY * this.tilesAcross + nTileX].xMin;
				if(nFileOffset != -1)
				{
					if(this.chunkBuf == null || nByteCount > this.chunkBuf.length) this.chunkBuf = new byte[nByteCount];
					try
					{
						// Seeks only when the file pointer is elsewhere, so tiles read in file
						// order need no seek; 66 is added back to the stored offset.
						if(this.file2.getFilePointer() != nFileOffset + 66) this.file2.seek(nFileOffset + 66);
						this.file2.read(this.chunkBuf, 0, nByteCount);
						// first pass only reads the image bounds
						this.configureOptions(instanceOptions, null);
						BitmapFactory.decodeByteArray(this.chunkBuf, 0, this.chunkBuf.length, instanceOptions);
						if(scaleMult == 1)
						{
							// A tile of the same size as the cached bitmap is decoded into that
							// bitmap; otherwise a fresh bitmap is decoded, with a second attempt
							// after freeing memory.
							if(nLastWidth == instanceOptions.outWidth && nLastHeight == instanceOptions.outHeight)
							{
								this.configureOptions(instanceOptions, cachedTile.getBitmap());
								compositeBitmap = BitmapFactory.decodeByteArray(this.chunkBuf, 0, this.chunkBuf.length, instanceOptions);
							}
							else
							{
								int nLoadRetry = 2;
								while(true)
								{
									--nLoadRetry;
									try
									{
										compositeBitmap = BitmapFactory.decodeByteArray(this.chunkBuf, 0, this.chunkBuf.length);
										break;
									}
									catch(OutOfMemoryError ex)
									{
										this.busy = true;
										mapFrag.mapContext.primarySource.clearInvisible();
										System.gc();
										this.busy = false;
										if(nLoadRetry <= 0) break;
									}
								}
								instanceOptions.inJustDecodeBounds = false;
							}
						}
						else
						{
							// The class monitor guards the shared blankBitmap, which becomes the
							// decode target when a tile measures exactly 256x256.
							synchronized(TileLayer.class)
							{
							Bitmap loadedBitmap;
							if(TileLayer.blankBitmap.getWidth() == instanceOptions.outWidth && TileLayer.blankBitmap.getHeight() == instanceOptions.outHeight)
							{
								this.configureOptions(instanceOptions, TileLayer.blankBitmap);
								loadedBitmap = BitmapFactory.decodeByteArray(this.chunkBuf, 0, this.chunkBuf.length, instanceOptions);
							}
							else
							{
								loadedBitmap = null;
								int nDecodeRetry = 2;
								while(true)
								{
									--nDecodeRetry;
									try
									{
										loadedBitmap = BitmapFactory.decodeByteArray(this.chunkBuf, 0, this.chunkBuf.length);
										break;
									}
									catch(OutOfMemoryError ex)
									{
										this.busy = true;
										mapFrag.mapContext.primarySource.clearInvisible();
										System.gc();
										this.busy = false;
										if(nDecodeRetry <= 0) break;
									}
								}
							}
							Rect srcRect = new Rect();
							srcRect.left = 0;
							srcRect.top = 0;
							srcRect.right = this.tiles[nTileY * this.tilesAcross + nTileX].xMax;
							if(srcRect.right > 256) srcRect.right = 256;
							srcRect.bottom = this.tiles[nTileY * this.tilesAcross + nTileX].yMax;
							Rect dstRect = new Rect();
							// Each tile is placed at its offset divided by scaleMult, columns from
							// the left and rows upward from the composite's bottom; with scaleMult
							// 2, tileWidth 256 and height 256, tile (1,1) lands at x 128 to 256
							// and y 0 to 128.
							dstRect.left = (nTileX - nX) * this.tileWidth / scaleMult;
							dstRect.right = dstRect.left + srcRect.right / scaleMult;
							dstRect.bottom = nTargetHeight - (nTileY - nY) * this.tileHeight / scaleMult;
							dstRect.top = dstRect.bottom - srcRect.bottom / scaleMult;
							this.paint2.setFilterBitmap(true);
							if(loadedBitmap != null) this.canvas.drawBitmap(loadedBitmap, srcRect, dstRect, this.paint2);
							// Decoded bitmaps are recycled after being copied into the composite,
							// except the shared blank bitmap, which stays for reuse.
							if(loadedBitmap != TileLayer.blankBitmap) loadedBitmap.recycle();
							}
						}
					}
					catch(Exception ex) { }
				}
			}
		}
		// The result is cached under the key, and the canvas is detached from the bitmap now owned
		// by the cache.
		--this.renderDepth;
		BitmapDrawable resultDrawable = new BitmapDrawable(compositeBitmap);
		resultDrawable.setTargetDensity(AppSettings.densityDpiRaw);
		mapFrag.mapContext.primarySource.put(tileKey, resultDrawable);
		if(this.canvas != null) this.canvas.setBitmap(null);
	}
	catch(Exception ex) { }
}

/**
 * Reopens the tile file read-only, then takes the first free slot of two unless the fragment is
 * already attached; with both slots held by others nothing is recorded.
 */
@Override public void attach(MapFragment mapFrag)
{
	try
	{
		if(this.file2 != null) this.file2.close();
		this.file2 = new RandomAccessFile(new File(this.filePath), "r");
	}
	catch(Exception ex) { }

	for(int i = 0; i < 2; ++i)
	{
		if(attached[i] == mapFrag) break;
		if(attached[i] == null)
		{
			attached[i] = mapFrag;
			break;
		}
	}
}

/**
 * Starts a maximum-priority thread that renders each key of the range not already cached, stepping
 * by scaleMult exactly as drawTiles does; it sets loading at the end even when the pass ended on
 * an exception.
 */
public final void startRenderThread(final MapFragment mapFrag, final int nStartX, final int nStartY, final int nEndX, final int nEndY, final int scaleMult)
{
	try
	{
		this.loading = false;
		this.dirty = false;
		Thread renderThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized(getLock(TileLayer.this))
				{
					StringBuilder sb = new StringBuilder(72);
					try
					{
						for(int nCntY = nStartY; nCntY <= nEndY && nCntY < TileLayer.this.tilesDown && !getBusy(TileLayer.this); nCntY += scaleMult)
						{
							for(int nCntX = nStartX; nCntX <= nEndX && nCntX < TileLayer.this.tilesAcross && !getBusy(TileLayer.this); nCntX += scaleMult)
							{
								for(int nCntY_j = nCntY; nCntY_j < nCntY + scaleMult && nCntY_j <= nEndY && nCntY_j < TileLayer.this.tilesDown && !getBusy(TileLayer.this); nCntY_j += scaleMult)
								{
									for(int nCntX_i = nCntX; nCntX_i < nCntX + scaleMult && nCntX_i <= nEndX && nCntX_i < TileLayer.this.tilesAcross && !getBusy(TileLayer.this); nCntX_i += scaleMult)
									{
										sb.setLength(0);
										sb.append("s");
										sb.append(scaleMult);
										sb.append("_");
										sb.append(nCntX_i);
										sb.append("_");
										sb.append(nCntY_j);
										// Watermarked blocks and keys already present are skipped;
										// a null entry is stored under the key before rendering
										// begins.
										if((!AppSettings.localeCode || !TileLayer.this.hitTest(nCntX, nCntY)) && !mapFrag.mapContext.primarySource.contains(sb))
										{
											mapFrag.mapContext.primarySource.putInternal(sb, null, false);
											TileLayer.renderTileOf(TileLayer.this, mapFrag, sb, nCntX_i, nCntY_j, scaleMult);
											mapFrag.setFollowCenter(false, true);
										}
									}
								}
							}
						}
					}
					catch(final Exception ex) { }
					TileLayer.setLoading(TileLayer.this, true);
				}
			}
		});
		renderThread.setPriority(10);
		renderThread.start();
	}
	catch(final Exception ex) { }
}

public static void renderTileOf(final TileLayer tileLayer, final MapFragment mapFrag, final StringBuilder sb, final int nStartX, final int nStartY, final int scaleMult) { tileLayer.renderTile(mapFrag, sb, nStartX, nStartY, scaleMult); }

/**
 * Selects one row in six for every column, shifting with the column modulo 3: column 0 takes row
 * 4, column 1 row 2, column 2 row 0; block (3,10) gives 0 and 4, so it is selected.
 */
@Override
public boolean hitTest(int tx, int ty) { return (tx % 3 == 0 && ty % 6 == 4) || (tx % 3 == 1 && ty % 6 == 2) || (tx % 3 == 2 && ty % 6 == 0); }

/**
 * Reads the file header in a 4096-byte window; the first int must be -2, and each record is a tag
 * followed by tag-specific ints.
 */
public boolean loadFile(String filePath)
{
	this.formatVersion = 0;
	boolean bResult = true;
	RandomAccessFile randomAccessFile;
	byte[] buf;
	int curBufSize;
	try
	{
		randomAccessFile = new RandomAccessFile(new File(filePath), "r");
		randomAccessFile.seek(0L);
		buf = new byte[4096];
		curBufSize = randomAccessFile.read(buf, 0, 4096);
		if(GeoPoint.readInt(buf, 0) != -2)
		{
			randomAccessFile.close();
			return false;
		}
	}
	catch(Exception ex)
	{
		return false;
	}
	// nConsumed counts the file bytes before chunkStart, which lets the tile table turn buffer
	// positions into file offsets.
	int nLastRead = curBufSize;
	int chunkStart = 0;
	boolean bHasMore = true;
	int nConsumed = 0;
	try
	{
		while(true)
		{
			// a record is parsed only while enough of it is buffered, unless the file is exhausted
			if(chunkStart < curBufSize && bHasMore && (nLastRead == 0 || chunkStart + 1036 <= curBufSize))
			{
				// In format 3 the tag and first value are XOR-decoded; a tag outside -264 to -2
				// means the record was stored plain, so the second XOR restores it.
				if(this.formatVersion == 3)
				{
					this.xorDecode(buf, chunkStart, 8);
					int nTag = GeoPoint.readInt(buf, chunkStart);
					if(nTag < -264 || nTag > -2) this.xorDecode(buf, chunkStart, 8);
				}

				int nTag = GeoPoint.readInt(buf, chunkStart);
				int nPos = chunkStart + 4;
				if(nTag == -2)
				{
					int nFlags = GeoPoint.readInt(buf, nPos);
					this.overviewFlag = (0xFF00 & nFlags) != 0;
					this.setVisible((nFlags & 0xFF) != 0);
					nPos += 4;
				}
				else if(nTag == -3)
				{
					// Format 3 loads the key and then needs a checksummed block to follow;
					// readChunk returning 0 ends parsing with failure, as does any version other
					// than 2 or 3.
					this.formatVersion = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(this.formatVersion == 3)
					{
						this.initXorKey();
						int nHdrSize = this.readChunk(buf, nPos);
						nPos += nHdrSize;
						if(nHdrSize == 0)
						{
							bHasMore = false;
							bResult = false;
						}
					}
					else if(this.formatVersion != 2)
					{
						bHasMore = false;
						bResult = false;
					}
				}
				else if(nTag == -4)
				{
					nPos += 4;
				}
				else if(nTag == -5)
				{
					// Only the first value was decoded with the tag, so in format 3 the second
					// value is decoded just before it is read.
					this.viewWidth = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(this.formatVersion == 3) this.xorDecode(buf, nPos, 4);
					this.viewHeight = GeoPoint.readInt(buf, nPos);
					nPos += 4;
				}
				else if(nTag == -6)
				{
					this.tileWidth = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(this.formatVersion == 3) this.xorDecode(buf, nPos, 4);
					this.tileHeight = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(this.tileWidth <= 0 || this.tileHeight <= 0)
					{
						bHasMore = false;
						bResult = false;
						continue;
					}
					// Grid size is a ceiling division; a 1000-pixel width with 256-pixel tiles
					// gives 4 columns.
					this.tilesAcross = (this.viewWidth + this.tileWidth - 1) / this.tileWidth;
					this.tilesDown = (this.viewHeight + this.tileHeight - 1) / this.tileHeight;
				}
				else if(nTag == -9)
				{
					int nSkipLen = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					// The length must fit in what is buffered, else parsing stops with failure.
					if(nSkipLen < 0 || nSkipLen > curBufSize - nPos)
					{
						bHasMore = false;
						bResult = false;
						continue;
					}
					nPos += nSkipLen;
				}
				else if(nTag == -7)
				{
					int sLen = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(sLen < 0 || sLen > curBufSize - nPos)
					{
						bHasMore = false;
						bResult = false;
						continue;
					}
					// The name is UTF-16LE and ends at the first zero code unit, with each
					// carriage return turned into a space.
					if(this.formatVersion == 3) this.xorDecode(buf, nPos, sLen);
					int nCnt2;
					for(nCnt2 = 0; nCnt2 < sLen; nCnt2 += 2)
					{
						if(buf[nPos + nCnt2] == 0 && buf[nPos + nCnt2 + 1] == 0) break;
						if(buf[nPos + nCnt2] == 13 && buf[nPos + nCnt2 + 1] == 0) buf[nPos + nCnt2] = 32;
					}
					this.name = new String(buf, nPos, nCnt2, "UTF-16LE");
					nPos += sLen;
				}
				else if(nTag == -16)
				{
					int nSkipLen = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(nSkipLen < 0 || nSkipLen > curBufSize - nPos)
					{
						bHasMore = false;
						bResult = false;
						continue;
					}
					if(this.formatVersion == 3) this.xorDecode(buf, nPos, nSkipLen);
					int nCnt2;
					for(nCnt2 = 0; nCnt2 < nSkipLen; nCnt2 += 2)
					{
						if(buf[nPos + nCnt2] == 0 && buf[nPos + nCnt2 + 1] == 0) break;
						if(buf[nPos + nCnt2] == 13 && buf[nPos + nCnt2 + 1] == 0) buf[nPos + nCnt2] = 32;
					}
					// This string is decoded in the same way but not kept.
					new String(buf, nPos, nCnt2, "UTF-16LE");
					nPos += nSkipLen;
				}
				else if(nTag == -10)
				{
					this.originX = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(this.formatVersion == 3) this.xorDecode(buf, nPos, 4);
					this.originY = GeoPoint.readInt(buf, nPos);
					nPos += 4;
				}
				else if(nTag == -13)
				{
					GeoPoint.readInt(buf, nPos);
					nPos += 4;
				}
				else if(nTag == -15)
				{
					nPos += 4;
				}
				else if(nTag == -12)
				{
					bHasMore = false;
				}
				else if(nTag == -14)
				{
					// tile table: width, height and data length per tile; data offsets follow from the lengths
					int nCount = this.tileCount = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					long nFileLength = randomAccessFile.length();
					// Rejects a negative count, a table that at 12 bytes per entry would exceed
					// the file, or fewer entries than the grid needs.
					if(nCount < 0 || (long)nCount * 12 > nFileLength || (long)this.tilesAcross * this.tilesDown > nCount)
					{
						bHasMore = false;
						bResult = false;
						continue;
					}
					this.tiles = new IntBounds[nCount];
					int nCntTiles = 0;
					do
					{
						if(this.formatVersion == 3) this.xorDecode(buf, nPos, 12);
						this.tiles[nCntTiles] = new IntBounds();
						// Width and height sit in the upper 16 bits of their ints.
						this.tiles[nCntTiles].xMax = GeoPoint.readInt(buf, nPos) >> 16;
						nPos += 4;
						this.tiles[nCntTiles].yMax = GeoPoint.readInt(buf, nPos) >> 16;
						nPos += 4;
						this.tiles[nCntTiles].yMin = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						// The first offset is the file position just past the table plus 16, minus
						// 66; each later one adds the previous length plus 16. A table ending at
						// 5000 gives data at 5016, stored as 4950; a 3000-byte tile puts the next
						// at 7966, read at 8032.
						if(nCntTiles == 0)
							this.tiles[nCntTiles].xMin = nPos - chunkStart + nConsumed + this.tileCount * 12 + 16 - 66 - 12;
						else
							this.tiles[nCntTiles].xMin = this.tiles[nCntTiles - 1].xMin + this.tiles[nCntTiles - 1].yMin + 16;
						// An entry with a negative length or with data past the end of the file
						// ends the table with failure.
						if(this.tiles[nCntTiles].yMin < 0 || (long)this.tiles[nCntTiles].xMin + 66 + this.tiles[nCntTiles].yMin > nFileLength)
						{
							bResult = false;
							break;
						}
						++nCntTiles;
						// Unread bytes are moved to the front and the window refilled when fewer
						// than 12 remain for the next entry.
						if(nPos + 12 > curBufSize)
						{
							if(nPos != 0 && nPos < curBufSize)
							{
								for(int i = nPos; i < curBufSize; ++i) buf[i - nPos] = buf[i];
							}
							int nRemaining = 0;
							if(nPos < curBufSize) nRemaining = curBufSize - nPos;
							nLastRead = Math.max(0, randomAccessFile.read(buf, nRemaining, 4096 - nRemaining));
							curBufSize = nRemaining + nLastRead;
							nPos = 0;
						}
					}
					while(nCntTiles < this.tileCount);
					bHasMore = false;
				}
				else if(nTag == -258)
				{
					// Control point: pixel x and y, then geographic x and y.
					DiveCoordinate coord = new DiveCoordinate();
					coord.pixelX = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					coord.pixelY = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					coord.geoX = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					coord.geoY = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					this.projection.controlPoints.add(coord);
				}
				else if(nTag == -259)
				{
					// The code selects the projection class; codes 2 to 7 each skip one int before
					// their parameters, codes 4 and 7 differ only in the flag, and any other code
					// keeps the current projection.
					int nProjCode = GeoPoint.readInt(buf, nPos);
					nPos += 4;
					if(nProjCode == 2)
					{
						nPos += 4;
						int nField1 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						int nField2 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						this.projection = new LambertAzimuthal(nField1, nField2);
					}
					if(nProjCode == 3)
					{
						nPos += 4;
						int nField1 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						int nField2 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						int nField3 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						int nField4 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						this.projection = new LambertConformalConic(nField1, nField2, nField3, nField4);
					}
					if(nProjCode == 4)
					{
						nPos += 4;
						int nField1 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						int nField2 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						this.projection = new EquirectProjection(nField1, nField2, false);
					}
					if(nProjCode == 7)
					{
						nPos += 4;
						int nField1 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						int nField2 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						this.projection = new EquirectProjection(nField1, nField2, true);
					}
					if(nProjCode == 5)
					{
						nPos += 4;
						int nField1 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						int nField2 = GeoPoint.readInt(buf, nPos);
						nPos += 4;
						this.projection = new TransverseMercatorProjection(nField1, nField2);
					}
					if(nProjCode == 6)
					{
						nPos += 4;
						double nField1 = GeoPoint.readDouble(buf, nPos);
						nPos += 8;
						double nField2 = GeoPoint.readDouble(buf, nPos);
						nPos += 8;
						this.projection = new OsmProjection(nField1, nField2);
					}
				}
				else if(nTag == -260 || nTag == -261)
				{
					nPos += 4;
				}
				else if(nTag == -262)
				{
					GeoPoint.readInt(buf, nPos);
					nPos += 4;
				}
				// An unrecognised tag moves the position only past the tag itself.
				nConsumed += nPos - chunkStart;
				chunkStart = nPos;
				continue;
			}
			if(bHasMore)
			{
				// Refill: remaining bytes move to the front of the window and the rest is filled
				// from the file.
				if(chunkStart != 0 && chunkStart < curBufSize) for(int i = chunkStart; i < curBufSize; ++i) buf[i - chunkStart] = buf[i];
				int nRemaining = 0;
				if(chunkStart < curBufSize) nRemaining = curBufSize - chunkStart;
				nLastRead = Math.max(0, randomAccessFile.read(buf, nRemaining, 4096 - nRemaining));
				curBufSize = nRemaining + nLastRead;
				chunkStart = 0;
			}
			if(nLastRead == 0 && chunkStart >= curBufSize || !bHasMore)
			{
				// A single control point is paired with a second one at pixel (viewWidth, 0).
				if(this.projection.controlPoints.size() == 1)
				{
					DiveCoordinate coord = new DiveCoordinate();
					coord.pixelX = this.viewWidth;
					coord.pixelY = 0;
					this.projection.controlPoints.add(coord);
				}
				randomAccessFile.close();
				return bResult;
			}
		}
	}
	catch(Exception ex)
	{
		try { randomAccessFile.close(); } catch(Exception e) { }
		bResult = false;
	}
	return bResult;
}

public static boolean setLoading(final TileLayer tileLayer, final boolean loadingState) { tileLayer.loading = loadingState; return loadingState; }

/**
 * Order matters: points are cleared before loadFile appends control points, the name from the path
 * can be replaced by the file's name record, and the two reference points are added before
 * computeFromControlPoints needs them.
 */
public boolean open(String filePath, boolean bSuppressPalette) {

		this.loaded = true;
		this.filePath = filePath;
		this.name = PathUtil.resolve(filePath);
		this.rootPath = PathUtil.defaultRoot();
		this.setVisible(true);

		this.projection.controlPoints.clear();
		this.projection.referencePoints.clear();

		if(!this.loadFile(filePath)) return false;

		if(this.name.contains("\u00dcbersicht"))
		{
			this.overviewFlag = true;

		}
		DiveCoordinate refPt = new DiveCoordinate();
		this.projection.referencePoints.add(refPt);
		refPt = new DiveCoordinate();
		this.projection.referencePoints.add(refPt);

		if(!this.projection.computeFromControlPoints(this.viewWidth, this.viewHeight)) return false;

		updateClipRect();

		computeAngle();
		return true;
}

/**
 * Decodes in place with the key index counted from nPos, so nPos + 9 uses key byte 1; applying it
 * twice restores the input.
 */
public final void xorDecode(byte[] buffer, int nPos, int nLen) {

		for(int nCnt2 = 0; nCnt2 < nLen; ++nCnt2) buffer[nPos + nCnt2] ^= this.xorKey[nCnt2 % 8];
}

/**
 * Returns the total size of a checksummed block, 8 plus its size, or 0 when the tag is not -9, the
 * size does not fit, or the checksum differs; size 20 checks 16 bytes and returns 28.
 */
public final int readChunk(byte[] buffer, int nPos) {

		this.xorDecode(buffer, nPos, 8);
		int chunkTag = GeoPoint.readInt(buffer, nPos);
		if(chunkTag == -9) {

			int chunkSize = GeoPoint.readInt(buffer, nPos + 4);
			int nDataPos = nPos + 8;
			if(chunkSize < 4 || chunkSize > buffer.length - nDataPos) return 0;
			// The checksum covers the payload as stored, so it must be computed before the payload
			// is decoded.
			int chunkChecksum = Crc32.computeCrc32(buffer, nDataPos, chunkSize - 4);
			this.xorDecode(buffer, nDataPos, chunkSize - 4);
			int nCrcPos = nDataPos + chunkSize - 4;
			this.xorDecode(buffer, nCrcPos, 4);
			if(chunkChecksum == GeoPoint.readInt(buffer, nCrcPos)) {

				return chunkSize + 8;
			}
		}
		return 0;
}

/**
 * visible always takes the new value; inView changes only when forceApply is set, and the file is
 * rewritten only when persistChange is set as well.
 */
@Override
public void applyVisibility(final boolean newVisible, final boolean forceApply, final boolean persistChange) {

		if(forceApply) {

			this.inView = newVisible;
			if(persistChange) {

				this.saveFlags();
			}
		}
		this.visible = newVisible;
}

/**
 * Creates the fragment's cache on first use, and when it is locked resizes it to the fragment,
 * trims it and unlocks it before drawing.
 */
@Override
public void draw(MapFragment mapFrag, Rect rect) {

	MapContext mapContext = mapFrag.mapContext;
	if(mapContext.primarySource == null)
	{
		mapContext.primarySource = new TileCache(mapFrag, true);
	}
	else if(mapContext.primarySource.locked)
	{
		final TileCache tc = mapContext.primarySource;
		tc.setScreenSize(mapFrag.width, mapFrag.height, true);
		mapFrag.mapContext.primarySource.trimExcess();
		mapFrag.mapContext.primarySource.locked = false;
	}
	drawFrame(mapFrag);

	if(!isInTimeWindow()) return;
	if(isVisible() && loaded) {

		// Skipped when the layer has no priority at this scale; the screen rectangle is clipped to
		// the map size before drawTiles.
		if(priorityOf(mapFrag, mapFrag.cameraState.scale) == Integer.MIN_VALUE) return;
		Rect screenRect = toScreenRect(mapFrag, rect);
		if (isAttached())
		{
			if (screenRect.left < viewWidth && screenRect.right >= 0 && screenRect.bottom < viewHeight && screenRect.top >= 0) {
				if (screenRect.left < 0) screenRect.left = 0;
				if (screenRect.right > viewWidth) screenRect.right = viewWidth;
				if (screenRect.bottom < 0) screenRect.bottom = 0;
				if (screenRect.top > viewHeight) screenRect.top = viewHeight;
				drawTiles(mapFrag, screenRect);
			}
		}

		drawFrame(mapFrag);
	}
}

/**
 * With no bitmap to reuse, the next decode reads only the bounds; with one, it decodes at full
 * size into that bitmap.
 */
public final void configureOptions(BitmapFactory.Options options, Bitmap reuseBitmap) {

		options.inJustDecodeBounds = reuseBitmap == null;
		options.inSampleSize = (reuseBitmap != null ? 1 : 0);
		// Platform versions without these fields raise NoSuchFieldError, which is ignored.
		try
		{
			options.inMutable = true;
			options.outMimeType = null;
			options.inBitmap = reuseBitmap;

		}
		catch(NoSuchFieldError ex) { }
}

public void initXorKey() {

		// Called by loadFile when the version record reads 3; every later decode of that file uses
		// this key.
		xorKey = PathUtil.deriveKey(AppSettings.mainActivity);
		// every odd key byte is inverted
		for(int nCnt7 = 1; nCnt7 < 8; nCnt7 += 2) xorKey[nCnt7] ^= 0xFFFFFFFF;
}

}
