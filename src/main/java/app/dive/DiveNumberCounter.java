/*
 * Renumbers dives within sessions and counts sessions. Records are fed in order through addDive,
 * then finish is called; the last-seen number, in-session number and type carry from one call to
 * the next.
 */
package app.dive;

public class DiveNumberCounter {

	public int lastNumber = -1;
	public int lastDiveNumInSession = -1;
	public int sessionCount = 0;
	public int sessionDiveNum = -1;
	public int lastDiveType = -1;
	
	public boolean pendingIncrement = false;
	
	public DiveNumberCounter (int n) {
		sessionCount = n;
	}
	
	/**
	 * Any unset state is seeded from the first record. A type 14 record starts a session when its
	 * number changes or its in-session number drops, and its diveNumInSession is rewritten from
	 * the running counter. Example: numbers 5, 5, 6 with in-session numbers 1, 2, 1 are renumbered
	 * 1, 2, 1, and one session is added at the 6.
	 */
	public void addDive(DiveRecord dr) {
		if ( lastNumber < 0 ) {
			lastNumber = dr.number;
		}
		if ( lastDiveNumInSession < 0 ) {
			lastDiveNumInSession = dr.diveNumInSession;
		}
		if ( sessionDiveNum < 0 ) {
			sessionDiveNum = dr.diveNumInSession;
		}
		if ( lastDiveType < 0 ) {
			lastDiveType = dr.diveType;
		}
		boolean inc = false;
		pendingIncrement = false;
		if ( dr.diveType == 14 ) {
			if ( lastNumber == dr.number || dr.number <= 0 ) {
				if ( dr.diveNumInSession < lastDiveNumInSession ) {
					// increment dive session index if dive number regresses
					sessionCount++;
					sessionDiveNum = 1;
				}
			} else {
				// new session index on dive number change
				sessionCount++;
				sessionDiveNum = 1;
			}
			inc = true;
		} else {
			if ( lastDiveType == 14 ) {
				sessionCount++;
				sessionDiveNum = 1;
				inc = true;
			}
			pendingIncrement = true;
		}
		lastNumber = dr.number;
		lastDiveNumInSession = dr.diveNumInSession;
		lastDiveType = dr.diveType;
		if ( inc ) {
			dr.diveNumInSession = sessionDiveNum;
			sessionDiveNum ++;
		}
	}
	
	/**
	 * pendingIncrement is reset on every addDive, so only a last record that was not type 14 adds
	 * a session here.
	 */
	public void finish() {
		if (pendingIncrement) sessionCount++;
	}
	
	public int getSessionCount() {
		return sessionCount;
	}
}
