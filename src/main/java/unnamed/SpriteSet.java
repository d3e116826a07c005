/*
 * Loads a sprite set description from a .bin resource and its PNG pages, then draws single sprites
 * from those pages. The constructor calls load, which fills spriteHeader (one record per sprite)
 * and spriteData (one record per source rectangle) and may rebuild CLevel.fontTable. It then sizes
 * the page arrays and calls loadBitmaps. Drawing goes from sprite index to header (offsets,
 * orientation, entry index via getDataOffset), then to data entry (rectangle and page), then to
 * bitmap. Clipping reads CLevel statics (window, hole, clip origin), and clipRect sets the
 * Renderer clip before each drawBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.ValvaLia.CrimeFiles3.CLevel;

import java.io.InputStream;

public class SpriteSet {
	/**
	 * Interleaved rectangle records: 5 bytes each in the old format (x, y, w, h, page), 7 in the
	 * new one, where the high nibbles of bytes 3 and 5 extend x/w and y/h to 12 bits.
	 */
	private byte[] spriteData;
	/**
	 * Number of records in spriteData, which can differ from spriteCount because headers point
	 * into it by index.
	 */
	int entryCount;
	/**
	 * Per-sprite records: 4 bytes (old) or 6 bytes (new) holding the signed draw offsets, the
	 * entry index into spriteData and 2 orientation bits.
	 */
	private byte[] spriteHeader;
	int spriteCount;
	/**
	 * Page ids read from the file; loadBitmaps tests each against CLevel.maskColor, and 0xffff
	 * means the page is always loaded.
	 */
	private int[] pageIds;
	public boolean[] pageFlags;
	private int pageCount;
	/**
	 * While true, drawSprite clips against CLevel.clipWidth/clipHeight and does not add the
	 * clipLeft/clipTop origin.
	 */
	public static boolean loading=false;
	/**
	 * One slot per page, indexed by the page byte of a data entry; slots are null for masked-out
	 * or released pages, and drawing skips those.
	 */
	public Bitmap[] bitmaps;
	Matrix matrix = new Matrix();
	private String baseName;
	public boolean loaded;
	/**
	 * True only for file version 6; it selects every record width and bit layout below.
	 */
	public boolean newFormat = false;

	public SpriteSet(String filename, boolean skipFontTable) {
		AssetStore.storeFlag = true;
		// Set before load so a failed load is the only path that leaves it false, with bitmaps
		// left null.
		loaded = true;
		if (!load(filename, skipFontTable)) {
			loaded = false;
			return;
		}
		// Arrays can only be sized here, because pageCount is known only after load has read the
		// header.
		bitmaps = new Bitmap[pageCount];
		pageFlags = new boolean[pageCount];
		loadBitmaps();
		AssetStore.storeFlag = false;
	}

	public void release() {
		if (bitmaps != null) {
			// Recycled slots are set to null so later draws skip them instead of using a recycled
			// bitmap.
			for (int i=0; i<bitmaps.length; i++) {
				if (bitmaps[i] != null) {
					bitmaps[i].recycle();
					bitmaps[i] = null;
				}
			}
		}
	}

	public void setClip(int x, int y, int w, int h) {
		
		
	}
	
	public void drawSpriteTransformed(Renderer g, int nIndex, int x, int y, int rotation, int scaleX,
			 int scaleY, int anchorX, int anchorY, boolean absoluteCoords) {
		
		// Any exception, such as a page byte beyond the bitmaps array, is swallowed and nothing is
		// drawn.
		try {
			int objectInfoOffset;
		
		if (nIndex >= 0 && nIndex < spriteCount) {
			objectInfoOffset = getDataOffset(nIndex);
			
			// source rectangle of the sprite inside its bitmap page
			int spriteStartX = (newFormat) ? (spriteData[objectInfoOffset] & 0xff) | ((spriteData[objectInfoOffset + 3] & 0xf0) << 4) : (spriteData[objectInfoOffset] & 0xff);
			int spriteStartY = (newFormat) ? 	(spriteData[objectInfoOffset + 1] & 0xff) | ((spriteData[objectInfoOffset + 5] & 0xf0) << 4) : (spriteData[objectInfoOffset + 1] & 0xff);
			int spriteWidth = (newFormat) ? (spriteData[objectInfoOffset + 2] & 0xff) | ((spriteData[objectInfoOffset + 3] & 0xf) << 8) : (spriteData[objectInfoOffset + 2] & 0xff);
			int spriteHeight = (newFormat) ? (spriteData[objectInfoOffset + 4] & 0xff) | ((spriteData[objectInfoOffset + 5] & 0xf) << 8) : (spriteData[objectInfoOffset + 3] & 0xff);
			int transformation = getOrientation(nIndex);
			if (spriteWidth<=0 || spriteHeight<=0) return;
			
			int nOffsetX = getOffsetX(nIndex);
			int nOffsetY = getOffsetY(nIndex);
			
			// Page byte sits after the rectangle fields: byte 4 of an old entry, byte 6 of a new
			// one.
			int nBitmapIndex = ( ( newFormat ) ?  spriteData[objectInfoOffset + 6] & 0xFF  : spriteData[objectInfoOffset + 4 ] & 0xFF);
			Bitmap bmpSprite = bitmaps[nBitmapIndex];
			if (bmpSprite!=null)
			g.drawBitmapTransformed(bmpSprite,x,y,spriteStartX, spriteStartY, spriteWidth,spriteHeight, rotation, scaleX, scaleY,
					-nOffsetX + anchorX, -nOffsetY + anchorY, transformation);
			
			
		}
		}
		catch (Exception e) {
			
			
		}
		
	}
	
	private boolean load(String string, boolean skipFontTable) {
		byte[] buffer;
		boolean result;
		InputStream inputstream = null;
		try {
			baseName = string;
			inputstream = CLevel.openResource(string + ".bin");
			if (inputstream == null) {
				result = false;
			} else {
				// Header bytes: padding (must be 0) and version (5 or 6); a bad value is reported
				// but reading continues.
				int nPadding = (inputstream.read() & 0xff);
				CLevel.levelVersion = (short) (inputstream.read() & 0xff);
				newFormat = (CLevel.levelVersion == 6) ? true : false;
				if (nPadding != 0 || CLevel.levelVersion < 5) {
					CLevel.reportError("Unsupported objset. Maybe too old version?");
				}
				// Entry Count
				entryCount = CLevel.readWord(inputstream);
				spriteCount = CLevel.readWord(inputstream);
				pageCount = (inputstream.read() & 0xff);
				pageIds = new int[pageCount];
				// One header byte after the page count is read and discarded.
				inputstream.read();
				for (int i=0; i<pageCount; i++) {
					int sourceID = CLevel.readWord(inputstream);
					pageIds[i] = sourceID;
				}
				// Only the low 7 bits give the number of font character indexes that follow as
				// words.
				int nFontCount = (inputstream.read() & 0x7f);
				int[] fontCharIndexes = null;
				if (nFontCount != 0) {
					fontCharIndexes = new int[nFontCount];
					for (int i = 0; i< nFontCount; i++) {
						fontCharIndexes[i] = CLevel.readWord(inputstream);
					}
				}
				
				int countfactor = 0;
				int datafactor = 0;
				// Old format uses 4-byte headers and 5-byte entries, new uses 6 and 7; e.g. 100
				// new-format entries give a 700-byte spriteData.
				if (newFormat == false) {countfactor = 4; datafactor = 5;} else {countfactor=6; datafactor=7;}
				spriteData = new byte[entryCount * datafactor];
				spriteHeader = new byte[spriteCount * countfactor];
				//read sprite data - begin. A bit complicated because of the byteposition structure (we have to re-order after reading)	
				buffer = new byte[(entryCount > spriteCount) ? entryCount
						: spriteCount];
				// The file stores each field as a column (all byte 0s, then all byte 1s, ...), so
				// column i of entry j goes to j*datafactor+i.
				for (int i = 0; i < datafactor; i++) {
					CLevel.readByteArray(inputstream, buffer, 0, entryCount);
					for (int j = 0; j < entryCount; j++) {
						spriteData[j * datafactor + i] = buffer[j];
					}
				}
				for (int i = 0; i < countfactor; i++) {
					CLevel.readByteArray(inputstream, buffer, 0, spriteCount);
					for (int j = 0; j < spriteCount; j++) {
						spriteHeader[j * countfactor + i] = buffer[j];
					}
				}
				//read sprite data - end
				

				inputstream.close();
				// In camera-relative mode, finished font entries are kept, unfinished ones
				// cleared, and each font index takes the next free slot of 32; fonts beyond the
				// free slots are not added. Otherwise the table is replaced with exactly
				// nFontCount entries.
				if (!skipFontTable) {
					CLevel.clearFlags();
					if (CLevel.cameraRelative) {
						if (CLevel.fontTable == null)
							CLevel.fontTable = new BaseCoder[32];
						for (int i = 0; i < 32; i++) {
							if ((CLevel.fontTable[i] != null)
									&& !CLevel.fontTable[i].finished)
								CLevel.fontTable[i] = null;
						}
						for (int i = 0; i < nFontCount; i++) {
							for (int j = 0; j < 32; j++) {
								if (CLevel.fontTable[j] == null) {
									CLevel.fontTable[j] = new CharMetrics(this,
											fontCharIndexes[i]);
									break;
								}
							}
						}
					} else {
						CLevel.fontTable = null;
						CLevel.fontTable = new BaseCoder[nFontCount];
						for (int i = 0; i < nFontCount; i++) {
							CLevel.fontTable[i] = new CharMetrics(this,
									fontCharIndexes[i]);
						}
					}
				}
				result = true;
			}
		} catch (Exception e) {
			// On any read failure the stream is closed here and false goes back to the
			// constructor.
			CLevel.reportError("Unable to load objset: " + string + ".bin " + e.toString());
			result = false;
			try {
				if (inputstream != null) inputstream.close();
			} catch (Exception e2) {
			}
		}
		return result;
	}

	/**
	 * Converts the entry index in a header into a byte offset in spriteData. Old format: 12 bits
	 * across bytes 2-3, times 5; e.g. bytes 0x10, 0x31 give 0x110 = 272, offset 1360. New format:
	 * 14 bits across bytes 4-5, times 7. The mask also drops the sign bits that the unmasked byte
	 * shift brings in.
	 */
	int getDataOffset(int index) {
		int idx = 0;
		int offset = 0;
		
		if (newFormat == false) {
		  idx = index * 4;
		  offset = (spriteHeader[idx + 2] & 0xff) | (spriteHeader[idx + 3] << 8);
		  offset &= 0xfff; //12-bit offset
		  offset *= 5;
   	  }
		else {
			idx = index * 6;
			offset = (spriteHeader[idx + 4] & 0xff)
			| (spriteHeader[idx + 5] << 8);
			offset &= 0x3fff; //14-bit offset
			offset *= 7;
		}
		return offset;
	}

	public void drawSprite(Renderer g, int spriteIndex, int posX, int posY,
			boolean canOffset) {
		if (spriteIndex < 0 || spriteIndex >= spriteCount) {
			return;
		}
		if (spriteIndex>spriteCount) {CLevel.reportError("Spritenumber too large.");}
		int viewWidth = (loading==false)? CLevel.viewWidth: CLevel.clipWidth;
		int viewHeight = (loading==false)? CLevel.viewHeight:CLevel.clipHeight;
		int objectInfoOffset = getDataOffset(spriteIndex);
		int spriteWidth = (newFormat) ? (spriteData[objectInfoOffset + 2] & 0xff) | ((spriteData[objectInfoOffset + 3] & 0xf) << 8) : (spriteData[objectInfoOffset + 2] & 0xff);
		int spriteHeight = (newFormat) ? (spriteData[objectInfoOffset + 4] & 0xff) | ((spriteData[objectInfoOffset + 5] & 0xf) << 8) : (spriteData[objectInfoOffset + 3] & 0xff);
		
		int transformation = getOrientation(spriteIndex);
		int nOffsetX = getOffsetX(spriteIndex);
		int nOffsetY = getOffsetY(spriteIndex);
		
		int nBitmapIndex = ( ( newFormat ) ?  spriteData[objectInfoOffset + 6] & 0xFF  : spriteData[objectInfoOffset + 4 ] & 0xFF);
		Bitmap bmpSprite = bitmaps[nBitmapIndex];
		if (bmpSprite != null) {
							
			// getOffsetX/getOffsetY return the negated stored offset, so a stored offset of 10
			// moves the sprite 10 pixels left/up.
			posX += nOffsetX;
			posY += nOffsetY;
			
			if (spriteWidth <= 0 || spriteHeight <= 0)
				return;
			if (loading==false) {
				posX+= CLevel.clipLeft;
				posY+= CLevel.clipTop;
			}
			
			// A visibility test first: it fails when the sprite lies fully outside the CLevel
			// window, and the clip it sets is replaced by the later calls.
			if (clipRect(g,posX,posY,spriteWidth,spriteHeight)) {
				
				
				int spriteStartX = (newFormat) ? (spriteData[objectInfoOffset] & 0xff) | ((spriteData[objectInfoOffset + 3] & 0xf0) << 4) : (spriteData[objectInfoOffset] & 0xff);
				int spriteStartY = (newFormat) ? 	(spriteData[objectInfoOffset + 1] & 0xff) | ((spriteData[objectInfoOffset + 5] & 0xf0) << 4) : (spriteData[objectInfoOffset + 1] & 0xff);
				
				
				
				int imageX = 0;
				int imageY = 0;
				boolean noInnerRect = ((CLevel.holeLeft==0 && CLevel.holeRight==0 && CLevel.holeTop==0 && CLevel.holeBottom==0)?true:false); 
				short clipminx = CLevel.holeLeft; 
				short clipmaxx = CLevel.holeRight;  
				short clipminy = CLevel.holeTop; 
				short clipmaxy = CLevel.holeBottom; 						
				int spriteRight = posX+spriteWidth;
				int spriteBottom = posY+spriteHeight;
				// A nonzero clipDisabled zeroes the hole bounds used by the overlap test below.
				if (CLevel.clipDisabled!=0) {
					clipminx = 0;
					clipmaxx = 0;
					clipminy = 0;
					clipmaxy = 0;
				}
				// place the whole bitmap so that the sprite's region lands at posX/posY
	            switch (transformation)
	            {

	                case 0: // Normal Horizontal A
	                    imageX = posX - spriteStartX;
	                    imageY = posY - spriteStartY;
	                    break;
	                case 1: // Horizontal Flip B
	                    imageX = posX - bmpSprite.getWidth() + spriteStartX + spriteWidth;
	                    imageY = posY - spriteStartY;
	                    break;
	                case 2: // Vertical Flip C
	                    imageX = posX - spriteStartX;
	                    imageY = posY - bmpSprite.getHeight() + spriteStartY + spriteHeight;
	                    break;
	                case 3: // Flip Horizontal and Vertical Horizontal D
	                    imageX = posX - bmpSprite.getWidth() + spriteStartX + spriteWidth;
	                    imageY = posY - bmpSprite.getHeight() + spriteStartY + spriteHeight;
	                    break;
	            }
				// When the sprite overlaps the hole rectangle, it is drawn only through up to four
				// clip strips around it (above, below, left, right), leaving the hole area blank.
				if (noInnerRect==false && spriteRight>clipminx && posX<clipmaxx && posY<clipmaxy && spriteBottom>clipminy) {
				//top
				if (spriteBottom>clipminy && posY<clipminy  && clipRect(g, posX, posY,  spriteRight-posX,clipminy-posY)) {
					g.drawBitmap(bmpSprite,imageX,imageY, transformation, true);
				}
				//bottom
				if (posY<clipmaxy  && spriteBottom>clipmaxy  && clipRect(g, posX, clipmaxy,  spriteRight-posX,spriteBottom-clipmaxy)) {
					g.drawBitmap(bmpSprite,imageX,imageY, transformation, true);
				}
				//left
				if (spriteRight>clipminx && posX<clipminx  && clipRect(g, posX, posY,  clipminx-posX,spriteBottom-posY)) {
					g.drawBitmap(bmpSprite,imageX,imageY, transformation, true);
				}
				//right
				if (posX<clipmaxx && spriteRight>clipmaxx  && clipRect(g, clipmaxx, posY,  spriteRight-clipmaxx,spriteBottom-posY)) {
					g.drawBitmap(bmpSprite,imageX,imageY, transformation, true);
				}	
				
				
				} else {
				
					if (clipRect(g, posX, posY, spriteWidth,spriteHeight)) {					
						g.drawBitmap(bmpSprite,imageX,imageY, transformation, true);	     	      
					}	
				}
				
				
	            
				
			}
		}

	}
	
	/**
	 * Clamps the rectangle to the CLevel window when any window bound is nonzero and sets it as
	 * the renderer clip. Example: windowLeft 10, x 4, width 20 gives x 10, width 14. Returns false
	 * for a null renderer or an empty result.
	 */
	public static boolean clipRect(
			 Renderer g, int x, int y, int width, int height) {
				 if (g != null) {
					 if (CLevel.windowLeft != 0 || CLevel.windowRight != 0 || CLevel.windowTop != 0 || CLevel.windowBottom != 0)
					 {
						if (CLevel.windowLeft > x) {width -= CLevel.windowLeft - x; x = CLevel.windowLeft;} 
						if (CLevel.windowTop > y) {height -= CLevel.windowTop - y; y = CLevel.windowTop;}
						if (CLevel.windowRight < x + width) {width = CLevel.windowRight - x;}
						if (CLevel.windowBottom < y + height) {height = CLevel.windowBottom - y;}
						if (width <= 0 || height <= 0) {return false;}											
					 }
					g.setClip(x,y,width,height);
					return true;
				 }
			
				return false;
		
		}


	/**
	 * Old format: byte 0 is the magnitude and bit 0x40 of byte 3 sign-extends it, so 0xF6 with
	 * that bit set is -10 and 10 is returned. New format: bytes 0-1 form a signed 16-bit value.
	 */
	public int getOffsetX(int index) {
		int offsetVal = 0;
		
		if (newFormat == false) {
      offsetVal = 0xFF & spriteHeader[index * 4 + 0];
      if ((spriteHeader[index * 4 + 3] & 0x40) != 0) offsetVal |= 0xffffff00;
    }
		else {
			offsetVal = (short) (0xFF & spriteHeader[index * 6 + 0] | ((0xFF & spriteHeader[index * 6 + 1])<<8));
		}
		return -offsetVal;
	}

	public void loadBitmaps() {
		boolean busy = false;
		for (int i = 0; i < pageCount; i++) {
			int nPage = pageIds[i];
			// Pages whose bit is clear in maskColor and whose id is not 0xffff are freed; needed
			// pages that are still missing mark the call busy so progress is reported.
			if ((CLevel.maskColor & 1 << nPage) == 0 && nPage != 0xffff) {
				if (bitmaps[i]!=null) {
					bitmaps[i].recycle();
					bitmaps[i] = null;
				}
				bitmaps[i] = null;
			} else if (bitmaps[i] == null) {
				busy = true;
			}
		}

		boolean progress = false;
		// Only the call that sets levelLoading clears it and the loading flags at the end, so
		// nested calls inside a level load leave them alone.
		if (!CLevel.levelLoading) {
			CLevel.levelLoading = true;
			progress = true;
		}

		for (int j = 0; j < pageCount; j++) {
			int page = pageIds[j];
			if (((CLevel.maskColor & 1 << page) != 0 || page == 0xffff)) {
				// File names use the page's position j, not its id.
				String path = baseName + j + ".png";
				// An owning call reports 0-99 (page 2 of 4 gives 50); a nested one maps into 20-39
				// (page 2 of 4 gives 30).
				int prg = (progress) ? (j * 100) / pageCount : (j * 20)/ pageCount + 20;
				if (busy) {
					CLevel.setPhase(prg);
				}

				if (bitmaps[j] == null) {
					bitmaps[j] = CLevel.loadPngBitmap(path, null);
					if (bitmaps[j] == null)
						CLevel.reportError("Failed to load objset gfx: " + path);
				}
			}
		}
		if (progress) {
			CLevel.levelLoading = false;
			CLevel.loadingBarShown = false;
			CLevel.loadingAnimationShown = false;
		}
	}

	/**
	 * Same scheme as getOffsetX, with byte 1 and sign bit 0x80 in the old format and bytes 2-3 in
	 * the new one.
	 */
	public int getOffsetY(int index) {
		int idx=0;
		int offsetVal = 0;
		
		if (newFormat == false) {
			idx = index * 4;
			offsetVal = 0xFF & spriteHeader[idx + 1];
			if ((spriteHeader[idx + 3] & 0x80) != 0) offsetVal |= 0xffffff00;
			return -offsetVal;
	  }
		else {
			idx = index * 6;
			offsetVal = 0xFF & spriteHeader[idx + 2];
			offsetVal = (short) (offsetVal | ((0xFF & spriteHeader[idx + 3])<<8));
			
			return -offsetVal;
		}
	}

	/**
	 * Two bits: bits 4-5 of old header byte 3, bits 6-7 of new header byte 5; 0 is normal, 1
	 * horizontal, 2 vertical and 3 both flips.
	 */
	public int getOrientation(int index) {
		if (newFormat == false)
	      return 3 & (spriteHeader[index * 4 + 3] >> 4);
		else {
			return 3 & (spriteHeader[index * 6 + 5] >> 6);
		}
	}

	/**
	 * Width has 8 bits in the old format and 12 bits in the new one, with the low nibble of entry
	 * byte 3 as the high part.
	 */
	public int getWidth(int index) {
		int idx = getDataOffset(index);
		if (newFormat == false) {
		  return spriteData[idx + 2] & 0xff;
		}
		else {
			int nLow = spriteData[idx + 2] & 0xff;
			int nHigh = ((spriteData[idx + 3]&0xf)<<8);
			return nLow | nHigh;
		}
	}
	/**
	 * Height is entry byte 3 in the old format; in the new one it is byte 4 plus the low nibble of
	 * byte 5 as bits 8-11.
	 */
	public int getHeight(int index) {
		int idx = getDataOffset(index);
		if (newFormat == false) {
		  return spriteData[idx + 3] & 0xff;
		}
		else {
			int nLow = spriteData[idx + 4] & 0xff;
			int nHigh = ((spriteData[idx + 5]&0xf)<<8);
			return nLow | nHigh;
		}
	}
}
