/*
 * Runs a Chinese-name recognition exchange with the speech server through the SpeechTK singleton
 * and passes the answers to one NameResultListener. start or startWithName sends a request packet,
 * and replies come back through onResponse. onResponse keeps only App CHN packets: for each MSG
 * packet it passes the trimmed answer0 on as a partial result, and it wraps a DONE packet in a
 * UserName for the complete result. UserName holds the last, middle and first name parts, each
 * null when the server sent 0. Set the listener before replies arrive, because results that come
 * in while it is null are dropped.
 */
package com.teltario.ctc.speech.application;

import com.teltario.ctc.speech.SpeechPacket;
import com.teltario.ctc.speech.SpeechTK;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class UserNameInput implements SpeechTK.ResponseListener{
	
	/**
	 * onPartialNameResult may fire once per MSG packet before onCompleteNameResult receives the
	 * DONE result.
	 */
	public interface NameResultListener
	{
		public void onPartialNameResult(String name);
		public void onCompleteNameResult(UserName name);
	}
	public static class UserName 
	{
		/**
		 * Reads the raw packet bytes as BIG5, then parses a second packet from that text's
		 * default-charset bytes so the LResult, MResult and FResult params come back as text. If
		 * mBytes is null, or the charset is unsupported (only printed), all three parts stay null.
		 */
		public UserName(SpeechPacket sp)
		{
			if ( sp.mBytes != null)
			{
				try {
					String payload = new String(sp.mBytes, "BIG5");
					
					SpeechPacket aSp = SpeechPacket.createSpeechPacket(payload.getBytes(), payload.getBytes().length);
					String last = aSp.getParamToString("LResult");
					String middle = aSp.getParamToString("MResult");
					String first = aSp.getParamToString("FResult");

					
					System.out.println("last=" + last + " middle=" + middle +" first=" + first );
					// The server sends the string 0 for an absent part, so it maps to null and the
					// matching has method returns false.
					_lastName = last.equals("0") ? null: last;
					_middleName = middle.equals("0") ? null : middle;
					_firstName = first.equals("0") ? null: first;

					System.out.println("last=" + last + " middle=" + middle +" first=" + first );
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		public boolean hasLastName()
		{
			return (_lastName != null);
		}
		
		public boolean hasMiddleName()
		{
			return (_middleName != null);
		}
		
		public boolean hasFirstName()
		{
			return (_firstName != null);
		}
		public String getLastName()
		{
			return _lastName;
		}

		public String getMiddleName()
		{
			return _middleName;
		}

		public String getFirstName()
		{
			return _firstName;
		}

		/**
		 * Set only in the constructor; null means the part is absent.
		 */
		private String _lastName;
		private String _middleName;
		private String _firstName;
		
		private static String big52utf8(String big5String)
		{
			byte[] bigs = big5String.getBytes();

			try 
			{
				return new String(big5String.getBytes("UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
			
		}
		
		private static String big5ToUtf8(String aBig5String)
		{
			ByteBuffer expectedByteBuffer = ByteBuffer.wrap(aBig5String.getBytes());
	   	    CharsetDecoder uniDecoder = Charset.forName("BIG5").newDecoder();
			try {
				CharBuffer chars = uniDecoder.decode(expectedByteBuffer);
				return chars.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	
	// This class really offers nothing but receives the callback from SpeechTK and redirect them to one of our clients
	private SpeechTK _speechTk = SpeechTK.getInstance();
	private NameResultListener _listener;

	public UserNameInput()
	{
		_speechTk.setResponseListener(this);
	}
	
	public void setNameResultListener(NameResultListener l)
	{
		_listener = l;
	}
	
	public void start()
	{
		// Asks for up to five candidates through the TopN param.
		String retStr = "<?xml version=\"1.0\"?><Pkt><Type>REQ</Type>" +
				"<App>CHN</App><Cmd>START</Cmd><Param><TopN>5</TopN></Param></Pkt>";
		
		_speechTk.sendPacket(retStr);		
	}
	
	/**
	 * Builds the packet as raw bytes rather than a String so the BIG5 name bytes go out unchanged.
	 * nameLength is written into vowelcount as given and is not checked against the name.
	 */
	public void startWithName(String name, int nameLength)
	{
				String p1 = "<?xml version=\"1.0\"?><Pkt><Type>RET</Type>" +
						"<App>CHN</App><Cmd>Start</Cmd><Param><GID>CHN/NameList_v3</GID><topN>1</topN><vowelcount>"+nameLength+"</vowelcount>" +
						"<answer0>    ";
				String p3 = "    </answer0></Param></Pkt>";

				// the name itself is sent BIG5-encoded between the ASCII parts
				byte[] nameStr = SpeechTK.unicode2big5(name);
				byte[] front = p1.getBytes();
				byte[] end = p3.getBytes();
				// Sized to hold the three parts back to back. For example, a name that yields 6
				// bytes makes the total front.length + 6 + end.length, with the name starting at
				// index front.length and the end part at front.length + 6.
				byte[] total = new byte[front.length + end.length + nameStr.length];
				
				for ( int i =0; i < front.length; i++)
					total[i] = front[i];
				for ( int i =0; i < nameStr.length; i++)
					total[front.length + i] = nameStr[i];
				for ( int i =0; i < end.length; i++)
					total[front.length + nameStr.length + i] = end[i];

				_speechTk.sendPkt(total);
	}
	
	/**
	 * Ignores null packets and any App other than CHN; among CHN packets only Cmd MSG and DONE are
	 * handled, and the rest are dropped.
	 */
	@Override
	public void onResponse(SpeechPacket sp) {
		// inspect the packet and send it to clients
		if ( sp == null)
			return;
		
		String app = sp.getTag("App");
		if ( app.equals("CHN"))
		{
			String cmd = sp.getTag("Cmd");
			if ( cmd.equals("MSG")) //partial name result
			{
				if ( sp.mBytes != null)
				{
					try {
						
						// Reads the MSG payload as BIG5 and parses it again, in the same way as
						// UserName, so answer0 comes back as text; surrounding spaces are trimmed
						// below.
						String cString = new String(sp.mBytes, "BIG5");
						SpeechPacket onlyMsg = SpeechPacket.createSpeechPacket(cString.getBytes(), cString.getBytes().length);
						
						String tmpStr = onlyMsg.getParamToString("answer0");
						String resultStr = substringWithoutWhiteSpace(tmpStr);
						
						// A null answer0 or a missing listener drops the partial result.
						if ( resultStr != null && _listener != null)
							_listener.onPartialNameResult(resultStr);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			else if (cmd.equals("DONE")) // final name result
			{
				// The UserName is built even when no listener is set.
				UserName uname = new UserName(sp);
				
				if ( _listener != null)
					_listener.onCompleteNameResult(uname);
			}
		}		
	}
	
	private static String testttt(String big5String)
	{
		Charset utf8charsetDecoder = Charset.forName("UTF-8");
		CharsetDecoder decoder = utf8charsetDecoder.newDecoder();
		CharsetEncoder encoder = utf8charsetDecoder.newEncoder();
		try {
			byte[] b5 = big5String.getBytes("big5");
			String big5s = new String(b5);
			char[] charss = big5s.toCharArray();
			CharBuffer cb = CharBuffer.wrap(charss);
			ByteBuffer encodedBytes = encoder.encode(cb);
			CharBuffer cBuf = decoder.decode(encodedBytes);
					
			return cBuf.toString();
		} catch (CharacterCodingException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
			
	}
	private static String big5ToUtf8(String big5String)
	{
		ByteBuffer expectedByteBuffer;
		try {
			expectedByteBuffer = ByteBuffer.wrap(big5String.getBytes());

			CharBuffer uniBuffer;
		    // Use a Charset Decoder to pull Unicode characters from the ByteBuffer:
		    CharsetDecoder uniDecoder =
		      Charset.forName("BIG5").newDecoder();
		    uniBuffer = uniDecoder.decode(expectedByteBuffer);
			
			return uniBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Trims only the space character, not tabs or newlines. Null stays null, and an empty or
	 * all-space string gives an empty string. For example, "  王明 " gives start 2 and end 4, so it
	 * returns "王明".
	 */
	private static String substringWithoutWhiteSpace(String src)
	{
		if ( src == null)
			return null;
		
		int start = -1;
		int end = -1;
		for ( int i =0; i <src.length(); i++)
		{
			if ( src.charAt(i) != ' ')
			{
				start = i;
				break;
			}
		}
		
		for ( int i =src.length() - 1; i>=0; i--)
		{
			if ( src.charAt(i) != ' ')
			{
				end = i + 1;
				break;
			}
		}
		
		// start and end both stay -1 only when every character is a space.
		if ( start >= 0 && end >= 0)
		{
			return src.substring(start, end);
		}
		else
			return "";
	}
}
