/*
 * Describes a sprite sheet: image regions, frames built from parts that each point to a region
 * with flags and a pixel offset, and animations of two-byte steps. load fills these from a stream
 * in a fixed order, and bindImage links the image by imageId - 144 into World.images. draw binds
 * lazily, then clips each part to a 240 by 240 area starting at screen y 32 before drawing it;
 * dispose drops every reference.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
  /**
   * Stays -1 until load reads the real id.
   */
  public int imageId = -1;

  public byte[] regions; // image regions, x,y,w,h
  public byte[] frameBoxes; // 8 bytes per frame, only when present in the data
  public byte[][] frames; // per frame, 4 bytes per part: region, flags, dx, dy
  public byte[][] animations; // per animation, 2 bytes per step

  public Image image;

  public int imageWidth;
  public int imageHeight;


  public final void dispose () {
    this.image = null;
    for (int i = 0; this.animations != null && i < this.animations.length; i++) {
      this.animations[i] = null;
    }
    this.animations = null;
    this.frameBoxes = null;
    this.regions = null;
    for (int i = 0; this.frames != null && i < this.frames.length; i++) {
      this.frames[i] = null;
    }
    this.frames = null;
  }


  public final void load (DataInputStream p_input) throws Exception {
    this.imageId = p_input.readShort();
    // The region count is read as a short and each region takes 4 bytes, so 3 regions read 12
    // bytes.
    this.regions = new byte[p_input.readShort() * 4];
    p_input.readFully (this.regions);
    int v_frameInfo = p_input.readShort();
    // low bit clear: each frame carries 8 extra bytes
    boolean v_hasBoxes = (v_frameInfo & 1) == 0;
    // For example, a value of 7 means 3 frames with no boxes.
    int v_numFrames = v_frameInfo >> 1;
    if (v_hasBoxes) {
      this.frameBoxes = new byte[v_numFrames * 8];
    }
    this.frames = new byte[v_numFrames][];
    for (int i = 0; i < v_numFrames; i++) {
      if (v_hasBoxes) {
        p_input.readFully (this.frameBoxes, i * 8, 8);
      }
      this.frames[i] = new byte[p_input.readByte() * 4];
      p_input.readFully (this.frames[i]);
    }
    this.animations = new byte[p_input.readUnsignedByte()][];
    for (int i = 0; i < this.animations.length; i++) {
      // Step counts are read as signed bytes; each step takes 2 bytes.
      this.animations[i] = new byte[p_input.readByte() * 2];
      p_input.readFully (this.animations[i]);
    }
  }


  public final void bindImage () {
    // Image ids start at 144 in the World.images index.
    this.image = World.images[this.imageId - 144];
    if (this.image != null) {
      this.imageWidth = this.image.getWidth();
      this.imageHeight = this.image.getHeight();
      return;
    }
    // With no image found, region and frame data are dropped for every id except 169.
    if (this.imageId != 169) {
      this.regions = null;
      this.frames = null;
    }
  }


  /**
   * Draws one frame with its anchor at (p_x, p_y). Each part's flag bits 2 and 1 mark horizontal
   * and vertical flips; a flipped part is anchored at its far edge.
   */
  public final void draw (int p_frame, int p_x, int p_y, boolean p_flipX, boolean p_flipY) {
    if (p_frame < 0) {
      return;
    }
    if (this.image == null) {
      if (this.imageId - 144 < 0 || World.images[this.imageId - 144] == null) {
        return;
      }
      this.bindImage();
    }
    byte[] v_frm = this.frames[p_frame];
    for (int i = 0; i < v_frm.length; i += 4) {
      // & 255 reads the bytes as unsigned, so region indexes and sizes run from 0 to 255.
      int v_base = (v_frm[i] & 255) * 4;
      int v_orie = v_frm[i + 1] & 255;

      int v_frameX = this.regions[v_base] & 255;
      int v_frameY = this.regions[v_base + 1] & 255;
      int v_dw = this.regions[v_base + 2] & 255;
      int v_dh = this.regions[v_base + 3] & 255;

      int v_renderX = p_x;
      int v_renderY = p_y;

      if (p_flipX) {
        // Flipping the whole sprite mirrors each part's offset and toggles that part's flip bit.
        v_renderX -= v_frm[i + 2];
        v_orie ^= 2;
      } else {
        v_renderX += v_frm[i + 2];
      }
      if (p_flipY) {
        v_renderY -= v_frm[i + 3];
        v_orie ^= 1;
      } else {
        v_renderY += v_frm[i + 3];
      }
      if ((v_orie & 2) != 0) {
        v_renderX -= v_dw;
      }
      if ((v_orie & 1) != 0) {
        v_renderY -= v_dh;
      }

      int v_width = v_dw, v_height = v_dh;
      // Trims the source size to the image bounds, while v_width/v_height keep the on-screen size.
      if (v_frameX + v_dw > this.imageWidth) {
        v_dw = this.imageWidth - v_frameX;
      }
      if (v_frameY + v_dh > this.imageHeight) {
        v_dh = this.imageHeight - v_frameY;
      }

      boolean v_outOfBounds;
      // Ids 148 and 144 skip both the visibility test and the clipping.
      if (this.imageId == 148 || this.imageId == 144) {
        v_outOfBounds = false;
      } else if (v_renderY + v_height < 32 || v_renderY >= 240 + 32 || v_renderX + v_width < 0 || v_renderX >= 240) {
        v_outOfBounds = true;
      } else {
        int v_clip;
        // Example: a part at x -10 that is 30 wide loses 10 columns and draws 20 wide at x 0; the
        // source start moves only when the part is not mirrored, since mirrored parts lose the
        // region's other end.
        if ((v_clip = 0 - v_renderX) > 0) {
          if ((v_orie & 2) == 0) {
            v_frameX += v_clip;
          }
          v_dw -= v_clip;
          v_width -= v_clip;
          v_outOfBounds = false;
          v_renderX = 0;
        } else {
          v_clip = v_renderX + v_width - 0 - 240;
          if (v_clip > 0) {
            if ((v_orie & 2) != 0) {
              v_frameX += v_clip;
            }
            v_dw -= v_clip;
            v_width -= v_clip;
          }
        }
        if ((v_clip = 32 - v_renderY) > 0) {
          if ((v_orie & 1) == 0) {
            v_frameY += v_clip;
          }
          v_dh -= v_clip;
          v_height -= v_clip;
          v_renderY = 32;
        } else {
          v_clip = v_renderY + v_height - 32 - 240;
          if (v_clip > 0) {
            if ((v_orie & 1) != 0) {
              v_frameY += v_clip;
            }
            v_dh -= v_clip;
            v_height -= v_clip;
          }
        }
        v_outOfBounds = false;
      }

      if (v_outOfBounds) {
        continue;
      }

      if (v_dh <= 0 || v_dw <= 0 || v_height <= 0 || v_width <= 0) {
        continue;
      }
      // Any value outside 0 to 3 becomes 0. 1, 2 and 3 match the MIDP transforms for
      // mirror-and-rotate-180, mirror and rotate-180, which give a vertical flip, a horizontal
      // flip and both.
      switch (v_orie) {
        default:
          v_orie = 0;
          break;
        case 0:
          v_orie = 0;
          break;
        case 1:
          v_orie = 1;
          break;
        case 2:
          v_orie = 2;
          break;
        case 3:
          v_orie = 3;
          break;
      }
      World.clipArea (World.screenGraphics, v_renderX, v_renderY, v_width, v_height);
      // An unflipped part draws the whole image shifted, with the clip limiting it to the region.
      if (v_orie == 0) {
        World.screenGraphics.drawImage (this.image, v_renderX - v_frameX, v_renderY - v_frameY, Graphics.TOP | Graphics.LEFT);
      } else {
        World.screenGraphics.drawRegion (this.image, v_frameX, v_frameY, v_dw, v_dh, v_orie, v_renderX, v_renderY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
