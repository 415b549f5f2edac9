package com.teltario.ctc.speech.recognizer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.teltario.ctc.speech.SpeechPacket;
import com.teltario.ctc.speech.SpeechTK;
import com.teltario.ctc.speech.grammar.Scenario;

import java.util.ArrayList;

/**
* Application interface for speech recognition.
* This class is responsible for ASR recognition.
*/


public class DaVinciRecognizer implements SpeechTK.ResponseListener {

    protected Scenario _activeScenario;//selected scenario

    protected ResultListener _resultListener;

    protected SpeechDetectionListener _speechListener ;
    /**
     * The interface definition of a callback
     * to be invoked when Recognition is finished initialize.
     */
    public interface InitializedListener {
        /**
         * Called when an initialize has finised in the recognizer.
         */
        void onInitlized(DaVinciRecognizer recognizer, boolean status);
    }

    /**
    * The interface definition of a callback
    * to be invoked when Recognition is finished to release.
    */
    public interface ReleaseListener {
        /**
         * Called when an Recognition has finised release in the recognizer.
         */
        void onReleased(DaVinciRecognizer recognizer);
    }

    /**
     * The interface definition of a callback
     * to be invoked when Recognition is finished to update grammar.
     */
    public interface RebuildListener {
        /**
         * Called when an Recognition has finised to update grammar.
         */
        void onComplete();

        void onError(DaVinciError error);
    }

    /**
     * The interface definition of a callback
     * to be invoked when Recognition is finished to Speech.
     */
    public interface SpeechDetectionListener {
        /**
         * Called when users utterance start.
         */
        void onStartOfSpeech();

        /**
         * Called when users utterance end. The volume gain will be returned.
         */
        void onEndOfSpeech (float gain);

        void onVolumeFeedback (float volume);
    }

    /**
     * The interface definition of a callback
     * to be invoked when Recognition is finished to Result.
     */
    public interface ResultListener {
        /**
         * Called when an ASR result has finised in the resultlistener.
         */
        void onResult(DaVinciResult result);

        /**
         * Called when occur and error
         */
        void onError(DaVinciError error);

        void onPartialResult(DaVinciResult result);
    }

    protected SpeechTK _speechTk;

    /**
     * Default weight, passed to doASR on each start.
     */
    protected float _lmWeight = 30.0f;
    protected InitializedListener _initializedListener;
    protected ReleaseListener _releaseListener;
    protected RebuildListener _rebuildListener;

    protected boolean _isEnableGui = false;
    protected String  _guiIp = "localhost";
    /**
     * Passed to doASR unchanged on each start.
     */
    protected int _vadMode = 1;
    private boolean _enableSpeakerId = false;

    private SpeechRecognizer _googleRecognizer;

    private MyRecognitionListener _googleListener = new MyRecognitionListener();


    /**
     * Adapts platform recognizer callbacks to this class's listeners. It keeps its own copies,
     * refreshed only in startRecognitionWithGoogle.
     */
    class MyRecognitionListener implements RecognitionListener{

        SpeechDetectionListener _speechListener;
        ResultListener _resultListener;

        public void setSpeechDetectionListener(SpeechDetectionListener speechListener){
            _speechListener = speechListener;
        }

        public void setResultListener(ResultListener resultListener){
            _resultListener = resultListener;
        }

        @Override
        public void onBeginningOfSpeech() {
            if(_speechListener != null) _speechListener.onStartOfSpeech();
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // The platform reports no gain, so a fixed 1.0 is passed.
            if(_speechListener != null) _speechListener.onEndOfSpeech(1.f);
        }

