package com.meltera.idp4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose letter spacing is set in pixels.
 */
public class ShangshabanChangeTextSpaceView extends TextView {

    public ShangshabanChangeTextSpaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Space between letters in pixels (TextView measures letter spacing in ems of the text size).
     */
    public void setSpacing(float spacing) {
        setLetterSpacing(spacing / getTextSize());
    }
}
