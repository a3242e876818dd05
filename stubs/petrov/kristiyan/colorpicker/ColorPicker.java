// Stand-in for the ColorPicker dialog of the colour-picker library (petrov.kristiyan.colorpicker),
// which no registry here serves: a grid of colour buttons with OK and Cancel, only the members the app calls.
package petrov.kristiyan.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the colour grid as rows of plain views in an AlertDialog, marks the chosen swatch only
 * with a black stroke, and on OK reports its position and colour to the listener.
 */
public class ColorPicker {

    public interface OnChooseColorListener {
        void onChooseColor(int position, int color);

        void onCancel();
    }

    private final Activity activity;
    private final List<Integer> colors = new ArrayList<>();
    private final List<View> buttons = new ArrayList<>();
    private int columns = 5;
    private int defaultColor = 0;
    private boolean round = false;
    private int chosen = -1;
    private OnChooseColorListener listener;

    public ColorPicker(Activity activity) {
        this.activity = activity;
    }

    public ColorPicker setColors(ArrayList<String> hexColors) {
        colors.clear();
        for (String hex : hexColors) colors.add(Color.parseColor(hex));
        return this;
    }

    public ColorPicker setColumns(int columns) {
        this.columns = columns;
        return this;
    }

    public ColorPicker setDefaultColorButton(int color) {
        this.defaultColor = color;
        return this;
    }

    public ColorPicker setRoundColorButton(boolean round) {
        this.round = round;
        return this;
    }

    public ColorPicker setOnChooseColorListener(OnChooseColorListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * If setColors was never called, the grid here has no buttons, unlike the library, which falls
     * back to its own default palette.
     */
    public void show() {
        int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        buttons.clear();
        chosen = colors.indexOf(defaultColor);
        for (int i = 0; i < colors.size(); i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                grid.addView(row);
            }
            final int position = i;
            View button = new View(activity);
            button.setBackground(swatch(colors.get(i), i == chosen));
            button.setOnClickListener(v -> select(position));
            row.addView(button, new LinearLayout.LayoutParams(size, size));
            buttons.add(button);
        }
        new AlertDialog.Builder(activity)
                .setView(grid)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    if (listener != null) listener.onChooseColor(chosen, chosen >= 0 ? colors.get(chosen) : 0);
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    if (listener != null) listener.onCancel();
                })
                .show();
    }

    private void select(int position) {
        if (chosen >= 0) buttons.get(chosen).setBackground(swatch(colors.get(chosen), false));
        chosen = position;
        buttons.get(position).setBackground(swatch(colors.get(position), true));
    }

    private GradientDrawable swatch(int color, boolean selected) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(round ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        d.setColor(color);
        if (selected) d.setStroke(6, Color.BLACK);
        return d;
    }
}