        @Override
        public void onError(int error) {
            // DaVinciError carries no code, so only the failure itself is passed on.
            if(_resultListener != null) _resultListener.onError(new DaVinciError());
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onReadyForSpeech(Bundle params) {

        }

        @Override
        public void onResults(Bundle results) {
            // All confidences come out 0 through createFromString. _resultListener is set before
            // listening starts, since startRecognition rejects a null listener.
            ArrayList<String> result = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for(int i = 0; i < result.size(); i++) System.out.println("result="+result.get(i));
            DaVinciResult daVinciResult = DaVinciResult.createFromString("google", result);
            _resultListener.onResult(daVinciResult);
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

    }

    /**
     * On Server response
     */
    @Override
    public void onResponse(SpeechPacket resultPacket) {

        // A null packet is ignored.
        if (resultPacket == null) {
            return;
        }

        // Packets are routed first by the App tag and then by the Cmd tag.
        if(resultPacket.getTag("App").equals("ASR")){
            String cmd = resultPacket.getTag("Cmd");

            // Both Start and Stop replies carry recognition results.
            if (cmd.equals("Start") || cmd.equals("Stop")) {// Recgonition Stop
                // Give back the result to listener
                if (_resultListener != null) {
                    // The result is built only when someone listens for it.
                    DaVinciResult result = DaVinciResult.createFromXML(resultPacket);

                    // IncrementalOutput 1 marks a partial hypothesis; any other value is treated
                    // as final.
                    if (resultPacket.getParamToInt("IncrementalOutput") == 1) { // partial result
                        System.out.println("This is partial result!!");
                        _resultListener.onPartialResult(result);
                    } else { // complete result from vad
                        System.out.println("This is complete result!!");
                        _resultListener.onResult(result); 
                    }
                }
            } else if (resultPacket.getTag("Cmd").equals("VAD")) {
                if (_speechListener != null) {
                    // VADSTOP 0 reports speech start and 1 reports speech end with its gain; other
                    // values are ignored.
                    if (resultPacket.getParamToInt("VADSTOP") == 0) { // start
                        _speechListener.onStartOfSpeech();
                    } else if (resultPacket.getParamToInt("VADSTOP") == 1) { // end
                        float gain = (float) resultPacket.getParamToDouble("GAIN");
                        _speechListener.onEndOfSpeech(gain);
                    }
                }
            }
        } else if(resultPacket.getTag("App").equals("Volume")){
            // get the volume feedback
            if(_speechListener != null) {
                double volume = resultPacket.getParamToDouble("Volume");
                // Volume is divided by 100, e.g. 75 is reported as 0.75.
                _speechListener.onVolumeFeedback((float) volume / 100);
            }
            return;

        }

    }

    public DaVinciRecognizer(Context context){
        super();
        _speechTk = SpeechTK.getInstance();
        // Registers this instance to receive SpeechTK server responses.
        _speechTk.setResponseListener(this);
       
        // Without an available recognition service, _googleRecognizer stays null and the "google"
        // scenario only prints a message.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            _googleRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }
    }
    /**
     * Initialize the recognizer. Currently does nothing.
     */
    public void initlize() { 

    }

    /**
     * Initialize the recognizer. Currently does nothing.
     */
    public void initlize(InitializedListener listener) { 

    }

    /**
     * Release the recognizer: the platform recognizer, if any, is destroyed.
     */
    public void release() {
        if(_googleRecognizer != null) _googleRecognizer.destroy();
        _googleRecognizer = null;
    }

    /**
     * Release the recognizer: the platform recognizer, if any, is destroyed. The callback is not
     * called.
     */
    public void release(ReleaseListener callback) {
        release();
    }

    /**
     * Return a list of avaliable scenarios. Currently returns null.
     */
    public String[] getAvaliableScenarios() {

        return null;
    }

    /**
     * To set an active scenario.
     */
    public void setActiveScenario(Scenario scenario) { 

        _activeScenario = scenario;
    }

    /**
     * Set the weight between language model and acoustic model.
     * By default, default value is 30.0
     */
    public void setLmWeight(float weight) {
        _lmWeight = weight;
    }

    /**
     * Regist and listen to specific recognition result.
     * If it's already registed then the callback function will be replaced by specific one.
     */
    public void startRecognition(ResultListener listener) {
        startRecognition(null, listener);
    }

    /**
     * Regist and listen to specific recognition result.
     * If it's already registed then the callback function will be replaced by specific one.
     */
    public void startRecognition(SpeechDetectionListener detectionListener, ResultListener resultListener) {
        // Returns silently without an active scenario or a result listener; the detection listener
        // may be null.
        if(_activeScenario == null) return;
        if(resultListener == null) return;
        _speechListener = detectionListener;
        _resultListener = resultListener;
        
        
        // The name "google" selects the platform recognizer. Any other name goes to the server
        // with the current VAD, GUI, speaker-id and LM-weight settings.
        if(_activeScenario.getName().equals("google")){
            startRecognitionWithGoogle();
        } else {
            _speechTk.doASR(_activeScenario.getName(), _vadMode, _isEnableGui, _guiIp, _enableSpeakerId, _lmWeight);
        }
    }

    /**
     * Uses the listeners from the last startRecognition call; called directly beforehand, the
     * result listener is null.
     */
    public void startRecognitionWithGoogle(){
        if(_googleRecognizer != null){
            _googleListener.setResultListener(_resultListener);
            _googleListener.setSpeechDetectionListener(_speechListener);
            _googleRecognizer.setRecognitionListener(_googleListener);
            Intent mIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            mIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            mIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "voice.recognition.test");
            // Asks for at most 5 hypotheses.
            mIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5); 
            _googleRecognizer.startListening(mIntent);
        } else {
            System.out.println("_googleRecognizer is null!");
        }
    }

    /**
     * Cancel the ongoing recognition.
     */
    public void cancelRecognition() 
    {
        // Cancels both paths whichever one is active.
        _speechTk.stopASR();

        if(_googleRecognizer != null) _googleRecognizer.cancel();

    }

    /**
     * Stop listening. Currently does nothing.
     */
    public void stopListening() 
    {
    }


    /**
     * Setters only store values; they take effect at the next startRecognition.
     */
    public void setEnableGui(boolean enable) 
    {
        _isEnableGui = enable;
    }
    
    public void setGuiIpAddress(String ip) 
    {
        _guiIp = ip;
    }
    
    public void setVadMode (int vad)
    {
        this._vadMode = vad;
    }

    public void setEnableSpeakerId (boolean enable)
    {
        this._enableSpeakerId = enable;
    }

    public void setupLog() {
        // Raw request asking the server monitor to show all log output; sent as-is.
        String startLog = "<?xml version=\"1.0\"?><Pkt><Type>REQ</Type><App>Monitor</App><Mon>LogSetting</Mon><Cmd>ShowAll</Cmd><Param></Param></Pkt>";
        
        _speechTk.sendPacket(startLog);
    }

}
