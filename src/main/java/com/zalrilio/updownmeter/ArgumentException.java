/*
 * Runtime exception that pairs a message with the name of the offending argument; the one-argument
 * constructor delegates with an empty message instead of none.
 */
package com.zalrilio.updownmeter;

public class ArgumentException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String _argumentName;

	public ArgumentException(String argumentName) {
		this(argumentName, "");
	}
	
	public ArgumentException(String argumentName, String message){
		super(message);
		_argumentName = argumentName;
	}
	
	public String getArgumentName() {
		return _argumentName;
	}
	
	public void setArgumentName(String argumentName){
		_argumentName = argumentName;
	}
}
