/*
 * Converts between stored metric values and the units picked by bit flags in AppSettings.gpsMode,
 * and turns them into text or reads them back from text. Each bit selects one quantity: 0x1
 * pressure in psi, 0x2 length in feet, 0x4 temperature in °F, 0x8 weight in pounds, 0x10 volume
 * and gas rate in cubic feet, and the 0x60 pair picks km/h, mph or knots. Parsers take a numeric
 * token from PathUtil.extractToken, retry with the comma replaced by a dot, and convert the value
 * back to metric. Coordinate methods turn fixed-point values into decimal, degree-minute or
 * degree-minute-second text and back again. Range and distance helpers round values up to a short
 * table of round steps. The static state shared by all callers is the cached month words and the
 * fallbackActive flag, which distance keeps between calls.
 */
package app.alvezo;

import app.dive.settings.AppSettings;
import com.brilalix.divemateusb.R;

import java.util.Formatter;
import java.util.Locale;

// Unit conversion and formatting helpers. Coordinates are fixed-point values in radians * 1e8.
public class Units {
    /**
     * Candidate mantissas for niceCeiling, in descending order, because the search stops at the
     * first entry the normalised value exceeds.
     */
    public static final float[] niceSteps;
    /**
     * Separator characters for the field parser in parseCoordinate: spaces, degree and other
     * marks, quote and prime signs, and hemisphere letters in both cases.
     */
    public static final char[] coordSymbols;
    /**
     * Characters allowed in a generic numeric token: digits, sign, dot, comma and space.
     */
    public static final char[] numberChars;
    /**
     * Like numberChars but without sign or decimal marks, so '.', ':' and similar characters split
     * the input into separate tokens.
     */
    public static final char[] digitChars;
    /**
     * Localised month words, loaded on the first formatMonths call and then reused; null means not
     * loaded yet.
     */
    public static String monthSingular;
    public static String monthPlural;
    /**
     * Unit label appended to nautical-mile output; not final, so callers can replace it.
     */
    public static String nauticalMileUnit;
    // Set while distances are large enough to use the great-circle formula.
    public static boolean fallbackActive;

