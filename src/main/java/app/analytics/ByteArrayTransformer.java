package app.analytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An implementation of {@link StreamTransformer} which attempts to transform {@link InputStream}
 * objects into {@code byte[]}s and vice versa.
 */
public final class ByteArrayTransformer implements StreamTransformer<byte[]> {

  /**
   * {@inheritDoc}
   * @throws IOException If {@link StreamUtils#copy(InputStream, OutputStream)} fails.
   */
  @Override
  public byte[] read(InputStream in) throws IOException {
    // A null stream yields null rather than an empty array.
    if (in == null) {
      return null;
    }

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Reads the stream to its end; the caller still owns the stream and must close it.
    StreamUtils.copy(in, buf);
    return buf.toByteArray();
  }

  /**
   * {@inheritDoc}
   *
   * @throws IOException If {@link OutputStream#write(byte[], int, int)} fails.
   */
  @Override
  public void write(OutputStream out, byte[] data) throws IOException {
    if (out == null) {
      return;
    }

    // Null data writes nothing; an empty array writes zero bytes.
    if (data == null) {
      return;
    }

    out.write(data, 0, data.length);
  }
}
