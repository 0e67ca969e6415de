/*
 * Holds one interface's received (InBytes) and sent (OutBytes) byte totals for one day number; the
 * two-argument constructor leaves both counts at 0.
 */
package com.zalrilio.updownmeter.model;

public class Traffic 
{
	public byte NetworkInterfaceId = 0;
	public int Day = 0;
	public long InBytes = 0;
	public long OutBytes = 0;
	
	public Traffic(byte networkInterfaceId, int day)
	{
		NetworkInterfaceId = networkInterfaceId;
		Day = day;
	}

	public Traffic(byte networkInterfaceId, int day, long inBytes, long outBytes)
	{
		this(networkInterfaceId, day);
		InBytes = inBytes;
		OutBytes = outBytes;
	}
}
