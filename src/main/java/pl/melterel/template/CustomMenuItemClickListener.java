/*
 * Receives the tapped menu row itself as the view argument.
 */
package pl.melterel.template;

import android.view.View;

public interface CustomMenuItemClickListener {
    void onMenuItemClick(View view);
}
