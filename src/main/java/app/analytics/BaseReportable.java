/*
 * Supplies the shared parts of a pipeline event: version 1, the wall-clock time at construction,
 * the payload, and a name taken from the subclass's event type. It counts as enabled only while
 * SdkState has an app context.
 */
package app.analytics;

/**
 * An event for the pipeline that carries a payload and the time it was made.
 */
public abstract class BaseReportable implements ReportableEvent {
  private static final byte VERSION = 1;

  private final JsonConvertible payload;
  private final long timestamp;

  protected BaseReportable(JsonConvertible payload) {
    this.payload = payload;
    // Taken once at construction; getDuration measures from this instant, so it grows with every
    // call.
    this.timestamp = System.currentTimeMillis();
  }

  @Override
  public abstract EventType getEventType();

  @Override
  public byte getVersion() {
    return VERSION;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  @Override
  public long getDuration() {
    return System.currentTimeMillis() - timestamp;
  }

  @Override
  public String getName() {
    return getEventType().name();
  }

  @Override
  public JsonConvertible getPayload() {
    return payload;
  }

  @Override
  public boolean isEnabled() {
    return SdkState.isEnabled();
  }
}
