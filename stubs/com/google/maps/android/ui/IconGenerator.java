// Stand-in for maps-utils' IconGenerator (it needs the Google Maps library): draws a marker icon,
// the text on a rounded box of the style's colour.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

public class IconGenerator {

    public static final int STYLE_DEFAULT = 1;
    public static final int STYLE_WHITE = 2;
    public static final int STYLE_RED = 3;
    public static final int STYLE_BLUE = 4;
    public static final int STYLE_GREEN = 5;
    public static final int STYLE_PURPLE = 6;
    public static final int STYLE_ORANGE = 7;

    private final Context context;
    private final TextView text;
    private int color = Color.WHITE;

    public IconGenerator(Context context) {
        this.context = context;
        text = new TextView(context);
        text.setLayoutParams(new android.view.ViewGroup.LayoutParams(-2, -2));
        int pad = Math.round(6 * context.getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
    }

    public void setTextAppearance(int resid) {
        text.setTextAppearance(resid);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Only the box colour changes here, whereas maps-utils' IconGenerator also switches to a light
     * text appearance for the dark styles.
     */
    public void setStyle(int style) {
        switch (style) {
            case STYLE_RED: color = 0xffcc0000; break;
            case STYLE_BLUE: color = 0xff0099cc; break;
            case STYLE_GREEN: color = 0xff669900; break;
            case STYLE_PURPLE: color = 0xff9933cc; break;
            case STYLE_ORANGE: color = 0xffff8800; break;
            default: color = Color.WHITE; break;
        }
    }

    /**
     * The icon drawn is a plain rounded box, unlike maps-utils, whose icon is a speech bubble with
     * a pointer below the text.
     */
    public Bitmap makeIcon(CharSequence label) {
        text.setText(label);
        GradientDrawable box = new GradientDrawable();
        box.setColor(color);
        box.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        text.setBackground(box);
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        text.measure(spec, spec);
        int w = Math.max(1, text.getMeasuredWidth());
        int h = Math.max(1, text.getMeasuredHeight());
        text.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        text.draw(new Canvas(bitmap));
        return bitmap;
    }
}
