// Stand-in for the host's persistence exception (checked).
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
