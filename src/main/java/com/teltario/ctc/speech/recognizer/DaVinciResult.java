/*
 * Builds recognition results in two ways. From a server packet, it reads the N-best answers, their
 * normalised scores, the grammar id, the decode time and an optional speaker. From a plain
 * sentence list, it serves the platform recogniser. Both paths wrap the sentences in a
 * DaVinciNBestList; packet scores pass through computeConfidence, while the list path leaves each
 * confidence at 0.
 */
package com.teltario.ctc.speech.recognizer;

import com.teltario.ctc.speech.SpeechPacket;

import java.util.ArrayList;
import java.util.List;

public class DaVinciResult
{

    /**
     * Set by both factory methods before they return.
     */
    protected DaVinciNBestList nBestList;

    public static DaVinciResult createFromXML(SpeechPacket packet) {
        if(packet==null) return null;
            // topN caps the loop, and the first missing answer ends it, so answer0 and answer1
            // with no answer2 give two entries even when topN is 5.
            int topN = packet.getParamToInt("topN");
            
            List<String> sentenceList = new ArrayList<String>();
            List<Float> confidenceList = new ArrayList<Float>();
           
            // get N-Best list
            for (int i=0; i<topN; i++) {
                String answer = packet.getParamToString("answer"+Integer.toString(i));
                if (answer == null) break;
                sentenceList.add(substringWithoutWhiteSpace(answer));
                        
                // Added in the same step as the sentence, so both lists keep equal length for the
                // index pairing in DaVinciNBestList.
                confidenceList.add(computeConfidence((float) packet.getParamToDouble("NormalizedScore"+Integer.toString(i))));
            }
            String[] sentences = sentenceList.toArray(new String[sentenceList.size()]);
            float[] confidences = new float[confidenceList.size()];
            for (int i=0; i<confidences.length; i++) {
                confidences[i] = confidenceList.get(i);
            }
            DaVinciResult nResult = new DaVinciResult();
            
            // get grammar ID
            nResult._scenario = substringWithoutWhiteSpace(packet.getParamToString("GID"));

            nResult.nBestList = new DaVinciNBestList(sentences, confidences);

            //get decoding time
            nResult._recogTime = (float) packet.getParamToDouble("DecodeTime");

            // get the speaker ID
            String speakerIdSet = packet.getParamToString("Speaker");
            // Without a Speaker param the speaker stays "" with confidence 0.
            if(speakerIdSet == null) return nResult;
            else speakerIdSet = substringWithoutWhiteSpace(speakerIdSet);
            // A value such as "spk:0.82;0.1" gives speaker "spk" and confidence 0.82. Anything
            // that does not split into exactly two parts leaves the defaults.
            String[] speaker = speakerIdSet.split(":");
            if(speaker !=null && speaker.length == 2)
            {
                String[] score = speaker[1].split(";");
                nResult._speaker = speaker[0];
                nResult._speakerConfidence= (float) Double.parseDouble(score[0]);
            }

            return nResult;
    }

    public static DaVinciResult createFromString(String scenario, ArrayList<String> list){  // google
        DaVinciResult nResult = new DaVinciResult();
        String[] sentences = new String[list.size()];
        float[] confidences = new float[list.size()];
        // The confidences array is left at its default of 0 for every sentence.
        for(int i = 0; i < list.size(); i++) sentences[i] = list.get(i);
        
        nResult._scenario = scenario;

        nResult.nBestList = new DaVinciNBestList(sentences, confidences);
        return nResult;
    }

    public int getChoiceCount() {
        return nBestList.size();
    }

    public DaVinciNBestList getChoiceList() {
        return nBestList;
    }

    /**
     * @brief the confidenct of first sentence
     * @return  always 1.0
     */
    public float getConfidence() {
        return 1.0f;
    }

    public String getScenario() {
        return _scenario;
    }

    public String getSpeaker() {
        return _speaker;
    }

    public float getSpeakerConfidence() {
        return _speakerConfidence;
    }

    public float getRecognitionTime() {
        return _recogTime;
    }

    private String _speaker = "";
    private float _speakerConfidence=0;
    private String _scenario;
    private float _recogTime;

    /**
     * Lower scores are better: a score at or below 0.35 gives 1, at or above 0.6 gives 0, and
     * between them the result falls linearly. For example, 0.475 gives 1 - 0.125 * 4 = 0.5.
     */
    private static float computeConfidence(float score) {
        float bestScore = 0.35f;
    	float worstScore = 0.6f;

    	// cut upper bound
    	if(score <= bestScore)
        {
    		return 1f;
    	}
    	// cut lower bound
    	if(score >= worstScore)
        {
    		return 0f;
    	}

    	// linear interpolation
    	return (1f - (score - bestScore) * (1f / (worstScore-bestScore)));
    }

    
    /**
     * Same space-only trim as in DaVinciNBestList: only ' ' is cut from each end, and an empty or
     * all-space string gives "".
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
    
}
