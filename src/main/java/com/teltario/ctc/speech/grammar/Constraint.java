/*
 * Empty type with no state or behavior.
 */
package com.teltario.ctc.speech.grammar;

public class Constraint {
	
	public Constraint() {

	}
}
