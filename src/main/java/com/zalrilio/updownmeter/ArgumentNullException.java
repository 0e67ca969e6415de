package com.zalrilio.updownmeter;

/**
 * Unchecked exception that names a null argument. It has no message, so getMessage() returns null.
 */
public class ArgumentNullException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String _argumentName;

	public ArgumentNullException(String argumentName){
		_argumentName = argumentName;
	}
	
	public String get_argumentName() {
		return _argumentName;
	}
	
	public void set_argumentName(String argumentName){
		_argumentName = argumentName;
	}
}
