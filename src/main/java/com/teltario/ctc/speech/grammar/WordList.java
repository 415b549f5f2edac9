/*
 * Wraps a word collection without copying it. Two lists are equal when they hold the same distinct
 * words, ignoring order and duplicates.
 */
package com.teltario.ctc.speech.grammar;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class WordList {
	
	public Collection<String> _words;
	
	public WordList(Collection<String> words) {
		_words = words;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof WordList))
			return false;
		
		WordList wl = (WordList)obj;
		Set<String> s = new HashSet<String>(_words);
		Set<String> s2 = new HashSet<String>(wl._words);
		return s.equals(s2);
	}
}
