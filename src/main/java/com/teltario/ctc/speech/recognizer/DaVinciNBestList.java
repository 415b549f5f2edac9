/*
 * Holds recogniser hypotheses as a read-only list of Entry objects, each pairing a sentence with
 * its confidence. Each Entry parses its sentence into Word objects. A sentence starting with "#"
 * is read as a constraint name followed by "@" slot markers, each marker tagging the words after
 * it. Any other sentence becomes one slot-less Word per space-separated token.
 */
package com.teltario.ctc.speech.recognizer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class DaVinciNBestList extends AbstractList<DaVinciNBestList.Entry>
{

    /**
     * Creates N-Best list with a specified size
     * @param sentence     String[]:   the sentences
     * @param confidence  float[]:   confidence
     */
    public DaVinciNBestList(String[] sentence, float[] confidence)
    {
        // The arrays pair by index, so confidence needs at least sentence.length values.
        mEntries = new Entry[sentence.length];

        for (int i = 0; i < sentence.length; i ++)
        {
            mEntries[i] = new Entry(sentence[i], confidence[i]);
        }
    }


    @Override
    public Entry get(int index)
    {
        // AbstractList builds iteration and search on get and size, and throws
        // UnsupportedOperationException for set and add, which keeps the list read-only.
        return mEntries[index];
    }

    @Override
    public int size()
    {
        return mEntries.length;
    }

    private final Entry [] mEntries;

    /**
     * Trims only the ' ' character from both ends; tabs stay. For "  a b " the scans give start 2
     * and end 5, so the result is "a b". An empty or all-space string gives "".
     */
    private static String substringWithoutWhiteSpace(String string)
    {
        int rhsStart=-1;
        int rhsEnd=-1;

        for(int iter=0; iter < string.length(); ++iter)
        {
            if(string.charAt(iter)!=' ')
            {
                rhsStart=iter;
                break;
            }
        }

        for(int iter=string.length()-1; iter >=0; --iter)
        {
            if(string.charAt(iter)!=' ')
            {
                rhsEnd=iter+1;
                break;
            }
        }

        if(rhsStart<0 || rhsEnd<0)
        {
            return "";
        }
        else
        {
            return string.substring(rhsStart, rhsEnd);
        }
    }

    /**
     * This is a non-static inner class, so each Entry is tied to an enclosing list instance.
     */
    public class Entry
    {

        /**
         *  A list of word in sentence
         */
        protected List<Word> _words;
        /**
         * The constraint/grammar
         */
        private String mConstraint;
        /**
         * The confidence (range 0~1) of sentence
         */
        protected float mConfidence;

        public float getConfidence(){ return mConfidence; }
        public String getConstraint(){ return mConstraint; }

        public Entry(String sentence, float confidence)
        {
          _words = new ArrayList<Word>();

          // Single-space split: a leading space or doubled spaces give an empty token, which
          // is neither a constraint nor a slot marker.
          String[] tokens = sentence.split(" ");
          mConfidence=confidence;
          // "#constraint" prefix followed by "@slot" markers and their words
          if(tokens[0].startsWith("#"))
          {
              // Cuts the "#" and the final character, so "#abc;" gives "abc". The token needs at
              // least two characters.
              mConstraint = tokens[0].substring(1, tokens[0].length()-1);
              String word = "";
              String wordSlot = null;
              for (int i = 1; i < tokens.length; i++)
              {
                  if (tokens[i].startsWith("@"))
                  {
                      // A marker closes the words gathered for the previous slot. Words before the
                      // first marker have no slot yet, so they are not reset and join the first
                      // slot's words.
                      if(!word.equals("")&& wordSlot!=null)
                      {
                          String trimmedString=substringWithoutWhiteSpace(word);
                          Word wordObj = new Word(trimmedString, wordSlot);
                          _words.add(wordObj);
                          word = "";
                      }
                      wordSlot = tokens[i].substring(1, tokens[i].length()-1);
                      continue;
                  }
                  // Each token adds a trailing space, so "a" then "b" builds "a b ", which is
                  // trimmed when stored.
                  word+=tokens[i];
                  word+=" ";
              }

              // Stores the words after the last marker. A marker followed by no words adds
              // nothing.
              if(!word.equals("")&& wordSlot!=null)
              {
                  String trimmedString=substringWithoutWhiteSpace(word);
                  Word wordObj = new Word(trimmedString, wordSlot);
                  _words.add(wordObj);
              }
          }
          else
          {
              // In this branch, empty tokens still become Words, each with slot "".
              for (int i = 0; i < tokens.length; i++)
              {
                  Word wordObj = new Word(tokens[i]);
                  _words.add(wordObj);
              }
          }
        }

        public List<Word> getWords(){
            return _words;
        }

        /**
         * Each word is preceded by a space, so words a and b give " a b".
         */
        public String toString(){
            String st = "";
            for(int i = 0; i < _words.size(); i++){
                st += " "+_words.get(i);
            }
            return st;
        }

        /**
        *
        * A class for word in the sentence
        *
        * Word       - the word in sentence
        * WordSlot  - the word slot of the word
        *
        */
        public class Word{
            protected final String _wordSlot;
            protected final String _wordString;

            public Word(String word, String wordSlot){
                super();
                _wordString = word;
                _wordSlot=wordSlot;
            }
            public Word(String word){
                this(word, "");
            }

            public final String getWordSlot(){
                return _wordSlot;
            }

            public String toString(){
                return _wordString;
            }

            /**
             * Fixed at 1 for every word; the sentence's confidence is held by Entry.
             */
            public float getConfidence(){
                return 1.f;
            }

        }
    }

}
