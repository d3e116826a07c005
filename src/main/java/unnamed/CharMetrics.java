/*
 * Builds a per-glyph width table for a sprite-based font and uses it to measure and draw text
 * through the shared CLevel clip. Each glyph slot has two sprite layers: slot i sits at spriteBase
 * + i, and its second layer sits size slots further on. The constructor merges both layers'
 * horizontal extents into widths. Drawing, measuring and charWidth all map characters to slots
 * through charIndex. setLimit and setRange shift every width by a common amount; glyphAdvance
 * gives the left offset that drawChars subtracts from the first glyph.
 */
package unnamed;

import com.ValvaLia.CrimeFiles3.CLevel;

class CharMetrics extends BaseCoder {
   public int size;
   boolean bold;
   byte[] widths;
   int limit;

   CharMetrics(SpriteSet sprites, int index) {
      this.size = 224;
      // Bit 15 of index selects bold, and the low 15 bits are the first sprite slot, so 0x8005
      // gives bold with spriteBase 5.
      this.bold = (32768 & index) != 0;
      this.spriteBase = index & 32767;
      this.widths = new byte[this.size];
      this.limit = Integer.MAX_VALUE;
      this.finished = false;
      // The left offset of the slot for code 65 becomes the reference edge; glyphs that start
      // further left are clamped to it below, but only when that glyph has a nonzero width.
      int lowX = sprites.getOffsetX(this.spriteBase + this.charIndex(65));
      int normal = sprites.getWidth(this.spriteBase + this.charIndex(65)) == 0 ? 0 : 1;
      int d2 = 0;

      // Slot 0 is skipped here and filled in after the loop; x is a glyph's left offset and ex is
      // its right edge.
      for(int i = 1; i < this.size; ++i) {
         int bd1 = this.spriteBase + i;
         int bd2 = bd1 + this.size;
         int x1 = sprites.getOffsetX(bd1);
         int x2 = sprites.getOffsetX(bd2);
         int lx1 = x1;
         int lx2 = x2;
         int ex1 = sprites.getWidth(bd1) + x1;
         int ex2 = sprites.getWidth(bd2) + x2;
         if (normal != 0) {
            if (x1 < lowX) {
               x1 = lowX;
               // Clamping the start also shrinks the extent, so the right edge stays where it was.
               ex1 -= lowX - lx1;
            }

            if (x2 < lowX) {
               x2 = lowX;
               ex2 -= lowX - lx2;
            }
         }

         // When the second layer is empty or the font is bold, only the first layer's extent
         // counts.
         if (x2 == ex2 || this.bold) {
            this.widths[i] = (byte)((ex1 - x1 + 0));
            if (x1 != 0) {
               ++d2;
            }
         } else {
            // combine both glyph layers: leftmost start, rightmost end
            if (x1 >= x2) {
               x1 = x2;
            }

            if (ex1 <= ex2) {
               ex1 = ex2;
            }

            this.widths[i] = (byte)((ex1 - x1 + 0));
            ++d2;
         }
      }

      // Slots 0 and 128 get two thirds of the width in slot 33, the slot for code 65, using
      // integer division: a width of 9 gives 18 / 3 = 6.
      this.widths[128] = this.widths[0] = (byte)((this.widths[33] * 2) / 3 + 0);
   }

   @Override
   public int getLineHeight() {
      // Without a fixed height, the line is 10/8 of the code 65 glyph's height, so 16 pixels gives
      // 160 >> 3 = 20.
      return this.fixedLineHeight != -1 ? this.fixedLineHeight : (CLevel.defaultClip.getHeight(this.spriteBase + 65 - 32) * 10) >> 3;
   }

   @Override
   public int drawChars(Renderer r, char[] text, int offset, int length, int x, int y, boolean pad) {
      byte spacing = CLevel.charSpacing;
      // The pen starts left by the first glyph's offset, so that glyph's ink begins at x.
      int adv = -this.glyphAdvance(text[offset] & 255);
      int end = offset + length;

      while(offset < end) {
         if (text[offset] == 0) {
            break;
         }

         int i = this.charIndex(text[offset]);
         // Slot 124 is neither drawn nor advanced past.
         if (i != 124) {
            if (pad) {
               byte v1 = this.widths[i];
               byte v2 = this.widths[16];
            }

            int index = i + this.spriteBase;
            if (CLevel.defaultClip.getWidth(index) != 0) {
               CLevel.defaultClip.drawSprite(r, index, x + adv, y, false);
               CLevel.defaultClip.drawSprite(r, index + this.size, x + adv, y, false);
            }

            // With pad set, every glyph advances by slot 16's width, which gives a fixed pitch.
            x += (pad ? this.widths[16] : this.widths[i]) + spacing;
         }

         ++offset;
      }

      return x;
   }

   @Override
   public int measureChars(char[] text, int offset, int length) {
      byte spacing = CLevel.charSpacing;
      int width = 0;
      // A negative length measures up to the end of the array; a NUL character stops measuring in
      // either case.
      int end = length < 0 ? text.length : offset + length;

      while(offset < end) {
         if (text[offset] == 0) {
            break;
         }

         width += this.widths[this.charIndex(text[offset])] + spacing;
         ++offset;
      }

      return width;
   }

   @Override
   public void setLimit(int val) {
      // adjust(0) returns the current limit, or 0 when none is set, so the widths move by the
      // difference from the old limit.
      int old = this.adjust(0);
      this.limit = val;
      if (val != old) {
         this.shiftWidths(old, val);
      }

   }

   /**
    * Every width from slot 1 gains to - from, so going from 0 to 2 adds 2 to each; byte arithmetic
    * wraps on overflow, and slot 0 is not changed.
    */
   public void shiftWidths(int from, int to) {
      int diff = from - to;

      for(int i = 1; i < this.size; ++i) {
         this.widths[i] -= diff;
      }

   }

   @Override
   public int adjust(int val) {
      return this.limit != Integer.MAX_VALUE ? this.limit : val;
   }

   @Override
   public void setRange(int from, int to) {
      if (this.limit != Integer.MAX_VALUE) {
         this.shiftWidths(from, to);
      }

   }

   int charIndex(int ch) {
      ch = CLevel.toFontChar((char)ch) & 255;
      // Font codes below 32 all map to slot 0, and the rest are shifted down by 32.
      return ch < 32 ? 0 : ch - 32;
   }

   @Override
   public int charWidth(int ch) {
      return this.widths[this.charIndex(ch)] + CLevel.charSpacing;
   }

   /**
    * Slot 0 borrows the offset of the code 65 glyph; a non-bold glyph takes the smaller left
    * offset of its two layers.
    */
   int glyphAdvance(int ch) {
      int idx = this.charIndex(ch);
      if (idx == 0) {
         return CLevel.defaultClip.getOffsetX(this.spriteBase + this.charIndex(65));
      } else {
         int x = CLevel.defaultClip.getOffsetX(this.spriteBase + idx);
         if (!this.bold) {
            int next = CLevel.defaultClip.getOffsetX(idx + this.spriteBase + this.size);
            if (x >= next) {
               x = next;
            }
         }

         return x;
      }
   }
}
