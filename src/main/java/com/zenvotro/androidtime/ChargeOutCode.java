/*
 * Holds a charge-out name and rate, defaulting to an empty name and zero.
 */
package com.zenvotro.androidtime;

public class ChargeOutCode
{
	String Name= "";
	float Rate = 0.00f;
	
	ChargeOutCode()
	{
		
	}
}
