/*
 * A horizontal row built in code from layout XML attributes: an optional icon and a text label,
 * padded and centered vertically. The constructor reads android:src and android:text straight from
 * the attribute set. The row itself is the click target; the plain image and text children are not
 * clickable, so taps on them reach the row.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Drawer menu row: icon (android:src) and label (android:text) taken from the layout XML. A tap
 * calls the listener with this view, so the listener can tell the rows apart by id.
 */
public class CustomMenuItem extends LinearLayout implements View.OnClickListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private TextView labText;
    private CustomMenuItemClickListener clickListener;

    public CustomMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 16dp in pixels: at density 2 this is 32 px, giving 32 px of padding at the sides and 16
        // px at top and bottom.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(pad, pad / 2, pad, pad / 2);
        setClickable(true);

        int iconId = attrs != null ? attrs.getAttributeResourceValue(ANDROID_NS, "src", 0) : 0;
        if (iconId != 0) {
            ImageView img = new ImageView(context);
            img.setImageResource(iconId);
            // The icon is 24dp square (pad * 3 / 2), with 16dp of space before the label.
            LayoutParams lp = new LayoutParams(pad * 3 / 2, pad * 3 / 2);
            lp.rightMargin = pad;
            addView(img, lp);
        }

        labText = new TextView(context);
        labText.setTextColor(0xFF212121);
        labText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labText.setTypeface(Fonts.robotoRegular);
        // A text given as an @string reference comes back as a resource id; a literal value gives
        // 0 and is read as plain text instead. With null attrs the label stays empty.
        int textId = attrs != null ? attrs.getAttributeResourceValue(ANDROID_NS, "text", 0) : 0;
        if (textId != 0)
            labText.setText(textId);
        else if (attrs != null)
            labText.setText(attrs.getAttributeValue(ANDROID_NS, "text"));
        addView(labText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(this);
    }

    public void setClickListener(CustomMenuItemClickListener listener) {
        clickListener = listener;
    }

    public void setText(String text) {
        labText.setText(text);
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null)
            clickListener.onMenuItemClick(this);
    }
}
