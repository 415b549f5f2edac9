package com.teltario.ctc.speech.recognizer;

/**
 * @brief The error code or problem code
 *
 */
public class DaVinciError {

}
