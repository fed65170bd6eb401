// Replacement for the outside progress popup: a builder over the framework's ProgressDialog.
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressPopup {
    private final ProgressDialog dialog;

    private ProgressPopup(ProgressDialog dialog) {
        this.dialog = dialog;
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final ProgressDialog dialog;

        public Builder(Context context) {
            dialog = new ProgressDialog(context);
        }

        public Builder title(String title) {
            dialog.setTitle(title);
            return this;
        }

        public Builder content(String content) {
            dialog.setMessage(content);
            return this;
        }

        public Builder progress(boolean indeterminate, int max) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(indeterminate);
            dialog.setMax(max);
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder canceledOnTouchOutside(boolean cancel) {
            dialog.setCanceledOnTouchOutside(cancel);
            return this;
        }

        public ProgressPopup show() {
            dialog.show();
            return new ProgressPopup(dialog);
        }
    }
}
