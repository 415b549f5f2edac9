/*
 * Named list of unique words that converts to and from a JSON object with the keys Type (always
 * WordSlot), Name and Slot. Words keep insertion order, and null or duplicate words are skipped
 * when added.
 */
package com.teltario.ctc.speech.grammar;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordSlot {

	public WordSlot(String name) {
		mName = new String(name.getBytes());
	}

	public WordSlot(String name, WordList wl) {
		mName = new String(name.getBytes());
		addWords(wl._words);
	}

	public void addWord(String word) {
		// The contains check keeps the list free of duplicates, but it scans the list each time,
		// so adding n words costs quadratic time.
		if(word != null && !mWords.contains(word))
			mWords.add(word);
	}
	
	public void removeWord(String word) {
		if(word != null && mWords.contains(word))
			mWords.remove(word);
	}
	
	public void addWords(Iterable<String> g) {
		Iterator<String> itr = g.iterator();
		while(itr.hasNext())
			addWord(itr.next());
	}
	
	public void clear() {
		mWords.clear();
	}
	
	public String getId() {
		return mName;
	}
	
	/**
	 * Compares only the sets of words, not names or order, so slots with different names but the
	 * same words are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof WordSlot))
			return false;
		
		WordSlot ws = (WordSlot)obj;
		Set<String> s = new HashSet<String>(mWords);
		Set<String> s2 = new HashSet<String>(ws.mWords);
		return s.equals(s2);
	}
	
	public JSONObject toJSON() {

		JSONObject obj = new JSONObject();

		try {
			obj.put("Type", "WordSlot");
			obj.put("Name", mName);
			// The Slot array keeps the list's insertion order.
			obj.put("Slot", new JSONArray(mWords));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	public static WordSlot createFromJSON(JSONObject obj) {

		if(obj == null)
			return null;
		
		// Returns null when a key is missing, Type is not WordSlot, Name is empty, or a value has
		// the wrong JSON type (the JSONException is caught below). Duplicate words in Slot
		// collapse through addWord.
		if(!(obj.has("Type") && obj.has("Name") && obj.has("Slot")))
			return null;

		try {
			String type = obj.getString("Type");
			String name = obj.getString("Name");
			JSONArray wordArray = obj.getJSONArray("Slot");
			
			if(!type.equals("WordSlot"))
				return null;
			
			if(name.equals(""))
				return null;
			
			WordSlot ws = new WordSlot(name);
			for(int i = 0; i < wordArray.length(); i++)
				ws.addWord(wordArray.getString(i));
			
			return ws;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	protected String mName;

	protected LinkedList<String> mWords = new LinkedList<String>();
	protected boolean mIsModified;
}
