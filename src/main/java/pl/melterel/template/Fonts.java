/*
 * Creates the two sans-serif typefaces in init(). Until then both fields are null, and
 * isInitialized lets callers run init() only when needed.
 */
package pl.melterel.template;

import android.graphics.Typeface;

/**
 * The app's typefaces, taken from the system fonts.
 */
public class Fonts {
    public static Typeface robotoRegular;
    public static Typeface robotoMedium;

    private static boolean initialized;

    public static void init() {
        robotoRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        robotoMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
