package app.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a stream into an object and an object into a stream.
 */
public interface StreamTransformer<ObjectType> {
  ObjectType read(InputStream in) throws IOException;

  void write(OutputStream out, ObjectType data) throws IOException;
}
