/*
 * Feeds a string list adapter from the shared LogbookState cache instead of from its own array,
 * with both the count and each item read from that cache.
 */
package app.dive;

import android.content.Context;
import android.widget.ArrayAdapter;

public class GalmeDexAdapter extends ArrayAdapter<String>
{
  public GalmeDexAdapter(Context context, int textViewResourceId)
  {
    super(context, textViewResourceId);
  }

  @Override
  public int getCount()
  {
    // The count is the rank of the last cached model, not the number of models; positions 0 to
    // rank-1 are passed to getModelName.
    return LogbookState.getInstance().cache.models.lastElement().rank;
  }

  @Override
  public String getItem(int position)
  {
    return LogbookState.getInstance().cache.getModelName(position);
  }
}
