/*
 * One row of the subscription list: it inflates its layout into itself, shows an entry's title in
 * a label and its price as the buy button's text, and passes buy taps to a listener together with
 * that entry. Both constructors run init, so the child views exist before setData.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SubsItemView extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = "SubsItemView";

    private TextView labName;
    private Button btnBuy;

    private SubsData data;
    private OnSubsClickListener listener;


    public SubsItemView(Context context) {
        super(context);
        init();
    }

    public SubsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated views straight to this RelativeLayout.
        LayoutInflater.from(getContext()).inflate(R.layout.subs_item, this);

        labName = (TextView)findViewById(R.id.labSubsItemName);
        labName.setTypeface(Fonts.robotoRegular);

        btnBuy = (Button)findViewById(R.id.btnSubsItemBuy);
        btnBuy.setTypeface(Fonts.robotoMedium);
        btnBuy.setOnClickListener(this);
    }

    /**
     * Must run before the button is tapped, otherwise the listener receives null.
     */
    public void setData(SubsData data) {
        Log.d(TAG, "setData()");
        this.data = data;

        labName.setText(data.title);
        btnBuy.setText(data.price);
    }

    public void setOnSubsClickListener(OnSubsClickListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick()");
        // With no listener set, the tap is only logged.
        if (listener != null)
            listener.onSubsClick(data);
    }


    public interface OnSubsClickListener {
        void onSubsClick(SubsData data);
    }
}
