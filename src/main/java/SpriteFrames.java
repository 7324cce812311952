/*
 * Loads a sprite strip from a stream: a fixed-length image, then an optional frame table with
 * per-frame offsets, sizes, duplicate links and attribute bytes. The constructor works out where
 * each frame's pixels start horizontally in the strip. draw and drawClipped clip the canvas to one
 * frame's rectangle and shift the whole image left so only that frame shows. Callers pick a frame
 * by setting currentFrame before drawing, and drawX and drawY keep the last drawn position.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteFrames {
    /**
     * X position of each frame's pixels within the strip, subtracted from the screen position when
     * drawing.
     */
    private int[] sourceOffsets = null;
    public int currentFrame;
    public short maxWidth;
    public short maxHeight;
    public short originX;
    public short originY;
    public Image image;
    public int drawX;
    public int drawY;
    public int frameCount;
    public byte[] widths;
    public byte[] heights;
    public byte[] offsetX;
    public byte[] offsetY;
    /**
     * Index of the frame whose pixels this frame reuses; a frame equal to its own index has its
     * own column in the strip.
     */
    public byte[] duplicateOf;
    public byte[] attributes;

    public SpriteFrames(InputStream stream, int length) {
        this.image = null;
        this.widths = null;
        this.heights = null;
        this.offsetX = null;
        this.offsetY = null;
        this.duplicateOf = null;
        this.attributes = null;
        this.maxWidth = 0;
        this.maxHeight = 0;

        try {
            byte[] imageData = new byte[length];
            // readFully waits for exactly length bytes of image data, unlike the table reads
            // below.
            new DataInputStream(stream).readFully(imageData);
            this.image = Image.createImage(imageData, 0, length);
            // frame table follows the image, introduced by an 'A' marker
            if (65 != stream.read()) {
                // Without the marker only the image is loaded and the frame tables stay null;
                // currentFrame keeps its default of 0.
                return;
            }

            // Four header bytes are skipped without being used.
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            // The count is one unsigned byte, so at most 255 frames.
            this.frameCount = stream.read();
            this.originX = (short)stream.read();
            this.originY = (short)stream.read();
            this.offsetX = new byte[this.frameCount];
            this.offsetY = new byte[this.frameCount];
            this.widths = new byte[this.frameCount];
            this.heights = new byte[this.frameCount];
            this.duplicateOf = new byte[this.frameCount];
            this.attributes = new byte[this.frameCount];
            this.sourceOffsets = new int[this.frameCount];
            this.currentFrame = this.frameCount;
            int offset = 0;

            // A single read may return fewer bytes than asked, so each table is filled in a loop
            // until full or the stream ends.
            do {
                length = stream.read(this.offsetX, offset, this.offsetX.length - offset);
                offset += length;
            } while(length != -1 && offset < this.offsetX.length);

            offset = 0;

            do {
                length = stream.read(this.offsetY, offset, this.offsetY.length - offset);
                offset += length;
            } while(length != -1 && offset < this.offsetY.length);

            offset = 0;

            do {
                length = stream.read(this.widths, offset, this.widths.length - offset);
                offset += length;
            } while(length != -1 && offset < this.widths.length);

            offset = 0;

            do {
                length = stream.read(this.heights, offset, this.heights.length - offset);
                offset += length;
            } while(length != -1 && offset < this.heights.length);

            offset = 0;

            do {
                length = stream.read(this.duplicateOf, offset, this.duplicateOf.length - offset);
                offset += length;
            } while(length != -1 && offset < this.duplicateOf.length);

            offset = 0;

            do {
                length = stream.read(this.attributes, offset, this.attributes.length - offset);
                offset += length;
            } while(length != -1 && offset < this.attributes.length);

            // unique frames are laid out side by side in the image; duplicates reuse their source's x offset
            int nextSourceX = 0;
            // Widths 10, 12, 10 with duplicateOf {0, 1, 0} give sourceOffsets {0, 10, 0}: frame 2
            // takes frame 0's slot instead of the x of 22 it was first given.
            int[] uniqueIndexByFrame = new int[this.frameCount];
            int[] sourceXByUnique = new int[this.frameCount];
            int uniqueCount = 0;
            int uniqueSlot = 0;

            for(int frame = 0; frame < this.frameCount; ++frame) {
                sourceXByUnique[uniqueSlot] = nextSourceX;
                uniqueIndexByFrame[frame] = uniqueCount;
                if (this.duplicateOf[frame] == frame) {
                    nextSourceX += this.widths[frame];
                    ++uniqueSlot;
                    ++uniqueCount;
                    // Only frames with their own pixels count towards maxWidth and maxHeight.
                    if (this.widths[frame] > this.maxWidth) {
                        this.maxWidth = this.widths[frame];
                    }

                    if (this.heights[frame] > this.maxHeight) {
                        this.maxHeight = this.heights[frame];
                    }
                } else {
                    // This needs duplicateOf to point at an earlier frame, because a later frame's
                    // entry still holds 0 at this point.
                    uniqueIndexByFrame[frame] = uniqueIndexByFrame[this.duplicateOf[frame]];
                }
            }

            for(int frame = 0; frame < this.frameCount; ++frame) {
                this.sourceOffsets[frame] = sourceXByUnique[uniqueIndexByFrame[frame]];
            }
        } catch (Exception ignored) {
        }

        // This undoes the frameCount value set before the tables were read, and it also runs after
        // a caught failure.
        this.currentFrame = 0;
    }

    public final void draw(int x, int y) {
        // Offsets are masked to read as unsigned, giving 0 to 255.
        this.drawX = x + (this.offsetX[this.currentFrame] & 255);
        // A frame that starts at or past the right edge is skipped, and drawY keeps its previous
        // value.
        if (this.drawX >= GameCanvas.screenWidth) {
            return;
        }

        this.drawY = y + (this.offsetY[this.currentFrame] & 255);
        GameCanvas.graphics.setClip(this.drawX, this.drawY, this.widths[this.currentFrame],
                this.heights[this.currentFrame]);
        // Shifting the image left by the frame's source offset lines its column up with the clip;
        // anchor 0 means top-left.
        GameCanvas.graphics.drawImage(this.image, this.drawX - this.sourceOffsets[this.currentFrame],
                this.drawY, 0);
    }

    public final void drawClipped(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        this.drawX = x + (this.offsetX[this.currentFrame] & 255);
        if (this.drawX >= GameCanvas.screenWidth) {
            return;
        }

        this.drawY = y + (this.offsetY[this.currentFrame] & 255);
        GameCanvas.graphics.setClip(this.drawX, this.drawY, this.widths[this.currentFrame],
                this.heights[this.currentFrame]);
        // clipRect intersects the frame rectangle with the caller's rectangle, so only pixels
        // inside both are drawn.
        GameCanvas.graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        GameCanvas.graphics.drawImage(this.image, this.drawX - this.sourceOffsets[this.currentFrame],
                this.drawY, 0);
    }
}
