/*
 * Delivers the result of a query for the switch stream type.
 */
package com.privilin.hmcp.listeners;

import com.privilin.hmcp.beans.GetSwitchStreamTypeResult;

public interface OnGetSwitchStreamTypeResultListener {

    void getSwitchStremTypeResult(GetSwitchStreamTypeResult result);
}
