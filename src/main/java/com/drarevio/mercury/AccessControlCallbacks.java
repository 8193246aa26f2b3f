/*
 * Callback that receives an access-check result, or an error instead of one.
 */
package com.drarevio.mercury;

import com.drarevio.mercury.data.model.access.ActivateResponse;

public interface AccessControlCallbacks {
  public void onResponse(ActivateResponse response, AccessControlError error);
}
