/*
 * Stand-in for the effects SDK's OnFUControlListener: what the control panels choose is sent
 * through it to the renderer.
 */
package com.faceunity;

import com.faceunity.entity.Effect;

public interface OnFUControlListener {

    void onEffectSelected(Effect effect);

    void onFilterNameSelected(String filterName);

    void onFilterLevelSelected(float level);

    void setCartoonFilter(int style);

    /**
     * One beauty item's level, by its bundle name (BeautyEnum); centred shape items pass
     * -0.5..0.5, the others 0..1.
     */
    void onBeautyLevelSelected(String name, float level);
}
