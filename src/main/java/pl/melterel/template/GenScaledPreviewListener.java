/*
 * Receives the scaled preview bitmap; IssueListBaseItem skips a null one.
 */
package pl.melterel.template;

import android.graphics.Bitmap;

public interface GenScaledPreviewListener {
    void onFinished(Bitmap bitmap);
}
