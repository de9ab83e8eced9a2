/*
 * Applies one of ten fixed text presets to a text view inside a ConstraintLayout.
 * setPosterTextClass picks a preset by number. Each preset moves the two supplied guidelines to
 * fixed fractions, re-anchors this view to them through its layout params, then sets size, colour,
 * typeface and rotation. The guidelines belong to the caller's layout, so moving them also moves
 * anything else tied to them. A preset only overwrites what it sets, so any property it leaves out
 * keeps its value from XML or from the preset applied before.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * @Description: 海报制作 模板文本设计
 */
public class PosterTextView extends AppCompatTextView {

    public PosterTextView(Context context) {
        super(context);
    }

    public PosterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PosterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Types 0 to 9 select a preset; any other value changes nothing. The view's layout params must
     * be ConstraintLayout.LayoutParams and both guidelines must be non-null, or the cast or a call
     * inside the preset throws.
     */
    public void setPosterTextClass(int type, Guideline guidelineH, Guideline guidelineV) {
        switch (type) {
            case 0:
                type0(guidelineH, guidelineV);
                break;
            case 1:
                type1(guidelineH, guidelineV);
                break;
            case 2:
                type2(guidelineH, guidelineV);
                break;
            case 3:
                type3(guidelineH, guidelineV);
                break;
            case 4:
                type4(guidelineH, guidelineV);
                break;
            case 5:
                type5(guidelineH, guidelineV);
                break;
            case 6:
                type6(guidelineH, guidelineV);
                break;
            case 7:
                type7(guidelineH, guidelineV);
                break;
            case 8:
                type8(guidelineH, guidelineV);
                break;
            case 9:
                type9(guidelineH, guidelineV);
                break;
            default:
                break;
        }
    }

    /**
     * Pins the view's centre to the crossing of both guidelines. Start and end on guidelineV with
     * bias 0.5 centre it horizontally, and top and bottom on guidelineH centre it vertically.
     * Rotation and fake bold are not touched here.
     */
    private void type0(Guideline guidelineH, Guideline guidelineV) {
        // The percent is a fraction of the parent, so 0.905 places the guideline 90.5% of the way
        // along it.
        guidelineH.setGuidelinePercent(0.905f);
        guidelineV.setGuidelinePercent(0.8f);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
        params.startToStart = guidelineV.getId();
        params.endToEnd = guidelineV.getId();
        params.topToTop = guidelineH.getId();
        params.bottomToBottom = guidelineH.getId();
        params.horizontalBias = 0.5f;
        // setLayoutParams is needed after editing the params so the changed constraints take
        // effect in a new layout pass.
        setLayoutParams(params);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        // Plain setTextSize uses scaled pixels, so 20 means 20sp.
        setTextSize(20);
    }

    /*
        黑底白字
     */
    private void type1(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.06f);
        guidelineV.setGuidelinePercent(0.8f);
        // getLayoutParams returns the view's own params object, which is edited in place and then
        // reapplied.
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = guidelineV.getId();
        params0.endToEnd = guidelineV.getId();
        params0.topToTop = guidelineH.getId();
        params0.bottomToBottom = guidelineH.getId();
        params0.horizontalBias = 0.5f;
        setLayoutParams(params0);

