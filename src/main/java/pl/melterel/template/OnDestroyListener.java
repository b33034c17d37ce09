/*
 * Single callback, invoked when the observed object is destroyed.
 */
package pl.melterel.template;

public interface OnDestroyListener {
    void destroyed();
}
