/*
 * Shared string keys and integer codes for intent extras, preferences, broadcasts and activity
 * requests. Each value must be the same wherever it is written and read.
 */
package com.lordalin.application;

public class Constants
{
	/**
	 * Extra key for a Device, used both to open the details screen and to hand back the deleted
	 * device.
	 */
	public static final String device_to_show = "com.lordalin.device_to_show";
	/**
	 * DEVICE_DETAILS_RESULT is the request code that opens the details screen; DEVICE_DELETED is
	 * that screen's result code.
	 */
	public static final int DEVICE_DETAILS_RESULT = 30;
	public static final int DEVICE_DELETED = 31;
	public static final String bypass_batterie_pref = "com.lordalin.bypass_batt";
	public static final String run_in_background = "com.continue.run_in_background";
	public static final String is_sending = "com.continue.is_sending";
	public static final String START_FILE_TRANSFER = "com.lordalin.start_file_transfer";
	public static final String STOP_FILE_TRANSFER = "com.lordalin.stop_file_transfer";
	public static final String first_launch = "com.continue.first_launch";
	public static final int FILE_RESULT = 29, IGNORE_OPTIMIZATIONS = 33;
	public static final String text_to_send = "com.lordalin.text_to_send", file_transfert_info = "com.continue.file_transfert_info";
	public static final String deviceFile = "continue_device_files";
	public static final String preferenceFileKey = "continue_preference_file";
}
