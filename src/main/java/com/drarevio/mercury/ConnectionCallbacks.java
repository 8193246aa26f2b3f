/*
 * Callbacks told when the client's service connection is established or lost.
 */
package com.drarevio.mercury;

public interface ConnectionCallbacks {
  public void onConnected();
  public void onDisconnected();
}
