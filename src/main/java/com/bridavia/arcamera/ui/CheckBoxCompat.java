/*
 * A check box whose button drawable is replaced in every constructor, so each way of creating it,
 * including layout inflation, ends with an empty state list.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxCompat extends AppCompatCheckBox {

    public CheckBoxCompat(Context context) {
        super(context);
        init();
    }

    public CheckBoxCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckBoxCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // an empty state list hides the default check mark
    private void init() {
        // This runs after super, so it overrides any button drawable already applied from XML
        // attributes or the style.
        StateListDrawable stateListDrawable = new StateListDrawable();
        setButtonDrawable(stateListDrawable);
    }

}
