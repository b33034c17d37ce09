/*
 * Supplies text and an image file path for each position, plus one common thumbnail width and
 * height.
 */
package pl.melterel.template;

public interface ThumbSource {
    String getText(int pos);
    String getPixelFilePath(int pos);
    int getWidth();
    int getHeight();
}
