package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;

public class Sprite extends CLevel {
	public short startX;
	public short startY;
	public short endX;
	public short endY;
	public short anchorY;
	public short anchorX;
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

	Sprite(short startX, short startY, short endX, short endY, short anchorY,
			short anchorX, short frame, int delay) {
		super();
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.anchorY = anchorY;
		this.anchorX = anchorX;
		this.frame = frame;
		this.delay = delay;
		this.scale = 0x400;

	}

	/**
	 * Only dirty sprites draw; sprites outside the view return before any slot or position is
	 * written.
	 */
	public void draw() {
		if (dirty) {
			int x;
			int x1;
			int scaledY;
			// a scale other than 0x400 (1.0) shifts the sprite horizontally
			// relative to the level centre
			if (this.scale != 0x400) {
				
				int htemp_ = (levelWidthTiles * tileWidth) >> 1;
				int dx_ =  htemp_ - (viewWidth >> 1);
				
				// Example: dx_ = 100, scrollX = 300, scale 0x200 gives 100 + (200 * 512 >> 10) =
				// 200.
				scaledY = dx_ + (((scrollX - dx_) * this.scale) >> 10);
				
				x= anchorY - scaledY + scrollX; 
				x1 = startX + x - anchorY;
				scaledY = startY + x - anchorY;
			} else {
				x = anchorY;
				x1 = startX;
				scaledY = startY;
			}

			if (x1 > (scrollX + viewWidth) || endX > (scrollY + viewHeight)
					|| scaledY < scrollX || endY < scrollY) {
				return;
			}

			this.setSlotPosition(slot0X, slot0Y, 0);
			this.setSlotPosition(slot1X, slot1Y, 1);
			this.setSlotPosition(slot2X, slot2Y, 2);
			this.writeValue(this.value);

			this.writePositionCommand(false, frame, x - scrollX, anchorX
					- scrollY);

		}
	}
}
