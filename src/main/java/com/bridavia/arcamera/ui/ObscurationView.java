/*
 * A plain View: the one- and two-argument constructors chain to the three-argument one, which
 * passes straight to View with no drawing or state of its own.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ObscurationView extends View {

    public ObscurationView(Context context) {
        this(context, null);
    }

    public ObscurationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ObscurationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void init(Context context) {
    }
}