        setTextSize(14);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // Fake bold makes the paint draw thicker strokes on top of the BOLD typeface style.
        getPaint().setFakeBoldText(true);
        // Rotation is reset to 0 so a tilt left by a previously applied preset does not carry
        // over.
        setRotation(0);
    }

    /*
    金色花底文字
*/
    private void type2(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.816f);
        guidelineV.setGuidelinePercent(0.95f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        // Clearing the start constraint leaves only the end tied to guidelineV, so the view's end
        // edge sits on the guideline and the text extends back from it. Top and bottom are not
        // set, so the vertical anchoring stays whatever the params already held.
        params0.startToStart = Guideline.NO_ID;
        params0.endToEnd = guidelineV.getId();
        params0.horizontalBias = 1f;
        setLayoutParams(params0);

        setTextSize(24);
        setTextColor(Color.parseColor("#A28c5b"));
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
        getPaint().setFakeBoldText(true);
        setRotation(0);
    }

    /*
        日系
     */
    private void type3(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.44f);
        guidelineV.setGuidelinePercent(0.716f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = guidelineV.getId();
        params0.endToEnd = guidelineV.getId();
        params0.topToTop = guidelineH.getId();
        params0.bottomToBottom = guidelineH.getId();
        params0.horizontalBias = 0.5f;
        setLayoutParams(params0);

        setTextColor(Color.parseColor("#10533C"));
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        getPaint().setFakeBoldText(true);
        // Rotation is in degrees clockwise about the view's pivot, which defaults to its centre.
        // This preset sets no text size, so the size from before stays.
        setRotation(3);
    }

    /*
        冲进海报
     */
    private void type4(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.527f);
        guidelineV.setGuidelinePercent(0.97f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = Guideline.NO_ID;
        params0.endToEnd = guidelineV.getId();
        params0.horizontalBias = 1f;
        setLayoutParams(params0);

        setTextSize(30);
        getPaint().setFakeBoldText(true);
        setTextColor(Color.parseColor("#FF6600"));
        setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        setRotation(0);
    }

    /*
        意大利
     */
    private void type5(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.885f);
        guidelineV.setGuidelinePercent(0.34f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = guidelineV.getId();
        // Mirror of type2: only the start is tied to guidelineV, so the text begins at the
        // guideline and extends toward the end. Vertical constraints are left as they were.
        params0.endToEnd = Guideline.NO_ID;
        params0.horizontalBias = 0f;
        setLayoutParams(params0);

        setTextSize(28);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
        // Fake bold is not changed here, so a fake bold set by an earlier preset stays on.
        setRotation(0);
    }

    /*
         海报
     */
    private void type6(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.39f);
        guidelineV.setGuidelinePercent(0.68f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = guidelineV.getId();
        params0.endToEnd = guidelineV.getId();
        params0.topToTop = guidelineH.getId();
        params0.bottomToBottom = guidelineH.getId();
        params0.horizontalBias = 0.5f;
        setLayoutParams(params0);

        setTextSize(15);
        setTextColor(Color.BLACK);
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        getPaint().setFakeBoldText(true);
        setRotation(-3);
    }

    /*
         宣纸
     */
    private void type7(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.39f);
        guidelineV.setGuidelinePercent(0.5f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = guidelineV.getId();
        params0.endToEnd = guidelineV.getId();
        params0.topToTop = guidelineH.getId();
        params0.bottomToBottom = guidelineH.getId();
        params0.horizontalBias = 0.5f;
        setLayoutParams(params0);

        setTextSize(14);
        setTextColor(Color.BLACK);
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        getPaint().setFakeBoldText(true);
        // 11 degrees clockwise is the largest tilt among the presets; type6 uses -3 to tilt the
        // other way.
        setRotation(11);
    }

    /*
         手写
     */
    private void type8(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.91f);
        guidelineV.setGuidelinePercent(0.318f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = guidelineV.getId();
        params0.endToEnd = Guideline.NO_ID;
        params0.horizontalBias = 0f;
        setLayoutParams(params0);

        setTextSize(18);
        setTextColor(Color.parseColor("#21AE58"));
        setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
        setRotation(0);
    }

    /*
        春天
     */
    private void type9(Guideline guidelineH, Guideline guidelineV) {
        guidelineH.setGuidelinePercent(0.89f);
        guidelineV.setGuidelinePercent(0.5f);
        ConstraintLayout.LayoutParams params0 = (ConstraintLayout.LayoutParams) getLayoutParams();
        params0.startToStart = guidelineV.getId();
        params0.endToEnd = guidelineV.getId();
        params0.topToTop = guidelineH.getId();
        params0.bottomToBottom = guidelineH.getId();
        params0.horizontalBias = 0.5f;
        setLayoutParams(params0);

        setTextSize(25);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        getPaint().setFakeBoldText(true);
        setRotation(0);
    }
}
