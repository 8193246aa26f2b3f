/*
 * Exception holding a numeric status and reason text that describe why an access check failed.
 */
package com.drarevio.mercury;

public class AccessControlError extends Exception {
  public final int status;
  public final String reason;

  public AccessControlError(int status, String reason) {
    this.status = status;
    this.reason = reason;
  }
}
