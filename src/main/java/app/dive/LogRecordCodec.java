/*
 * Builds five fixed-width digit strings in static StringBuilders shared by every instance: time,
 * depth, gas, temperature and ppO2 records, each appended by its own method with clamping and left
 * zero padding. Static readers pull single fields back out of such a string by record index and
 * character offset. reserveCapacity or clearAll starts a fresh build, discardPrefix drops leading
 * records, and the get...Text methods return the current text. Only appendRecord feeds the
 * per-instance depthSum and count that averageDepth uses.
 */
package app.dive;

/**
 * Builds and parses fixed-width ASCII log records kept in shared buffers.
 * Record widths in characters: time 12, depth 11, gas 14, temperature 9, ppO2 11.
 * Numbers are zero-padded on the left.
 */
public class LogRecordCodec {

  public LogRecordCodec() {
  }

  /**
   * Grows each buffer for the given record count and then always clears them all, so a call starts
   * a new build even when numRecords is zero or negative.
   */
  public void reserveCapacity (int numRecords) {
    if (numRecords>0) {
      timeBuf.ensureCapacity(12*numRecords);
      depthBuf.ensureCapacity(11*numRecords);
      gasBuf.ensureCapacity(14*numRecords);
      tempBuf.ensureCapacity(9*numRecords);
      ppoBuf.ensureCapacity(14*numRecords);
    }
    clearAll();
  }

  /**
   * Returns a new String of the time records appended since the last clear; the other getters do
   * the same for their buffers.
   */
  public String getTimeText () {
    return timeBuf.toString();
  }

  public String getDepthText () {
    return depthBuf.toString();
  }

  public String getGasText () {
    return gasBuf.toString();
  }

  public String getTempText () {
    return tempBuf.toString();
  }

  public String getPpoText () {
    return ppoBuf.toString();
  }

  /**
   * True once any ppO2 record has been appended since the last clear; hasGas and hasTemp work the
   * same way for their buffers.
   */
  public boolean hasPpo () {
    return ppoBuf.length() > 0;
  }

  public boolean hasGas () {
    return gasBuf.length() > 0;
  }

  public boolean hasTemp () {
    return tempBuf.length() > 0;
  }

  /**
   * Appends a time record with the leading-dash flag off and a trailing number of 0.
   */
  public void appendValue (double depth, int direction) {
    appendRecord (depth, false, direction, 0);
  }

  public void appendFlagged (double depth, boolean leadingDash, int direction) {
    appendRecord (depth, leadingDash, direction, 0);
  }

  /**
   * Appends a 12 character record: the value padded to four digits, two flag digits
   * and a two digit trailing number (00 if it is 100 or more).
   */
  public void appendRecord (double depth, boolean leadingDash, int direction, int mem) {
    // Negative values are stored as 0. The value is rounded half up and zeros are inserted at the
    // record start up to four digits, e.g. 57.6 with leadingDash true, direction 1 and mem 7 gives
    // 005801010007.
    if (depth<0.0) depth=0.0;
    int end = timeBuf.length();
    timeBuf.append((int)(0.5+depth));
    int diff = timeBuf.length()-end;
    for (int i=0; i<4-diff; i++) timeBuf.insert(end, '0');
    timeBuf.append("0");
    timeBuf.append(leadingDash ? '1':'0');
    timeBuf.append("0");
    timeBuf.append(direction!=0 ? '1':'0');
    timeBuf.append("00");
    // A single digit gets a leading zero so this field stays two characters wide.
    if (mem<10) {
      timeBuf.append("0");
      timeBuf.append(mem);
    } else if (mem<100) timeBuf.append(mem);
    else timeBuf.append("00");
    // depthSum takes the clamped but unrounded value, so averageDepth can differ slightly from the
    // stored digits.
    depthSum += depth;
    count++;
  }

