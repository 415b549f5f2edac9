/*
 * Sends text-to-speech requests to the shared SpeechTK engine and reports their outcome. load
 * stores a VocalizerConfig. startTTS reads the language and voice ids from that config's voice and
 * sends them with the volume, speed and pitch fields. onResponse turns the TTS status of returned
 * packets into listener calls. startTTS must follow a successful load, since it returns false
 * while _config is null.
 */
package com.teltario.ctc.speech.vocalizer;

import com.teltario.ctc.speech.SpeechPacket;
import com.teltario.ctc.speech.SpeechTK;

public class Vocalizer implements SpeechTK.ResponseListener
{
	/* ====================  static variables  ==================== */
	public static final class Languages
	{
		/**
		 * These ids are what doTTS receives as languageId; both voices below belong to MIX.
		 */
		public static final VocalizerLanguage UNITED_STATES_ENGLISH	= new VocalizerLanguage("en_us", 0);
		public static final VocalizerLanguage MANDARIN_TRADITIONAL	= new VocalizerLanguage("zh_tw", 1);
		public static final VocalizerLanguage MIX					= new VocalizerLanguage("mix", 2);
	}
	
	public static class Voices
	{
		/**
		 * startTTS sends this id together with its language's id, so MALE sends language 2 and
		 * voice 0.
		 */
		public static final VocalizerVoice MALE		= new VocalizerVoice("male", 0, Languages.MIX);
		public static final VocalizerVoice FEMALE	= new VocalizerVoice("female", 1, Languages.MIX);
	}
	
	/* ====================  declare interface  ==================== */
	public interface LoadListener
	{
		public void onLoad (Vocalizer loadTarget, boolean isSuccessful);
	}
	
	public interface TtsListener
	{
		public void onStarted ();
		public void onFinished ();
		public void onError ();
	}
	
	@Override
	public void onResponse(SpeechPacket packet)
	{
		if (null == packet)
		{
			return ;
		}
		
		String value;
		
		// Packets from other apps are ignored.
		if (true != packet.getTag("App").equals("TTS"))
		{
			return ;
		}
		
		if (null != this._ttsListener)
		{
			value = packet.getParamToString("TTSStatus");
			// Status values carry four spaces on each side and must match exactly; any other
			// status calls no listener method.
			if (true == value.equals("    TTS_SUCCESS    "))
			{
				this._ttsListener.onFinished();
			}
			else if (true == value.equals("    TTS_FAIL    "))
			{
				this._ttsListener.onError();
			}
		}
	}
	
	/* ====================  private/protected variables  ==================== */
	protected SpeechTK			_speechTk;
	
	protected VocalizerConfig	_config;
	
	/**
	 * Replaced on each startTTS, so responses reach the listener of the latest request.
	 */
	protected TtsListener		_ttsListener;
	
	protected int				_volume;
	protected int				_speed;
	protected int				_pitch;
	
	/* ====================  constructors  ==================== */
	public Vocalizer ()
	{
		// Defaults sent with every request until the setters change them; the setters store values
		// without range checks.
		this._volume	= 64;	// TTS extra parameter.
		this._speed		= 64;	//TTS extra parameter.
		this._pitch		= 64;	//TTS extra parameter.
		
		this._speechTk = SpeechTK.getInstance();
		
		this._speechTk.setResponseListener(this);
	}
	
	/* ====================  methods  ==================== */
	/* TTS Setting */
	public void load (VocalizerConfig config)
	{
		this.load(config, null);
	}
	
	public void load (VocalizerConfig config, LoadListener listener)
	{
		// A missing config or voice clears _config, so later startTTS calls return false; the
		// listener is called only on this failure path.
		if (null == config || null == config.getVoice())
		{
			this._config	= null;
			
			if (null != listener)
			{
				listener.onLoad(this, false);
			}
			return;
		}
		
		this._config	= config;
	}
	/* TTS Setting */
	
	/* TTS Control */
	public boolean startTTS (String text, TtsListener listener)
	{
		int languageId;
		int voiceId;
		
		// Returns false without sending anything when no config is loaded or the text is null or
		// empty.
		if (null == _config
				|| null == text || true == text.equals(""))
		{
			return false;
		}
		
		this._ttsListener = listener;
		
		languageId	= this._config.getVoice().getLanguage().getId();
		voiceId		= this._config.getVoice().getId();
		
		this._speechTk.doTTS(text, languageId, voiceId, this._volume, this._speed, this._pitch);
		
		return true;
	}
	
	public void stopTTS ()
	{
		this._speechTk.stopTTS();
	}
	/* TTS Control */
	
	public void setVolume (int volume)
	{
		this._volume = volume;
	}
	
	public void setSpeed (int perc)
	{
		this._speed = perc;
	}
	
	public void setPitch (int perc)
	{
		this._pitch = perc;
	}
}
