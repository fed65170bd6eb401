/*
 * RecyclerView adapter that turns a list of CrossPromoApp into rows of icon and name.
 * onCreateViewHolder inflates cross_promo_item and wraps it in an AppHolder, which looks up the
 * two views once per inflated row. onBindViewHolder sets the name and starts a Picasso load of the
 * icon URL into the row's image view. The list is kept by reference, so its size is read on every
 * getItemCount call.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnonex.videosquare.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows each cross-promoted app as its icon, loaded through Picasso, over its name.
 */
public class CrossPromoAdapter extends RecyclerView.Adapter<CrossPromoAdapter.AppHolder> {
    private final Context context;
    private final ArrayList<CrossPromoApp> apps;

    public CrossPromoAdapter(Context context, ArrayList<CrossPromoApp> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(LayoutInflater.from(context).inflate(R.layout.cross_promo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        CrossPromoApp app = apps.get(position);
        holder.name.setText(app.getAppName());
        // The icon arrives asynchronously; the name is already set when the image lands.
        Picasso.with(context).load(app.getIconUrl()).into(holder.icon);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Caches the icon and name views so binding a recycled row does no view lookups.
     */
    static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        AppHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }
}
