package com.assaabloy.seos.access;

/**
 * Indicates problem while establishing or using the connection
 */
public class SessionException extends Exception {

  /** Indicates the phase of the session where the error occurred. */
  public static enum Phase {
    /**
     * In the order a session is set up: select the applet, select the data file, then
     * authenticate.
     */
    SELECT_SEOS, SELECT_DF, AUTHENTICATION
  }

  /**
   * Can be null if a caller passes null, so readers of getPhase should allow for it.
   */
  private final SessionException.Phase phase;

  public SessionException(final Phase phase, final String message) {
    super(message);
    this.phase = phase;
  }

  public SessionException(final Phase phase, final String message, final Exception e) {
    super(message, e);
    this.phase = phase;
  }

  /**
   * Returns the error phase.
   *
   * @return {@link SessionException.Phase}
   */
  public SessionException.Phase getPhase() {
    return phase;
  }
}
