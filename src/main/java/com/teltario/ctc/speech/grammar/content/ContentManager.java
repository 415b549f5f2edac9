package com.teltario.ctc.speech.grammar.content;

import android.content.Context;

import com.teltario.ctc.speech.grammar.WordList;
import com.teltario.ctc.speech.grammar.WordSlot;

import java.util.HashSet;
import java.util.Set;

/**
 * An abstract class for content manager,
 * which will return a workslot word list with specified name.
 *
 * Name   - the name of word list.
 *
 */

public abstract class ContentManager {

    protected String _name;                     // name
    protected Context _context;                 // save application context
    protected boolean _modified;                // flag that indicate there are modified in the wordlist.
    protected WordList _wordList;                // word list
    protected Set<String> _words = new HashSet<String>();
    protected Object _lock = new Object(); // for synchronize



    /**
     * Subclasses fill the word list by calling onContentUpdate.
     */
    public ContentManager(String name, Context context){
        _name = name;
        _context = context;
    }


    /**
     * Return the WordList
     * filled in the newest (content) words.
     */
    public WordList createWordList(){
        // Null until a subclass has called onContentUpdate at least once.
        return _wordList;
    }


    /**
     * Create a new WordSlot object,
     * filled in the newest (content) words.
     */
    public WordSlot createWordSlot(){
        WordSlot slot = new WordSlot(_name);
        for(String word : _wordList._words){
            slot.addWord(word);
        }
        return slot;
    }

    /**
     * Start watching for content change
     */
    public abstract void watchForContentUpdated(Context ctx);

    /**
     * Stop watching for content change
     */
    public abstract void stopWatchingForContentUpdates();


    /**
     * get the word list name
     */
    public String getName(){ return _name; }

    /**
     * get the modified information
     */
    public boolean isModified(){
        boolean ret = false;
        synchronized (_lock){
            ret = _modified;
        }
        return ret;
    }


    /**
     * Default does nothing; subclasses rebuild their content here and pass it to onContentUpdate.
     */
    public void forceRefresh(){

    }

    /**
     * reset the flag of modified state
     */
    public void resetState(){
        synchronized (_lock){
            _modified = false;
        }

    }

    /**
     * Replaces the list and raises _modified only when the new list differs by equals, so an
     * identical refresh leaves the flag unchanged until resetState.
     */
    protected void onContentUpdate(WordList wordList){
        if(_wordList == null || !_wordList.equals(wordList)) {
            _modified = true;
            _wordList = wordList;
        }
    }

}
