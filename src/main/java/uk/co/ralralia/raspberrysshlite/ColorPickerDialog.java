/*
 * Shows an alert dialog holding one ColorView, preset to the caller's colour, with OK and Cancel
 * buttons. Both buttons share one click listener that tells them apart by the which code. OK reads
 * the colour back from the ColorView and passes it to the OnColorSelectedListener given at
 * construction. Cancel only dismisses, so the listener is called for OK alone.
 */
package uk.co.ralralia.raspberrysshlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.support.ColorView;

public class ColorPickerDialog extends AlertDialog {
    private final OnColorSelectedListener colorListener;
    private ColorView colorView;

    private DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                di.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // The colour is read when the button is clicked, so it is whatever the ColorView
                // holds then, not the value passed to the constructor.
                int color = colorView.getColor();
                colorListener.onColorSelected(color);
                break;
            default:
                break;
        }
            }
    };


    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public ColorPickerDialog(Context context, int color, OnColorSelectedListener colorListener) {
        super(context);
        this.colorListener = colorListener;


        ViewGroup layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        colorView = new ColorView(context);
        colorView.setColor(color);
        layout.addView(colorView, params);

        // Registering the same listener for both buttons is what lets the switch above route each
        // click by its which code.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), buttonClickListener);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), buttonClickListener);

        setView(layout);
    }
}