  /**
   * Writes a 14 character gas record: four digit depth, four digit pressure, three digit fill and
   * 000, each field capped at its largest value, e.g. depth 12.4, pressure 2005.6 and fill 21 give
   * 00122006021000.
   */
  public void appendGasRecord (double depth, double pressure, int fill) {
    if (depth>=10000) depth=9999;
    if (pressure>=10000) pressure=9999;
    if (fill>=1000) fill=999;
    int end = gasBuf.length();
    gasBuf.append((int)(0.5+depth));
    int diff = gasBuf.length()-end;
    // Zeros go in front of the digits just appended; end marks where this field starts, so earlier
    // fields are untouched.
    for (int i=0; i<4-diff; i++) gasBuf.insert(end, '0');
    end = gasBuf.length();
    gasBuf.append((int)(0.5+pressure));
    diff = gasBuf.length()-end;
    for (int i=0; i<4-diff; i++) gasBuf.insert(end, '0');
    end = gasBuf.length();
    gasBuf.append(fill);
    diff = gasBuf.length()-end;
    for (int i=0; i<3-diff; i++) gasBuf.insert(end, '0');
    gasBuf.append("000");
  }

  /**
   * Writes an 11 character depth record: signed three character depth, four digit pressure, one
   * fill digit and 000. Depth is clamped to -99..999 and rounded, pressure to 0..9999, and fill
   * keeps only its last digit, e.g. 23 stores 3.
   */
  public void appendDepthRecord (double depth, double pressure, int fill) {
    if (depth>=999.5) depth=999;
    else {
      if (depth<-99.5) depth=-99;
    }
    if (pressure>=10000) pressure=9999;
    else {
      if (pressure<0) pressure=0;
    }
    if (fill<0) fill=0;
    else if (fill>=10) fill %= 10;
    int end = depthBuf.length();
    depthBuf.append((int)Math.round(depth));
    int diff = depthBuf.length()-end;
    // For -5 the text "-5" gets one zero after the sign, giving "-05", which readSignedValue reads
    // back as -5; 7 becomes "007".
    for (int i=0; i<3-diff; i++) {
      // pad to three characters, keeping a minus sign in front
      if (depthBuf.charAt(end)=='-') depthBuf.insert(end+1, '0');
      else depthBuf.insert(end, '0');
    }
    end = depthBuf.length();
    depthBuf.append((int)(0.5+pressure));
    diff = depthBuf.length()-end;
    for (int i=0; i<4-diff; i++) depthBuf.insert(end, '0');
    depthBuf.append(fill);
    depthBuf.append("000");
  }

  /**
   * Writes a 9 character record of three three-digit fields, each capped at 999, e.g. 5, 12 and
   * 123 give 005012123.
   */
  public void appendTriple (int fOne, int fTwo, int fThree) {
    if (fOne>=1000) fOne=999;
    if (fTwo>=1000) fTwo=999;
    if (fThree>=1000) fThree=999;
    int end = tempBuf.length();
    tempBuf.append(fOne);
    int diff = tempBuf.length()-end;
    for (int i=0; i<3-diff; i++) tempBuf.insert(end, '0');
    end = tempBuf.length();
    tempBuf.append(fTwo);
    diff = tempBuf.length()-end;
    for (int i=0; i<3-diff; i++) tempBuf.insert(end, '0');
    end = tempBuf.length();
    tempBuf.append(fThree);
    diff = tempBuf.length()-end;
    for (int i=0; i<3-diff; i++) tempBuf.insert(end, '0');
  }

