/*
 * Declares an unchecked exception type that carries no message and no cause.
 */
package com.obmelio.phidias;

public class NativePhidiasException extends RuntimeException {

	public NativePhidiasException(){
	   }
}
