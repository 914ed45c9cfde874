package com.seldara.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.widget.TextView;

/**
 * Common Activity superclass for SeldaRa Activities that applies our globalized UI design.
 */
public abstract class SeldaRaActivity extends Activity {

    /**
     * Shared by all SeldaRa activities, so each font file is read from assets at most once per
     * process. It is loaded lazily, on the first TextView that needs it.
     */
    private static Typeface NUNITO_SANS_BOLD;
    private static Typeface NUNITO_SANS_REGULAR;

    private Typeface getNunitoSansBold() {
        if (NUNITO_SANS_BOLD == null) {
            NUNITO_SANS_BOLD = Typeface.createFromAsset(getAssets(), "nunito_sans_bold.ttf");
        }
        return NUNITO_SANS_BOLD;
    }

    private Typeface getNunitoSansRegular() {
        if (NUNITO_SANS_REGULAR == null) {
            NUNITO_SANS_REGULAR = Typeface.createFromAsset(getAssets(), "nunito_sans_regular.ttf");
        }
        return NUNITO_SANS_REGULAR;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked only when the config opts in. The value comes from the last
        // session-start response and stays AUTO until one arrives.
        if (Config.get(this).lockOrientation) {
            switch (SeldaRaSdk.get().getOrientation()) {
                case LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        }
    }

    /**
     * Only views inflated through this factory hook get the font swap. Views created in code keep
     * their own typeface.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Text is always rendered with Nunito Sans, bold or regular to match the inflated
        // typeface.
        View view = super.onCreateView(parent, name, context, attrs);
        // The base hook creates only fragments, so other views are created here to get the font.
        if (view == null) {
            try {
                view = getLayoutInflater().createView(name, name.indexOf('.') == -1 ? "android.widget." : null, attrs);
            } catch (ClassNotFoundException | InflateException e) {
                // Left to the inflater, e.g. a View or WebView tag.
            }
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Bold inflated text maps to the bold face and everything else to regular, so the
            // layout's weight is kept.
            if (textView.getTypeface().isBold()) {
                textView.setTypeface(getNunitoSansBold());
            } else {
                textView.setTypeface(getNunitoSansRegular());
            }
        }
        return view;
    }
}