  /**
   * Writes an 11 character record: the first value rounded into three digits, then two four digit
   * values, each capped before rounding.
   */
  public void appendPpoRecord (double pOtwoOneTenths, double pOtwoMinHecto, double pOtwoMaxHecto) {
    if (pOtwoOneTenths>=1000) pOtwoOneTenths=999;
    if (pOtwoMinHecto>=10000) pOtwoMinHecto=9999;
    if (pOtwoMaxHecto>=10000) pOtwoMaxHecto=9999;
    int end = ppoBuf.length();
    ppoBuf.append((int)Math.round(pOtwoOneTenths));
    int diff = ppoBuf.length()-end;
    for (int i=0; i<3-diff; i++) ppoBuf.insert(end, '0');
    end = ppoBuf.length();
    ppoBuf.append((int)(0.5+pOtwoMinHecto));
    diff = ppoBuf.length()-end;
    for (int i=0; i<4-diff; i++) ppoBuf.insert(end, '0');
    end = ppoBuf.length();
    ppoBuf.append((int)(0.5+pOtwoMaxHecto));
    diff = ppoBuf.length()-end;
    for (int i=0; i<4-diff; i++) ppoBuf.insert(end, '0');
  }

  /**
   * Removes the first numRecords records from every buffer using that buffer's record width. Each
   * delete has its own try so a failure in one buffer still lets the rest run;
   * StringBuilder.delete clamps an end past the length, so a shorter buffer simply empties.
   * depthSum and count are left unchanged.
   */
  public void discardPrefix (int numRecords) {
    try {
      timeBuf.delete(0,12*numRecords);
    } catch (Exception ex) {}
    try {
      depthBuf.delete(0,11*numRecords);
    } catch (Exception ex) {}
    try {
      gasBuf.delete(0,14*numRecords);
    } catch (Exception ex) {}
    try {
      tempBuf.delete(0,9*numRecords);
    } catch (Exception ex) {}
    try {
      ppoBuf.delete(0,11*numRecords);
    } catch (Exception ex) {}
  }

  /**
   * Empties the shared buffers, so every instance sees the reset, and zeroes this instance's
   * average inputs.
   */
  public void clearAll() {
    timeBuf.setLength(0);
    depthBuf.setLength(0);
    gasBuf.setLength(0);
    tempBuf.setLength(0);
    ppoBuf.setLength(0);
    depthSum=0.0f;
    count=0;
  }

  /**
   * Mean of the values given to appendRecord divided by 10, e.g. 123 and 157 give 14.0; 0 when
   * nothing was appended.
   */
  public float averageDepth() {
    return count==0 ? 0.0f : depthSum/count/10.0f;
  }

  // time (has 12 digits per entry)

  public static String zeroRecord() {
    // Twelve '0' characters, the width of one time record.
    return "000000000000";
  }

  /**
   * No bounds check: an index past the end makes charAt throw StringIndexOutOfBoundsException, and
   * the same holds for every reader below.
   */
  public static int readDepth(String log, int index) {
    // Reads the four digit depth (in decimetres) at the start of a 12 character record.
    int pos = (index*12);
    return (log.charAt(pos)-'0')*1000+(log.charAt(pos+1)-'0')*100+
            (log.charAt(pos+2)-'0')*10+(log.charAt(pos+3)-'0');
  }

  /**
   * Reads the two digit trailing number written from mem in appendRecord, at offsets 10 and 11.
   */
  public static short readTwoDigits(String log, int index) {
    int pos = (index*12)+10;
    return (short)(((log.charAt(pos)-'0')*10+(log.charAt(pos+1)-'0')));  // 0-99
  }

  /**
   * Offset 5 holds the leadingDash flag from appendRecord; any character other than '0' reads as
   * 1.
   */
  public static short readFlag(String log, int index) {
    int pos = (index*12)+5;
    short v = (short)(log.charAt(pos)=='0' ? 0:1);
    return v;
  }

  /**
   * Offset 7 holds the direction flag from appendRecord.
   */
  public static short readFlagAlt(String log, int index) {
    int pos = (index*12)+7;
    short v = (short)(log.charAt(pos)=='0' ? 0:1);
    return v;
  }

  // depth (has 11 digits per entry)

  public static String prefix11(String log) {
    // Returns the first depth record, or an empty string when the log is shorter than one record.
    if (log.length()>=11) return log.substring(0,11);
    return "";
  }

