package com.dg.puzzlebrothers.mahjong.util;

/** Outcome of a billing operation: the billing response code (0 = success) and a message. */
public class IabResult {
	private int m_response;
	private String m_message;

	public IabResult(int response, String message) {
		m_response = response;
		m_message = message;
	}

	public int getResponse() { return m_response; }
	/**
	 * Only 0 succeeds; helper codes (negative) and every non-zero service code are failures.
	 */
	public boolean isSuccess() { return m_response == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + m_message + " (response " + m_response + ")"; }
}
