package app.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An implementation of {@link StreamTransformer} which delegates and forwards its responsibility
 * of stream transformation to an internally stored StreamTransformer.
 *
 * @param <ObjectType> The type of object to be produced as a result of {@link #read(InputStream)}
 *                     and of object to be consumed as a result of
 *                     {@link #write(OutputStream, Object)}
 */
public class DelegatingTransformer<ObjectType> implements StreamTransformer<ObjectType> {

  /**
   * May be null; both read and write then do nothing.
   */
  protected final StreamTransformer<ObjectType> delegate;

  /**
   * Constructor.
   *
   * @param delegate The StreamTransformer to delegate to.
   */
  public DelegatingTransformer(StreamTransformer<ObjectType> delegate) {
    this.delegate = delegate;
  }

  /**
   * Delegates to the internally stored {@link StreamTransformer}'s {@link #read(InputStream)}.
   */
  @Override
  public ObjectType read(InputStream in) throws IOException {
    // A null delegate or null stream returns null without reading anything.
    if (delegate == null || in == null) {
      return null;
    }
    return delegate.read(in);
  }

  /**
   * Delegates to the internally stored {@link StreamTransformer}'s
   * {@link #write(OutputStream, Object)}.
   */
  @Override
  public void write(OutputStream out, ObjectType data)
      throws IOException {
    // Any null argument is a silent no-op, with no exception.
    if (delegate == null || out == null || data == null) {
      return;
    }
    delegate.write(out, data);
  }
}
