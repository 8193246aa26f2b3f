package com.drarevio.mercury;

/**
 * Callback for listening to Photo Platform state changes.
 *
 */
public interface PhotoPlatformListener {
  /**
   * Callback for sync state changes.
   *
   * @param isSyncing True if data is currently transferring.
   */
  public void onSyncStateChanged(boolean isSyncing);

  /**
   * Callback for user state changes.
   *
   * @param userState the new user state
   */
  public void onUserStateChanged(int userState);

  /**
   * Callback for any Photo Platform account change state.
   *
   * @param isLinking true if linking, false if unlinking
   * @param serviceType the service type
   *
   * @deprecated Use {@link #onLinkStateChanged(int, String, int)}
   */
  @Deprecated
  public void onLinkStateChanged(boolean isLinking, int serviceType);

  /**
   * Callback for all Photo Platform account linking status.
   *
   * @param serviceType the service type
   * @param sourceId Id of the user link account.
   * @param linkState the link state
   */
  public void onLinkStateChanged(int serviceType, String sourceId, int linkState);
}
