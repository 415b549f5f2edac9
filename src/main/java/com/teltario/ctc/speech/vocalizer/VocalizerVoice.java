/*
 * Names a TTS voice with the numeric id Vocalizer sends, and links it to the language whose id is
 * sent with it.
 */
package com.teltario.ctc.speech.vocalizer;

public class VocalizerVoice
{
	protected String				_name;
	protected int					_id;
	protected VocalizerLanguage		_language;
	
	public VocalizerVoice (String name, int id, VocalizerLanguage language)
	{
		this._name		= name;
		this._id		= id;
		this._language	= language;
	}
	
	public int getId ()
	{
		return this._id;
	}
	
	public final VocalizerLanguage getLanguage ()
	{
		return this._language;
	}
}
