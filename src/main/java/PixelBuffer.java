/**
 * Software image of width×height ints stored row by row in pixels, with a clip rectangle that
 * drawing respects. clipRight and clipBottom are exclusive and start at the full size. setColor
 * packs red, green and blue into the fill color; fillRect either writes it or passes each pixel
 * through Blender when that is active, and drawBuffer copies another buffer opaquely. scratch
 * starts null and is left for callers that need a second array of the same size, such as the
 * rotating paint.
 */
public final class PixelBuffer
{
  public int[] pixels;
  public int[] scratch;
  public int width;
  public int height;
  public int clipX;
  public int clipY;
  public int clipRight;
  public int clipBottom;

  public PixelBuffer(int w, int h)
  {
    this.width = w;
    this.clipRight = w;
    this.height = h;
    this.clipBottom = h;
    this.pixels = new int[this.width * this.height];
    this.scratch = null;
  }

  /**
   * Clamps the rectangle to the buffer. For example, (-10, 0, 50, 20) on a 100x100 buffer gives
   * clipX 0 and clipRight 40. A rectangle wholly outside becomes an empty clip.
   */
  public final void setClip(int x, int y, int w, int h) {
    int x2 = x;
    int y2 = y;
    int maxXW = w;
    int maxYH = h;
    if (x2 < 0) {
      maxXW += x2;
      x2 = 0;
    }
    if (y2 < 0) {
      maxYH += y2;
      y2 = 0;
    }
    if (x2 + maxXW > this.width) {
      maxXW = this.width - x2;
    }
    if (y2 + maxYH > this.height) {
      maxYH = this.height - y2;
    }
    if ((maxXW < 0) || (maxYH < 0)) {
      maxYH = maxXW = 0;
    }
    this.clipX = x2;
    this.clipY = y2;
    this.clipRight = (this.clipX + maxXW);
    this.clipBottom = (this.clipY + maxYH);
  }

  int color;
  public final void setColor(int r, int g, int b) {
    // No alpha bits are set.
    this.color = (r << 16 | g << 8 | b);
  }

  /**
   * Cuts the rectangle to the clip, returning when the right or bottom cut leaves nothing, then
   * fills row by row starting at pos.
   */
  public final void fillRect(int x, int y, int w, int h) {
    if (x < clipX) {
      w -= (clipX - x);
      x = clipX;
    }
    if (y < clipY) {
      h -= (clipY - y);
      y = clipY;
    }
    if (x + w > clipRight) {
      w = clipRight - x;
      if (w <= 0) {
        return;
      }
    }
    if (y + h > clipBottom) {
      h = clipBottom - y;
      if (h <= 0) {
        return;
      }
    }
    int pos = y * this.width + x;
    if (Blender.active) {
      for (int r = 0; r < h; r++) {
        int rowOffset = r * this.width;
        int index = pos + rowOffset;
        for (int c = 0; c < w; c++)
        {
          // Each pixel combines the fill color with its current value through Blender.blend.
          this.pixels[index] = Blender.blend(this.color, this.pixels[index]);
          index++;
        }
      }
    } else
      for (int r = 0; r < h; r++) {
        int rowOffset = r * this.width;
        int index = pos + rowOffset;
        for (int c = 0; c < w; c++)
          this.pixels[(index++)] = this.color;
      }
  }

  /**
   * source is copied opaquely with its top-left at (dx, dy), cut to this buffer's clip and to
   * source's bounds. Nothing is drawn when the visible part is empty.
   */
  public final void drawBuffer(PixelBuffer source, int dx, int dy) {
    PixelBuffer target = this;
    int sourcePixelStartX = 0;
    int sourcePixelStartY = 0;
    int widthToDraw = source.width;
    int heightToDraw = source.height;

    // Moving dx right to the clip edge skips the same number of source columns. For example, dx -5
    // with clipX 0 starts at source column 5 and draws 5 fewer columns.
    if (dx < target.clipX) {
      widthToDraw -= (target.clipX - dx);
      sourcePixelStartX += target.clipX - dx;
      dx = target.clipX;
    }
    if (dy < target.clipY) {
      heightToDraw -= (target.clipY - dy);
      sourcePixelStartY += target.clipY - dy;
      dy = target.clipY;
    }
    if (dx + widthToDraw > target.clipRight) {
      widthToDraw = target.clipRight - dx;
    }
    if (dy + heightToDraw > target.clipBottom) {
      heightToDraw = target.clipBottom - dy;
    }
    if (sourcePixelStartX < 0) {
      widthToDraw += sourcePixelStartX;
      dx -= sourcePixelStartX;
      sourcePixelStartX = 0;
    }
    if (sourcePixelStartY < 0) {
      heightToDraw += sourcePixelStartY;
      dy -= sourcePixelStartY;
      sourcePixelStartY = 0;
    }
    if (sourcePixelStartX + widthToDraw > source.width) {
      widthToDraw = source.width - sourcePixelStartX;
    }
    if (sourcePixelStartY + heightToDraw > source.height) {
      heightToDraw = source.height - sourcePixelStartY;
    }
    if ((widthToDraw <= 0) || (heightToDraw <= 0)) {
      return;
    }
    int[] sourcePixels = source.pixels;
    int sourceWidth = source.width;
    int targetWidth = target.width;

    // Each row copies widthToDraw pixels from the source row into the target row at the same
    // offset pair.
    for (int row = 0; row < heightToDraw; row++) {
      int srcIndex = sourcePixelStartX + (sourcePixelStartY + row) * sourceWidth;
      int dstIndex = dx + (dy + row) * targetWidth;

      for (int col = 0; col < widthToDraw; col++)
        target.pixels[(dstIndex++)] = sourcePixels[(srcIndex++)];
    }
  }
}
