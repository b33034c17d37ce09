/*
 * Reports a sender's new width and height after its size changes.
 */
package pl.melterel.template;

public interface OnSizeChangedListener {
    void sizeChanged(Object sender, int w, int h);
}
