/*
 * Holds only a scenario name; addConstraint has no effect.
 */
package com.teltario.ctc.speech.grammar;

public class Scenario {

	public Scenario(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
	
	public void addConstraint(Constraint c) {

	}

	protected String mName;
}
