package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fills the native ad container with a plain message when no native ad could be loaded.
 */
public class FallbackAdView {
    private final Context context;
    private final LinearLayout container;
    private final String message;

    public FallbackAdView(Context context, LinearLayout container, String message) {
        this.context = context;
        this.container = container;
        this.message = message;
    }

    public void show() {
        TextView text = new TextView(context);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        container.removeAllViews();
        container.addView(text);
        container.setVisibility(View.VISIBLE);
    }
}
