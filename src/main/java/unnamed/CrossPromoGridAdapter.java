package unnamed;

import android.content.Context;

import java.util.ArrayList;

/**
 * The start screen's grid of cross-promoted apps: the same icon and name cells as the exit
 * dialog's row.
 */
public class CrossPromoGridAdapter extends CrossPromoAdapter {
    public CrossPromoGridAdapter(Context context, ArrayList<CrossPromoApp> apps) {
        super(context, apps);
    }
}
