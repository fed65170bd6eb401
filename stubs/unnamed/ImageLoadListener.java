// Replacement for the outside image loader's callback: Picasso's own callback (onSuccess, onError).
package unnamed;

import com.squareup.picasso.Callback;

public interface ImageLoadListener extends Callback {
}
