package app.dive;

/**
 * Callback type passed to LogbookState.onUpdate / selectDiveAt / setPositionAndReload (the list
 * fragments implement it); the callers pass null and LogbookState reloads the lists itself.
 */
public interface RefreshListener {
}
