/*
 * Stand-in for the video-editing library's EpDraw (package VideoHandle): a picture to draw over a
 * video, its top-left place and its size in video pixels (an animated picture is not played here).
 */
package VideoHandle;

public class EpDraw {
    final String picPath;
    final int x, y;
    final float width, height;

    public EpDraw(String picPath, int x, int y, float width, float height, boolean animated) {
        this.picPath = picPath;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
