package app.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * An implementation of {@link DelegatingTransformer} which performs the same extra gzip
 * transformation before and after the responsibility of transformation is delegated to the
 * embedded {@link StreamTransformer}.
 *
 * @param <ObjectType> The type of object to be produced as a result of {@link #read(InputStream)}
 *                     and of object to be consumed as a result of
 *                     {@link #write(OutputStream, Object)}
 */
public final class GzipTransformer<ObjectType> extends DelegatingTransformer<ObjectType> {

  public GzipTransformer(StreamTransformer<ObjectType> delegate) {
    super(delegate);
  }

  /**
   * Wraps the input stream in a {@link GZIPInputStream} and pass it to super's
   * {@link #read(InputStream)} for further processing. It also closes the gzip stream at the end
   * of the operation.
   */
  @Override
  public ObjectType read(InputStream in) throws IOException {
    if (in == null) {
      // Checked before wrapping, because GZIPInputStream cannot be built on a null stream.
      return null;
    }

    ObjectType result;
    GZIPInputStream gzipStream =null;
    try {
      // The constructor reads the gzip header right away and throws IOException if the header is
      // bad.
      gzipStream = new GZIPInputStream(in);
      result = super.read(gzipStream);
    } finally {
      // Closing the gzip stream also closes the caller's underlying stream; the close helper is
      // passed null when the constructor failed.
      StreamUtils.close(gzipStream);
    }

    return result;
  }

  /**
   * Wraps the output stream in a {@link GZIPOutputStream} and pass it to super's
   * {@link #write(OutputStream, Object)} for further processing. It also closes the gzip stream
   * at the end of the operation.
   */
  @Override
  public void write(OutputStream out, ObjectType data) throws IOException {
    if (out == null) {
      return;
    }

    GZIPOutputStream gzipStream = null;
    try {
      // Writes the gzip header immediately, even if the data is later null and nothing else is
      // written.
      gzipStream = new GZIPOutputStream(out);
      super.write(gzipStream, data);
    } finally {
      // Closing finishes the gzip trailer and closes the caller's output stream as well.
      StreamUtils.close(gzipStream);
    }
  }
}
