package app.analytics;

/**
 * Enum that maps numeric codes to error severities.
 */
public enum ErrorSeverity {
  /**
   * An error that can be recovered from.
   */
  RECOVERABLE_ERROR(1),

  /**
   * A caught exception.
   */
  CAUGHT_EXCEPTION(2),

  /**
   * An unrecoverable crash.
   */
  UNRECOVERABLE_CRASH(3);

  /**
   * Public and mutable, so the code can be reassigned at runtime for every user of the constant.
   */
  public int code;

  /**
   * Constructor.
   *
   * @param code Numeric value of the severity.
   */
  private ErrorSeverity(int code) { this.code = code; }
}
