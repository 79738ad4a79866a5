/*
 * Scrolls and draws a tile map through a small wrap-around back buffer, and tests rectangles
 * against tile collision masks. loadMap must run first, as it fixes the 12-pixel tile size and
 * fills the per-tile tables. parseGrid then reads the grid and derives the map's pixel size, and
 * initBuffer sizes the buffer from the view and marks every slot dirty. Each frame, moveTowards
 * eases cameraX/cameraY, updateScroll turns the view position into a top row, left column and ring
 * origin, drawCells repaints dirty slots, and paint copies the buffer to the screen in up to four
 * pieces.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Camera {
    /**
     * drawCell masks a grid code with this to get a tile index; 127 keeps the low 7 bits, and
     * loadMap widens it to 16 bits.
     */
    public int tileIndexMask = 127;
    /**
     * When set, drawCell first paints a pattern of 4-by-4-tile blocks from these colors, or from
     * backgroundImages at the same index, under every cell.
     */
    public int[] backgroundColors = null;
    public int tileWidth;
    public int tileHeight;
    public int tileCount;
    /**
     * Per-tile tables indexed by tile code and sized tileCount by loadMap. tileTypes picks how
     * drawCell paints a tile: 0 nothing, 1 image, 2 fill color, 5 fill then image. tileFlags picks
     * collision: 0 none, 1 own mask, 2 solid, 3 mask shared with another tile.
     */
    public byte[] tileTypes;
    public int[] tileImageIndices;
    public byte[] tileRotations;
    public byte[] tileFlags;
	/**
	 * Masks are [tileWidth][tileHeight] grids, non-null only for flags 1 and 3, and checkOverlap
	 * reads them as [x][y].
	 */
	public boolean[][][] tileMasks;
	public int[] tileColors;
	public Image[] tileImages;
	public Image[] backgroundImages;
    /**
     * parseGrid builds only the array that matches useShortTiles; both are indexed [row][column].
     */
    public short[][] tileGridShorts;
    public byte[][] tileGridBytes;
    public boolean useShortTiles;
    /**
     * Four-slot hit buffers filled by collides. hitX/hitY hold grid columns and rows, and
     * hitOffsetX/hitOffsetY hold the average overlap point relative to the tested rectangle;
     * unused slots stay -1.
     */
    public int[] hitX = new int[4];
    public int[] hitY = new int[4];
	public int[] hitOffsetX = new int[4];
	public int[] hitOffsetY = new int[4];
	public int rowCount;
	public int mapHeight;
	public int columnCount;
	public int mapWidth;
	public int offsetX;
	public int offsetY;
	/**
	 * Focus point from setClampedPosition, held inside the map; the view is centred on it less
	 * cameraX/cameraY.
	 */
	public int clampedX;
	public int clampedY;
	public int cameraX;
	public int cameraY;
	public int targetX;
	public int targetY;
	/**
	 * moveTowards steps only on every updatePeriod-th call, by at most maxStep pixels per axis,
	 * and not at all while an axis distance is within deadZone. updatePeriod must be at least 1,
	 * or the counter never matches.
	 */
	public int updatePeriod = 1;
	public int maxStep = 4;
	public int frameCounter;
	public int deadZone = 4;
	/**
	 * Ring buffer of visibleColumns by visibleRows tiles; the slot at (rowOffset, columnOffset)
	 * holds the map cell at (topRow, leftColumn).
	 */
	public Image buffer;
	public Graphics bufferGraphics;
	public int visibleRows;
	public int visibleColumns;
	private int bufferWidth;
	private int bufferHeight;
	/**
	 * paint compares the draw offsets with this excess of buffer over view to decide when the view
	 * wraps past the buffer's edge.
	 */
	private int extraWidth;
	private int extraHeight;
	/**
	 * Ring origin: the buffer slot row and column that hold topRow and leftColumn. The previous
	 * values let scrollToCamera find the slots that changed.
	 */
	private int rowOffset;
	private int columnOffset;
	private int previousRowOffset;
	private int previousColumnOffset;
	public int topRow;
	public int leftColumn;
	/**
	 * Indexed [slot row][slot column] in buffer coordinates, not map coordinates.
	 */
	public boolean[][] dirtyCells;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Pixel position inside the buffer of the view's top-left corner, including the ring origin,
	 * so it can exceed extraWidth/extraHeight when the view wraps.
	 */
	public int drawOffsetX;
	public int drawOffsetY;

    /**
     * A null backBuffer leaves buffer for initBuffer to create. shortTiles must match the map
     * data, because loadMap reads its header counts in that width before parseGrid rereads the
     * flag.
     */
    public Camera(int viewX, int viewY, int width, int height, boolean shortTiles, Image backBuffer) {
		this.viewX = viewX;
		this.viewY = viewY;
		viewWidth = width;
		viewHeight = height;
		useShortTiles = shortTiles;
		if(backBuffer != null)
		    buffer = backBuffer;
    }
    
    /**
     * Reads a header of counts, loads imageCount images from the reader, then reads one record per
     * tile: the first items records from mapData and the rest from defsData. Any exception ends
     * loading without notice, leaving the tables filled only up to that point.
     */
    public final void loadMap(byte[] mapData, byte[] defsData, ResourceIndexReader images) {
    	ByteArrayInputStream inputB = new ByteArrayInputStream(mapData, 0, mapData.length);
    	int items = 0;
    	
    	try {
    		int setCount = readValue(inputB);
    		int imageCount;
    		int totalImages = imageCount = readValue(inputB);
        	for (int i = 1; i <= setCount; i++) {
        		int setImages = readValue(inputB);
        		// The index starts at 1, so the extra counts are read but never added
        		if (i == 0)
        			totalImages += setImages;
        	}
        
        	// items is the number of tile records held in mapData itself.
        	items = readValue(inputB);
        	tileCount = items;
        	for(int i = 1; i <= setCount; i++) {
        		int setTiles = readValue(inputB);
        		if (i == 0)
        			tileCount += setTiles;
        	}
        	inputB.read();
        	inputB.read();
        	for(int i = 0; i < 8; i++)
          		inputB.read();
    	    
        	// The tile size is fixed here, so parseGrid, which derives the map's pixel size from
        	// it, and initBuffer must run after loadMap.
        	tileWidth = 12;
        	tileHeight = 12;
        	tileIndexMask = 65535;
        	tileImages = new Image[totalImages];
    	    if(images != null){
            	// One record array of the reader's largest entry size is reused for every image;
            	// readNextInto returns how many of its bytes are valid.
            	byte[] record = new byte[images.maxEntryLength()];
            	for(int i = 0; i < imageCount; i++) {
                	int entrySize = images.readNextInto(record);
                	tileImages[i] = Image.createImage(record, 0, entrySize);
                	// A one-pixel-wide image is dropped: its slot becomes null, and drawCell skips
                	// tiles that point at it.
                	if(tileImages[i].getWidth() == 1)
                    	tileImages[i] = null;
            	}
            	images.close();
            	images = null;
        	}
        
        	int w, h;
        	inputB.read();
        	tileTypes = new byte[tileCount];
        	tileFlags = new byte[tileCount];
        	tileMasks = new boolean[tileCount][][];
        	tileColors = new int[tileCount];
        	tileRotations = new byte[tileCount];
        	tileImageIndices = new int[tileCount];
        	for(int i = 0; i < tileCount; i++) {
        		// Tiles beyond the base set come from the definitions data
            	if(i == items) {
                	inputB.close();
                	inputB = new ByteArrayInputStream(defsData, 0, defsData.length);
            	}
            	// Each record: one skipped byte, type, image index, rotation, collision flag, an
            	// optional mask, then four color bytes.
            	inputB.read();
            	tileTypes[i] = (byte)inputB.read();
            	tileImageIndices[i] = (byte)inputB.read();
            	tileRotations[i] = (byte)inputB.read();
            	tileFlags[i] = (byte)inputB.read();
            	if(tileFlags[i] == 1){
                	// The mask size comes from the tile's image, so flag-1 tiles need a loaded
                	// image. Each pixel takes one byte, and nonzero means solid.
                	w = tileImages[tileImageIndices[i]].getWidth();
                	h = tileImages[tileImageIndices[i]].getHeight();
                	tileMasks[i] = new boolean[tileWidth][tileHeight];
                	for(int x = 0; x < w; x++)
                    	for(int y = 0; y < h; y++)
                        	tileMasks[i][y][x] = inputB.read() != 0;

            	}
	            // Four bytes combined most significant first, e.g. 0x12, 0x34, 0x56, 0x78 gives
	            // 0x12345678.
	            tileColors[i] = inputB.read() << 0x18 | inputB.read() << 0x10 | inputB.read() << 8 | inputB.read();
	            // Flag 3 shares the mask of the tile named by the color value
            	if(tileFlags[i] == 3)
                	tileMasks[i] = tileMasks[tileColors[i]];
        	}
        
        	inputB.close();
    	}
    	catch(Exception ex){return;}
    }

    // Reads a two-byte value in short mode, otherwise a single unsigned byte
    private final int readValue(InputStream in) throws IOException {
    	return useShortTiles ? in.read() << 8 | in.read() : in.read() & 255;
    }

    /**
     * Byte 0 is ignored, byte 1 selects two-byte codes, and bytes 2 and 3 are the row and column
     * counts read as signed bytes, so each must lie in 0 to 127. Cell codes follow from byte 4 in
     * row-major order.
     */
    public final void parseGrid(byte[] codes) {
    	int index = 1;
    	index++;
    	useShortTiles = codes[1] != 0;
    	index++;
    	rowCount = codes[2];
    	index++;
    	columnCount = codes[3];
    	// Pixel size of the map, used by clampViewport; it depends on the tile size from loadMap.
    	mapWidth = columnCount * tileWidth;
    	mapHeight = rowCount * tileHeight;
    	if(useShortTiles) {
        	tileGridShorts = new short[rowCount][columnCount];
        	for(int y = 0; y < rowCount; y++) {
            	for(int x = 0; x < columnCount; x++) {
                	// Each code is two bytes, high first. Adding 256 to a negative byte makes it
                	// unsigned, e.g. bytes 0x01, 0xFF give 256 + 255 = 511.
                	int v = codes[index++];
                	if(v < 0)
                    	v += 256;
            
                	tileGridShorts[y][x] = (short)(v << 8);
                	v = codes[index++];
                	if(v < 0)
                    	v += 256;
            
                	tileGridShorts[y][x] += v;
            	}

        	}

    	} 
    	else {
        	tileGridBytes = new byte[rowCount][columnCount];
        	for(int y = 0; y < rowCount; y++)
            	for(int x = 0; x < columnCount; x++)
                	tileGridBytes[y][x] = codes[index++];

    	}
    }

    // Wraps a value into the range [0, range)
    private static int wrap(int value, int range) {
    	// Loops rather than %, so negatives also land in range, e.g. wrap(-1, 5) = 4. range must be
    	// positive or the loop never ends.
    	int wrapped = value;
    	while(wrapped >= range)
        	wrapped -= range;
    
    	while(wrapped < 0)
        	wrapped += range;
    
    	return wrapped;
    }

    /**
     * Takes effect at the next updateScroll.
     */
    public final void setClampedPosition(int x, int y) {
    	clampedX = clamp(x, mapWidth);
    	clampedY = clamp(y, mapHeight);
    }

    /**
     * Returns x held in [0, w-1], e.g. clamp(500, 240) gives 239 and clamp(-3, 240) gives 0.
     */
    private static int clamp(int x, int w) {
    	int clamped = x;
    	if(x < 0)
        	clamped = 0;
    	else{
        	if(clamped >= w)
            	clamped = w - 1;
    	}
    
    	return clamped;
    }

    /**
     * The target is stored on every call, but each axis moves only on a step frame. With maxStep 4
     * and deadZone 4, a distance of 10 moves 4, a distance of -6 moves -4, and a distance of 3 or
     * 4 does not move, so the camera settles up to deadZone pixels short of the target.
     */
    public final void moveTowards(int x, int y) {
    	targetX = x;
    	targetY = y;
    	frameCounter++;
    	if (frameCounter == updatePeriod) {	
        	frameCounter = 0;
        	int dx = targetX - cameraX;
        	int absDx = dx < 0 ? -dx : dx;
        	if(absDx > deadZone ){
            	int stepX = maxStep < absDx ? maxStep : absDx;
            	// dx differs from its absolute value only when negative, which picks the
            	// direction.
            	cameraX += dx != absDx ? -stepX : stepX;
        	}
        
        	int dy = targetY - cameraY;
        	int absDy = dy < 0 ? -dy : dy;
        	if(absDy > deadZone){
            	int stepY = maxStep < absDy ? maxStep : absDy;
            	cameraY += dy != absDy ? -stepY : stepY;
        	}
    	}
    }
    
    /**
     * Returns true only when the view jumped too far for a partial update. The ring origin is then
     * reset and no cells are marked dirty, so only drawCells(true) brings the buffer up to date.
     */
    public final boolean updateScroll() {
    	return scrollToCamera();
    }
    
    /**
     * Tests a w-by-h rectangle at map pixels (x, y) against each collidable cell it touches. tr
     * holds its transform bits (low two bits rotation, 4 and 8 flips), and otherMap its optional
     * [x][y] mask. With flag false the first hit returns true; with flag true up to four hits are
     * recorded.
     */
    public final boolean collides(int x, int y, int w, int h, int tr, boolean[][] otherMap, boolean flag) {
    	boolean hit = false;
    	int hitCount = 0;
    	for(int i = 0; i < hitX.length; i++) {
        	hitX[i] = -1;
        	hitY[i] = -1;
        	hitOffsetX[i] = -1;
        	hitOffsetY[i] = -1;
    	}
    
    	int rW = w;
    	int rH = h;
    	// Odd rotations turn the rectangle a quarter, so its width and height swap.
    	if(((tr & 1) == 1) || ((tr & 3) == 3)){
        	rW = h;
        	rH = w;
    	}
    
    	int firstColumn = x / tileWidth;
    	// An edge lying on a tile boundary reaches into the next cell, e.g. x 0, width 12 and
    	// 12-pixel tiles give columns 0 to 1; checkOverlap finds no overlap there.
    	int lastColumn = (x + rW) / tileWidth;
    	int firstRow = y / tileHeight;
    	int lastRow = (y + rH) / tileHeight;
    	if(firstColumn < 0)
        	firstColumn = 0;
    
    	if(firstRow < 0)
        	firstRow = 0;
    
    	if(lastColumn > columnCount - 1)
        	lastColumn = columnCount - 1;
    
    	if(lastRow > rowCount - 1)
        	lastRow = rowCount - 1;
    
    	// collidesCell takes row first.
    	for(int column = firstColumn; column <= lastColumn; column++) {
        	for(int row = firstRow; row <= lastRow; row++) {
	            short tileCode = !useShortTiles ? tileGridBytes[row][column] : tileGridShorts[row][column];
            	// Cells whose tile has collision flag 0 are skipped without a pixel test.
            	if(tileFlags[tileCode] != 0) {
                	// hitCount is passed as the output slot, never -1, so each cell test scans its
                	// whole overlap instead of stopping at the first solid pixel.
                	if (collidesCell(row, column, x, y, w, h, tr, otherMap, hitCount)) {
                    	if (!flag)
                        	return true;
                    
                    	hit = true;
                    	hitX[hitCount] = column;
                    	hitY[hitCount] = row;
                    	hitCount++;
                    	if(hitCount >= hitX.length)
                        	return true;
                	}
            	}
	        }
    	}

    	return hit;
    }

    /**
     * Flags 1 and 3 pass the tile's mask and other flags pass null. With a null mask, checkOverlap
     * counts overlap only for flag 2, treating the whole tile as solid.
     */
    private boolean collidesCell(int gridRow, int gridCol, int x, int y, int w, int h, int tr, boolean tileMap[][], int hitIndex) {
    	int tileX = gridCol * tileWidth;
    	int tileY = gridRow * tileHeight;
    	short tileCode = !useShortTiles ? tileGridBytes[gridRow][gridCol] : tileGridShorts[gridRow][gridCol];
		byte tileFlag = tileFlags[tileCode];
    	byte rot = tileRotations[tileCode];
    	boolean tempMap[][] = null;
    	if(tileFlag == 1)
        	tempMap	= tileMasks[tileCode];
		else if(tileFlag == 3)
        	tempMap = tileMasks[tileCode];
    
    	return checkOverlap(tileX, tileY, tileWidth, tileHeight, tempMap, rot, tileFlag, x, y, w, h, tileMap, tr, hitIndex, hitOffsetX, hitOffsetY);
    }
    
    /**
     * Finds overlap pixels where both the collider and the tile are solid, mapping each pixel back
     * into both unrotated masks through the rotation and flip bits. With enumIndex -1 it returns
     * at the first solid pair; otherwise it stores the average hit point, relative to the
     * collider's corner, at enumIndex.
     */
    public static boolean checkOverlap(int tileX, int tileY, int tileW, int tileH, boolean[][] tileMask, int tileRotate, int tileFlag, int colX, int colY, int colW, int colH, boolean[][] collideMap, int rotate, int enumIndex, int[] collideXBuf, int[] collideYBuf) {
    	int realW = colW;
    	int realH = colH;
    	if (((rotate & 1) == 1) || ((rotate & 3) == 3)) {
        	realW = colH;
        	realH = colW;
    	}
    	
    	int rTW = tileW, rTH = tileH;
    	if(((tileRotate & 1) == 1) || ((tileRotate & 3) == 3)){
        	rTW = tileH;
        	rTH = tileW;
    	}
    
    	int collidingTileWidth = 0;
    	int collidingTileHeight = 0;
    	int xOffset = 0;
    	int yOffset = 0;
    	int cTW = 0, cTH = 0;
    
    	// Size of the overlapping area on each axis
    	if(colX < tileX){
        	xOffset = tileX - colX;
        	cTW = realW - xOffset;
        	if(cTW > rTW)
            	cTW = rTW;
    	} 
    	else if (colX > tileX) {
        	collidingTileWidth = colX - tileX;
        	cTW = rTW - collidingTileWidth;
        	if(cTW > realW)
            	cTW = realW;
    	} 
    	else if(colX == tileX) {
        	cTW = rTW;
        	if(rTW > realW)
            	cTW = realW;
    	}
    	if(colY < tileY){
        	yOffset = tileY - colY;
			cTH = realH - yOffset;
			if(cTH > rTH)
    			cTH = rTH;
    	} 
    	else if (colY > tileY) {
        	collidingTileHeight = colY - tileY;
        	cTH = rTH - collidingTileHeight;
        	if(cTH > realH)
            	cTH = realH;
    	} 
    	else {
        	cTH = rTH;
        	if(rTH > realH)
            	cTH = realH;
    	}
    
    	int ii = rotate & 3;
    	int ti = tileRotate & 3;
    	boolean flipV = (rotate & 8) == 8;
    	boolean flipH = (rotate & 4) == 4;
    	boolean tflipV = false;
    	boolean tflipH = false;
    	if (tileMask != null){
        	tflipH = (tileRotate & 4) == 4;
        	tflipV = (tileRotate & 8) == 8;
    	}
    
    	boolean flag = false;
    	int xcount = 0;
    	int ycount = 0;
    	int count = 0;
    	for(int dy = cTH - 1; dy >= 0; dy--){
        	for(int dx = cTW - 1; dx >= 0; dx--){
            	int t1X = dx + xOffset;
            	int t1Y = dy + yOffset;
            	boolean flag2 = true;
            	// Without a collider mask, every overlap pixel of the rectangle counts as solid.
            	if(collideMap != null){
                	// Quarter turns swap and mirror the coordinates within the rotated size, and a
                	// half turn mirrors both. The flips then mirror within the unrotated size.
                	if(ii == 1){
                    	int t1A = t1X;
                    	t1X = t1Y;
                    	t1Y = realW - t1A - 1;
                	} 
                	else if(ii == 2){
                    	t1X = realW - t1X - 1;
                    	t1Y = realH - t1Y - 1;
                	} 
                	else if(ii == 3){
                    	int t1A = t1Y;
	                    t1Y = t1X;
    	                t1X = realH - t1A - 1;
        	        }
            	    if(flipH)
                	    t1X = colW - t1X - 1;
            	    if(flipV)
                	    t1Y = colH - t1Y - 1;
            
                	// The mask is indexed [x][y], so it must be at least colW by colH.
                	flag2 = collideMap[t1X][t1Y];
            	}
            	if(flag2){
                	if(tileMask != null){
                    	int t2X = dx + collidingTileWidth;
                    	int t2Y = dy + collidingTileHeight;
	                    if(ti == 1){
    	                    int t2A = t2X;
        	                t2X = t2Y;
            	            t2Y = rTW - t2A - 1;
	                    }
	                    else if(ti == 2){
            	            t2X = rTW - t2X - 1;
                	        t2Y = rTH - t2Y - 1;
                    	}
                    	else if(ti == 3){
                        	int t2A = t2Y;
                        	t2Y = t2X;
                        	t2X = rTH - t2A - 1;
                    	}
                    	if(tflipH)
                        	t2X = tileW - t2X - 1;
                    	if(tflipV)
                        	t2Y = tileH - t2Y - 1;
                    
                    	if(tileMask[t2X][t2Y]){
                    		if(enumIndex == -1)
		                        return true;
    	    	            xcount += dx + xOffset;
        	    	        ycount += dy + yOffset;
            	    	    count++;
                	    	flag = true;
                    	}
                	} 
                	else if(tileFlag == 2){
                    	if(enumIndex == -1)
                        	return true;
                    	xcount += dx + xOffset;
                    	ycount += dy + yOffset;
                    	count++;
                    	flag = true;
                    	// These per-pixel writes are replaced by the average below, because flag
                    	// is already true.
                    	collideXBuf[enumIndex] = (byte)(dx + xOffset);
                    	collideYBuf[enumIndex] = (byte)(dy + yOffset);
                	}
            	}
        	}
    	}

    	// Store the average position of all overlapping points
    	if(enumIndex != -1){
        	if(flag) {
	            // Hits at (2, 3) and (4, 5) store (3, 4); the values go through a byte cast.
	            collideXBuf[enumIndex] = (byte)(xcount / count);
	            collideYBuf[enumIndex] = (byte)(ycount / count);
        	}
    	}
    
    	return flag;
    }
    
    /**
     * Draws the buffer at minus drawOffset with anchor 20, top-left. When the view runs past the
     * buffer's right or bottom edge, extra copies shifted by the buffer size fill the rest from
     * its left or top.
     */
    public final void paint(Graphics g) {
    	if (buffer == null)
        	return;
    
    	g.setClip(viewX, viewY, viewWidth, viewHeight);
    	g.translate(viewX, viewY);
    	g.drawImage(buffer, -drawOffsetX, -drawOffsetY, 20);
    	// A buffer 192 wide with a view 176 wide gives extraWidth 16. With drawOffsetX 40, the
    	// first copy covers view x 0 to 151, and a second copy at 152 supplies buffer x 0 to 23.
    	if (drawOffsetX > extraWidth)
        	g.drawImage(buffer, bufferWidth - drawOffsetX, -drawOffsetY, 20);
    
    	if (drawOffsetY > extraHeight) {
        	g.drawImage(buffer, -drawOffsetX, bufferHeight - drawOffsetY, 20);
        	if (drawOffsetX > extraWidth)
            	g.drawImage(buffer, bufferWidth - drawOffsetX, bufferHeight - drawOffsetY, 20);
    	}
    
    	// Sets the translation to zero rather than undoing only this method's shift; the clip
    	// stays in place.
    	if (viewX != 0 || viewY != 0)
        	g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Substituting drawOffsetX reduces this to t minus the view's left edge in map pixels plus
     * viewX. With the view at map x 100 and viewX 0, map x 130 lands at 30.
     */
    public final int toScreenX(int t) {
    	return t + viewX - ((leftColumn - columnOffset) * tileWidth) - drawOffsetX;
    }

    public final int toScreenY(int t) {
    	return t + viewY - ((topRow - rowOffset) * tileHeight) - drawOffsetY;
    }
    
    /**
     * Sizes the buffer to cover the view at any sub-tile scroll: the view's width in tiles rounded
     * up, plus one. A view 176 wide with 12-pixel tiles gives 175 / 12 + 2 = 16 columns, 192
     * pixels. The method resets the origin and marks every slot dirty.
     */
    public final void initBuffer() {
    	visibleColumns = ((viewWidth - 1) / tileWidth) + 2;
    	visibleRows = ((viewHeight - 1) / tileHeight) + 2;
    	bufferWidth = tileWidth * visibleColumns;
    	bufferHeight = tileHeight * visibleRows;
    	extraWidth = bufferWidth - viewWidth;
    	extraHeight = bufferHeight - viewHeight;
    	if (buffer == null)
        	buffer = Image.createImage(bufferWidth, bufferHeight);
    	
    	bufferGraphics = null;
    	bufferGraphics = buffer.getGraphics();
    	rowOffset = columnOffset = 0;
    	clampViewport();
    	if(dirtyCells == null)
        	dirtyCells = new boolean[visibleRows][visibleColumns];
    	for (int i = 0; i < visibleRows; i++)
        	for (int column = 0; column < visibleColumns; column++)
            	dirtyCells[i][column] = true;

    }

    /**
     * Recomputes topRow/leftColumn with the old origin. If the view moved whole tiles, it shifts
     * the origin by the same amount so drawn slots keep their cells, and marks the slots that now
     * hold new rows or columns.
     */
    private boolean scrollToCamera() {
    	boolean bufferScrolled = false;
    	previousRowOffset = rowOffset;
    	previousColumnOffset = columnOffset;
    	int previousTopRow = topRow;
    	int previousLeftColumn = leftColumn;
    	clampViewport();
    	int rowsScrolled = topRow - previousTopRow;
    	int columnsScrolled = leftColumn - previousLeftColumn;
    	if (rowsScrolled == 0 && columnsScrolled == 0)
        	return false;

    	// A shift as large as the buffer leaves nothing to reuse, so the origin resets and the
    	// method reports a full redraw.
    	if (Math.abs(rowsScrolled) < visibleRows && Math.abs(columnsScrolled) < visibleColumns) {
        	rowOffset = wrap(rowOffset + rowsScrolled, visibleRows);
        	columnOffset = wrap(columnOffset + columnsScrolled, visibleColumns);
        	// Mark the rows and columns that scrolled into view for redrawing
        	for(int rowIndex = previousRowOffset, lastRow = rowsScrolled < 0 ? wrap(rowIndex - 1, visibleRows) : rowIndex, endRow = wrap(lastRow + rowsScrolled, visibleRows), step = rowsScrolled < 0 ? -1 : 1, visibleRow = lastRow; visibleRow != endRow; visibleRow = wrap(visibleRow + step, visibleRows)) {
            	for (int column = 0; column < visibleColumns; column++)
                	dirtyCells[visibleRow][column] = true;

        	}

        	for(int columnIndex = previousColumnOffset, lastColumn = columnsScrolled < 0 ? wrap(columnIndex - 1, visibleColumns) : columnIndex, endColumn = wrap(lastColumn + columnsScrolled, visibleColumns), step = columnsScrolled < 0? -1 : 1, visibleColumn = lastColumn; visibleColumn != endColumn; visibleColumn = wrap(visibleColumn + step, visibleColumns)) {
            	for (int row = 0; row < visibleRows; row++)
                	dirtyCells[row][visibleColumn] = true;

        	}

    	} 
    	else {
        	rowOffset = 0;
        	columnOffset = 0;
        	bufferScrolled = true;
    	}
    	// Run again so the draw offsets include the new origin; the first call used the old one.
    	clampViewport();
    	return bufferScrolled;
    }
    
    /**
     * With invalidate true, every slot is repainted and the dirty marks are left as they were.
     */
    public final void drawCells(boolean invalidate) {
    	int tileCode = 0;
    	for(int iy = visibleRows - 1; iy >= 0; iy--){
        	for(int ix = visibleColumns - 1; ix >= 0; ix--){
            	if (invalidate || dirtyCells[iy][ix]) {
                	// Slots before the origin hold the rows after the ones at and past it. With 16
                	// rows, rowOffset 3 and topRow 10, slot 3 gets row 10, and slot 0 gets 7,
                	// which becomes 23. Wrapping by rowCount keeps the index inside the grid.
                	int iy2 = iy + topRow - rowOffset;
                	if(iy2 < topRow)
                    	iy2 += visibleRows;
                
                	iy2 = wrap(iy2, rowCount);
                	int ix2 = ix + leftColumn - columnOffset;
                	if(ix2 < leftColumn)
                    	ix2 += visibleColumns;
                
                	ix2 = wrap(ix2, columnCount);
                	tileCode = useShortTiles ? tileGridShorts[iy2][ix2] : tileGridBytes[iy2][ix2];
                    // Rotation 0 makes drawCell use the tile's own rotation.
                    drawCell(tileCode, ix * tileWidth, iy * tileHeight, 0, iy2, ix2);
                	if(!invalidate)
                    	dirtyCells[iy][ix] = false;
            	}
            }
        }
    }
    
    /**
     * tileRow/tileCol are map cells and only choose the background entry; a nonzero flag replaces
     * the tile's rotation.
     */
    private void drawCell(int tag, int x, int y, int flag, int tileRow, int tileCol) {
    	int tileIndex = tag & tileIndexMask;
    	byte flagsByte = tileTypes[tileIndex];
    	if(backgroundColors != null) {
	    	// With 2 colors this makes a checkerboard of 4-by-4 blocks. With 4 colors, odd row
	    	// blocks use entries 2 and 3, e.g. row block 1, column block 1 gives (1 + 2) % 4 = 3.
	    	int row = tileRow >> 2;
	    	int col = tileCol >> 2;
        	int index = (row & 1);
        	if(backgroundColors.length == 4)
            	index <<= 1;
        
        	index = (col + index) % backgroundColors.length;
        	// backgroundImages needs an entry for every backgroundColors index.
        	if(backgroundImages != null)
            	bufferGraphics.drawImage(backgroundImages[index], x, y, 0x14);
        	else{
            	bufferGraphics.setColor(backgroundColors[index]);
            	bufferGraphics.fillRect(x, y, tileWidth, tileHeight);
        	}
    	}

    	if(flagsByte == 0)
    		return;

    	if(flagsByte == 2 || flagsByte == 5) {
        	bufferGraphics.setColor(tileColors[tileIndex]);
        	bufferGraphics.fillRect(x, y, tileWidth, tileHeight);
    	}

    	switch(flagsByte) {
    	case 1:
    	case 5:
        	if(flag == 0)
            	flag = tileRotations[tileIndex];

        	Image tileImage;
        	// Tiles whose image was dropped or never loaded draw only their fill, if they have
        	// one.
        	if((tileImage = tileImages[tileImageIndices[tileIndex]]) != null){
            	if(flag == 0)
                	bufferGraphics.drawImage(tileImage, x, y, 0x14);
            	else
                	GameScreen.drawRotatedImage(bufferGraphics, tileImage, x, y, 0x14, flag);

        	}
        	break;
    	default:
    		break;
   		}
    }
    
    /**
     * Uses the current ring origin; scrollToCamera relies on this by calling it before and after
     * moving the origin.
     */
    private void clampViewport() {
    	// For example, a focus of 200, camera 0 and a view 176 wide give offsetX 112.
    	offsetX = clampedX - cameraX - (viewWidth >> 1);
    	offsetY = clampedY - cameraY - (viewHeight >> 1);
    	// Zero tile sizes are bumped to 1 so the divisions below cannot fail.
    	if(tileHeight == 0)
        	tileHeight++;
    	
    	if(tileWidth == 0)
        	tileWidth++;

    	try{
    		topRow = offsetY / tileHeight;
    		leftColumn = offsetX / tileWidth;
    		drawOffsetX = offsetX - (leftColumn * tileWidth) + (columnOffset * tileWidth);
    		drawOffsetY = offsetY - (topRow * tileHeight) + (rowOffset * tileHeight);
    	}
    	catch(Exception ex){
    		System.out.println("MATHS");
    	}
    	if(offsetX < 0){
    		leftColumn = 0;
    		offsetX = 0;
    		drawOffsetX = columnOffset * tileWidth;
		}
		else if(offsetX >= mapWidth - viewWidth){
	        leftColumn = columnCount - visibleColumns;
    		offsetX =  leftColumn * tileWidth;
    		drawOffsetX = ((mapWidth - viewWidth) - (leftColumn * tileWidth)) + (columnOffset * tileWidth);
    	}
    	if(offsetY < 0){
    		topRow = 0;
    		offsetY = 0;
    		drawOffsetY = rowOffset * tileHeight;
		}
		else if(offsetY >= mapHeight - viewHeight){
	        topRow = rowCount - visibleRows;
    		offsetY =  topRow * tileHeight;
    		drawOffsetY = ((mapHeight - viewHeight) - (topRow * tileHeight)) + (rowOffset * tileHeight);
    	}
    }
}
