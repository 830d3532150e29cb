/*
 * Turns an AppCompatEditText into a password field whose right compound drawable is a show/hide
 * icon. The visible flag is the only state: setup turns it into an input type and the matching
 * icon, while the toggle, show and hide methods change it, rerun setup and redraw. onTouchEvent
 * calls the toggle when a tap both starts and ends in the icon's column, and setInputType is
 * overridden so the typeface survives each change of input type.
 */
package com.solvelia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.solvelia.R;

/**
 * Password EditText with a built-in visibility toggle.
 *
 * <p>Touching the eye icon on the right toggles between showing the password in cleartext and hiding it.</p>
 */
@SuppressWarnings("unused")
public class PasswordInputView extends AppCompatEditText {

    /**
     * Set when a touch goes down on the icon; a toggle happens only if the matching up also lands
     * there.
     */
    private boolean drawableClick;
    private Typeface typeface;
    private Drawable eye;
    private Drawable eyeWithStrike;
    /**
     * False at start, so a new field begins hidden.
     */
    private boolean visible = false;

    /**
     * Icon alphas on a 0 to 255 scale, chosen in init from the light or dark fractions below.
     */
    private int alphaEnabled;
    private int alphaDisabled;

    /**
     * Fractions of full opacity; init multiplies by 255 and truncates, so 0.5 becomes 127 and 0.54
     * becomes 137.
     */
    private static final float ALPHA_ENABLED_LIGHT = 1.0f;
    private static final float ALPHA_DISABLED_LIGHT = 0.5f;
    private static final float ALPHA_ENABLED_DARK = 0.54f;
    private static final float ALPHA_DISABLED_DARK = 0.38f;

    public PasswordInputView(Context context) {
        super(context);
        init(null);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public PasswordInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attributeSet) {
        // Darkness is judged from the fixed Color.GRAY, not from the theme; its lightness is
        // 136/255, about 0.53, so the light alphas apply: 255 enabled and 127 disabled.
        boolean dark = isDark(Color.GRAY);

        alphaEnabled = (int) ((dark ? ALPHA_ENABLED_DARK : ALPHA_ENABLED_LIGHT) * 255);
        alphaDisabled = (int) ((dark ? ALPHA_DISABLED_DARK : ALPHA_DISABLED_LIGHT) * 255);

        eye = getToggleDrawable(getContext(),
                R.drawable.ic_visibility,
                Color.GRAY);

        eyeWithStrike = getToggleDrawable(getContext(),
                R.drawable.ic_visibility_off,
                Color.GRAY);

        // The struck-through icon is kept at the enabled alpha; only the plain eye's alpha
        // changes, in setup.
        eyeWithStrike.setAlpha(alphaEnabled);

        // setup needs both icons, so it runs last.
        setup();
    }

    @ColorInt
    private int resolveAttr(@AttrRes int attrResId) {
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(attrResId, tv, true);
        return ContextCompat.getColor(getContext(),tv.resourceId);
    }

    /**
     * Index 2 of an HSL array is lightness from 0 to 1; below one half counts as dark.
     */
    private static boolean isDark(float[] hsl) {
        return hsl[2] < 0.5f;
    }

    public static boolean isDark(@ColorInt int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        return isDark(hsl);
    }

    private Drawable getToggleDrawable(Context context, @DrawableRes int resId, @ColorInt int defaultColor) {

        // mutate gives this drawable its own state, so the tint and later alpha changes do not
        // reach other uses of the same resource.
        Drawable drawable = getVectorDrawableWithIntrinsicBounds(context, resId).mutate();
        DrawableCompat.setTint(drawable, defaultColor);

        return drawable;
    }

