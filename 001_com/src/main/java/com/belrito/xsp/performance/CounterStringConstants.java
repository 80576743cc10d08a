/*
 * String names for table wrappers; the report generator matches each table's wrapper name against
 * the group, SP and device names to choose its filter.
 */
package com.belrito.xsp.performance;

/**
 * Defines default counter name strings.
 */
public interface CounterStringConstants
{
	public static final String SP_TW_NAME = "bwSPIndex";

	public static final String DEVICE_TW_NAME = "bwDeviceIndex";

	public static final String GROUP_TW_NAME = "bwGroupIndex";

	public static final String CPEDEVICE_TW_NAME = "bwCPEDevice";

	public static final String BRIDGE_TW_NAME = "bwBridgeIndex";
}
