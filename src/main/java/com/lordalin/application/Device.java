package com.lordalin.application;

import org.jgroups.Address;

import java.io.Serializable;

/**
 * One of the user's devices: its name, OS, type, identifier and, once seen on the network, its
 * JGroups address. Two devices are the same when their identifiers match.
 */
public class Device implements Serializable
{
	private String name;
	private String os;
	private DeviceType deviceType = DeviceType.UNKNOWN;
	private String deviceIdentifier;
	private Address address;
	private boolean isDefault;
	/**
	 * Fixed so saved settings and sent actions still match this class when fields are added.
	 */
	private static final long serialVersionUID = 4519371205462839081L;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOs()
	{
		return os;
	}

	public void setOs(String os)
	{
		this.os = os;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public void setDeviceType(DeviceType deviceType)
	{
		this.deviceType = deviceType;
	}

	public String getDeviceIdentifier()
	{
		return deviceIdentifier;
	}

	public void setDeviceIdentifier(String deviceIdentifier)
	{
		this.deviceIdentifier = deviceIdentifier;
	}

	public Address getAddress()
	{
		return address;
	}

	public void setAddress(Address address)
	{
		this.address = address;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	@Override
	public boolean equals(Object o)
	{
		// Lists hold deserialized copies, so a device is matched by its identifier.
		return o instanceof Device && deviceIdentifier != null && deviceIdentifier.equals(((Device) o).deviceIdentifier);
	}

	@Override
	public int hashCode()
	{
		return deviceIdentifier == null ? 0 : deviceIdentifier.hashCode();
	}

	/**
	 * The spinner's drop-down rows show this text.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