    private Drawable getVectorDrawableWithIntrinsicBounds(Context context, @DrawableRes int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * Applies the hide/show state to the input type and the toggle icon. Call this
     * method in any case change is required.
     */
    protected void setup() {
        // Save the selection (cursor position)
        int lastSelectionStart = getSelectionStart();
        int lastSelectionEnd = getSelectionEnd();

        // Every setup resets the input type to the text class, so a numeric type from
        // setNumericInput lasts only until the next setup; the selection is saved around it
        // because changing the input type can move the cursor.
        setAlphabeticInput();

        // Restore the selection
        setSelection(lastSelectionStart, lastSelectionEnd);

        Drawable drawable;
        if (!visible) {
            drawable = eyeWithStrike;
        } else {
            drawable = eye;
        }

        // Only the right slot is replaced; the left, top and bottom drawables already on the view
        // are kept.
        Drawable[] compoundDrawables = getCompoundDrawables();
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0],
                compoundDrawables[1], drawable, compoundDrawables[3]);

        eye.setAlpha(visible ? alphaEnabled : alphaDisabled);
    }

    /**
     * Sets the input type to numeric.
     */
    public void setNumericInput() {
        // Hidden uses the number-password variation; visible uses the plain number class with no
        // variation.
        setInputType(InputType.TYPE_CLASS_NUMBER |
                (visible ? 0 : InputType.TYPE_NUMBER_VARIATION_PASSWORD));
    }

    /**
     * Sets the input type to alphabetic/alphanumeric.
     */
    public void setAlphabeticInput() {
        // Both states stay password variations; visible only switches to the variant that shows
        // the characters.
        setInputType(InputType.TYPE_CLASS_TEXT |
                (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    }

    /**
     * Toggles between showing and hiding the password.
     */
    public void toggleInputTextVisibility() {
        // Flip, reapply and redraw run under the view's own lock, the same one isInputTextVisible
        // reads under.
        synchronized (this) {
            visible = !visible;
            setup();
            invalidate();
        }
    }

    /**
     * Returns whether the password is shown in cleartext.
     */
    public boolean isInputTextVisible() {
        synchronized (this) {
            return visible;
        }
    }

    /**
     * Shows the password in cleartext.
     */
    public void showInputText() {
        synchronized (this) {
            visible = true;
            setup();
            invalidate();
        }
    }

    /**
     * Hides the password.
     */
    public void hideInputText() {
        synchronized (this) {
            visible = false;
            setup();
            invalidate();
        }
    }


    /**
     * Handles touches on the eye icon to toggle the visibility of
     * the password. Override this method in case you do not desire this behavior.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right-hand drawable.
        final int RIGHT = 2;

        // Only x is tested, so the icon's column counts at any height, running leftward from the
        // right padding edge by the icon width; with width 600, right padding 20 and a 48 px icon,
        // taps from 532 to 580 count.
        int drawableRight = getWidth() - getPaddingRight();
        int drawableLeft = drawableRight - getCompoundDrawables()[RIGHT].getBounds().width();
        boolean onDrawable = event.getX() >= drawableLeft && event.getX() <= drawableRight;

        // A down on the icon is consumed here and not passed to the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN && onDrawable) {
            drawableClick = true;
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (onDrawable && drawableClick) {
                drawableClick = false;
                toggleInputTextVisibility();
                return true;
            }
            // Any other up clears the flag, so a press that began on the icon and slid off does
            // not toggle on a later up.
            drawableClick = false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Overridden method to preserve the typeface when changing the input type.
     */
    @Override
    public void setInputType(int type) {
        // A password variation can make TextView switch to a monospace typeface, so the current
        // typeface is read first and put back after the type change.
        typeface = getTypeface();
        super.setInputType(type);
        setTypeface(typeface);
    }

    @Override
    public void setError(CharSequence error) {
        // Both setError overloads throw, so errors for this field have to be shown outside it and
        // any call here fails at runtime.
        throw new RuntimeException("Please use TextInputLayout.setError() instead!");
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        throw new RuntimeException("Please use TextInputLayout.setError() instead!");
    }
}
