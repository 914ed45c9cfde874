package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

/**
 * Base {@link Resource} implementation wrapping a {@link Drawable}.
 *
 * @param <T> See {@link Drawable}.
 */
public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {
    /**
     * Never null; the constructor rejects null.
     */
    protected final T drawable;

    /**
     * Constructor for DrawableResource.
     *
     * @param drawable The drawable object wrapped by this resource.
     */
    public DrawableResource(T drawable) {
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    // Returns a new drawable from the constant state when one is available.
    @Override
    @NonNull
    public final T get() {
        // Drawables share state through their constant state, so callers get a fresh instance and
        // do not change each other's bounds or alpha.
        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            // Without a constant state no copy can be made, and every caller shares this one
            // instance.
            return drawable;
        } else {
            return (T) constantState.newDrawable();
        }
    }

    @Override
    public void initialize() {
        // Prepares the bitmap for drawing before first use; other drawable types are left alone.
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
        }
    }
}
