/*
 * Names a TTS language and the numeric id Vocalizer sends to the engine; the constructor sets only
 * name and id, leaving description and voices unset.
 */
package com.teltario.ctc.speech.vocalizer;

import java.util.List;

public class VocalizerLanguage
{
	protected String					_description;
	protected String					_name;
	protected int						_id;
	protected List<VocalizerVoice>		_voices;
	
	public VocalizerLanguage (String name, int id)
	{
		this._name	= name;
		this._id	= id;
	}
	
	public int getId ()
	{
		return this._id;
	}
	
	@Override
	public String toString ()
	{
		return "";
	}
	
	public final List<VocalizerVoice> getVoices ()
	{
		return this._voices;
	}
}
