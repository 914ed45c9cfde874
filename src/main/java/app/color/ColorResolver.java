/*
 * Provides static helpers that turn theme color attributes into color ints through
 * MaterialAttributes, and blend colors with ColorUtils. Lookups either fall back to a default or
 * throw when an attribute is absent from the theme. resolveBlendedColor chains the pieces: it
 * resolves two attributes from a view, scales the foreground's alpha, then composites the result
 * over the background.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ColorResolver {

    @ColorInt
    public static int getAttrColor(Context context, @AttrRes int attr, @ColorInt int defaultColor) {
        TypedValue typedValue = MaterialAttributes.resolve(context, attr);
        // resolve gives null when the theme lacks the attribute, and the default is used then.
        return typedValue != null ? typedValue.data : defaultColor;
    }

    @ColorInt
    public static int getAttrColorOrThrow(Context context, @AttrRes int attr, String errorMessageComponent) {
        // Throws if the attribute cannot be resolved; the message component is included in that
        // error.
        return MaterialAttributes.resolveOrThrow(context, attr, errorMessageComponent);
    }

    @ColorInt
    public static int getViewAttrColor(View view, @AttrRes int attr) {
        // Throws when the view's theme lacks the attribute.
        return MaterialAttributes.resolveOrThrow(view, attr);
    }

    @ColorInt
    public static int getViewAttrColorOrDefault(View view, @AttrRes int attr, @ColorInt int defaultColor) {
        // Uses the view's context, so the view's own theme overlay applies.
        return getAttrColor(view.getContext(), attr, defaultColor);
    }

    // Composites the overlay color on top of the background color.
    @ColorInt
    public static int layer(@ColorInt int background, @ColorInt int overlay) {
        return ColorUtils.compositeColors(overlay, background);
    }

    @ColorInt
    public static int blendAlpha(@ColorInt int base, @ColorInt int color, @FloatRange(from = 0.0, to = 1.0) float alphaMultiplier) {
        // Only the overlay's alpha is scaled before compositing. For example, alpha 200 with a
        // multiplier of 0.5 becomes 100, then that color is laid over the base.
        return layer(base, ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMultiplier)));
    }

    @ColorInt
    public static int resolveBlendedColor(View view, @AttrRes int backgroundColor, @AttrRes int foreground, @FloatRange(from = 0.0, to = 1.0) float alphaMultiplier) {
        // Both attributes must resolve from the view's theme, or the call throws.
        return blendAlpha(
                getViewAttrColor(view, backgroundColor),
                getViewAttrColor(view, foreground),
                alphaMultiplier);
    }
}
