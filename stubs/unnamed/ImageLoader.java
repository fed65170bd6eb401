// Replacement for the outside image loader: hands each call on to Picasso 2.5.2.
package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public final class ImageLoader {
    private final Picasso picasso;

    private ImageLoader(Picasso picasso) {
        this.picasso = picasso;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Picasso.with(context));
    }

    public Request load(String url) {
        return new Request(picasso.load(url));
    }

    public static final class Request {
        private final RequestCreator creator;

        private Request(RequestCreator creator) {
            this.creator = creator;
        }

        public Request resize(int width, int height) {
            creator.resize(width, height);
            return this;
        }

        public Request placeholder(int drawableId) {
            creator.placeholder(drawableId);
            return this;
        }

        public Request error(int drawableId) {
            creator.error(drawableId);
            return this;
        }

        public Request cacheControl(CacheControl... policies) {
            for (CacheControl policy : policies) {
                creator.memoryPolicy(MemoryPolicy.valueOf(policy.name()));
                creator.networkPolicy(NetworkPolicy.valueOf(policy.name()));
            }
            return this;
        }

        public void into(ImageView view) {
            creator.into(view);
        }

        public void into(ImageView view, ImageLoadListener listener) {
            creator.into(view, listener);
        }
    }
}
