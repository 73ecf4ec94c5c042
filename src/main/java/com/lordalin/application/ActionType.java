/*
 * Kinds of Action: user requests plus discovery, pairing and connection steps.
 */
package com.lordalin.application;

import java.io.Serializable;

public enum ActionType implements Serializable
{
	BROWSE, SHARE_CLIPBOARD, SHARE_FILE, UNKNOWN, DISCOVERING, ASK_PAIRING, PAIRING_ACCEPTED, PAIRING_REFUSED, STOP_DISCOVERING, CONNECTED
}
