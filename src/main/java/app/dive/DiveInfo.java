/*
 * Holds the descriptive data of one dive entry: texts, a calendar date with its formatted text,
 * two media entries and a timestamp id. An instance can be built empty, set to today's date, or
 * copied from another instance. sameAs compares two instances field by field to detect edits.
 */
package app.dive;

import app.alvezo.DateTime;
import app.alvezo.TimeUtil;

public class DiveInfo {
    public boolean validated;

    public String title;
    public String subtitle;
    public String location;
    public int year;
    public int month;
    public int day;
    public String dateText;

    public String remarks;
    public String extraInfo;

    public Entry startPoint;
    public Entry endPoint;

    public long timestamp;
    public int diveNumber;

    public DiveInfo(DiveInfo item) {
        copyFrom(item);
    }

    /**
     * With setDefaults true, only year, month and day are set; dateText stays null until setDate
     * or updateDateText runs.
     */
    public DiveInfo(boolean setDefaults) {
        if (setDefaults) {
            setToday();
        }
    }

    /**
     * A year of 0 means no date: dateText becomes empty, and month and day keep their old values.
     * Any other year stores all three parts and reformats dateText.
     */
    public void setDate(int year, int month, int day) {
        if (year == 0) {
            this.dateText = "";
            this.year = 0;
        }
        else {
            this.year = year;
            this.month = month;
            this.day = day;
            updateDateText();
        }
    }

    public void updateDateText() {
        this.dateText = DateFormatter.getInstance().formatDate(this.year, this.month, this.day);
    }

    /**
     * Copies every field that sameAs compares, plus dateText. validated and diveNumber are not
     * copied, and the two entries are shared references, not duplicates.
     */
    public void copyFrom(DiveInfo other) {
        this.timestamp = other.timestamp;

        this.title = other.title;
        this.subtitle = other.subtitle;
        this.location = other.location;
        this.year = other.year;
        this.month = other.month;
        this.day = other.day;
        this.dateText = other.dateText;
        this.remarks = other.remarks;
        this.extraInfo = other.extraInfo;

        this.startPoint = other.startPoint;
        this.endPoint = other.endPoint;
    }

    /**
     * The timestamp, the texts and the date parts are compared first. A start or end entry counts
     * only when it has a path. If only one side has one, the result is false; if both do, the
     * paths must be equal. Two entries with null paths count as the same.
     */
    public boolean sameAs(DiveInfo other) {
        if (this.timestamp != other.timestamp) {
            return false;
        }
        else if (this.title != other.title) {
            return false;
        }
        else if (this.subtitle != other.subtitle) {
            return false;
        }
        else if (this.location != other.location) {
            return false;
        }
        else if (this.year != other.year) {
            return false;
        }
        else if (this.month != other.month) {
            return false;
        }
        else if (this.day != other.day) {
            return false;
        }
        else if (this.remarks != other.remarks) {
            return false;
        }
        else if (this.extraInfo != other.extraInfo) {
            return false;
        }

        if (hasPoint(this.startPoint) || hasPoint(other.startPoint)) {
            if (this.hasPoint(this.startPoint) && !this.hasPoint(other.startPoint)) {
                return false;
            }

            else if (!this.hasPoint(this.startPoint) && this.hasPoint(other.startPoint)) {
                return false;
            }
            else if (!this.startPoint.path.equals(other.startPoint.path)) {
                return false;
            }
        }

        if (hasPoint(this.endPoint) || hasPoint(other.endPoint)) {
            if (this.hasPoint(this.endPoint) && !this.hasPoint(other.endPoint)) {
                return false;
            }
            else if (!this.hasPoint(this.endPoint) && this.hasPoint(other.endPoint)) {
                return false;
            }
            else if (!this.endPoint.path.equals(other.endPoint.path)) {
                return false;
            }
        }
        return true;
    }

    public final boolean hasPoint(Entry diveMediaItem) {
        return diveMediaItem != null && diveMediaItem.path != null;
    }

    /**
     * Stores the month one less than DateTime's month, while year and day are stored as given;
     * dateText is not refreshed.
     */
    public final void setToday() {
        DateTime time = TimeUtil.splitTimestamp(TimeUtil.currentLocalTimestamp());
        this.year = time.year;
        this.month = time.month - 1;
        this.day = time.dayOfMonth;
    }
}
