/*
 * Shows a full-screen drawing overlay above other apps and mirrors brush changes to the remote
 * service. show inflates the drawing layout, seeds the DrawingView brush from the service's size
 * and color, or from resource defaults when unbound, and adds the view through WindowManager; hide
 * removes the view and notifies the dismiss listener. The palette button opens a PalettePopup with
 * a size slider and preset color swatches. Each choice goes both to the local brush and to
 * RemoteControl. The shown flag makes repeated show or hide calls do nothing.
 */
package com.rentevio.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.rentevio.common.widget.PalettePopup;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.Brush;

public final class BrushPalette {

    private final Context context;
    private final WindowManager.LayoutParams layoutParams;
    private boolean shown;
    private View rootView;
    private DrawingView drawingView;
    private PalettePopup.DismissListener dismissListener;
    private int[] presetColors;
    private int[] presetResIds;

    /**
     * Starts binding early so brush size and color can be read from the service by the time the
     * overlay appears. The window fills the screen from the top-left corner and is not focusable,
     * so key input keeps going to the window beneath. TYPE_APPLICATION_OVERLAY is required from
     * Android 8.0 and TYPE_SYSTEM_ALERT is used before that; both need the overlay permission.
     */
    public BrushPalette(Context context) {
        App2.bindRemoteService();
        this.context = context;
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1.0f;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        Resources resources = context.getResources();
        // presetColors and presetResIds are parallel arrays in which index i pairs a swatch
        // drawable with the color it applies. Both must keep the same length and order, because
        // showPalette walks presetResIds and indexes presetColors with the same i.
        presetColors = new int[]{
                resources.getColor(R.color.brush_preset_1),
                resources.getColor(R.color.brush_preset_2),
                resources.getColor(R.color.brush_preset_3),
                resources.getColor(R.color.brush_preset_4),
                resources.getColor(R.color.brush_preset_5),
                resources.getColor(R.color.brush_preset_6),
                resources.getColor(R.color.brush_preset_7),
                resources.getColor(R.color.brush_preset_8),
                resources.getColor(R.color.brush_preset_9),
                resources.getColor(R.color.brush_preset_10),
                resources.getColor(R.color.brush_preset_11),
                resources.getColor(R.color.brush_preset_12),
                resources.getColor(R.color.brush_preset_13),
                resources.getColor(R.color.brush_preset_14),
                resources.getColor(R.color.brush_preset_15),
        };

        presetResIds = new int[]{
                R.drawable.brush_preset_1,
                R.drawable.brush_preset_2,
                R.drawable.brush_preset_3,
                R.drawable.brush_preset_4,
                R.drawable.brush_preset_5,
                R.drawable.brush_preset_6,
                R.drawable.brush_preset_7,
                R.drawable.brush_preset_8,
                R.drawable.brush_preset_9,
                R.drawable.brush_preset_10,
                R.drawable.brush_preset_11,
                R.drawable.brush_preset_12,
                R.drawable.brush_preset_13,
                R.drawable.brush_preset_14,
                R.drawable.brush_preset_15,
        };
    }

    /**
     * Sends the size in pixels. When the service is unbound nothing is sent, so the change stays
     * local to the drawing view.
     */
    private void applySize(final int rawSize) {
        RemoteControl sender = App2.getRemote();
        if (sender != null) {
            sender.setBrushSize(rawSize);
        }
    }

    private void applyColor(int rawColor) {
        RemoteControl sender = App2.getRemote();
        if (sender != null) {
            sender.setBrushColor(rawColor);
        }
    }

    private PalettePopup popup;

