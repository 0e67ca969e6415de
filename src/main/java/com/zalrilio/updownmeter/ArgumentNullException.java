/*
 * Runtime exception that carries only the name of the argument; the constructor passes no message
 * to the superclass, so getMessage() returns null.
 */
package com.zalrilio.updownmeter;

public class ArgumentNullException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String _argumentName;

	public ArgumentNullException(String argumentName){
		_argumentName = argumentName;
	}
	
	public String getArgumentName() {
		return _argumentName;
	}
	
	public void setArgumentName(String argumentName){
		_argumentName = argumentName;
	}
}
