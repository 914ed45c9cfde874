package util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

// Shows the typed text in upper case, the way codes are compared; the text itself is unchanged.
public class MaskTransformationMethod implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source.toString().toUpperCase();
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
    }
}
