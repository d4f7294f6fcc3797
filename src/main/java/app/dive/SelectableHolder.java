/*
 * Holds a current item and its index, plus pendingIndex for a saved position to restore;
 * subclasses recompute index whenever setCurrent runs.
 */
package app.dive;

public abstract class SelectableHolder<T> {
    public T current;
    public int index;
    public int pendingIndex;

    public SelectableHolder() {
        this.index = -1;
        this.pendingIndex = -1;
    }

    public int getIndex() {
        return this.index;
    }

    public void setCurrent(T item) {
        this.current = item;
        updateIndex();
    }

    public abstract void updateIndex();
}
