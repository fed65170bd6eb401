// Replacement for the outside colour picker: the framework's AlertDialog with a list of colours;
// OK returns the chosen one, Cancel returns none.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

public class ColorPickerDialog {
    static final String[] NAMES = {"Green", "Red", "Blue", "Yellow", "Black", "White"};
    static final int[] COLOURS = {Color.GREEN, Color.RED, Color.BLUE, Color.YELLOW, Color.BLACK, Color.WHITE};

    public interface OnColorPickedListener {
        void onOk(ColorPickerDialog dialog, int color);

        void onCancel(ColorPickerDialog dialog);
    }

    private final AlertDialog dialog;
    private int chosen;

    public ColorPickerDialog(Context context, int initialColour, final OnColorPickedListener listener) {
        for (int i = 0; i < COLOURS.length; i++)
            if (COLOURS[i] == initialColour)
                chosen = i;
        dialog = new AlertDialog.Builder(context)
                .setTitle("Background colour")
                .setSingleChoiceItems(NAMES, chosen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        chosen = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onOk(ColorPickerDialog.this, COLOURS[chosen]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
