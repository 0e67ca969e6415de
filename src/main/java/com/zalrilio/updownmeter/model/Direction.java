/*
 * Selects the incoming or outgoing byte count in traffic queries.
 */
package com.zalrilio.updownmeter.model;

public enum Direction{
	IN,
	OUT;
}