    static {
        niceSteps = new float[] { 7.5f, 5.0f, 4.0f, 2.5f, 2.0f, 1.0f };
        coordSymbols = new char[] { ' ', '\u00a0', '\u00b0', '*', 'd', 'D', 'g', 'G', '(', ')', 'm', 'M', '\'', '\u2032', '\"', '\u2033', 'E', 'O', 'W', 'N', 'S', 'e', 'o', 'w', 'n', 's' };
        numberChars = new char[] { ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '.', ',', '+' };
        digitChars = new char[] { ' ', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
        Units.monthSingular = null;
        Units.monthPlural = null;
        Units.nauticalMileUnit = "nm";
        Units.fallbackActive = false;
    }

    /**
     * Rounds value up to the next entry of niceSteps times a power of ten. For example, 347 gives
     * exp 100 and norm 3.47, which first exceeds 2.5, so the result is 4.0 * 100 = 400.
     */
    public static float niceCeiling(final float value) {
        // The int cast truncates toward zero, so for values below 1 the exponent becomes 0 and exp
        // is 1.
        final float exp = (float) Math.pow(10.0, (int) Math.log10(value));
        final float norm = value / exp;
        int i = 0;
        while (i < Units.niceSteps.length && !(norm > Units.niceSteps[i])) {
            ++i;
        }
        // i is the index of the first step below norm, so steps[i-1] is the smallest step not
        // below it. If no step is below norm, norm is at most 1 and exp itself is the result.
        if (i != 0) {
            return (i != Units.niceSteps.length) ? (Units.niceSteps[i - 1] * exp) : exp;
        }
        // norm exceeds 7.5, so the value rounds up to the next power of ten.
        return 10.0f * exp;
    }

    // Range helpers: dr.x is the minimum, dr.y the maximum and dr.z the number of divisions.
    public static void fitRangeDefault(final IntTriple dr) {
        // Default step table for axes, finer than niceSteps because it includes 3 and 1.5.
        fitRangeSteps(dr, new float[] { 7.5f, 5.0f, 4.0f, 3.0f, 2.5f, 2.0f, 1.5f, 1.0f });
    }

    /**
     * "uu" in the pattern is a placeholder that formatLengthWith replaces with the unit.
     */
    public static String formatLength(final float value) {
        return formatLengthWith(value, "%.1fuu");
    }

    /**
     * The limit depends on the speed-unit bits 0x60: 100 when both bits are clear, 161 for 0x20,
     * and 185 otherwise.
     */
    public static boolean isDepthInRange(final int depth) {
        if ((AppSettings.gpsMode & 0x60) == 0x0) {
            return depth < 100;
        }
        if ((AppSettings.gpsMode & 0x60) == 0x20) {
            return depth < 161;
        }
        return depth < 185;
    }

    public static String formatTemperature(final float value) {
        return formatTemperatureWith(value, "%.1fuu");
    }

    /**
     * Liters per minute are multiplied by 0.035314668, the number of cubic feet in a liter.
     */
    public static String formatGasRate(final float value) {
        if ((AppSettings.gpsMode & 0x10) == 0x0) {
            return String.format("%.1f l/min", value);
        }
        return String.format("%.2f cuft/min", value * 0.035314668f);
    }

    /**
     * 2.204622 is pounds per kilogram; parseWeight divides by the same factor.
     */
    public static String formatWeight(final float value) {
        if ((AppSettings.gpsMode & 0x8) == 0x0) {
            return String.format("%.1f kg", value);
        }
        return String.format("%.1f lbs", value * 2.204622);
    }

    /**
     * Returns 0 for null, empty or unparsable input. Integer.parseInt also rejects a token such as
     * "3.5", so that gives 0 as well.
     */
    public static int parseIntLoose(final String str) {
        int result = 0;
        if (str == null || str.equals("")) {
            return result;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            result = Integer.parseInt(s);
        } catch (Exception ex) {}
        return result;
    }

    public static float parsePressure(final String s) {
        return parsePressureWithUnits(s, AppSettings.gpsMode);
    }

    /**
     * Returns -300, which is below absolute zero in both scales, for missing or unparsable input
     * so callers can tell it apart from a real reading.
     */
    public static float parseTemperature(final String str) {
        float result = -300.0f;
        if (str == null || str.equals("")) {
            return result;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            result = Float.parseFloat(s);
        } catch (Exception ex) {
            // A first parse of "21,5" fails, and this retry with a dot reads it as 21.5.
            try {
                result = Float.parseFloat(s.replace(",", "."));
            } catch (Exception ex2) {}
        }
        // The sentinel is left unconverted so it still reads as -300 after the
        // Fahrenheit-to-Celsius step.
        if ((AppSettings.gpsMode & 0x4) == 0x4 && result != -300.0f) {
            result = (float) ((result - 32.0f) / 1.8);
        }
        return result;
    }

    public static float parseGasRate(final String str) {
        float result = 0.0f;
        if (str == null || str.equals("")) {
            return result;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            result = Float.parseFloat(s);
        } catch (Exception ex) {
            try {
                result = Float.parseFloat(s.replace(",", "."));
            } catch (Exception ex2) {}
        }
        // Cubic feet are turned back into liters by dividing by the factor used in formatGasRate.
        if ((AppSettings.gpsMode & 0x10) == 0x10) {
            result /= 0.035314668f;
        }
        return result;
    }

    public static float parseWeight(final String str) {
        float result = 0.0f;
        if (str == null || str.equals("")) {
            return result;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            result = Float.parseFloat(s);
        } catch (Exception ex) {
            try {
                result = Float.parseFloat(s.replace(",", "."));
            } catch (Exception ex2) {}
        }
        if ((AppSettings.gpsMode & 0x8) == 0x8) {
            result = (float) (result / 2.204622);
        }
        return result;
    }

    /**
     * AppSettings.tileServer is passed as the style argument: 0 gives decimal degrees, 1 gives
     * degrees and decimal minutes, and any other value gives degrees, minutes and seconds.
     */
    public static String formatLongitude(final int fixedPointVal) {
        return formatLongitudeFull(fixedPointVal, 4, AppSettings.tileServer);
    }

    /**
     * prec is the coordinate value itself and decimals picks the precision.
     */
    public static String formatLongitudeWithPrecision(final int prec, final int decimals) {
        return formatLongitudeFull(prec, decimals, AppSettings.tileServer);
    }

    /**
     * Clears sb and formats into it, so the caller's builder is reused and its earlier contents
     * are lost.
     */
    public static String formatWeightInto(final StringBuilder sb, final float value) {
        if ((AppSettings.gpsMode & 0x8) == 0x0) {
            sb.setLength(0);
            final Formatter formatter = new Formatter(sb);
            formatter.format("%.1f kg", value);
            return sb.toString();
        }
        sb.setLength(0);
        new Formatter(sb).format("%.1f lbs", value * 2.204622);
        return sb.toString();
    }

    /**
     * Widens [min, max] so that each of dr.z steps is a nice value. For example, min 3,
     * max 47 and 5 divisions give 8.8 per division, which becomes 10. min is then 0 and max 50.
     * Returns unchanged for an empty range or when min is still Integer.MAX_VALUE.
     */
    public static void fitRangeSteps(final IntTriple dr, final float[] steps) {
        final int min = dr.x;
        final int max = dr.y;
        if (min == max) {
            return;
        }
        if (min == Integer.MAX_VALUE) {
            return;
        }
        // Raw size of each division before rounding.
        float rawStep = (max - min) / (float) dr.z;
        // Splits rawStep into a power of ten and a mantissa, with the same rounding-up search as
        // niceCeiling but over the caller's table.
        float step = (float) Math.pow(10.0, (int) Math.log10(rawStep));
        final float mantissa = rawStep / step;
        int i = 0;
        while (i < steps.length) {
            if (!(mantissa > steps[i])) {
                break;
            }
            ++i;
        }
        if (i == 0) {
            step *= 10.0f;
        } else if (i != steps.length) {
            step *= steps[i - 1];
        }
        // Lowers dr.x to a multiple of the step. For a negative x the remainder is negative, so x
        // = -3 with step 10 gives -3 - (10 - 3) = -10 instead of 0.
        if (dr.x % (int) step < 0) {
            dr.x -= (int) step + dr.x % (int) step;
        } else {
            dr.x -= dr.x % (int) step;
        }
        // Lowering x widens the span, which can move the step past a table boundary, so the step
        // is worked out again from the new span.
        rawStep = (dr.y - dr.x) / (float) dr.z;
        step = (float) Math.pow(10.0, (int) Math.log10(rawStep));
        final float newMantissa = rawStep / step;
        for (i = 0; i < steps.length && !(newMantissa > steps[i]); ++i) {}
        if (i == 0) {
            step *= 10.0f;
        } else if (i != steps.length) {
            step *= steps[i - 1];
        }
        // The maximum is set so that exactly dr.z steps fit above the new minimum.
        dr.y = dr.x + (int) (step * dr.z);
    }

    /**
     * The sign picks the configured west or east label and the magnitude is printed.
     */
    public static String formatLongitudeDecimal(int value, final int decimals) {
        String suffix = null;
        if (value < 0) {
            suffix = AppSettings.westLabel;
            value = -value;
        } else {
            suffix = AppSettings.eastLabel;
        }
        // Dividing by 1.7453292519943295E06 turns fixed-point units into degrees; the minute and
        // second divisors elsewhere are that value divided by 60 and by 3600.
        final double f = (value + 0.5) / 1.7453292519943295E06;
        // More than 3 decimals gives 7 places in the default locale, 0 gives 7 places in the
        // English locale so the decimal mark is a dot, and any other value gives 6 places.
        if (decimals > 3) {
            return String.format("%.7f\u00b0%s", f, suffix);
        }
        if (decimals == 0) {
            return String.format(Locale.ENGLISH, "%.7f\u00b0%s", f, suffix);
        }
        return String.format("%.6f\u00b0%s", f, suffix);
    }

    /**
     * Returns a compass bearing in whole degrees from p1 to p2, or 0 when either point is null.
     */
    public static int bearingDegrees(final GeoPoint p1, final GeoPoint p2) {
        int brg = 0;
        if (p1 != null && p2 != null) {
            final double lon = p2.longitude - p1.longitude;
            // Longitude differences are scaled by the cosine of p1's latitude so east-west and
            // north-south distances are comparable.
            final double dx = lon * Math.cos(p1.latitude / 100000000.0);
            final double dy = p2.latitude - p1.latitude;
            // atan2 measures counterclockwise from east, and 450 minus that angle turns it into
            // clockwise from north. Due north gives 450 - 90 = 360, which becomes 0 after the
            // modulo; due east gives 90, due west 270 and due south 180.
            brg = 450 - (int) (Math.atan2(dy, dx) * 180.0 / 3.14159265);
            brg %= 360;
        }
        return brg;
    }

    /**
     * Picks a rounded total span and a division count from the span. Unlike fitRangeSteps, the
     * maximum becomes min plus one rounded step, and that step is split into dr.z parts.
     */
    public static void fitRangeAuto(final IntTriple dr) {
        final float[] steps = { 8.0f, 6.0f, 5.0f, 4.0f, 3.0f, 2.5f, 2.0f, 1.5f, 1.2f, 1.0f };
        // Division count paired with each entry of steps, so the rounded span splits into whole
        // parts; for example 3 goes with 6 and 5 goes with 5.
        final int[] centering = { 4, 3, 5, 4, 3, 5, 4, 3, 3, 5 };
        // Five divisions is the default, and it stays when the span rounds to a power of ten.
        dr.z = 5;
        final int min = dr.x;
        final int max = dr.y;
        if (min == max) {
            return;
        }
        float span = max - min;
        float step = (float) Math.pow(10.0, (int) Math.log10(span));
        final float mantissa = span / step;
        int i = 0;
        while (i < steps.length && !(mantissa > steps[i])) {
            ++i;
        }
        if (i == 0) {
            step *= 10.0f;
        } else if (i != steps.length) {
            step *= steps[i - 1];
            // For a span of 28 the mantissa 2.8 first exceeds 2.5, so step becomes 3 * 10 = 30 and
            // dr.z becomes 3.
            dr.z = centering[i - 1];
        }
        // range is the size of one division and is used to align the minimum; when it truncates to
        // 0, x and y are left unchanged.
        final int range = (int) (step / dr.z);
        if (range == 0) {
            return;
        }
        // Floors dr.x to a multiple of range, including for negative values, as in fitRangeSteps.
        if (dr.x % range < 0) {
            dr.x -= range + dr.x % range;
        } else {
            dr.x -= dr.x % range;
        }
        // The span is worked out again after x moves down, and the division count is reset before
        // the table is searched again.
        span = dr.y - dr.x;
        step = (float) Math.pow(10.0, (int) Math.log10(span));
        final float newMantissa = span / step;
        dr.z = 5;
        i = 0;
        while (i < steps.length && !(newMantissa > steps[i])) {
            ++i;
        }
        if (i == 0) {
            step *= 10.0f;
        } else if (i != steps.length) {
            step *= steps[i - 1];
            dr.z = centering[i - 1];
        }
        // For min 3 and max 47, x becomes 0, the span 47 rounds to 50 with 5 divisions, and y is
        // 50.
        dr.y = dr.x + (int) step;
    }

    /**
     * Combines up to three digit tokens base 60. If the tokens of "1:30:15" are 1, 30 and 15, the
     * result is 1*60 + 30 + 15/60 = 90.25. A single token is divided by 60 when the text contains
     * "min".
     */
    public static float parseDepth(final String str) {
        float result = 0.0f;
        if (str == null || str.equals("")) {
            return result;
        }
        try {
            // If any parse throws, the value built so far is returned, or 0 if the first parse
            // fails.
            result = Float.parseFloat(PathUtil.extractToken(str, 0, Units.digitChars, true));
            final String lead = PathUtil.extractToken(str, 1, Units.digitChars, true);
            if (lead != null) {
                result *= 60.0f;
                result += Float.parseFloat(lead);
            }
            final String trail = PathUtil.extractToken(str, 2, Units.digitChars, true);
            if (trail != null) {
                result += Float.parseFloat(trail) / 60.0f;
            } else if (str.contains("min")) {
                result /= 60.0f;
            }
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Reads the first token as whole units and the second as sixtieths, so tokens 2 and 30 give
     * 2.5.
     */
    public static float parseHoursMinutes(final String string) {
        float f = 0.0f;
        if (string == null || string.equals("")) {
            return f;
        }
        try {
            f = Float.parseFloat(PathUtil.extractToken(string, 0, Units.digitChars, true));
            final String str = PathUtil.extractToken(string, 1, Units.digitChars, true);
            if (str != null) {
                f += Float.parseFloat(str) / 60.0f;
            }
        } catch (Exception ex) {}
        return f;
    }

    /**
     * Rounds to a whole number with a space before the unit.
     */
    public static String formatPressureRounded(final float value) {
        return formatPressureWith(value, "%.0f uu");
    }

    /**
     * Reports whether s contains a degree sign, a quote, a comma or a dot; parseCoordinate uses
     * this to choose between the compact and the field parser.
     */
    public static boolean hasCoordinateSeparators(final String s) {
        return s.contains("\u00b0") || s.contains("'") || s.contains("\"") || s.contains(",") || s.contains(".");
    }

    /**
     * Reuses the caller's builder; the unit choice and factor are the same as in formatGasRate.
     */
    public static String formatGasRateInto(final StringBuilder sb, final float value) {
        if ((AppSettings.gpsMode & 0x10) == 0x0) {
            sb.setLength(0);
            new Formatter(sb).format("%.1f l/min", value);
            return sb.toString();
        }
        sb.setLength(0);
        new Formatter(sb).format("%.2f cuft/min", value * 0.035314668f);
        return sb.toString();
    }

    /**
     * Returns 0 for null, empty or unparsable input, and accepts either a dot or a comma as the
     * decimal mark.
     */
    public static float parseNumber(final String str) {
        if (str == null || str.equals("")) {
            return 0.0f;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            return Float.parseFloat(s);
        } catch (Exception ex) {
            try {
                return Float.parseFloat(s.replace(",", "."));
            } catch (Exception e2) {
                return 0.0f;
            }
        }
    }

    /**
     * A flat-earth approximation that scales the longitude difference by the cosine of gp1's
     * latitude. It is accurate only for short distances, which is why distance switches methods.
     */
    public static double planarDistance(final GeoPoint gp1, final GeoPoint gp2) {
        final double dx = (gp1.longitude - gp2.longitude) * Math.cos(gp1.latitude / 100000000.0);
        final double dy = gp1.latitude - gp2.latitude;
        // 0.06378137 is the sphere radius used in sphericalDistance divided by 1e8, so fixed-point
        // radians come out as meters.
        return 0.06378137 * Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * d is in meters and is shown in feet below 1000 thousandths of a nautical mile, and in
     * nautical miles otherwise. The return value is rd scaled by the same ratio by which the label
     * value was rounded up.
     */
    public static int formatNauticalDistance(final int rd, final float d, final StringBuffer sbLowDetail) {
        // nd is d in thousandths of a nautical mile, 1852 meters each.
        float nd = d * 1000.0f;
        nd /= 1852.0f;
        int numVerticalDiv = 0;
        if (nd < 1000.0f) {
            float f = nd;
            // 6076.12 feet per nautical mile turns thousandths of a nautical mile into feet.
            f *= 6076.12f;
            f /= 1000.0f;
            final float nfal = niceCeiling(f);
            numVerticalDiv = (int) (rd * nfal / f);
            // Unlike the metric and imperial versions, this appends to whatever sbLowDetail
            // already holds.
            sbLowDetail.append(String.format("%.0fft", nfal));
        } else {
            final float nfal2 = niceCeiling(nd);
            numVerticalDiv = (int) (rd * nfal2 / nd);
            // When the hundreds digit of the thousandths is 0 the label has no decimal place, so
            // 2000 gives "2nm" and 2500 gives "2.5nm".
            if ((int) nfal2 / 100 % 10 == 0) {
                sbLowDetail.append(String.format("%.0f%s", nfal2 / 1000.0f, Units.nauticalMileUnit));
            } else {
                sbLowDetail.append(String.format("%.1f%s", nfal2 / 1000.0f, Units.nauticalMileUnit));
            }
        }
        return numVerticalDiv;
    }

    public static float parseDepthInUnits(final String s) {
        return parseLengthInUnits(s, AppSettings.gpsMode);
    }

    /**
     * The mode flags are passed in instead of being read from settings; bit 0x1 means the text is
     * in psi and is divided by 14.503684 to get bar.
     */
    public static float parsePressureWithUnits(final String str, final int mode) {
        float result = 0.0f;
        if (str == null || str.equals("")) {
            return result;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            result = Float.parseFloat(s);
        } catch (Exception ex) {
            try {
                result = Float.parseFloat(s.replace(",", "."));
            } catch (Exception ex2) {}
        }
        if ((mode & 0x1) == 0x1) {
            result /= 14.503684f;
        }
        return result;
    }

    /**
     * Rounds dt up to a step from the table times a power of 60. For example, dt 150 gives exp 60
     * and norm 2.5, which first exceeds 2, so the result is 5 * 60 = 300.
     */
    public static int niceTimeStep(final float dt) {
        final int[] steps = { 40, 30, 20, 15, 10, 5, 2, 1 };
        // The int cast truncates the base-60 logarithm toward zero, so any dt below 60 uses exp 1.
        int exp = (int) Math.pow(60.0, (int) (Math.log(dt) / Math.log(60.0)));
        final float norm = dt / exp;
        int i = 0;
        while (i < 8 && !(norm > steps[i])) {
            ++i;
        }
        // A norm above 40 rounds up to the next power of 60.
        if (i == 0) {
            exp = (int) (exp * 60.0f);
        } else if (i != 8) {
            exp *= steps[i - 1];
        }
        return exp;
    }

    /**
     * Finds a rounded step per division the same way as fitRangeSteps, then widens the range
     * evenly on both sides. For example, min 10, max 50 and 5 divisions give step 10, so the extra
     * 10 is split into 5 on each side and the range becomes 5 to 55.
     */
    public static void centerRange(final IntTriple dr, final float[] steps) {
        final int min = dr.x;
        final int max = dr.y;
        if (min == max) {
            return;
        }
        if (min == Integer.MAX_VALUE) {
            return;
        }
        int i;
        float f2;
        float f1 = (f2 = (max - min) / (float) dr.z);
        f1 = (float) Math.pow(10.0, (int) Math.log10(f1));
        final float f3 = f2 / f1;
        for (i = 0; i < steps.length && !(f3 > steps[i]); ++i) {}
        if (i == 0) {
            f2 = 10.0f;
            f1 *= 10.0f;
        } else if (i != steps.length) {
            f2 = steps[i - 1];
            f1 *= f2;
        }
        i = (int) f1;
        // Shift has lower precedence than subtraction, so the whole surplus step*z minus the old
        // span is halved before x is lowered.
        dr.x -= (i * dr.z - (dr.y - dr.x) >> 1);
        // The new range holds exactly dr.z steps.
        dr.y = dr.x + (int) (f1 * dr.z);
    }

    public static String pressureUnitLabel() {
        if ((AppSettings.gpsMode & 0x1) == 0x0) {
            return "bar";
        }
        return "psi";
    }

    /**
     * Replaces "uu" in the pattern with the unit; Fahrenheit is computed as value * 1.8 + 32.
     */
    public static String formatTemperatureWith(final float value, final String uu) {
        if ((AppSettings.gpsMode & 0x4) == 0x0) {
            return String.format(uu.replace("uu", "\u00b0C"), value);
        }
        return String.format(uu.replace("uu", "\u00b0F"), value * 1.8f + 32.0f);
    }

    /**
     * Uses 4 decimals and the style chosen by AppSettings.tileServer.
     */
    public static String formatLatitude(final int fixedPointVal) {
        return formatLatitudeFull(fixedPointVal, 4, AppSettings.tileServer);
    }

    public static String formatLatitudeWithPrecision(final int prec, final int decimals) {
        return formatLatitudeFull(prec, decimals, AppSettings.tileServer);
    }

    /**
     * style 0 gives decimal degrees, 1 gives degrees and decimal minutes, and any other value
     * gives degrees, minutes and seconds. decimals 10 forces the plain letters E and W and seconds
     * to two decimals.
     */
    public static String formatLongitudeFull(int value, final int decimals, final int style) {
        int deg = 0;
        int min = 0;
        // Values beyond the CoordHasher.combine result for 180 or -180 are shifted by the combine
        // result for -360 or 360, so they come back on the other side.
        if (value > CoordHasher.combine(180.0f, 0.0f, 0.0f)) {
            value += CoordHasher.combine(-360.0f, 0.0f, 0.0f);
        } else if (value < CoordHasher.combine(-180.0f, 0.0f, 0.0f)) {
            value += CoordHasher.combine(360.0f, 0.0f, 0.0f);
        }
        if (style == 0) {
            return formatLongitudeDecimal(value, decimals);
        }
        String suffix = null;
        if (value < 0) {
            if (decimals == 10) {
                suffix = "W";
            } else {
                suffix = AppSettings.westLabel;
            }
            value = -value;
        } else if (decimals == 10) {
            suffix = "E";
        } else {
            suffix = AppSettings.eastLabel;
        }
        // Adding half a unit makes values truncated by parseCoordinate land back on whole minutes.
        // 47°30' parses to 82903139; with the half unit, minutes come out as 2850.000001 instead
        // of just under 2850, so the output is 30' and not 29'.
        final double shifted = value + 0.5;
        final double f = shifted / 1.7453292519943295E06;
        deg = (int) f;
        final double minutes = shifted / 29088.820866572158;
        min = (int) minutes - deg * 60;
        final double minFraction = minutes - deg * 60;
        float sec = (float) (shifted / 484.8136811095359) - deg * 3600 - min * 60;
        String s;
        if (style == 1) {
            if (decimals == 2) {
                s = String.format("%d\u00b0%05.2f'%s", deg, minFraction, suffix);
            } else if (decimals == 3) {
                s = String.format("%d\u00b0%06.3f'%s", deg, minFraction, suffix);
            } else {
                s = String.format("%d\u00b0%07.4f'%s", deg, minFraction, suffix);
            }
        } else {
            // A float result of exactly 60 seconds is carried into the minutes.
            if (sec == 60.0f) {
                ++min;
                sec = 0.0f;
            }
            // Below 10, seconds are rounded to whole numbers in the default locale; 10 or more
            // gives two decimals in the English locale.
            if (decimals < 10) {
                s = String.format("%d\u00b0%02d'%02.0f\"%s", deg, min, sec, suffix);
            } else {
                s = String.format(Locale.ENGLISH, "%d\u00b0%02d'%.2f\"%s", deg, min, sec, suffix);
            }
        }
        return s;
    }

    public static String formatTemperatureInto(final StringBuilder sb, final float value) {
        if ((AppSettings.gpsMode & 0x4) == 0x0) {
            sb.setLength(0);
            new Formatter(sb).format("%.1f\u00b0C", value);
            return sb.toString();
        }
        sb.setLength(0);
        new Formatter(sb).format("%.1f\u00b0F", value * 1.8f + 32.0f);
        return sb.toString();
    }

    /**
     * speed is in tenths of km/h; 1609 and 1852 meters per mile and per nautical mile give mph and
     * knots.
     */
    public static String formatSpeed(final String uu, final int speed) {
        final float kmh = speed / 10.0f;
        if ((AppSettings.gpsMode & 0x60) == 0x0) {
            return String.format(uu.replace("uu", "km/h"), kmh);
        }
        if ((AppSettings.gpsMode & 0x60) == 0x20) {
            return String.format(uu.replace("uu", "mph"), kmh * 1000.0f / 1609.0f);
        }
        return String.format(uu.replace("uu", "kn"), kmh * 1000.0f / 1852.0f);
    }

    /**
     * Returns the given default for null, empty or unparsable input.
     */
    public static int parseIntOrDefault(final String str, int result) {
        if (str != null && !str.equals("")) {
            try {
                result = Integer.parseInt(str);
            } catch (Exception ex) {}
        }
        return result;
    }

    /**
     * Converts to feet with 30.48 cm per foot and rounds half up; 10 m gives 1000/30.48 + 0.5,
     * which is 33ft.
     */
    public static String formatMetersOrFeet(final int meters) {
        if ((AppSettings.gpsMode & 0x2) == 0x0) {
            return String.format("%dm", meters);
        }
        return String.format("%dft", (int) (meters * 100.0f / 30.48f + 0.5f));
    }

    /**
     * The hemisphere letter is the first character of the configured label unless style is 10.
     * style is passed on in the decimals position of formatCoordinateInto and flags in the style
     * position.
     */
    public static void formatLongitudeInto(final StringBuilder sb, final int intVal, int style, final int flags) {
        int value = intVal;
        char suffix = '\0';
        if (value > CoordHasher.combine(180.0f, 0.0f, 0.0f)) {
            value += CoordHasher.combine(-360.0f, 0.0f, 0.0f);
        } else if (value < CoordHasher.combine(-180.0f, 0.0f, 0.0f)) {
            value += CoordHasher.combine(360.0f, 0.0f, 0.0f);
        }
        if (value < 0) {
            if (style == 10) {
                suffix = 'W';
            } else {
                suffix = AppSettings.westLabel.charAt(0);
            }
        } else if (style == 10) {
            suffix = 'E';
        } else {
            suffix = AppSettings.eastLabel.charAt(0);
        }
        formatCoordinateInto(sb, value, style, flags, suffix);
    }

    /**
     * In feet mode the pattern is ignored and the value is always printed as rounded whole feet.
     */
    public static String formatLengthWith(final float value, final String uu) {
        if ((AppSettings.gpsMode & 0x2) == 0x0) {
            return String.format(uu.replace("uu", "m"), value);
        }
        return String.format("%dft", (int) (value * 100.0f / 30.48f + 0.5f));
    }

    /**
     * Accepts strings like "N4730.5": the first dot is at index 5 or later, only digits come
     * between the first character and the dot, and neither side of the dot contains another
     * separator.
     */
    private static boolean isCompactWithDecimal(final String s) {
        final int dot = s.indexOf('.');
        if (dot < 5 || hasCoordinateSeparators(s.substring(0, dot)) || hasCoordinateSeparators(s.substring(dot + 1))) {
            return false;
        }
        for (int k = 1; k < dot; ++k) {
            if (s.charAt(k) < '0' || s.charAt(k) > '9') {
                return false;
            }
        }
        return true;
    }

    public static int parseCoordinate(final String input) {
        // The compact path is taken only when the input starts with a hemisphere letter (N, S, W,
        // O or E, either case) and has no degree sign, quote or comma. A dot is allowed only after
        // a run of at least four digits following the letter, as in "N4730.5". Other dotted
        // forms go through the field parser below.
        if ((!hasCoordinateSeparators(input) || isCompactWithDecimal(input)) && (input.startsWith("N") || input.startsWith("n") || input.startsWith("S") || input.startsWith("s") || input.startsWith("W") || input.startsWith("w") || input.startsWith("O") || input.startsWith("o") || input.startsWith("E") || input.startsWith("e"))) {
            return parseCompactCoordinate(input);
        }
        // A comma is taken as a decimal mark, so "47,5" parses as 47.5 degrees.
        String str = input;
        if (input.contains(",")) {
            str = input.replace(",", ".");
        }
        double deg = 0.0;
        double min = 0.0;
        double sec = 0.0;
        try {
            // If any field fails to parse, it and the fields after it stay 0, so "47 30" yields
            // 47°30'00".
            deg = Double.parseDouble(PathUtil.getToken(str, 0, Units.coordSymbols));
            min = Double.parseDouble(PathUtil.getToken(str, 1, Units.coordSymbols));
            sec = Double.parseDouble(PathUtil.getToken(str, 2, Units.coordSymbols));
        } catch (Exception ex) {}
        // A negative degree field makes the minutes and seconds negative too, so "-47 30" means
        // -(47°30'). Double.compare also treats -0.0 as negative, so "-0 30" gives -30'.
        if (Double.compare(deg, 0.0) < 0) {
            min = -min;
            sec = -sec;
        }
        // Sums degrees, minutes and seconds in fixed-point units and truncates toward zero; 47°30'
        // gives 82030474.8 + 872664.6, which becomes 82903139.
        int result = (int) (deg * 1.7453292519943295E06 + min * 29088.820866572158 + sec * 484.8136811095359);
        // Any S or W letter, or the configured west label, makes the result negative.
        if (str.contains("S") || str.contains("s") || str.contains("W") || str.contains("w") || str.contains(AppSettings.westLabel) || str.contains(AppSettings.westLabel.toLowerCase())) {
            result = -result;
        }
        return result;
    }

    /**
     * Always clears sb before writing.
     */
    public static String formatDistanceWith(final StringBuilder sb, final Formatter mFormatter, final float value, final boolean fullUnit) {
        return formatDistanceFull(sb, mFormatter, value, fullUnit, true);
    }

    /**
     * The metric branch writes through mFormatter but returns sb's contents, so mFormatter must
     * write into sb. With clear false, the output is added after what sb already holds.
     */
    public static String formatDistanceFull(final StringBuilder sb, final Formatter mFormatter, final float value, final boolean fullUnit, final boolean clear) {
        if (clear) {
            sb.setLength(0);
        }
        if ((AppSettings.gpsMode & 0x2) == 0x0) {
            if (fullUnit) {
                mFormatter.format("%.1fm", value);
            } else {
                mFormatter.format("%.1f", value);
            }
            return sb.toString();
        }
        // Feet are rounded half up to an integer and have no decimal place.
        sb.append((int) (value * 100.0f / 30.48f + 0.5f));
        if (fullUnit) {
            sb.append("ft");
        }
        return sb.toString();
    }

    public static String lengthUnitLabel() {
        if ((AppSettings.gpsMode & 0x2) == 0x0) {
            return "m";
        }
        return "ft";
    }

    /**
     * A pattern containing ".0f" uses the small unit (m or ft); other patterns use km or mi.
     * Before formatting, each large-unit value gets an offset equal to half a meter in that unit.
     */
    public static String formatDistanceDouble(final String uu, final double d) {
        if ((AppSettings.gpsMode & 0x2) == 0x0) {
            if (uu.contains(".0f")) {
                return String.format(uu.replace("uu", "m"), d);
            }
            return String.format(uu.replace("uu", "km"), d / 1000.0 + 0.0005);
        } else if ((AppSettings.gpsMode & 0x2) == 0x2) {
            if (uu.contains(".0f")) {
                return String.format(uu.replace("uu", "ft"), d * 100.0 / 30.48);
            }
            return String.format(uu.replace("uu", "mi"), d / 1609.343994140625 + 3.1068559724982566E-4);
        } else {
            if (uu.contains(".0f")) {
                return String.format(uu.replace("uu", "m"), d * 100.0 / 30.0);
            }
            return String.format(uu.replace("uu", Units.nauticalMileUnit), d / 1852.0 + 2.699784017278618E-4);
        }
    }

    /**
     * Great-circle distance by the spherical law of cosines on a sphere of radius 6378137 m;
     * latitudes and the longitude difference are turned from fixed point into radians.
     */
    public static double sphericalDistance(final GeoPoint p0, final GeoPoint p1) {
        // Identical points return early, because rounding could push the acos argument above 1,
        // and Math.acos then returns NaN.
        if (p0.longitude == p1.longitude && p0.latitude == p1.latitude) {
            return 0.0;
        }
        final double lat0 = p0.latitude / 100000000.0;
        final double lat1 = p1.latitude / 100000000.0;
        final double lonDelta = p1.longitude - p0.longitude;
        final double lonDeltaRad = lonDelta / 100000000.0;
        final double dist = Math.sin(lat0) * Math.sin(lat1) + Math.cos(lat0) * Math.cos(lat1) * Math.cos(lonDeltaRad);
        return Math.acos(dist) * 6378137.0;
    }

    /**
     * Same contract as formatNauticalDistance but in meters and kilometers; sbLowDetail is cleared
     * first, and 1000 m or more is shown as km with the same rule for dropping the decimal.
     */
    public static int formatMetricDistance(final int rd, final float d, final StringBuffer sbLowDetail) {
        final float nfal = niceCeiling(d);
        int i = (int) (rd * nfal / d);
        sbLowDetail.delete(0, sbLowDetail.length());
        if (nfal < 1000.0f) {
            sbLowDetail.append(String.format("%.0fm", nfal));
        } else if ((int) nfal / 100 % 10 == 0) {
            sbLowDetail.append(String.format("%.0fkm", nfal / 1000.0f));
        } else {
            sbLowDetail.append(String.format("%.1fkm", nfal / 1000.0f));
        }
        return i;
    }

    /**
     * Same layout rules as formatLongitudeFull, but with no wrapping and always the plain letters
     * N and S.
     */
    public static String formatLatitudeFull(int value, final int decimals, final int style) {
        if (style == 0) {
            return formatLatitudeDecimal(value, decimals);
        }
        String suffix;
        if (value < 0) {
            value = -value;
            suffix = "S";
        } else {
            suffix = "N";
        }
        final double shifted = value + 0.5;
        final int deg = (int) (shifted / 1.7453292519943295E06);
        final double minutes = shifted / 29088.820866572158;
        int min = (int) minutes - deg * 60;
        final double minFraction = minutes - deg * 60;
        float sec = (float) (shifted / 484.8136811095359) - deg * 3600 - min * 60;
        String s;
        if (style == 1) {
            if (decimals == 2) {
                s = String.format("%d\u00b0%05.2f'%s", deg, minFraction, suffix);
            } else if (decimals == 3) {
                s = String.format("%d\u00b0%06.3f'%s", deg, minFraction, suffix);
            } else {
                s = String.format("%d\u00b0%07.4f'%s", deg, minFraction, suffix);
            }
        } else {
            if (sec == 60.0f) {
                ++min;
                sec = 0.0f;
            }
            if (decimals < 10) {
                s = String.format("%d\u00b0%02d'%02.0f\"%s", deg, min, sec, suffix);
            } else {
                s = String.format(Locale.ENGLISH, "%d\u00b0%02d'%.2f\"%s", deg, min, sec, suffix);
            }
        }
        return s;
    }

    /**
     * Replaces "uu" with the unit; psi is bar times 14.503684.
     */
    public static String formatPressureWith(final float value, final String uu) {
        if ((AppSettings.gpsMode & 0x1) == 0x0) {
            return String.format(uu.replace("uu", "bar"), value);
        }
        return String.format(uu.replace("uu", "psi"), value * 14.503684f);
    }

    /**
     * Passes decimals and style in their declared positions, with N or S picked from the sign.
     */
    public static void formatLatitudeInto(final StringBuilder sb, final int value, final int decimals, final int style) {
        formatCoordinateInto(sb, value, decimals, style, value < 0 ? 'S' : 'N');
    }

    /**
     * Writes into sb in place of its contents; style and decimals mean the same here as in
     * formatLongitudeFull, but the caller picks the suffix and there is no wrapping or carry of 60
     * seconds.
     */
    public static void formatCoordinateInto(final StringBuilder sb, final int value, final int decimals, final int style, final char suffix) {
        final double shifted = Math.abs(value) + 0.5;
        sb.setLength(0);
        if (style == 0) {
            final double degrees = shifted / 1.7453292519943295E06;
            if (decimals > 3) {
                new Formatter(sb).format("%.7f\u00b0%c", degrees, suffix);
            } else if (decimals == 0) {
                new Formatter(sb).format(Locale.ENGLISH, "%.7f\u00b0%c", degrees, suffix);
            } else {
                new Formatter(sb).format("%.6f\u00b0%c", degrees, suffix);
            }
            return;
        }
        final int deg = (int) (shifted / 1.7453292519943295E06);
        final double minutes = shifted / 29088.820866572158;
        final int min = (int) minutes - deg * 60;
        final double minFraction = minutes - deg * 60;
        final float sec = (float) (shifted / 484.8136811095359) - deg * 3600 - min * 60;
        if (style == 1) {
            if (decimals == 2) {
                new Formatter(sb).format("%d\u00b0%05.2f'%c", deg, minFraction, suffix);
            } else if (decimals == 3) {
                new Formatter(sb).format("%d\u00b0%06.3f'%c", deg, minFraction, suffix);
            } else {
                new Formatter(sb).format("%d\u00b0%07.4f'%c", deg, minFraction, suffix);
            }
        } else if (decimals < 10) {
            new Formatter(sb).format("%d\u00b0%02d'%02.0f\"%c", deg, min, sec, suffix);
        } else {
            new Formatter(sb).format(Locale.ENGLISH, "%d\u00b0%02d'%.2f\"%c", deg, min, sec, suffix);
        }
    }

    /**
     * bar per minute is shown with two decimals and psi per minute with one.
     */
    public static String formatPressureRateInto(final StringBuilder sb, final float value) {
        if ((AppSettings.gpsMode & 0x1) == 0x0) {
            sb.setLength(0);
            new Formatter(sb).format("%.2f bar/min", value);
            return sb.toString();
        }
        sb.setLength(0);
        new Formatter(sb).format("%.1f psi/min", value * 14.503684f);
        return sb.toString();
    }

    /**
     * mode bit 0x2 means the text is in feet, which are turned into meters at 0.3048 m per foot.
     */
    public static float parseLengthInUnits(final String str, final int mode) {
        float result = 0.0f;
        if (str == null || str.equals("")) {
            return result;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            result = Float.parseFloat(s);
        } catch (Exception ex) {
            try {
                result = Float.parseFloat(s.replace(",", "."));
            } catch (Exception ex2) {}
        }
        if ((mode & 0x2) == 0x2) {
            result *= 0.3048f;
        }
        return result;
    }

    /**
     * Latitude counterpart of formatLongitudeDecimal, but with the fixed letters N and S instead
     * of configured labels.
     */
    public static String formatLatitudeDecimal(int value, final int decimals) {
        String suffix;
        if (value < 0) {
            value = -value;
            suffix = "S";
        } else {
            suffix = "N";
        }
        final double f = (value + 0.5) / 1.7453292519943295E06;
        if (decimals > 3) {
            return String.format("%.7f\u00b0%s", f, suffix);
        }
        if (decimals == 0) {
            return String.format(Locale.ENGLISH, "%.7f\u00b0%s", f, suffix);
        }
        return String.format("%.6f\u00b0%s", f, suffix);
    }

    // Parses compact forms like "N4730.5" or "E01105.2": hemisphere letter, degrees, then minutes.
    public static int parseCompactCoordinate(final String s) {
        double d = 0.0;
        try {
            String degPart;
            String minPart;
            // N and S inputs take two digits for degrees and all other letters take three, so
            // "E01105.2" reads 011 degrees and 05.2 minutes.
            if (!s.startsWith("W") && !s.startsWith("w") && !s.startsWith("E") && !s.startsWith("e") && !s.startsWith("O") && !s.startsWith("o")) {
                degPart = s.substring(1, 3);
                minPart = s.substring(3);
            } else {
                degPart = s.substring(1, 4);
                minPart = s.substring(4);
            }
            d = Double.parseDouble(degPart);
            d = d * 1.7453292519943295E06 + Double.parseDouble(minPart) * 29088.820866572158;
            if (s.startsWith("W") || s.startsWith("w") || s.startsWith("S") || s.startsWith("s")) {
                d = -d;
            }
        } catch (Exception ex) {}
        return (int) d;
    }

    // Uses the planar approximation, switching to the great-circle formula once distances reach 100 km.
    public static double distance(final GeoPoint p0, final GeoPoint p1) {
        // The flag persists between calls, so once a long distance has been seen, the next call
        // skips the planar estimate and goes straight to the spherical formula.
        final boolean active = Units.fallbackActive;
        double d = 0.0;
        double result;
        if (!active) {
            result = planarDistance(p0, p1);
            if (result >= 100000.0) {
                Units.fallbackActive = true;
            }
        } else {
            result = 0.0;
        }
        // Also reached on the same call that first set the flag, so the spherical result replaces
        // the planar one.
        if (Units.fallbackActive) {
            final double spherical = sphericalDistance(p0, p1);
            if (!Double.isNaN(spherical)) {
                d = spherical;
            }
            // A spherical result below 100 km, or NaN, clears the flag and falls back to the
            // planar estimate, so short distances always come from planarDistance.
            if (!(d < 100000.0) && !Double.isNaN(d)) {
                result = d;
            } else {
                Units.fallbackActive = false;
                result = planarDistance(p0, p1);
            }
        }
        return result;
    }

    /**
     * Same contract as formatMetricDistance in miles; d in meters becomes thousandths of a mile,
     * and anything below one mile is shown in feet at 5280 feet per mile.
     */
    public static int formatImperialDistance(final int rd, final float d, final StringBuffer sbLowDetail) {
        final float milliMiles = d * 1000.0f / 1609.344f;
        sbLowDetail.delete(0, sbLowDetail.length());
        int numVerticalDiv;
        if (milliMiles < 1000.0f) {
            final float feet = milliMiles * 5280.0f / 1000.0f;
            final float nfal = niceCeiling(feet);
            numVerticalDiv = (int) (rd * nfal / feet);
            sbLowDetail.append(String.format("%.0fft", nfal));
        } else {
            final float nfal2 = niceCeiling(milliMiles);
            numVerticalDiv = (int) (rd * nfal2 / milliMiles);
            if ((int) nfal2 / 100 % 10 == 0) {
                sbLowDetail.append(String.format("%.0fmi", nfal2 / 1000.0f));
            } else {
                sbLowDetail.append(String.format("%.1fmi", nfal2 / 1000.0f));
            }
        }
        return numVerticalDiv;
    }

    /**
     * A count of 1 or less, including 0, uses the singular word.
     */
    public static String formatMonths(final StringBuilder sb, final int count) {
        // Both words load together on first use from the application context, which must be set by
        // then.
        if (Units.monthSingular == null) {
            Units.monthSingular = AppSettings.appContext.getString(R.string.month);
            Units.monthPlural = AppSettings.appContext.getString(R.string.months);
        }
        sb.setLength(0);
        sb.append(count);
        sb.append(" ");
        if (count > 1) {
            sb.append(Units.monthPlural);
        } else {
            sb.append(Units.monthSingular);
        }
        return sb.toString();
    }

    /**
     * bar is truncated to an integer, while psi is rounded half up.
     */
    public static String formatPressureInto(final StringBuilder sb, final float value) {
        if ((AppSettings.gpsMode & 0x1) == 0x0) {
            sb.setLength(0);
            sb.append((int) value);
            sb.append(" bar");
            return sb.toString();
        }
        sb.setLength(0);
        sb.append((int) (value * 14.503684f + 0.5f));
        sb.append(" psi");
        return sb.toString();
    }

    /**
     * Cubic feet are liters times 0.035314668 times airDensity, rounded half up. An airDensity of
     * 0 means 206.844 is used instead.
     */
    public static String formatVolume(final float liters, float airDensity) {
        if (airDensity == 0.0f) {
            airDensity = 206.844f;
        }
        if ((AppSettings.gpsMode & 0x10) == 0x0) {
            return String.format("%.1f l", liters);
        }
        return String.format("%d cuFt", (int) (liters * 0.035314668f * airDensity + 0.5f));
    }

    public static String formatVolumeInto(final StringBuilder sb, final float liters, float airDensity) {
        if (airDensity == 0.0f) {
            airDensity = 206.844f;
        }
        if ((AppSettings.gpsMode & 0x10) == 0x0) {
            sb.setLength(0);
            new Formatter(sb).format("%.1f l", liters);
            return sb.toString();
        }
        sb.setLength(0);
        sb.append((int) (liters * 0.035314668f * airDensity + 0.5f));
        sb.append(" cuFt");
        return sb.toString();
    }

    public static float parseVolume(final String str, float airDensity) {
        float result = 0.0f;
        if (str == null || str.equals("")) {
            return result;
        }
        final String s = PathUtil.extractToken(str, 0, Units.numberChars, true);
        try {
            result = Float.parseFloat(s);
        } catch (Exception ex) {
            try {
                result = Float.parseFloat(s.replace(",", "."));
            } catch (Exception ex2) {}
        }
        if ((AppSettings.gpsMode & 0x10) == 0x10) {
            if (airDensity == 0.0f) {
                airDensity = 206.844f;
            }
            // Reverses formatVolume by dividing by the same product, with the same default of
            // 206.844 for airDensity.
            result /= 0.035314668f * airDensity;
        }
        return result;
    }
}
