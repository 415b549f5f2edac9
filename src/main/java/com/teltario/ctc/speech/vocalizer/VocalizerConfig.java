/*
 * Holds the voice from which Vocalizer.startTTS reads the language and voice ids.
 */
package com.teltario.ctc.speech.vocalizer;

public class VocalizerConfig
{
	protected VocalizerVoice _voice;
	
	public VocalizerConfig (VocalizerVoice voice)
	{
		this._voice = voice;
	}
	
	public final VocalizerVoice getVoice ()
	{
		return this._voice;
	}
}
