/*
 * Integer average over the last size values added, kept in a circular window with a running sum,
 * so add and average take constant time. The constructor's initialValue fills the window but is
 * never counted: only added entries go into sum and count.
 */
package app.alvezo;

public class MovingAverage {
    public int[] window;
    public int index;
    public int size;
    public int count;
    public int sum;
    public int initialValue;
    public boolean full;
    
    public MovingAverage(int size, int initialValue) {
        this.initialValue = initialValue;
        sum = 0;
        count = 0;
        index = 0;
        full = false;
        if (size == 0) {
            size = 1;
        }
        this.size = size;
        window = new int[size];
        for (int i = 0; i < this.size; i++) {
            window[i] = this.initialValue;
        }
        
    }
    
    /**
     * Fills the window with zeros, not initialValue, and empties the average.
     */
    public void reset() {
        for (int i = 0; i < size; i++) {
            window[i] = 0;
        }
        count = 0;
        index = 0;
        sum = 0;
        full = false;
    }

    /**
     * Before the first wrap the overwritten slot is not in sum, so nothing is subtracted. With
     * size 3, adding 4, 5 and 6 gives sum 15; adding 9 then drops 4 for sum 20 and average 20 / 3
     * = 6.
     */
    public void add(int newEntry) {
        if (full) {
            sum -= window[index];
        }
        window[index] = newEntry;
        sum += window[index++];
        if (count < size) {
            count++;
        }
        if (index >= size) {
            index = 0;
            full = true;
        }
    }
    
    public void shift(int amount) {
        for (int i = 0; i < size; i++) {
            window[i] += amount;
        }
        sum += amount * count;
    }
    
    public int average() {
        if (count != 0) {
           return sum / count;
        } else {
            return 0;
        }
    }
}
