package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

/**
 * Loads drawables through the compat vector loader first and falls back to ResourcesCompat when
 * that loader cannot be used.
 */
public final class DrawableLoader {
    /**
     * Cleared once the compat loader class is missing, so every later call on any thread goes
     * straight to ResourcesCompat.
     */
    private static volatile boolean canUseVectorDrawable = true;

    /**
     * Loads a drawable from the given context.
     *
     * @param context the context used to load the drawable
     * @param resourceId the resource ID for the drawable
     * @param theme the theme to apply, or null to use the context's own theme
     * @return the drawable.
     */
    public static Drawable getDrawable(
            @NonNull Context context,
            @DrawableRes int resourceId,
            @Nullable Resources.Theme theme) {
        // The same context supplies both the package check and the resources.
        return loadDrawable(context, context, resourceId, theme);
    }

    /**
     * Loads a drawable from a context that may belong to another package.
     *
     * @param context the calling context
     * @param resourceContext the context whose resources hold the drawable
     * @param resourceId the drawable resource
     * @return the drawable.
     */
    public static Drawable getDrawableWithContext(@NonNull Context context, Context resourceContext, @DrawableRes int resourceId) {
        // No theme is passed, so the resource context's own theme is used.
        return loadDrawable(context, resourceContext, resourceId, null);
    }

    private static Drawable loadDrawable(
            @NonNull Context context,
            @NonNull Context resourceContext,
            @DrawableRes int resourceId,
            @Nullable Resources.Theme theme) {
        try {
            // Once the flag is false, control skips to the ResourcesCompat load at the end.
            if (canUseVectorDrawable) {
                return loadVectorDrawable(resourceContext, resourceId, theme);
            }
        } catch (NoClassDefFoundError e) {
            // The compat loader is unavailable; stop trying it.
            canUseVectorDrawable = false;
        } catch (IllegalStateException e) {
            // An IllegalStateException for the app's own package is rethrown; only drawables from
            // another package fall back to ContextCompat.
            if (context.getPackageName().equals(resourceContext.getPackageName())) {
                throw e;
            }
            return ContextCompat.getDrawable(resourceContext, resourceId);
        } catch (Resources.NotFoundException e) {
            // Fall through to the resources-based loader.
        }
        // A null theme is replaced with the resource context's theme so ResourcesCompat still
        // applies one.
        return loadCompatDrawable(resourceContext, resourceId, theme == null ? resourceContext.getTheme() : theme);
    }


    private static Drawable loadVectorDrawable(@NonNull Context context, @DrawableRes int resourceId, @Nullable Resources.Theme theme) {
       // A ContextThemeWrapper is created only when a theme was given; otherwise the context's own
       // theme is used.
       return AppCompatResources.getDrawable(theme == null ? context : new ContextThemeWrapper(context, theme), resourceId);
    }

    private static Drawable loadCompatDrawable(@NonNull Context context, @DrawableRes int resourceId, @Nullable Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resourceId, theme);
    }
}
