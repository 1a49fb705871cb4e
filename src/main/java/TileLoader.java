/*
 * Loads sprite data from the /res.dat resource into static per-entry tables, then draws and
 * hit-tests animation frames built from those tables. Each entry read from the stream fills four
 * tables: frameData holds timed (end tick, shape) pairs per frame, tileShapes holds each shape's
 * origin, size and parts, tileIndex holds source rectangles into a shared image, and tileFlags
 * keeps the entry's width flags and image number. loadTiles or loadAround must allocate the tables
 * before releaseUnused, unload, drawing or collision calls use them. Each loader gathers image
 * numbers into a set and loads the missing images afterwards. drawFrame picks a shape by animation
 * counter, drawShape walks its parts, and drawTransformed with drawFlipped blits each part using
 * DirectGraphics flips and rotations.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLoader {
  /**
   * Per entry, packed source-rectangle records of 4 to 6 bytes: x and y (one or two bytes each,
   * per tileFlags bits 0x1 and 0x2), then width and height bytes. A null slot marks the entry as
   * not loaded, both for the image-sharing checks and for the reload guards in loadAround and
   * releaseUnused.
   */
  private static byte[][] tileIndex;
  
  /**
   * Per entry and shape, the bytes built by readTileShape; slots for shapes that no kept frame
   * names stay null after the first pass of loadTiles.
   */
  private static byte[][][] tileShapes;
  
  /**
   * Per entry and frame, pairs of (end tick, shape number) bytes; the second-to-last byte is the
   * frame's cycle length. Frames skipped by the first pass of loadTiles stay null.
   */
  public static byte[][][] frameData;
  
  /**
   * Two bytes per entry: at 2n the width flags (0x1 index x, 0x2 index y, 0x4 shape x and 0x8
   * shape y each two bytes wide), and at 2n+1 the image number, read back with & 0xFF. unload
   * leaves these bytes in place, so an unloaded entry still reports its image number.
   */
  private static byte[] tileFlags;
  
  /**
   * Indexed by image number; it grows by copying when a load sees a larger number, and a slot goes
   * null when no loaded entry shares it.
   */
  private static Image[] images;
  
  /**
   * Drops all tables, so the next loadAround reallocates them; draw and collision calls need a
   * reload first.
   */
  public static void clear() {
    tileIndex = null;
    tileShapes = null;
    frameData = null;
    tileFlags = null;
    images = null;
  }
  
  /**
   * Rebuilds every table from scratch in two passes over the stream. In the first pass, tileSet
   * yields global frame numbers in ascending order, and imageIdList[k] is the global number of
   * entry k's last frame, so frame i of entry k is number i + imageIdList[k-1] + 1 (just i for
   * entry 0). Only the wanted frames and the shapes they name are kept. The second pass reads
   * whole entries from 40 on when loadImages contains their index.
   */
  public static void loadTiles(IndexSet tileSet, byte[] imageIdList, IndexSet loadImages) {
    boolean loadImage;
    // imageSet collects the image number of every header read; maxImage tracks the largest so
    // images can be sized maxImage + 1.
    IndexSet imageSet = new IndexSet(256);
    int maxImage = -1;
    int offsetTotal = 0;
    int currentIndex = -1;
    int tilesRemaining = -1;
    int fileOffset = 0;
    tileSet.rewind();
    IndexSet frameSet = new IndexSet(256);
    try {
      DataInputStream dis = new DataInputStream("/res.dat".getClass().getResourceAsStream("/res.dat"));
      // Stream header: an entry-count byte, two skipped bytes, then one cumulative offset per
      // entry. Subtracting the running total turns these into differences (cumulative 100, 250,
      // 300 become 100, 150, 50), and the skips below treat fileOffsets[i] as the byte length of
      // entry i.
      int tileCount1 = dis.readUnsignedByte();
      dis.skip(2L);
      int[] fileOffsets = new int[tileCount1];
      for (int i = 0; i < tileCount1; ) {
        fileOffsets[i] = BinaryUtil.readOffset(dis) - offsetTotal;
        offsetTotal += fileOffsets[i];
        i++;
      } 
      // Fresh arrays discard whatever earlier loads held.
      frameData = new byte[tileCount1][][];
      tileShapes = new byte[tileCount1][][];
      tileIndex = new byte[tileCount1][];
      tileFlags = new byte[tileCount1 * 2];
      // Holds the next wanted global frame number, or a negative value once tileSet is exhausted.
      tilesRemaining = tileSet.next();
      while (tilesRemaining >= 0) {
        // Advances to the entry containing the wanted number, summing the lengths of passed
        // entries so they are skipped at once. With imageIdList {4, 9, 15} and wanted 11, entries
        // 0 and 1 are summed and entry 2 is read.
        for (currentIndex++, fileOffset = 0; imageIdList[currentIndex] < tilesRemaining; currentIndex++)
          fileOffset += fileOffsets[currentIndex]; 
        if (fileOffset > 0)
          dis.skip(fileOffset); 
        // The header supplies the image number and the flags that fix every field width read
        // below.
        maxImage = readTileHeader(dis, currentIndex, imageSet, maxImage);
        boolean indexWideX = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x1) != 0);
        boolean indexWideY = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x2) != 0);
        boolean shapeHasFarX = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x4) != 0);
        boolean shapeHasFarY = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x8) != 0);
        int frameCount = 0;
        frameCount = BinaryUtil.readUnsigned(dis);
        frameData[currentIndex] = new byte[frameCount][];
        // Reused per entry; it records which shapes this entry's kept frames name.
        frameSet.clear();
        for (int i = 0; i < frameCount; ) {
          int shapeRefCount = 0;
          shapeRefCount = BinaryUtil.readByte(dis);
          // Global number of frame i. For entry 2 with imageIdList[1] = 9, frame 2 is number 12.
          // Because tileSet ascends, each match advances to the next wanted number, so several
          // frames of one entry can be kept in one visit. Unwanted frames are skipped at 2 bytes
          // per pair and leave null slots.
          if (i + ((currentIndex == 0) ? 0 : (imageIdList[currentIndex - 1] + 1)) == tilesRemaining) {
            frameData[currentIndex][i] = new byte[shapeRefCount * 2];
            dis.readFully(frameData[currentIndex][i]);
            for (int oi = 0; oi < shapeRefCount; ) {
              // The odd byte of each pair is the shape number.
              frameSet.add(frameData[currentIndex][i][oi * 2 + 1] & 0xFF);
              oi++;
            } 
            tilesRemaining = tileSet.next();
          } else {
            dis.skip((shapeRefCount * 2));
          } 
          i++;
        } 
        int shapeCount = 0;
        shapeCount = BinaryUtil.readUnsigned(dis);
        tileShapes[currentIndex] = new byte[shapeCount][];
        for (int s2 = 0; s2 < shapeCount; ) {
          int polyEdgeCount = 0;
          polyEdgeCount = BinaryUtil.readByte(dis);
          // Unused shapes are still consumed field by field, because their length depends on the
          // width flags and the part count. This follows readTileShape's layout without the 16
          // trailing bytes, which keeps the stream aligned.
          if (frameSet.contains(s2)) {
            readTileShape(dis, currentIndex, s2, polyEdgeCount, shapeHasFarX, shapeHasFarY, false);
          } else {
            if (shapeHasFarX) {
              BinaryUtil.readCoordinate(dis);
            } else {
              dis.skip(1L);
            } 
            if (shapeHasFarY) {
              BinaryUtil.readCoordinate(dis);
            } else {
              dis.skip(1L);
            } 
            BinaryUtil.readShort(dis);
            BinaryUtil.readShort(dis);
            for (int k2 = 0; k2 < polyEdgeCount; ) {
              dis.skip(2L);
              if (shapeHasFarX) {
                BinaryUtil.readCoordinate(dis);
              } else {
                dis.skip(1L);
              } 
              if (shapeHasFarY) {
                BinaryUtil.readCoordinate(dis);
              } else {
                dis.skip(1L);
              } 
              k2++;
            } 
          } 
          s2++;
        } 
        // All records are read, since shapes refer to them by record number.
        readTileIndex(dis, currentIndex, indexWideX, indexWideY);
      } 
      // everything before entry 40 is skipped in one step
      fileOffset = 0;
      // Counting resumes after the last entry the first pass read, or at 0 if it read none; if
      // that is already past 39, nothing is skipped here.
      for (++currentIndex; currentIndex < 40; currentIndex++)
        fileOffset += fileOffsets[currentIndex]; 
      if (fileOffset > 0)
        dis.skip(fileOffset); 
      // Second pass: each entry from 40 up is either read completely or skipped by its length.
      while (currentIndex < tileCount1) {
        if (loadImages.contains(currentIndex)) {
          maxImage = readTileHeader(dis, currentIndex, imageSet, maxImage);
          boolean indexWideX2 = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x1) != 0);
          boolean indexWideY2 = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x2) != 0);
          boolean shapeHasFarX2 = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x4) != 0);
          boolean shapeHasFarY2 = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x8) != 0);
          // Entries above 87 carry 16 extra bytes per shape, holding the two boxes that the
          // collision checks read.
          boolean isPaletteShape = (currentIndex > 87);
          // Reused here as the frame count.
          tilesRemaining = BinaryUtil.readUnsigned(dis);
          frameData[currentIndex] = new byte[tilesRemaining][];
          for (int n = 0; n < tilesRemaining; ) {
            int j2 = BinaryUtil.readByte(dis);
            frameData[currentIndex][n] = new byte[j2 * 2];
            dis.readFully(frameData[currentIndex][n]);
            n++;
          } 
          int shapeCount = BinaryUtil.readUnsigned(dis);
          tileShapes[currentIndex] = new byte[shapeCount][];
          for (int p = 0; p < shapeCount; ) {
            tilesRemaining = BinaryUtil.readByte(dis);
            readTileShape(dis, currentIndex, p, tilesRemaining, shapeHasFarX2, shapeHasFarY2, isPaletteShape);
            p++;
          } 
          readTileIndex(dis, currentIndex, indexWideX2, indexWideY2);
        } else {
          dis.skip(fileOffsets[currentIndex]);
        } 
        currentIndex++;
      } 
      dis.close();
    } catch (Exception exception) {}
    // Array size is maxImage + 1; if no header was read it is 0, and images keeps its previous
    // array.
    maxImage++;
    if (maxImage > 0) {
      images = new Image[maxImage];
      for (int i = 0; i < maxImage; ) {
        loadImage = imageSet.contains(i);
        if (loadImage)
          images[i] = loadImage(0, i); 
        i++;
      } 
    } 
  }
  
  /**
   * First drops every entry in GameScreen.pendingLoads the same way unload does. Then it reads the
   * not-yet-loaded entries of GameScreen.pendingUnloads, scanning the stream from entry 40. The
   * tables and images must exist from an earlier load.
   */
  public static void releaseUnused() {
    int i = 0;
    int maxImage = 0;
    int currentIndex = 0;
    int tilesRemaining = 0;
    int fileOffset = 0;
    IndexSet tileSet = GameScreen.pendingLoads;
    tileSet.rewind();
    // Same steps as unload(i), applied to each index.
    while ((i = tileSet.next()) >= 0) {
      tileIndex[i] = null;
      tileShapes[i] = null;
      frameData[i] = null;
      boolean imageMayBeUsed = false;
      for (int i2 = 0; i2 < tileIndex.length; ) {
        if (i2 != i && tileIndex[i2] != null && tileFlags[i2 * 2 + 1] == tileFlags[i * 2 + 1])
          imageMayBeUsed = true; 
        i2++;
      } 
      if (!imageMayBeUsed)
        images[tileFlags[i * 2 + 1] & 0xFF] = null; 
    } 
    tileSet = GameScreen.pendingUnloads;
    tileSet.rewind();
    tilesRemaining = tileSet.next();
    // Returns before opening the stream when the second set is empty.
    if (tilesRemaining < 0)
      return; 
    IndexSet imageSet = new IndexSet(256);
    maxImage = -1;
    currentIndex = -1;
    fileOffset = 0;
    int offsetTotal = 0;
    try {
      DataInputStream dis = new DataInputStream("/res.dat".getClass().getResourceAsStream("/res.dat"));
      int tileCount1 = dis.readUnsignedByte();
      dis.skip(2L);
      int[] fileOffsets = new int[tileCount1];
      for (int j = 0; j < tileCount1; ) {
        fileOffsets[j] = BinaryUtil.readOffset(dis) - offsetTotal;
        offsetTotal += fileOffsets[j];
        j++;
      } 
      // everything before entry 40 is skipped in one step
      fileOffset = 0;
      for (++currentIndex; currentIndex < 40; currentIndex++)
        fileOffset += fileOffsets[currentIndex]; 
      if (fileOffset > 0)
        dis.skip(fileOffset); 
      while (currentIndex < tileCount1) {
        // The null check avoids rereading an entry that is already loaded, which would replace its
        // arrays.
        if (tileSet.contains(currentIndex) && tileIndex[currentIndex] == null) {
          maxImage = readTileHeader(dis, currentIndex, imageSet, maxImage);
          boolean indexWideX = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x1) != 0);
          boolean indexWideY = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x2) != 0);
          boolean shapeHasFarX = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x4) != 0);
          boolean shapeHasFarY = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x8) != 0);
          boolean isPaletteShape = (currentIndex > 87);
          tilesRemaining = BinaryUtil.readUnsigned(dis);
          frameData[currentIndex] = new byte[tilesRemaining][];
          for (int m = 0; m < tilesRemaining; ) {
            int k2 = BinaryUtil.readByte(dis);
            frameData[currentIndex][m] = new byte[k2 * 2];
            dis.readFully(frameData[currentIndex][m]);
            m++;
          } 
          int shapeCount = BinaryUtil.readUnsigned(dis);
          tileShapes[currentIndex] = new byte[shapeCount][];
          for (int n = 0; n < shapeCount; ) {
            tilesRemaining = BinaryUtil.readByte(dis);
            readTileShape(dis, currentIndex, n, tilesRemaining, shapeHasFarX, shapeHasFarY, isPaletteShape);
            n++;
          } 
          readTileIndex(dis, currentIndex, indexWideX, indexWideY);
        } else {
          dis.skip(fileOffsets[currentIndex]);
        } 
        currentIndex++;
      } 
      dis.close();
    } catch (Exception exception) {}
    maxImage++;
    // Grows images by copying, so images of still-loaded entries survive; the array never shrinks.
    if (maxImage > images.length) {
      Image[] nimages = images;
      images = new Image[maxImage];
      for (int k = 0; k < nimages.length; ) {
        if (nimages[k] != null)
          images[k] = nimages[k]; 
        k++;
      } 
    } 
    // Only images named by newly read headers and not already present are loaded.
    for (int j = 0; j < maxImage; ) {
      if (imageSet.contains(j) && images[j] == null)
        images[j] = loadImage(0, j); 
      j++;
    } 
  }
  
  /**
   * Reads a count, then that many records: x as a two-byte value or one byte, y likewise, then
   * width and height bytes, with two-byte values stored high byte first. Both wide flags give 6
   * bytes per record; neither gives 4.
   */
  private static void readTileIndex(DataInputStream dis, int tileIndexNum, boolean indexFrame0Has2ByteX, boolean indexFrameN0has2ByteX) throws Exception {
    int tileIndexCount = BinaryUtil.readUnsigned(dis);
    tileIndex[tileIndexNum] = new byte[tileIndexCount * (4 + (indexFrame0Has2ByteX ? 1 : 0) + (indexFrameN0has2ByteX ? 1 : 0))];
    int indexData = 0;
    for (int i = 0; i < tileIndexCount; ) {
      short s;
      if (indexFrame0Has2ByteX) {
        s = BinaryUtil.readShort(dis);
        tileIndex[tileIndexNum][indexData++] = (byte)(s >> 8);
        tileIndex[tileIndexNum][indexData++] = (byte)s;
      } else {
        tileIndex[tileIndexNum][indexData++] = BinaryUtil.readByte(dis);
      } 
      if (indexFrameN0has2ByteX) {
        s = BinaryUtil.readShort(dis);
        tileIndex[tileIndexNum][indexData++] = (byte)(s >> 8);
        tileIndex[tileIndexNum][indexData++] = (byte)s;
      } else {
        tileIndex[tileIndexNum][indexData++] = BinaryUtil.readByte(dis);
      } 
      tileIndex[tileIndexNum][indexData++] = BinaryUtil.readByte(dis);
      tileIndex[tileIndexNum][indexData++] = BinaryUtil.readByte(dis);
      i++;
    } 
  }
  
  /**
   * Stores the entry's image number and flags byte in tileFlags and returns the larger of maxImage
   * and the image number. The image number is kept as a byte, so only 0 to 255 round-trip through
   * the & 0xFF reads.
   */
  private static int readTileHeader(DataInputStream dis, int indexNumber, IndexSet imageSet, int maxImage) throws Exception {
    int imageIndex = 0;
    imageIndex = BinaryUtil.readUnsigned(dis);
    imageSet.add(imageIndex);
    if (imageIndex > maxImage)
      maxImage = imageIndex; 
    tileFlags[indexNumber * 2 + 1] = (byte)imageIndex;
    tileFlags[indexNumber * 2] = BinaryUtil.readByte(dis);
    return maxImage;
  }
  
  /**
   * Layout: origin x and y (one or two bytes each, by the far flags), two shorts for width and
   * height, then per part a record byte, a transform byte, and x and y offsets. isPaletteShape
   * appends eight more shorts. With no wide flags and 3 parts, the size is 4 * (3 + 1) + 2 = 18: a
   * 6-byte header plus 4 bytes per part.
   */
  private static void readTileShape(DataInputStream dis, int indexNumber, int shapeNumber, int shapeEdgeCount, boolean shapeHasFarX, boolean shapeHasFarY, boolean isPaletteShape) throws Exception {
    int j2 = 0;
    tileShapes[indexNumber][shapeNumber] = new byte[(4 + (shapeHasFarX ? 1 : 0) + (shapeHasFarY ? 1 : 0)) * (shapeEdgeCount + 1) + 2 + (isPaletteShape ? 16 : 0)];
    short s = 0;
    if (shapeHasFarX) {
      s = BinaryUtil.readCoordinate(dis);
      tileShapes[indexNumber][shapeNumber][j2++] = (byte)(s >> 8);
      tileShapes[indexNumber][shapeNumber][j2++] = (byte)s;
    } else {
      tileShapes[indexNumber][shapeNumber][j2++] = BinaryUtil.readByte(dis);
    } 
    if (shapeHasFarY) {
      s = BinaryUtil.readCoordinate(dis);
      tileShapes[indexNumber][shapeNumber][j2++] = (byte)(s >> 8);
      tileShapes[indexNumber][shapeNumber][j2++] = (byte)s;
    } else {
      tileShapes[indexNumber][shapeNumber][j2++] = BinaryUtil.readByte(dis);
    } 
    s = BinaryUtil.readShort(dis);
    tileShapes[indexNumber][shapeNumber][j2++] = (byte)(s >> 8);
    tileShapes[indexNumber][shapeNumber][j2++] = (byte)s;
    s = BinaryUtil.readShort(dis);
    tileShapes[indexNumber][shapeNumber][j2++] = (byte)(s >> 8);
    tileShapes[indexNumber][shapeNumber][j2++] = (byte)s;
    int ii = 0;
    for (ii = 0; ii < shapeEdgeCount; ) {
      tileShapes[indexNumber][shapeNumber][j2++] = BinaryUtil.readByte(dis);
      tileShapes[indexNumber][shapeNumber][j2++] = BinaryUtil.readByte(dis);
      if (shapeHasFarX) {
        s = BinaryUtil.readCoordinate(dis);
        tileShapes[indexNumber][shapeNumber][j2++] = (byte)(s >> 8);
        tileShapes[indexNumber][shapeNumber][j2++] = (byte)s;
      } else {
        tileShapes[indexNumber][shapeNumber][j2++] = BinaryUtil.readByte(dis);
      } 
      if (shapeHasFarY) {
        s = BinaryUtil.readCoordinate(dis);
        tileShapes[indexNumber][shapeNumber][j2++] = (byte)(s >> 8);
        tileShapes[indexNumber][shapeNumber][j2++] = (byte)s;
      } else {
        tileShapes[indexNumber][shapeNumber][j2++] = BinaryUtil.readByte(dis);
      } 
      ii++;
    } 
    if (isPaletteShape)
      for (ii = 0; ii < 8; ) {
        s = BinaryUtil.readCoordinate(dis);
        tileShapes[indexNumber][shapeNumber][j2++] = (byte)(s >> 8);
        tileShapes[indexNumber][shapeNumber][j2++] = (byte)s;
        ii++;
      }  
  }
  
  /**
   * Builds the path by concatenation: category 0 and number 12 give "/012.p". Any failure returns
   * null, leaving the image slot empty.
   */
  public static Image loadImage(int imageCategory, int imageNumber) {
    try {
      return Image.createImage("/" + imageCategory + imageNumber + ".p");
    } catch (Exception exception) {
      return null;
    } 
  }
  
  /**
   * Clips to the destination rectangle at (clipX, clipY), so when drawFlipped draws the whole
   * image only the source rectangle at (x, y) shows. Transforms 4 to 7 turn by a quarter, so the
   * clip swaps width and height. Later unclipped drawing must reset the clip, as fillRect and
   * drawArrow do.
   */
  public static void drawTransformed(Graphics gl, Image srcImg, int x, int y, int srcRectW, int srcRectH, int transform, int clipX, int clipY) {
    if (transform > 3) {
      gl.setClip(clipX, clipY, srcRectH, srcRectW);
    } else {
      gl.setClip(clipX, clipY, srcRectW, srcRectH);
    } 
    drawFlipped(gl, srcImg, x, y, srcRectW, srcRectH, transform, clipX, clipY);
  }
  
  private static void drawFlipped(Graphics gl, Image srcImg, int x, int y, int srcRectW, int srcRectH, int transform, int clipX, int clipY) {
    // The image is shifted so that source point (x, y) lands at the clip origin; 20 is
    // Graphics.TOP | Graphics.LEFT.
    if (transform == 0) {
      gl.drawImage(srcImg, clipX - x, clipY - y, 20);
      return;
    } 
    // With rotation, the source x offset places the image vertically and y places it horizontally,
    // so the coordinates and anchor edges are swapped relative to the flip-only branch.
    if (transform > 3) {
      transform -= 4;
      int anchor = 20;
      if ((transform & 0x1) != 0) {
        x = -x - srcRectW;
        anchor += 16;
      } 
      if ((transform & 0x2) == 0) {
        y = -y - srcRectH;
        anchor += 4;
      } 
      DirectGraphics g = DirectUtils.getDirectGraphics(gl);
      g.drawImage(srcImg, clipX - y, clipY - x, anchor, flagToCode(transform + 4));
    } else {
      // Mirroring moves the anchor to the opposite edge: adding 4 turns LEFT into RIGHT, and
      // adding 16 turns TOP into BOTTOM. With x = 10 and width 8, x becomes -18, so the flipped
      // image's right edge sits at clipX + 18 and the mirrored source rectangle lands exactly at
      // clipX.
      int anchor = 20;
      if ((transform & 0x1) != 0) {
        x = -x - srcRectW;
        anchor += 4;
      } 
      if ((transform & 0x2) != 0) {
        y = -y - srcRectH;
        anchor += 16;
      } 
      DirectGraphics g = DirectUtils.getDirectGraphics(gl);
      g.drawImage(srcImg, clipX - x, clipY - y, anchor, flagToCode(transform));
    } 
  }
  
  /**
   * Reads the shape's origin and size, mirrors the origin for transform bits 1 and 2, and returns
   * early if the box is empty or off screen. It then draws each part from the entry's image, using
   * that part's source record in tileIndex.
   */
  private static void drawShape(Graphics gl, int tileIndexNum, int shapeNumber, int x, int y, int transform, boolean indexFrame0Has2ByteX, boolean indexFrameN0has2ByteX, boolean shapeHas2ByteX, boolean shapeHas2ByteY, boolean isPaletteShape) {
    int shapeOffset = 0;
    int sourceFrameHeight = 0;
    int printY = 0;
    int printX = 0;
    int edgeCount = 0;
    int tileShapeFlags = 0;
    int frameCropX = 0;
    int frameCropY = 0;
    int srcImageRectX = 0;
    int srcImageRectY = 0;
    int frameCropW = 0;
    int frameCropH = 0;
    int shapeX = 0;
    int shapeY = 0;
    int indexWidth = 4 + (indexFrame0Has2ByteX ? 1 : 0) + (indexFrameN0has2ByteX ? 1 : 0);
    if (shapeHas2ByteX) {
      shapeX = BinaryUtil.getShort(tileShapes[tileIndexNum][shapeNumber], shapeOffset);
      shapeOffset += 2;
    } else {
      shapeX = tileShapes[tileIndexNum][shapeNumber][shapeOffset++];
    } 
    if (shapeHas2ByteY) {
      shapeY = BinaryUtil.getShort(tileShapes[tileIndexNum][shapeNumber], shapeOffset);
      shapeOffset += 2;
    } else {
      shapeY = tileShapes[tileIndexNum][shapeNumber][shapeOffset++];
    } 
    frameCropW = BinaryUtil.getShort(tileShapes[tileIndexNum][shapeNumber], shapeOffset);
    shapeOffset += 2;
    frameCropH = BinaryUtil.getShort(tileShapes[tileIndexNum][shapeNumber], shapeOffset);
    shapeOffset += 2;
    // A horizontal mirror turns x into -x - width, so a box spanning 2 to 12 (width 10) becomes
    // -12 to -2.
    if ((transform & 0x1) != 0)
      shapeX = -shapeX - frameCropW; 
    if ((transform & 0x2) != 0)
      shapeY = -shapeY - frameCropH; 
    if (!isOnScreen(shapeX + x, shapeY + y, frameCropW, frameCropH) || frameCropW <= 0 || frameCropH <= 0)
      return; 
    // The part count comes from the remaining length, excluding the 16 trailing bytes when
    // present; 18 bytes with a 6-byte header and 4-byte parts gives 3.
    edgeCount = (tileShapes[tileIndexNum][shapeNumber].length - shapeOffset - (isPaletteShape ? 16 : 0)) / (4 + (shapeHas2ByteX ? 1 : 0) + (shapeHas2ByteY ? 1 : 0));
    for (int i2 = 0; i2 < edgeCount; ) {
      tileShapeFlags = tileShapes[tileIndexNum][shapeNumber][shapeOffset++] & 0xFF;
      sourceFrameHeight = tileShapes[tileIndexNum][shapeNumber][shapeOffset++];
      if (shapeHas2ByteX) {
        printX = BinaryUtil.getShort(tileShapes[tileIndexNum][shapeNumber], shapeOffset);
        shapeOffset += 2;
      } else {
        printX = tileShapes[tileIndexNum][shapeNumber][shapeOffset++];
      } 
      if (shapeHas2ByteY) {
        printY = BinaryUtil.getShort(tileShapes[tileIndexNum][shapeNumber], shapeOffset);
        shapeOffset += 2;
      } else {
        printY = tileShapes[tileIndexNum][shapeNumber][shapeOffset++];
      } 
      // The part's first byte is a record number; multiplying by the record width gives its
      // offset, so record 3 with 5-byte records starts at 15.
      tileShapeFlags *= indexWidth;
      if (indexFrame0Has2ByteX) {
        frameCropX = BinaryUtil.getShort(tileIndex[tileIndexNum], tileShapeFlags);
        tileShapeFlags += 2;
      } else {
        // Narrow index fields are read unsigned (0 to 255), while the narrow shape offsets above
        // are read signed.
        frameCropX = tileIndex[tileIndexNum][tileShapeFlags++] & 0xFF;
      } 
      if (indexFrameN0has2ByteX) {
        frameCropY = BinaryUtil.getShort(tileIndex[tileIndexNum], tileShapeFlags);
        tileShapeFlags += 2;
      } else {
        frameCropY = tileIndex[tileIndexNum][tileShapeFlags++] & 0xFF;
      } 
      frameCropW = tileIndex[tileIndexNum][tileShapeFlags++] & 0xFF;
      frameCropH = tileIndex[tileIndexNum][tileShapeFlags] & 0xFF;
      if ((transform & 0x1) != 0)
        printX = -printX - frameCropW; 
      if ((transform & 0x2) != 0)
        printY = -printY - frameCropH; 
      srcImageRectX = printX + x;
      srcImageRectY = printY + y;
      int edgeTransform = transform;
      // For a rotated part (transform above 3), horizontal and vertical mirroring swap axes, so
      // shape transforms 1 and 2 are exchanged before the XOR; shape transform 1 with part
      // transform 5 gives 2 ^ 5 = 7.
      if (sourceFrameHeight > 3) {
        if (transform == 1) {
          edgeTransform = 2;
        } else if (transform == 2) {
          edgeTransform = 1;
        } 
      } 
      drawTransformed(gl, images[tileFlags[tileIndexNum * 2 + 1] & 0xFF], frameCropX, frameCropY, frameCropW, frameCropH, edgeTransform ^ sourceFrameHeight, srcImageRectX, srcImageRectY);
      i2++;
    } 
  }
  
  /**
   * Reduces the counter modulo the frame's last end tick and returns the shape of the first pair
   * whose end tick exceeds the remainder. With pairs (3,5),(7,2) and counter 10, 10 % 7 = 3, so
   * shape 2 is returned. Requires a nonzero last end tick; returns -1 only when no end tick
   * exceeds the remainder.
   */
  private static int findImageIndex(int tileIndexNum, int tileFrameNum, int anmCounter) {
    int cloffset = anmCounter % (frameData[tileIndexNum][tileFrameNum][frameData[tileIndexNum][tileFrameNum].length - 2] & 0xFF);
    for (int p = 0; p < frameData[tileIndexNum][tileFrameNum].length / 2; ) {
      if ((frameData[tileIndexNum][tileFrameNum][p * 2] & 0xFF) > cloffset)
        return frameData[tileIndexNum][tileFrameNum][1 + p * 2] & 0xFF; 
      p++;
    } 
    return -1;
  }
  
  /**
   * Tests the attack box of the given animation state against mp's body box. The attack box is the
   * four shorts starting 16 bytes from the end of the current shape, and the body box is the last
   * four shorts. Each box is stored as left, top, right, bottom offsets added to the position, and
   * only entries above 87 are read with these bytes.
   */
  public static boolean checkCollision(int tileIndexNum, int tileFrameNum, int anmCounter, int cmdX, int cmdY, Mover mp) {
    int tileIndexNum2 = mp.animId;
    int tileFrameNum2 = mp.frame;
    int anmCounter2 = mp.frameTimer;
    int cmdX2 = mp.posX;
    int cmdY2 = mp.posY;
    int p = 0;
    p = findImageIndex(tileIndexNum, tileFrameNum, anmCounter);
    int offset = tileShapes[tileIndexNum][p].length - 16;
    int attackLeft = BinaryUtil.getShort(tileShapes[tileIndexNum][p], offset) + cmdX;
    offset += 2;
    int attackTop = BinaryUtil.getShort(tileShapes[tileIndexNum][p], offset) + cmdY;
    offset += 2;
    int attackRight = BinaryUtil.getShort(tileShapes[tileIndexNum][p], offset) + cmdX;
    offset += 2;
    int attackBottom = BinaryUtil.getShort(tileShapes[tileIndexNum][p], offset) + cmdY;
    p = findImageIndex(tileIndexNum2, tileFrameNum2, anmCounter2);
    offset = tileShapes[tileIndexNum2][p].length - 8;
    int bodyLeft = BinaryUtil.getShort(tileShapes[tileIndexNum2][p], offset) + cmdX2;
    offset += 2;
    int bodyTop = BinaryUtil.getShort(tileShapes[tileIndexNum2][p], offset) + cmdY2;
    offset += 2;
    int bodyRight = BinaryUtil.getShort(tileShapes[tileIndexNum2][p], offset) + cmdX2;
    offset += 2;
    int bodyBottom = BinaryUtil.getShort(tileShapes[tileIndexNum2][p], offset) + cmdY2;
    return BinaryUtil.rectsIntersect(attackLeft, attackTop, attackRight, attackBottom, bodyLeft, bodyTop, bodyRight, bodyBottom);
  }
  
  /**
   * The attacker's own animation state and position supply the attack side.
   */
  public static boolean collidesWith(Mover attacker, Mover target) {
    return checkCollision(attacker.animId, attacker.frame, attacker.frameTimer, attacker.posX, attacker.posY, target);
  }
  
  /**
   * Unlike checkCollision, tests every shape listed in the monster's given frame, not just the
   * shape current at one time; mp's body box still uses its current shape.
   */
  public static boolean checkCollisionBox(Monster monster, int frame, Mover mp) {
    int tileIndexNum = monster.animId;
    int monsterX = monster.posX;
    int monsterY = monster.posY;
    int targetTile = mp.animId;
    int targetFrame = mp.frame;
    int targetTimer = mp.frameTimer;
    int targetX = mp.posX;
    int targetY = mp.posY;
    int targetShape = findImageIndex(targetTile, targetFrame, targetTimer);
    int p = tileShapes[targetTile][targetShape].length - 8;
    int left = targetX + BinaryUtil.getShort(tileShapes[targetTile][targetShape], p);
    p += 2;
    int top = targetY + BinaryUtil.getShort(tileShapes[targetTile][targetShape], p);
    p += 2;
    int right = targetX + BinaryUtil.getShort(tileShapes[targetTile][targetShape], p);
    p += 2;
    int bottom = targetY + BinaryUtil.getShort(tileShapes[targetTile][targetShape], p);
    for (int i = 0; i < frameData[tileIndexNum][frame].length / 2; ) {
      int shape = frameData[tileIndexNum][frame][1 + i * 2] & 0xFF;
      int q = tileShapes[tileIndexNum][shape].length - 16;
      int attackLeft = monsterX + BinaryUtil.getShort(tileShapes[tileIndexNum][shape], q);
      q += 2;
      int attackTop = monsterY + BinaryUtil.getShort(tileShapes[tileIndexNum][shape], q);
      q += 2;
      int attackRight = monsterX + BinaryUtil.getShort(tileShapes[tileIndexNum][shape], q);
      q += 2;
      int attackBottom = monsterY + BinaryUtil.getShort(tileShapes[tileIndexNum][shape], q);
      // For a behavior-1 monster, an attack box that Camera.isBlocked reports makes the whole test
      // false at once, even if a later shape would hit, so the order of these two checks matters.
      if (monster.behavior == 1 && Camera.isBlocked(attackLeft, attackTop, attackRight, attackBottom))
        return false; 
      if (BinaryUtil.rectsIntersect(attackLeft, attackTop, attackRight, attackBottom, left, top, right, bottom))
        return true; 
      i++;
    } 
    return false;
  }
  
  /**
   * Draws the shape current at anmCounter at (x, y) and returns true when the counter sits on the
   * last tick of the cycle; with cycle length 7, counters 6 and 13 return true. The width flags
   * are decoded once here and passed down to drawShape.
   */
  public static boolean drawFrame(Graphics gl, int tileIndexNum, int tileFrameNum, int anmCounter, int x, int y, int attrTransform) {
    int p = 0;
    int j = 0;
    int imageIndexCount = 0;
    imageIndexCount = frameData[tileIndexNum][tileFrameNum][frameData[tileIndexNum][tileFrameNum].length - 2] & 0xFF;
    int cloffset = anmCounter % imageIndexCount;
    boolean indexFrame0Has2ByteX = ((tileFlags[tileIndexNum * 2] & Byte.MAX_VALUE & 0x1) != 0);
    boolean indexFrameN0has2ByteX = ((tileFlags[tileIndexNum * 2] & Byte.MAX_VALUE & 0x2) != 0);
    boolean shapeHasFarX = ((tileFlags[tileIndexNum * 2] & Byte.MAX_VALUE & 0x4) != 0);
    boolean shapeHasFarY = ((tileFlags[tileIndexNum * 2] & Byte.MAX_VALUE & 0x8) != 0);
    boolean isPaletteShape = (tileIndexNum > 87);
    for (j = 0; j < frameData[tileIndexNum][tileFrameNum].length / 2; ) {
      if ((frameData[tileIndexNum][tileFrameNum][j * 2] & 0xFF) > cloffset) {
        p = frameData[tileIndexNum][tileFrameNum][1 + j * 2] & 0xFF;
        drawShape(gl, tileIndexNum, p, x, y, attrTransform, indexFrame0Has2ByteX, indexFrameN0has2ByteX, shapeHasFarX, shapeHasFarY, isPaletteShape);
        break;
      } 
      j++;
    } 
    if (cloffset == imageIndexCount - 1)
      return true; 
    return false;
  }
  
  /**
   * Maps transforms 0 to 7 onto DirectGraphics manipulation values: 8192 and 16384 are
   * FLIP_HORIZONTAL and FLIP_VERTICAL, 90 and 270 are ROTATE_90 and ROTATE_270, and sums combine
   * them. Zero and unlisted inputs mean no manipulation.
   */
  private static int flagToCode(int a) {
    switch (a) {
      case 1:
        return 8192;
      case 2:
        return 16384;
      case 3:
        return 24576;
      case 4:
        return 270;
      case 5:
        return 8282;
      case 6:
        return 8462;
      case 7:
        return 90;
    } 
    return 0;
  }
  
  /**
   * Converts width and height to inclusive edges and tests them against a 240 by 320 screen from
   * (0, 0) to (239, 319); a box at x = 235 with width 10 spans 235 to 244 and still counts.
   */
  public static boolean isOnScreen(int x, int y, int width, int height) {
    return BinaryUtil.rectsIntersect(x, y, x + width - 1, y + height - 1, 0, 0, 239, 319);
  }
  
  /**
   * Fills white triangles meeting at or pointing to (x, y). Lengths above 4 and types other than 0
   * and 1 draw nothing. For type 0 with thickness 10, the third vertex is at x + 5 for length 0
   * and at x + 1 for length 4.
   */
  public static void drawArrow(Graphics gl, int type, int x, int y, int length, int thickness) {
    if (length > 4)
      return; 
    gl.setClip(0, 0, 240, 320);
    switch (type) {
      case 0:
        gl.setColor(16777215);
        gl.fillTriangle(x + 2 * thickness, y - 2 * thickness, x - 2 * thickness, y + 2 * thickness, x + 5 * thickness / 10 - length * thickness / 10, y);
        break;
      case 1:
        // Type 1 doubles its size while Skill.isRising() is true.
        if (Skill.isRising())
          thickness *= 2; 
        gl.setColor(16777215);
        gl.fillTriangle(x + 4 * thickness, y - 4 * thickness, x + 4 * thickness + thickness - length * thickness / 5, y - 4 * thickness, x, y);
        gl.fillTriangle(x - 4 * thickness, y + 4 * thickness, x - (4 * thickness - thickness + length * thickness / 5), y + 4 * thickness, x, y);
        gl.fillTriangle(x - 2 * thickness, y - 2 * thickness, x - (2 * thickness - thickness / 2 + length * thickness / 10), y - 2 * thickness, x, y);
        gl.fillTriangle(x + 4 * thickness, y + 4 * thickness, x + 4 * thickness + thickness - length * thickness / 5, y + 4 * thickness, x, y);
        break;
    } 
  }
  
  /**
   * Resets the clip first, because drawTransformed leaves it on the last part's rectangle.
   */
  public static void fillRect(Graphics gl, int x, int y, int width, int height) {
    gl.setClip(0, 0, 240, 320);
    gl.fillRect(x, y, width, height);
  }
  
  /**
   * Frees one entry's tables; its image is freed only if no other loaded entry (one with a
   * non-null tileIndex) has the same image byte. Negative indices are ignored, and the tables must
   * already exist.
   */
  public static void unload(int i) {
    if (i < 0)
      return; 
    tileIndex[i] = null;
    tileShapes[i] = null;
    frameData[i] = null;
    boolean imageMayBeUsed = false;
    for (int i2 = 0; i2 < tileIndex.length; ) {
      if (i2 != i && tileIndex[i2] != null && tileFlags[i2 * 2 + 1] == tileFlags[i * 2 + 1])
        imageMayBeUsed = true; 
      i2++;
    } 
    if (!imageMayBeUsed)
      images[tileFlags[i * 2 + 1] & 0xFF] = null; 
  }
  
  /**
   * Adds entry 88 and tile to what is already loaded, reading from entry 40 on, so a tile below 40
   * is never read. Clock.focusTile ends as tile only if this call actually read it; if tile was
   * already loaded, it stays -1.
   */
  public static void loadAround(int tile) {
    boolean loadImage;
    Clock.focusTile = -1;
    IndexSet tileSet = new IndexSet(128);
    tileSet.add(88);
    tileSet.add(tile);
    tileSet.rewind();
    IndexSet imageSet = new IndexSet(256);
    int maxImage = -1;
    int currentIndex = -1;
    int tilesRemaining = -1;
    int fileOffset = 0;
    int offsetTotal = 0;
    try {
      DataInputStream dis = new DataInputStream("/res.dat".getClass().getResourceAsStream("/res.dat"));
      int tileCount1 = dis.readUnsignedByte();
      dis.skip(2L);
      int[] fileOffsets = new int[tileCount1];
      for (int i = 0; i < tileCount1; ) {
        fileOffsets[i] = BinaryUtil.readOffset(dis) - offsetTotal;
        offsetTotal += fileOffsets[i];
        i++;
      } 
      // everything before entry 40 is skipped in one step
      fileOffset = 0;
      for (++currentIndex; currentIndex < 40; currentIndex++)
        fileOffset += fileOffsets[currentIndex]; 
      if (fileOffset > 0)
        dis.skip(fileOffset); 
      // Tables are created only on first use, so entries loaded earlier survive; their size comes
      // from this stream's entry count.
      if (tileIndex == null) {
        frameData = new byte[tileCount1][][];
        tileShapes = new byte[tileCount1][][];
        tileIndex = new byte[tileCount1][];
        tileFlags = new byte[tileCount1 * 2];
      } 
      while (currentIndex < tileCount1) {
        if (tileSet.contains(currentIndex) && tileIndex[currentIndex] == null) {
          if (currentIndex == tile)
            Clock.focusTile = tile; 
          maxImage = readTileHeader(dis, currentIndex, imageSet, maxImage);
          boolean indexWideX = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x1) != 0);
          boolean indexWideY = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x2) != 0);
          boolean shapeHasFarX = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x4) != 0);
          boolean shapeHasFarY = ((tileFlags[currentIndex * 2] & Byte.MAX_VALUE & 0x8) != 0);
          boolean isPaletteShape = (currentIndex > 87);
          tilesRemaining = BinaryUtil.readUnsigned(dis);
          frameData[currentIndex] = new byte[tilesRemaining][];
          for (int m = 0; m < tilesRemaining; ) {
            int k2 = BinaryUtil.readByte(dis);
            frameData[currentIndex][m] = new byte[k2 * 2];
            dis.readFully(frameData[currentIndex][m]);
            m++;
          } 
          int shapeCount = BinaryUtil.readUnsigned(dis);
          tileShapes[currentIndex] = new byte[shapeCount][];
          for (int n = 0; n < shapeCount; ) {
            tilesRemaining = BinaryUtil.readByte(dis);
            readTileShape(dis, currentIndex, n, tilesRemaining, shapeHasFarX, shapeHasFarY, isPaletteShape);
            n++;
          } 
          readTileIndex(dis, currentIndex, indexWideX, indexWideY);
        } else {
          dis.skip(fileOffsets[currentIndex]);
        } 
        currentIndex++;
      } 
      dis.close();
    } catch (Exception exception) {}
    // With no earlier images and no header read, maxImage + 1 is 0 and an empty array is created.
    if (images == null) {
      maxImage++;
      images = new Image[maxImage];
    } else {
      maxImage++;
      if (maxImage > images.length) {
        Image[] nimages = images;
        images = new Image[maxImage];
        for (int k = 0; k < nimages.length; ) {
          if (nimages[k] != null)
            images[k] = nimages[k]; 
          k++;
        } 
      } 
    } 
    for (int j = 0; j < maxImage; ) {
      loadImage = imageSet.contains(j);
      if (loadImage && images[j] == null)
        images[j] = loadImage(0, j); 
      j++;
    } 
  }
}
