package io.dcloud.feature.igetui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that lays a dark mask over its image while it is pressed.
 */
public class MaskableImageView extends AppCompatImageView {
    /**
     * Alpha 0x66 is 102 of 255, a black about 40% opaque.
     */
    private static final int MASK_COLOR = 0x66000000;

    public MaskableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (isPressed()) {
            setColorFilter(MASK_COLOR);
        } else {
            // This also drops any filter set from outside once the press ends.
            clearColorFilter();
        }
    }
}
