package com.lordalin.application;

import java.io.Serializable;

/**
 * Sent with a SHARE_FILE action: the size of the zipped bundle and the IP address of the device
 * that serves it on port 8579.
 */
public class FileTransfertInfo implements Serializable
{
	private long fileSize;
	private String address;
	private static final long serialVersionUID = -3418925337720464716L;

	public FileTransfertInfo(long fileSize, String address)
	{
		this.fileSize = fileSize;
		this.address = address;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public String getAddress()
	{
		return address;
	}
}
