/*
 * Kinds of device; the screens pick an icon for PC and MOBILE.
 */
package com.lordalin.application;

public enum DeviceType
{
	PC, MOBILE, UNKNOWN
}