    private void dismissPalette() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    private void showPalette(View anchor) {
        Resources resources = anchor.getResources();
        final float density = resources.getDisplayMetrics().density;
        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        @SuppressLint("InflateParams")
        View contentView = inflater.inflate(R.layout.rentevio__view_brush_config, null);

        SeekBar seekBar = contentView.findViewById(R.id.seekBar);
        // The slider works in dp from 0 to 24. For example, a 12 px brush at density 2.0 starts at
        // progress 6.
        seekBar.setMax(24);
        seekBar.setProgress(Math.round(getBrushSize() / density));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int size = seekBar.getProgress();
                // Values below 2 dp are raised to 2 when the user lets go. The service gets whole
                // pixels while the local brush keeps the exact float: 5 dp at density 1.5 sends 8
                // px but sets 7.5.
                int min = 2;
                if (size < min) {
                    seekBar.setProgress(size = min);
                }
                applySize(Math.round(size * density));
                if (drawingView != null) {
                    drawingView.getBrush().setSize(size * density);
                }
            }
        });

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes first, and the color comes from the Integer tag that the swatch
                // loop sets on each view.
                dismissPalette();
                Object tag = v.getTag();
                int color = (int) tag;
                applyColor(color);
                if (drawingView != null) {
                    drawingView.getBrush().setColor(color);
                }
            }
        };

        Context ctx = inflater.getContext();
        final GridLayout gridLayout = contentView.findViewById(R.id.presetColors);
        // Swatches are 56 dp squares with 6 dp padding, which is 112 px and 12 px at density 2.0.
        int length = Math.round(56 * density);
        int padding = Math.round(6 * density);

        int brushColor = getBrushColor();
        for (int i = 0; i < presetResIds.length; i++) {
            ImageView imageView = new ImageView(ctx);
            imageView.setImageResource(presetResIds[i]);
            imageView.setTag(presetColors[i]);
            imageView.setPadding(padding, padding, padding, padding);
            // Only a swatch whose color exactly equals the current brush color is shown as
            // activated.
            imageView.setActivated(brushColor == presetColors[i]);
            imageView.setOnClickListener(listener);
            gridLayout.addView(imageView, new ViewGroup.LayoutParams(length, length));
        }

        int popupWidth = Math.round(320 * density);
        int popupHeight = Math.round(256 * density);

        popup = new PalettePopup(contentView, popupWidth, popupHeight);
        popup.setup();
        popup.setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        popup.setBackgroundResource(R.drawable.rentevio__bg_palette);
        popup.setAnchor(PalettePopup.Anchor.BOTTOM);

        // 计算居中
        int x = (anchor.getWidth() - popupWidth) / 2;
        int y = -popupHeight - popup.getArrowHeight();

        popup.show(anchor, x, y);
    }

    /**
     * Reads the live size from the service, falling back to the default dimension resource in
     * pixels when unbound.
     */
    private int getBrushSize() {
        RemoteControl sender = App2.getRemote();
        if (sender != null) {
            return sender.getBrushSize();
        }
        return context.getResources().getDimensionPixelSize(R.dimen.rentevio__brush_default_size);
    }

    private int getBrushColor() {
        RemoteControl sender = App2.getRemote();
        if (sender != null) {
            return sender.getBrushColor();
        }
        return context.getResources().getColor(R.color.brush_default_color);
    }

    /**
     * Does nothing while already shown. shown becomes true only after addView, so when no
     * WindowManager is returned a later call tries again. The listener stored here is called only
     * by hide.
     */
    public void show(PalettePopup.DismissListener listener) {
        if (!shown) {
            dismissListener = listener;
            LayoutInflater inflater = LayoutInflater.from(context);
            @SuppressLint("InflateParams")
            View contentView = inflater.inflate(R.layout.rentevio__view_drawing, null);
            rootView = contentView;

            View close = contentView.findViewById(R.id.close);
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            View palette = contentView.findViewById(R.id.palette);
            palette.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPalette(v);
                }
            });

            View clear = contentView.findViewById(R.id.clear);
            clear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawingView != null) {
                        drawingView.clear();
                    }
                }
            });

            drawingView = contentView.findViewById(R.id.drawingView);
            drawingView.setMarkeMode(true);
            Brush brush = drawingView.getBrush();
            brush.setSize((float) getBrushSize());
            brush.setColor(getBrushColor());

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.addView(contentView, layoutParams);
                shown = true;
            }
        }
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * shown is cleared before the view is removed and the listener is notified, so a hide call
     * made from the listener does nothing. The references are dropped so the next show inflates
     * fresh views.
     */
    public void hide() {
        if (shown) {
            shown = false;
            dismissPalette();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.removeView(rootView);
            }
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            rootView = null;
            drawingView = null;
            dismissListener = null;
        }
    }
}
