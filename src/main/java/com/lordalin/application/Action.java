/*
 * Message exchanged between devices: a sender, an optional recipient, an ActionType and a raw byte
 * payload, serialized as a whole.
 */
package com.lordalin.application;

import java.io.Serializable;

public class Action implements Serializable
{
	private Device sender;
	private Device recipient;
	private ActionType actionType;
	private byte[] data;
	/**
	 * Fixed so that serialized Actions stay readable on both ends while the fields match.
	 */
	private static final long serialVersionUID = -5625237030810599903L;

	public Action(Device sender, Device recipient)
	{
		this.sender = sender;
		this.recipient = recipient;
		this.actionType = ActionType.UNKNOWN;
	}

	public Action(Device sender)
	{
		this.sender = sender;
		this.actionType = ActionType.UNKNOWN;
	}

	public Device getSender()
	{
		return sender;
	}

	public void setSender(Device sender)
	{
		this.sender = sender;
	}

	public Device getRecipient()
	{
		return recipient;
	}

	public void setRecipient(Device recipient)
	{
		this.recipient = recipient;
	}

	public ActionType getActionType()
	{
		return actionType;
	}

	public void setActionType(ActionType actionType)
	{
		this.actionType = actionType;
	}

	public byte[] getData()
	{
		// Returns the stored array itself, so changes made by the caller also change the action.
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
