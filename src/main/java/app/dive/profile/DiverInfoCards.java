/*
 * Declares the card layouts for a diver's information screen, reports editing as locked and sets a
 * default mode of 4, leaving binding and field handling to DiverInfoAdapter.
 */
package app.dive.profile;

import android.content.Context;

import com.brilalix.divemateusb.R;

public class DiverInfoCards extends DiverInfoAdapter
{
    /**
     * One layout list per display mode, each starting with -6 and ending with -4. Only the first
     * list leaves out the separator card.
     */
    public final static int[][] cardLayouts =
        {
                {
                        -6,
                        R.layout.diverinfo_card_address,
                        R.layout.diverinfo_card_contact,
                        R.layout.diveinfo_card_notes,
                        -4
                },
                {
                        -6,
                        R.layout.diverinfo_card_address,
                        R.layout.diverinfo_card_contact,
                        R.layout.diveinfo_card_notes,
                        R.layout.diveinfo_separator,
                        -4
                },
                {
                        -6,
                        R.layout.diverinfo_card_address,
                        R.layout.diverinfo_card_contact,
                        R.layout.diveinfo_card_notes,
                        R.layout.diveinfo_separator,
                        -4
                },
                {
                        -6,
                        R.layout.diverinfo_card_address,
                        R.layout.diverinfo_card_contact,
                        R.layout.diveinfo_card_notes,
                        R.layout.diveinfo_separator,
                        -4
                },
        };

    public DiverInfoCards(Context context)
    {
        super(context);
    }

    @Override
    public int[][] getCardLayouts()
    {
        return cardLayouts;
    }

    @Override
    public boolean isEditingLocked()
    {
        // Reports editing as locked in every case, whatever the mode.
        return true;
    }

    @Override
    public int getDefaultMode()
    {
        // The default mode here is 4, where the dive site cards use 2.
        return 4;
    }
}