  /**
   * Reads the single digit at offset 7 of an 11 character record.
   */
  public static int readDigit(String log, int index) {
    // Offset 7 is the fill digit written by appendDepthRecord.
    int pos = (index*11)+7;
    return log.charAt(pos)-'0';
  }

  /**
   * Reads the signed three character value at the start of an 11 character record.
   * A value of -99 is returned as -3000.
   */
  public static short readSignedValue(String log, int index) {
    // A leading minus reads the next two digits, so "-05" gives -5; otherwise three unsigned
    // digits are read.
    int pos = (index*11);
    if (log.charAt(pos)=='-') {
      short value = (short)((log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
      value *= -1;
      if (value==-99) value=-3000;
      return value;
    } else {
      return (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
    }
  }

  /**
   * Offsets 3 to 5 are the first three of the four pressure digits from appendDepthRecord, e.g.
   * 2005 reads as 200; readValue11b reads the same characters.
   */
  public static short readValue11a(String log, int index) {
    int pos = (index*11)+3;
    short v = (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
    return v;
  }

  public static short readValue11b(String log, int index) {
    int pos = (index*11)+3;
    short v = (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
    return v;
  }

  /**
   * Reads the fill digit and the two zeros after it as one number, so fill 5 yields 500.
   */
  public static short readValue11c(String log, int index) {
    int pos = (index*11)+7;
    short v = (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
    return v;
  }

  /**
   * Reads the three depth characters as plain digits, without the minus handling of
   * readSignedValue.
   */
  public static short readValue11d(String log, int index) {
    int pos = (index*11);
    short v = (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
    return v;
  }

  // temperature (has 9 digits per entry)

  /**
   * Reads a three digit value from a 9 character record, built from the digits at
   * offsets 7, 8 and 6 in that order.
   */
  public static short readValue9(String log, int index) {
    // With fields 005, 012 and 123 the third field's digits 1, 2, 3 sit at offsets 6 to 8, so the
    // result is (2*10+3)*10+1 = 231.
    int pos = (index*9);
    return (short)(((log.charAt(pos+7)-'0')*10+(log.charAt(pos+8)-'0'))*10+(log.charAt(pos+6)-'0'));
  }

  // gas (has 14 digits per entry)

  public static short readValue14a(String log, int index) {
    // Reads the first three of the four depth digits from appendGasRecord, e.g. 0012 gives 1.
    int pos = (index*14);
    return (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
  }

  public static short readValue14b(String log, int index) {
    // Offset 4 starts the pressure field, so 2006 reads as 200.
    int pos = (index*14)+4;
    return (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
  }

  public static short readValue14c(String log, int index) {
    // Offset 8 is the three digit fill field, e.g. 021 gives 21.
    int pos = (index*14)+8;
    return (short)((log.charAt(pos)-'0')*100+(log.charAt(pos+1)-'0')*10+(log.charAt(pos+2)-'0'));
  }

  // append
  public static StringBuilder timeBuf = new StringBuilder(1024*4);
  /**
   * These buffers are static, so every instance appends to and clears the same five buffers, while
   * depthSum and count stay per instance.
   */
  public static StringBuilder depthBuf = new StringBuilder(1024*4);
  public static StringBuilder gasBuf = new StringBuilder(1024*4);
  public static StringBuilder tempBuf = new StringBuilder(1024*4);
  public static StringBuilder ppoBuf = new StringBuilder(1024*4);

  /**
   * Returns the first 14 characters of the log, or an empty string if it is shorter.
   */
  public static String leadingKey (String log) {
    // Fourteen characters is the width of one gas record.
    if (log.length()>=14) return log.substring(0,14);
    return "";
  }

  // derive info

  public float depthSum=0.0f;
  /**
   * Number of appendRecord calls since the last clearAll; averageDepth returns 0 while it is 0.
   */
  public int count=0;
}
