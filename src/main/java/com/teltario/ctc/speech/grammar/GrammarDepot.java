package com.teltario.ctc.speech.grammar;

import com.teltario.ctc.speech.SpeechPacket;
import com.teltario.ctc.speech.SpeechTK;
import com.teltario.ctc.speech.grammar.content.ContentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the names of the scenarios installed on the server, filled from ListScenarios responses.
 */
public class GrammarDepot implements SpeechTK.ResponseListener {

	protected static String LIST = "ListScenarios";
	protected static String SAVE = "SaveScenarios";
	protected static String UPGRADE = "UpgradeGram";
	protected static String REBUILD = "RebuildGram";
	
	/**
	 * Both constructors block in getScenarioNames() until the first list response arrives.
	 */
	public GrammarDepot() {
		_speechTk.setResponseListener(this);

		getScenarioNames();
	}

	/**
	 * Managers are keyed by getName(); with duplicate names the later manager wins.
	 */
	public GrammarDepot(List<ContentManager> managerList) {
		_speechTk.setResponseListener(this);

		for(int i = 0; i < managerList.size(); i++) 
			_contentManagers.put(managerList.get(i).getName(), managerList.get(i));

		getScenarioNames();
	}
	
	/**
	 * This method will access RESPONSE of Speech server to inspect what scenarios
	 * are installed on the server and return the list.
	 * 
	 * @return The list of the names of installed scenarios on the server.
	 */
	public final List<String> getScenarioNames() {
		// The request goes out while _lock is held, so onResponse can notify only once the thread
		// waits on it, until notified or interrupted. The returned list is the internal field
		// itself, not a copy.
		// wait until onResponse has filled the scenario list
		synchronized(_lock) {
			_speechTk.listGrammar();
			try {
				_lock.wait();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return _scenarioList;
	}
	
	/**
	 * Always returns NULL.
	 * 
	 * @return NULL
	 */
	public Scenario getEnabledScenario() {
		return null;
	}
	
	/**
	 * This method will inspect if the scenario named with specified name is installed on the server 
	 * or not. If the scenario is not installed on the server, NULL will be returned.
	 * If the scenario is found, a new scenario object with that name will be returned.
	 * 
	 * @param scenarioName The name of the scenario you want
	 * @return the scenario object with specified name
	 */
	public Scenario getScenario(String scenarioName) {
		// Pushes any modified content to the server before the lookup.
		rebuildIfModified();

		// Matching uses exact string equality; an unknown name gives null.
		synchronized(_lock) {
			for(int i = 0; i < _scenarioList.size(); i++) 
				if(_scenarioList.get(i).equals(scenarioName))
					return new Scenario(scenarioName);
		}

		return null;
	}

	/**
	 * Refresh the word database on server from anywhere in our implementation. For example, in phonebook scenario,
	 * there might be some data come from Android local contents.
	 * @param wordSlot the slot to be refreshed
	 */
	public boolean refreshWordSlot(WordSlot wordSlot) {
		_speechTk.updateGrammar(wordSlot);
		_speechTk.rebuildGrammar("aaa");
		return true;
	}
	

	@Override
	public void onResponse(SpeechPacket packet) {

		if(packet == null)
			return;

		String app = packet.getTag("App");
		String cmd = packet.getTag("Cmd");

		// check App = ASR
		if(!app.equals("ASR"))
			return;

		// Passes LIST, SAVE or REBUILD, but only LIST changes any state.
		if(cmd.equals(LIST) || cmd.equals(SAVE) || (!cmd.equals(UPGRADE) && cmd.equals(REBUILD))) {
			if(cmd.equals(LIST)) {
				int num = packet.getParamToInt("ScenarioNum");
				// The list is replaced with Scenario0 to Scenario(num-1) under _lock; a count of 0
				// leaves it empty.
				synchronized(_lock) {
					_scenarioList.clear();
					for(int i = 0; i < num; i++)
						_scenarioList.add(removeSpace(packet.getParamToString("Scenario" + i)));

					_lock.notify();
				}
			}
		}
	}
	
	/**
	 * Trims ' ' bytes from both ends of the default-charset bytes; e.g. "  abc " gives "abc".
	 */
	protected static String removeSpace(String input) {
		int begin = 0;
		int end = -1;
		byte[] bytes = input.getBytes();
		
		for(int i = 0; i < bytes.length; i++) {
			if(bytes[i] != ' ') {
				begin = i;
				break;
			}
		}
		
		for(int i = bytes.length - 1; i >= 0; i--) {
			if(bytes[i] != ' ') {
				end = i;
				break;
			}
		}
		
		return new String(bytes, begin, end - begin + 1);
	}
	
	protected void rebuildIfModified() {
		boolean isModified = false;
		// Each modified manager pushes its word slot and is reset, so it is not pushed again. The
		// grammar is rebuilt once at the end, and only if something changed.
		for(ContentManager cm : _contentManagers.values()) {
			if(cm.isModified()) {
				WordSlot ws = cm.createWordSlot();
				isModified = true;
				_speechTk.updateGrammar(ws);
				cm.resetState();
			}
		}
		
		if(isModified)
			_speechTk.rebuildGrammar("aaa");
	}

	protected SpeechTK _speechTk = SpeechTK.getInstance();
	protected List<String> _scenarioList = new ArrayList<String>();
	protected Map<String, ContentManager> _contentManagers = new HashMap<String, ContentManager>();
	protected Object _lock = new Object();
}
