/*
 * Drives speaker identification through the shared SpeechTK engine: each engine request (enable,
 * record, train, test) raises waitNotify, sends the command, then blocks in waitForComplete until
 * onResponse receives a SpeakerId packet and calls nnotify. Training recordings are copied from
 * the VAD output into a per-speaker ring of numbered .pcm files under the recording directory.
 * Their paths wait in _spkTrainData until trainSpeakerOffline feeds them to the engine. Registered
 * speakers live in x.txt, one ';'-separated line each with the name first and the enable flag
 * second; enabling, disabling and deleting rewrite that file by reading it into spklist, deleting
 * it and writing it back.
 */
package com.teltario.ctc.speech.recognizer;

import android.util.Log;

import com.teltario.ctc.speech.SpeechPacket;
import com.teltario.ctc.speech.SpeechTK;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SpeakerRecognizer implements SpeechTK.ResponseListener
{
	private static String LOG_TAG = "SpeakerRecognizer";
	
	/**
	 * Value holder built by listSpeaker from x.txt; recording paths go only through addRecordFile
	 * into _pcmFiles, which has no getter here.
	 */
	public class Speaker
	{
		private boolean 	_enable;
		private String		_spkName;
		private List<String> _pcmFiles;
		
		public Speaker (String spkName, boolean enable)
		{
			_pcmFiles	= new LinkedList<String>();
			
			_spkName	= spkName;
			_enable		= enable;
		}
		
		public String getName ()
		{
			return _spkName;
		}

		public boolean isEnable ()
		{
			return _enable;
		}
		
		public void addRecordFile (String filepath)
		{
			_pcmFiles.add(filepath);
		}
	}
	
	/* ==================  private variables  ================== */
	/* Working base directory */
	private final String _workingDirectory;
	private final String _recordingDirectory;

	/**
	 * Number of slots in each speaker's recording ring; a slot is the file count modulo this
	 * value, so zero makes collectTrainingData and moveTrainingData throw ArithmeticException.
	 */
	private int mBufferSize = 5;
	
	/* local speaker list */
	private List<Speaker>				_spks = new ArrayList<Speaker>();
	/**
	 * Maps a speaker name to the paths of recordings waiting to be trained; filled by
	 * collectTrainingData and moveTrainingData, emptied by trainSpeakerOffline, and held only in
	 * memory.
	 */
	private Map<String, Vector<String>> _spkTrainData;
	
	/**
	 * Working copy of the x.txt lines, filled by readXFile and written back by writeXFile; it must
	 * be filled before deleteXFile removes the file.
	 */
	private List<String> spklist = new ArrayList<String>();

	/* SpeechTK instance */
	private SpeechTK	_speechTk;
	
	/**
	 * Last speaker name reported by the engine; testSpeaker clears it before each test, while
	 * other requests leave any earlier value in place.
	 */
	private String result;
	
	/* Flag */
	private boolean waitNotify;
	
	/**
	 * Construction blocks until the engine answers the SID enable request sent through
	 * setEnable(true), and it creates the recording directory if needed.
	 */
	public SpeakerRecognizer ()
	{
		_spkTrainData = new HashMap<String, Vector<String>>();
		waitNotify	= false;
		_speechTk = SpeechTK.getInstance();
		_speechTk.setResponseListener(this);

		this._workingDirectory = _speechTk.getWorkingDirectory();
		this._recordingDirectory = this._workingDirectory + "/log/sid/recording/";
		
		this.setEnable(true);
		
		boolean success = this.makeDirectoryIfNotExist(this._recordingDirectory);
		System.out.println("success=" + success);
	}
	/* ==================  public methods  ================== */
	public void setEnable (boolean bEnable)
	{
		// Both branches raise waitNotify before sending, so the reply to doSIDEnable or
		// doSIDDisable releases waitForComplete; the caller blocks until that reply arrives.
		if (true == bEnable)
		{
			this.waitNotify = true;
			_speechTk.doSIDEnable();
			
			this.waitForComplete();
		}
		else
		{
			this.waitNotify = true;
			_speechTk.doSIDDisable();
			this.waitForComplete();
		}
	}
	
	public void setBufferSize (int mBufferSize)
	{
		this.mBufferSize = mBufferSize;
	}
	
	
	public void setEnableSpeaker (String spkName, boolean enable)
	{
		if (spkName == null || spkName.equals(""))
		{
			return;
		}
		
		// Enable/Disable speakers
		if (enable == true)
		{
			// Func tells readXFile how to rewrite the matching line: enable turns ';0;' into
			// ';1;', disable does the reverse.
			Func = FUNCTION_ENABLE;
		}
		else
		{
			Func = FUNCTION_DISABLE;
		}
		
		// The order matters, because spklist is the only copy of x.txt between deleteXFile and
		// writeXFile; if the read fails, spklist stays cleared and the rewritten file is empty.
		readXFile(spkName, Func);
		deleteXFile();
		writeXFile();
	} 
	
	public void deleteSpeaker (String spkName)
	{
		// With FUNCTION_DELETE the rewrite drops the speaker's line, and deleteCodeBook removes
		// its model files.
		Func = FUNCTION_DELETE;
		
		// List all speakers, and remove the specified one 	
		readXFile(spkName, Func);
		deleteXFile();
		deleteCodeBook(spkName);
		writeXFile();
	}
	
	public boolean collectTrainingData (String spkName)
	{
		boolean success = true;
		
		// Source is the VAD recording file; each call copies whatever it holds at that moment.
		String fname		= _workingDirectory +  "log/VAD/vadrecord.pcm";
		String tmp_fname	= "";
		String spkDirectory	= this._recordingDirectory + "/" + spkName + "/";
		
		if (this._spkTrainData.containsKey(spkName) == false)
		{
			this._spkTrainData.put(spkName, new Vector<String>());
		}
		
		Vector<String> spkFiles = this._spkTrainData.get(spkName);
		// The slot is the count of stored paths modulo mBufferSize: with the default 5, recordings
		// one to five go to 0.pcm through 4.pcm, and the sixth (size 5) goes back to 0.pcm,
		// overwriting it while the list gains another entry.
		int bufferIndex = spkFiles.size() % this.mBufferSize;
		tmp_fname = spkDirectory + bufferIndex + ".pcm";
		
		this.makeDirectoryIfNotExist(spkDirectory);
		
		Log.i(LOG_TAG, "Collecting [" + tmp_fname + "] for speaker[" + spkName + "]"); 
		
		// The path is stored only after a successful copy, so a failed copy leaves the count and
		// the next slot unchanged.
		if (false == copyFile(fname, tmp_fname))
		{
			success = false;
		}
		else
		{
			spkFiles.add(tmp_fname);
		}
		
		return success;
	}
	
	public int getTrainingDataSize (String spkName)
	{
		if (!this._spkTrainData.containsKey(spkName))
		{
			return 0;
		}
		else
		{
			return this._spkTrainData.get(spkName).size();
		}
	}
	
	// Return: false - failed; true - success;
	// Move fromSpk's file to toSpk
	public boolean moveTrainingData (String fromSpk, String toSpk)
	{
		// Fetched before the existence check; it is null when fromSpk is absent, but the method
		// returns before using it.
		Vector<String> fromSpk_spkFiles = this._spkTrainData.get(fromSpk);
		
		boolean existFromSpk = this._spkTrainData.containsKey(fromSpk);
		boolean existToSpk	 = this._spkTrainData.containsKey(toSpk);
		
		if(existFromSpk == false)
		{
			return false;
		}
		// Moving a speaker's data to itself leaves it as it is.
		if (fromSpk.equals(toSpk))
		{
			return true;
		}
		
		if(existToSpk == false)
		{
			this._spkTrainData.put(toSpk, new Vector<String>());
		}
		
		Vector<String> toSpk_spkFiles = this._spkTrainData.get(toSpk);
		int toSpkSize = toSpk_spkFiles.size();
		String spkDirectory	= this._recordingDirectory + "/" + toSpk + "/";
		this.makeDirectoryIfNotExist(spkDirectory);
		int index = 0;
		while (fromSpk_spkFiles.size() > 0)
		{
			// Slots continue after the target's current count: a target holding 3 files, with
			// buffer 5, receives four moved files as 3.pcm, 4.pcm, 0.pcm, 1.pcm. The source list
			// is drained from the front and stays in the map, empty.
			int bufferIndex = (toSpkSize + index) % this.mBufferSize;
			String pcmFile = spkDirectory + bufferIndex + ".pcm";
			this.copyFile(fromSpk_spkFiles.get(0), pcmFile);
			// The path stored is the copy made in the target directory, which later recordings
			// of the source speaker don't overwrite.
			toSpk_spkFiles.add(pcmFile);
			fromSpk_spkFiles.remove(0);
			index ++;
		}
		
		return true;
	}
	
	// Return: false - failed; true - success;
	public boolean trainSpeakerOffline (String spkName)
	{
		boolean trained = false;
		if (this._spkTrainData.containsKey(spkName) == false)
		{
			Log.w(LOG_TAG, "We don't have speaker [" + spkName + "]");
			return false;
		}
		else
		{
			Vector<String> spkFiles = this._spkTrainData.get(spkName);
			int spkFileNum = spkFiles.size();
			Log.v(LOG_TAG, "We have " + spkFileNum + " files for " +
					"[" + spkName + "]");
			// Walks backwards so remove(i) never shifts an entry not yet visited. Every path is
			// removed, trained or not; paths whose file is gone are skipped, and the result is
			// true when at least one file was trained.
			for (int i=spkFileNum -1 ; i>=0; i--)
			{
				String filePath = spkFiles.get(i);
				if (new File(filePath).isFile())
				{
					Log.v(LOG_TAG, "training speaker[" + spkName + "] using file[" + filePath + "]");
					this.waitNotify = true;
					// Each training request waits for its reply before the next file is sent.
					this._speechTk.doSIDTrain(spkName, filePath);
					this.waitForComplete();
					trained = true;
				}
				spkFiles.remove(i);
			}
		}
		
		return trained;
	}

	public boolean trainSpeaker (String spkName)
	{
		Log.v(LOG_TAG, "Start recording...");
		
		// Start recording
		this.waitNotify = true;
		_speechTk.doSIDRecord();
		
		this.waitForComplete();

		// The record step leaves its audio in the VAD file; training is given the copy in the tmp
		// directory, not the VAD file itself.
		String resultFilepath_str = _workingDirectory + "log/VAD/vadrecord.pcm";
		String tempfilepath_str = _workingDirectory + "log/sid/tmp/vadrecord.pcm";
		
		// Copy the recorded pcm file to the temporary directory
		Log.v(LOG_TAG, "Copying files...!");
		boolean success = copyFile (resultFilepath_str,tempfilepath_str);
		if (success)
		{
		}
		else
		{
			System.out.println("Copy file failed!");
			return false;
		}
		// enable speaker registration.
		this.setEnable(true);
		
		Log.v(LOG_TAG, "Start Training...!");
		this.waitNotify = true;
		_speechTk.doSIDTrain(spkName, tempfilepath_str);

		this.waitForComplete();
		// Returns true once the engine replies; the reply's content is not checked.
		return true;
	}
	
	/**
	 * True when the engine names spkName as the speaker heard; with no match, getresult() gives null.
	 */
	public boolean testSpeaker (String spkName)
	{
		// Cleared so that a test with no match cannot return an earlier speaker's name.
		this.result = null;
		this.waitNotify = true;
		_speechTk.doSIDTest(spkName);
		
		this.waitForComplete();
		
		return spkName.equals(this.result);
	}

	
	private void readXFile(String spkname,String option)
	{
		String line = "";
		try {
			spklist.clear();
			String filepath = _workingDirectory + "/log/sid/siddir/x.txt";

			BufferedReader bufferedReader = new BufferedReader(new FileReader(
					filepath));
			while ((line = bufferedReader.readLine()) != null) {
				String tokens[] = line.split(";");
				System.out.println("tokens[0]=" + tokens[0]);
				// Lines are matched on the name before the first ';'. For the delete option
				// neither branch adds the matching line, which is how deleteSpeaker drops it.
				if (tokens[0].equals(spkname)) {
					if(option.equals(FUNCTION_DISABLE))
					{
						System.out.println("disable________" + spkname);
						// replace acts on every ';1;' in the line, not only on the flag right
						// after the name.
						line = line.replace(";1;", ";0;");
						spklist.add(line);
					}
					else if(option.equals(FUNCTION_ENABLE))
					{
						System.out.println("eable________" + spkname);
						line = line.replace(";0;", ";1;");
						spklist.add(line);
					}
				} 
				else
				{
					spklist.add(line);
				}
			}
			bufferedReader.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void deleteXFile()
	{
		File oldfile = new File(_workingDirectory + "/log/sid/siddir/x.txt");
		oldfile.delete();
	}
	
	private void deleteCodeBook(String spkName)	
	{
		File cbFile		= new File(_workingDirectory + "/log/sid/siddir/" + spkName + "_0_.cb");
		File cb0File	= new File(_workingDirectory + "/log/sid/siddir/" + spkName + "_0_.cb0");
		File fvFile		= new File(_workingDirectory + "/log/sid/siddir/" + spkName + "_0_.fv");
		File hitFile	= new File(_workingDirectory + "/log/sid/siddir/" + spkName + "_0_.hit");
		cbFile.delete();
		cb0File.delete();
		fvFile.delete();
		hitFile.delete();
	}

	private void writeXFile()
	{
		PrintWriter pw;

		File file = new File(_workingDirectory + "/log/sid/siddir/x.txt");
		try {
			// PrintWriter creates the file or truncates an existing one; each line is written with
			// a trailing newline.
			pw = new PrintWriter(file);
			System.out.println(spklist.size());
			for (int i = 0; i < spklist.size(); i++) {
				String line = spklist.get(i);
				System.out.println(line);
				pw.write(line + "\n");
			}
			pw.close();
		}
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
	}
	
	private boolean copyFile (String fromPath, String toPath)
	{
		InputStream inS		= null;
		OutputStream outS	= null;
		
		boolean result = false;
		
		// Null or empty paths return false without touching any file.
		if (fromPath == null || toPath == null
				|| fromPath.equals("") || toPath.equals(""))
		{
			return result;
		}
		
		try
		{
			inS		= new BufferedInputStream (new FileInputStream (new File(fromPath)));
			outS	= new BufferedOutputStream (new FileOutputStream (new File(toPath)));
			
			byte [] buffer = new byte[1024];
			
			// Copies in 1 KB chunks while available() reports unread bytes; true is returned only
			// when no exception was thrown.
			while (inS.available() > 0)
			{
				int count = inS.read(buffer);
				if (count > 0)
				{
					outS.write(buffer, 0, count);
				}
			}
			
			inS.close();
			outS.close();
			
			result = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public String getresult()
	{
		Log.v(LOG_TAG, "getreuslt=" + result);
		return result;
	}
	
	public List<Speaker> listSpeaker()
	{
		String line = "";
		Speaker speaker;
		
		// _spks is cleared and refilled on every call, and the same list object is returned, so a
		// list from an earlier call changes too.
		this._spks.clear();
		
		try
		{
			String filepath = _workingDirectory + "/log/sid/siddir/x.txt";
			BufferedReader bufferedReader = new BufferedReader(new FileReader(filepath));
			
			while ((line = bufferedReader.readLine()) != null)
			{
				boolean enable = true;
				
				// A second field equal to '0' marks a disabled speaker, and any other value counts
				// as enabled; a line without ';' throws, and the catch turns that into a null
				// return.
				String []tokens = line.split(";");
				Log.v(LOG_TAG, tokens[0] + "   ***    " + tokens[1]);
				if(tokens[1].equals("0"))
				{
					Log.v(LOG_TAG, "enable==false" + tokens[0]);
					enable = false;
				}
				
				speaker = new Speaker (tokens[0],enable);
				this._spks.add(speaker);
			}
			bufferedReader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return this._spks;
	}
	
	private boolean makeDirectoryIfNotExist (String dirpath)
	{
		File fHandle = new File (dirpath);
		
		// True when the directory already exists or mkdirs creates it; a plain file at the path
		// makes mkdirs fail, and the result is false.
		if (fHandle.exists() && fHandle.isDirectory())
		{
			return true;
		}
		else
		{
			return fHandle.mkdirs();
		}
	}	
	
	/* ==================  implement Interface  ================== */
	@Override
	public void onResponse(SpeechPacket resultpacket)
	{
	    // Only SpeakerId packets are handled. A Speaker value of the string 'null' leaves result
	    // as it was, which keeps it null after testSpeaker cleared it.
	    if(resultpacket.getTag("App").equals("SpeakerId"))
	    {
	    	if(!"null".equals(resultpacket.getParamToString("Speaker")))
          	{
          		result=resultpacket.getParamToString("Speaker");
          		Log.v(LOG_TAG, "result" + result);
          	}
	    	
	    	// waitNotify allows one nnotify per request. Packets that arrive while no reply is
	    	// awaited are ignored.
	    	if (this.waitNotify)
	    	{
				this.waitNotify = false;
				this._speechTk.nnotify();
				Log.v(LOG_TAG, "Get Expected packet! unlock....");
	    	}
	    	else
	    	{
	    		Log.v(LOG_TAG, "Get Unexpected packet! do nothing....");
	    	}
	    }
	}
	
	/* ==================  private methods  ================== */
	private void waitForComplete ()
	{
		// The flag is raised before each request goes out, so that a reply that comes before
		// wwait still releases it.
		this._speechTk.wwait();
	}
	
	/**
	 * Option names compared by readXFile; Func holds the one chosen by the last enable, disable or
	 * delete call.
	 */
	private final String FUNCTION_ENABLE  = "enable";
	private final String FUNCTION_DISABLE = "disable";
	private final String FUNCTION_DELETE  = "delete";
	
	private String Func = "";
}
