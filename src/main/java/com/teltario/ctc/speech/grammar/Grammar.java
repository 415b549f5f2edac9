package com.teltario.ctc.speech.grammar;

import java.util.List;

import org.json.JSONObject;

/**
 * Every accessor and factory here returns null, so callers must handle a null result.
 */
public class Grammar {

	public List<WordSlot> getWordSlots()
	{
		return null;
	}

	public WordSlot getWordSlotByName(String slotName)
	{
		return null;
	}

	public List<Constraint> getConstraints()
	{
		return null;
	}

	public Constraint getConstraintByName(String constraintName)
	{
		return null;
	}
	
	/**
	 * This method transforms a JSON representation of grammar into Grammar type.
	 * 
	 * @param obj
	 * @return The Grammar object which is transformed from JSON object. NULL might be returned without any
	 * 		   further notice if anything went wrong.
	 */
	public Grammar createFromJSON(JSONObject obj)
	{
		return null;
	}
	
	/**
	 * 
	 * create a new Grammar object
	 * @param wordSlots The wordSlots used in this grammar
	 * @param constraints The constraints or sentences used in this grammar
	 * @return The newly created Grammar object
	 */
	public Grammar createGrammar(List<WordSlot> wordSlots, List<Constraint> constraints)
	{	
		// Each call takes the next counter value, giving DaVinciGrammar0, DaVinciGrammar1 and so
		// on; COUNTER is static, so the sequence is shared by all Grammar objects.
		_name = PREFIX + COUNTER;
		COUNTER ++;
		return null;
	}
	
	protected String _name; // grammar name
	protected static final String PREFIX = "DaVinciGrammar";
	protected static int COUNTER = 0;
	
	@Override
	protected void finalize()
	{
	}
}
