package com.teltario.ctc.speech;

/**
 * One packet of the speech engine, kept as the bytes received. Text is read from them in the
 * platform charset, e.g. getTag("App") of "...<App>ASR</App>..." gives "ASR".
 */
public class SpeechPacket {

	public byte[] mBytes;

	public static SpeechPacket createSpeechPacket(byte[] bytes, int length) {
		SpeechPacket packet = new SpeechPacket();
		packet.mBytes = new byte[length];
		System.arraycopy(bytes, 0, packet.mBytes, 0, length);
		return packet;
	}

	/**
	 * The text between <name> and </name>, spaces kept; null where the element is absent.
	 */
	public String getTag(String name) {
		return between(new String(mBytes), name);
	}

	/**
	 * The same as getTag, inside the Param element.
	 */
	public String getParamToString(String name) {
		String param = getTag("Param");
		return param == null ? null : between(param, name);
	}

	/**
	 * The value with its spaces trimmed; -1 where it is absent.
	 */
	public int getParamToInt(String name) {
		String value = getParamToString(name);
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	/**
	 * The value with its spaces trimmed; 0 where it is absent.
	 */
	public double getParamToDouble(String name) {
		String value = getParamToString(name);
		return value == null ? 0 : Double.parseDouble(value.trim());
	}

	private static String between(String text, String name) {
		String open = "<" + name + ">";
		int begin = text.indexOf(open);
		if(begin < 0)
			return null;
		begin += open.length();
		int end = text.indexOf("</" + name + ">", begin);
		return end < 0 ? null : text.substring(begin, end);
	}
}
