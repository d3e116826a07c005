/*
 * Extends CLevel with a bounding box, an anchor, a frame and three slot points. When dirty, draw()
 * shifts the sprite for its scale and skips it if its box lies outside the view. Otherwise it
 * writes the slots, the value and a view-relative position.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;

public class Sprite extends CLevel {
	public short minX;
	public short maxX;
	public short minY;
	public short maxY;
	public short anchorX;
	public short anchorY;
	public short frame;
	public int delay;
	
	public short slot0X;
	public short slot0Y;
	public short slot1X;
	public short slot1Y;
	public short slot2X;
	public short slot2Y;

	public byte value;
	public boolean enabled;
	public int scale;

	/**
	 * Scale starts at 0x400, which is 1.0 in 1/1024 units, so no horizontal shift is applied.
	 */
	Sprite(short minX, short maxX, short minY, short maxY, short anchorX,
			short anchorY, short frame, int delay) {
		super();
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.frame = frame;
		this.delay = delay;
		this.scale = 0x400;

	}

	public void draw() {
		if (dirty) {
			int x;
			int x1;
			int scaledX;
			// a scale other than 0x400 (1.0) shifts the sprite horizontally
			// relative to the level centre
			if (this.scale != 0x400) {
				
				int halfLevelWidth = (levelWidthTiles * tileWidth) >> 1;
				int centerOffset =  halfLevelWidth - (viewWidth >> 1);
				
				// Example: centerOffset = 100, scrollX = 300, scale 0x200 gives
				// 100 + (200 * 512 >> 10) = 200.
				scaledX = centerOffset + (((scrollX - centerOffset) * this.scale) >> 10);
				
				// Continuing the example with anchorX 50 gives x = 50 - 200 + 300 = 150, and both
				// box edges move by the same 100; scaledX is reused for the right edge.
				x= anchorX - scaledX + scrollX; 
				x1 = minX + x - anchorX;
				scaledX = maxX + x - anchorX;
			} else {
				x = anchorX;
				x1 = minX;
				scaledX = maxX;
			}

			if (x1 > (scrollX + viewWidth) || minY > (scrollY + viewHeight)
					|| scaledX < scrollX || maxY < scrollY) {
				return;
			}

			this.setSlotPosition(slot0X, slot0Y, 0);
			this.setSlotPosition(slot1X, slot1Y, 1);
			this.setSlotPosition(slot2X, slot2Y, 2);
			this.writeValue(this.value);

			// The position is sent relative to the scroll origin, after the slots and the value.
			this.writePositionCommand(false, frame, x - scrollX, anchorY
					- scrollY);

		}
	}
}
