/*
 * Drives the shadow and lift of x through its elevation and translationZ properties, choosing how
 * by API level. On API 21, the C override sets both values directly from the enabled, pressed,
 * focused and hovered flags. On every other level, D builds a StateListAnimator that animates the
 * same two properties for six state sets, and createElevationAnimator builds most of those steps.
 * The r override decides the padding rect, and V applies the same first two tests as r to decide
 * whether D ends with a call to b0.
 */
package fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.a_2;

import java.util.ArrayList;
import java.util.List;

import ripple.RippleColorUtils;
import shadow.ShadowViewDelegate;

// {@link FloatingActionButton} delegate for elevation.
public class ElevationFabDelegate extends a_2 {

    /**
     * A hands all its work to b0, which D also calls whenever V returns true.
     */
    @Override
    public void A() {
        b0();
    }

    public ElevationFabDelegate(FloatingActionButton button, ShadowViewDelegate shadowViewDelegate) {
        super(button, shadowViewDelegate);
    }

    @Override
    public void C(int[] state) {
        // Only API 21 gets the direct assignments below; on every other level this override does
        // nothing, and the animator installed by D covers the states there.
        if (Build.VERSION.SDK_INT == 21)
            if (x.isEnabled()) {
                x.setElevation(g);

                // Pressed is tested first, so a button that is both pressed and focused gets
                // translationZ i, not h.
                if (x.isPressed()) {
                    x.setTranslationZ(i);
                } else if (x.isFocused() || x.isHovered()) {
                    x.setTranslationZ(h);
                } else {
                    x.setTranslationZ(0);
                }
            } else {
                // A disabled button gets zero elevation and zero lift, whatever its pressed or
                // focused flags say.
                x.setElevation(0);
                x.setTranslationZ(0);
            }
    }

    @Override
    public boolean V() {
        // True when compat padding is on or X() is false, which are exactly the cases where r does
        // not zero the rect.
        return y.isCompatPaddingEnabled() || !X();
    }

    @Override
    public void D(
            float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        // On API 21 no animator is built and the three parameters go unused; only a drawable-state
        // refresh is requested.
        if (Build.VERSION.SDK_INT == 21) {
            x.refreshDrawableState();

        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();

            stateListAnimator.addState(
                    a_2.F,
                    createElevationAnimator(elevation, pressedTranslationZ));

            stateListAnimator.addState(
                    a_2.G,
                    createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(
                    a_2.H,
                    createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(
                    a_2.I,
                    createElevationAnimator(elevation, hoveredFocusedTranslationZ));

            // The J entry plays its steps one after another instead of together: elevation jumps
            // at once, then translationZ is brought down to 0.
            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            animators.add(
                    ObjectAnimator.ofFloat(x, "elevation", elevation).setDuration(0));

            // On API 22 to 24 an extra 100 ms step first animates translationZ to the value it had
            // when D ran, not when the animation starts, so the fall to 0 takes 200 ms in total
            // instead of 100 ms.
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
                animators.add(
                        ObjectAnimator.ofFloat(
                                x,
                                View.TRANSLATION_Z,
                                x.getTranslationZ()).setDuration(100));
            }

            animators.add(
                    ObjectAnimator.ofFloat(x, View.TRANSLATION_Z, 0).setDuration(100));

            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(a_2.E);

            stateListAnimator.addState(a_2.J, set);

            // K is paired with zero elevation and zero translationZ.
            stateListAnimator.addState(
                    a_2.K,
                    createElevationAnimator(0f, 0f));

            // Setting a new StateListAnimator replaces the previous one, so each call to D
            // rebuilds all six entries with the new values.
            x.setStateListAnimator(stateListAnimator);
        }

        // Runs after either branch, so API 21 also reaches b0 when V() is true.
        if (V()) {
            b0();
        }
    }

    @Override
    public void Z() {
        // no-op
    }

    @Override
    public void y() {
        // no-op
    }

    @Override
    public boolean I() {
        return false;
    }

    @Override
    public void r(Rect rect) {
        // Compat padding takes the parent's insets; otherwise, when X() is false, all four sides
        // get the same inset; otherwise every side is zero.
        if (y.isCompatPaddingEnabled()) {
            super.r(rect);
        } else if (!X()) {
            // Example: j of 48 and a size dimension of 40 give (48 - 40) / 2 = 4 per side; integer
            // division drops the half, so a gap of 9 also gives 4, and a size larger than j gives
            // a negative inset.
            int minOffset = (j - x.getSizeDimension()) / 2;
            rect.set(minOffset, minOffset, minOffset, minOffset);
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void R(ColorStateList color) {
        // Only a RippleDrawable in c gets the converted ripple color set on it; any other drawable
        // goes to the parent's handling.
        if (c instanceof RippleDrawable) {
            ((RippleDrawable) c).setColor(RippleColorUtils.toRippleColor(color));
        } else {
            super.R(color);
        }
    }

    @Override
    public float m() {
        // Read back from x rather than from a stored field, so it reflects whatever value an
        // animator last wrote.
        return x.getElevation();
    }

    /**
     * Both children start together through play().with(), so each state change lasts 100 ms
     * overall, and the interpolator set on the AnimatorSet from a_2.E applies to both children.
     */
    public final Animator createElevationAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();

        // Animate elevation to value with no delay
        ObjectAnimator elevationAnimator =
                ObjectAnimator.ofFloat(x, "elevation", elevation).setDuration(0);

        // Animate translationZ to value over 100 ms
        ObjectAnimator translationZAnimator =
                ObjectAnimator.ofFloat(x, View.TRANSLATION_Z, translationZ)
                        .setDuration(100);

        set.play(elevationAnimator).with(translationZAnimator);
        set.setInterpolator(a_2.E);

        return set;
    }

}
