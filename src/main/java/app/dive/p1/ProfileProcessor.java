/*
 * Contract with three hooks, reset, init and process, the last two each given a ProfileRenderer.
 */
package app.dive.p1;

/**
 * Profile processing contract.
 */
public interface ProfileProcessor {

	void reset();

	boolean process(ProfileRenderer renderer);

	void init(ProfileRenderer renderer);
}
