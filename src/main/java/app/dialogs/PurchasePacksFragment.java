/*
 * Shows the purchasable extension packs as pages of a ViewPager and either starts a purchase or
 * reports one already made. Six parallel static arrays describe the pages by position 0 to 5,
 * where position 0 is an introduction page with no purchase key. The ListDataSource methods hand
 * entries from these arrays to PackPagerAdapter. setItemFlags stores its first argument in the
 * static currentManufacturer, and purchasePack switches on that value to choose the product key.
 * Subtitles list what has been bought, built by buildPackLabel from PurchaseManager data with the
 * calendar and date format set up in onCreate.
 */
package app.dialogs;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import app.dive.LogbookState;
import app.dive.PurchaseManager;
import app.dive.ScreenNavigator;

import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.R;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.Calendar;

public class PurchasePacksFragment extends InfoDialogFragment2  implements  ListDataSource
{
    public String purchasedLabel;

    public Calendar calendar;
    public DateFormat dateFormat;

    /**
     * The six arrays must keep the same length and order, since every data source method indexes
     * them by the same page position and getCount uses only packTitles.length.
     */
    public static final CharSequence[] packTitles ={
            "<b>Extension Packs</b>","<b>Transfer</b> Pack","<b>Data</b> Pack","<b>Advanced Diver</b> Pack",
            "<b>Saving</b> bundle","<b>Dive Pro</b> bundle"};
    public static final int [] packTypes ={0,8,4,14,6,8};
    /**
     * Position 0 has an empty key, so getItemText looks up a price for "" on the introduction
     * page.
     */
    public static final String [] purchaseKeys ={"","v4_transfer_pack_","v4_data_pack2","v4_advdiver_pack","v4_dm_3pack_","v4_divepro_pack"};

    public static final int [] packImages ={
            0,
            R.drawable.image_transfer_pack,
            R.drawable.image_data_pack,
            R.drawable.image_advanced_diver_pack,
            R.drawable.image_saving_bundle,
            R.drawable.image_divepro_bundle
    };

    public static final int [] packDescriptionIds ={
            R.string.html_extension_packs,
            R.string.html_transfer_pack_new,
            R.string.html_data_pack_new,
            R.string.html_advanced_diver_pack_new,
            R.string.html_saving_bundle,
            R.string.html_dive_pro_bundle
    };

     /**
      * Returned by getItemIcon; only position 1 has a nonzero entry.
      */
     public static final int [] packHelpIds ={
             0,
             R.string.test,0,0,0,0};



    /**
     * Static, so it outlives any single instance; setItemFlags writes it and purchasePack reads
     * it, with values 1 to 5 matching the page positions whose keys purchasePack uses.
     */
    static public int currentManufacturer =0;

    /**
     * Whatever the method names say, these return the page image, the description string, the help
     * string id and the price for a position from 0 to 5.
     */
    @Override
    public int getItemColor(int position) {
        return packImages[position];
    }

    @Override
    public String getItemTitle(int position) {
        return getActivity().getResources().getString(packDescriptionIds[position]);
    }

    @Override
    public int getItemIcon(int position) {
        return packHelpIds[position];
    }

    @Override
    public int getCount() {
        return packTitles.length;
    }

    @Override
    public CharSequence getItemLabel(int position) {
        return packTitles[position];
    }

    @Override
    public String getItemText(int position) {
        return PurchaseManager.getInstance().getPrice(purchaseKeys[position]);
    }

    // Lists the purchased packs and bundles that cover the pack at this position.
    @Override
    public String getItemSubtitle(int position) {

        String pack="";


        // Each branch chains buildPackLabel calls, so the subtitle collects every owned product
        // that includes this page's pack; the first hit adds purchasedLabel and later hits only
        // add their own text.
        if (position==0)
            pack="";
        else
            if (position==1)
            {
                pack=buildPackLabel("","usb_pack","All","");
                pack=buildPackLabel(pack,"dum_3pack","All","");





                // Runs over indexes from 0 to one less than the rank of the last model in the
                // cache; with rank 3 the names for indexes 0, 1 and 2 are checked, each as its own
                // key suffix.
                for (int i=0;i<LogbookState.getInstance().cache.models.lastElement().rank;i++)
                {
                     String name= LogbookState.getInstance().cache.getModelName(i);
                     pack=buildPackLabel(pack,purchaseKeys[position],name,name);
                     pack=buildPackLabel(pack,"v4_dm_3pack_","Saving bundle "+name,name);
                }

                pack=buildPackLabel(pack,"v4_divepro_pack","Dive Pro bundle","");


            }

            else
                if (position==2)
                {
                    pack=buildPackLabel("","data_pack","","");
                    pack=buildPackLabel(pack,"map_pack","Map","");
                    pack=buildPackLabel(pack,"dum_3pack","+Map","");

                    pack=buildPackLabel(pack,purchaseKeys[position],"","");
                    for (int i=0;i<LogbookState.getInstance().cache.models.lastElement().rank;i++)
                    {
                        String name= LogbookState.getInstance().cache.getModelName(i);
                        pack=buildPackLabel(pack,"v4_dm_3pack_","Saving bundle "+name,name);
                    }
                    pack=buildPackLabel(pack,"v4_divepro_pack","Dive Pro bundle","");

                }

                else
                    if (position==3)
                    {
                        pack=buildPackLabel("",purchaseKeys[position],"","");
                        for (int i=0;i<LogbookState.getInstance().cache.models.lastElement().rank;i++)
                        {
                            String name= LogbookState.getInstance().cache.getModelName(i);
                            pack=buildPackLabel(pack,"v4_dm_3pack_","Saving bundle "+name,name);
                        }
                        pack=buildPackLabel(pack,"v4_divepro_pack","Dive Pro bundle","");
                    }


                    else
                        if (position==4)
                        {
                            // The saving bundle page checks only the per-name bundle keys and the
                            // Dive Pro bundle.
                            pack="";
                            for (int i=0;i<LogbookState.getInstance().cache.models.lastElement().rank;i++)
                            {
                                String name= LogbookState.getInstance().cache.getModelName(i);
                                pack=buildPackLabel(pack,purchaseKeys[position],name,name);
                            }
                            pack=buildPackLabel(pack,"v4_divepro_pack","Dive Pro bundle","");

                        }

                        else

                    pack=buildPackLabel("",purchaseKeys[position],"","");




        // Position 5 reaches the last else and checks only purchaseKeys[5], so its subtitle stays
        // empty until that bundle is bought.
        return pack;
    }

    /**
     * The options travel as arguments, which Android restores when the fragment is re-created;
     * onCreate turns page into startPage and reads fullscreen, which picks the view path.
     */
    public static PurchasePacksFragment newInstance(boolean fullscreen,int page) {

        PurchasePacksFragment frag=new PurchasePacksFragment();

        Bundle args = new Bundle();
        args.putBoolean("fullscreen",fullscreen);
        args.putInt("titleID",-1);
        args.putInt("actionID",-1);
        args.putInt("page", page);


        frag.setArguments(args);

        return frag;
    }

    public boolean fullscreen=false;


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        ScreenNavigator.getInstance().hasMainContent();
        // Both values are read here, before onCreateView, because onCreateView and
        // createContentView depend on them.
        startPage=getArguments().getInt("page",0);

        fullscreen=getArguments().getBoolean("fullscreen",false);

        calendar= Calendar.getInstance();
        dateFormat=android.text.format.DateFormat.getDateFormat(getActivity());
        purchasedLabel=getActivity().getString(R.string.but_purchased);


        DiveCommonActivity activity=(DiveCommonActivity)getActivity();
        // Paired with the false set in onDestroy, so the activity's flag is true for as long as
        // this screen exists; the cast throws if the host is not a DiveCommonActivity.
        activity.setPurchaseScreenShown(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In fullscreen the pager view is the whole content; otherwise the view comes from
        // InfoDialogFragment2.
        return  fullscreen ? createContentView() : super.onCreateView( inflater,container, savedInstanceState);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        DiveCommonActivity activity=(DiveCommonActivity)getActivity();
        activity.setPurchaseScreenShown(false);

        // After these are cleared, refreshPages would throw NullPointerException, so it may only
        // be called between createContentView and onDestroy.
        pagerAdapter=null;
        pager=null;
        {
            ScreenNavigator.getInstance().isPlainView();
        }



    }



    /**
     * Reloads the adapter's data, then rebinds each page view found by its tag, which is the page
     * index as a string, so pages show new purchase state without a new pager.
     */
    public void refreshPages() {
        pagerAdapter.reload();

        for (int i = 0; i < pagerAdapter.getPageCount(); i++) {
            ViewGroup v = (ViewGroup) pager.findViewWithTag(String.valueOf(i));
            pagerAdapter.bindPage(v,i);
        }

    }


    @Override
    public void setItemFlags(int manuf,int id) {
        currentManufacturer =manuf;

        // id 1 shows transfer pack info only when manuf is 1; id 2 asks for a manufacturer first
        // when manuf is 1 or 4, whose keys need a name, and otherwise buys at once with no name.
        if (id==1)
        {
            if (manuf==1)
            {
                DiveCommonActivity activity=(DiveCommonActivity)getActivity();
                activity.showTransferPackInfo();
            }
        }
        else
            if (id==2)
            {
                  if ((currentManufacturer ==1)||(currentManufacturer ==4))
                  {

                      DialogFragment dlg=ManufacturerDialog.newInstance();
                      // The static listener is set before show so that the dialog's choice comes
                      // back to this fragment.
                      ManufacturerDialog.manufacturerListener =this;
                      dlg.show(getActivity().getSupportFragmentManager(),"ManufacturerFragment");
                  }
                  else
                      purchasePack(null);

            }

    }

    public ViewPager pager;
    public PackPagerAdapter pagerAdapter;

   public  int pagePadding=-1;
   public int pageMargin=-1;
    public int startPage=0;

    @Override
    public View createContentView() {

        // The pixel sizes are worked out once per instance from the display density; at density
        // 2.0, 24dp of padding gives 48 px and 12dp of margin gives 24 px.
        if (pagePadding<0)
        {
            DisplayMetrics dm=getActivity().getResources().getDisplayMetrics();
            pagePadding=(int)  TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,24,dm);
            pageMargin=(int)  TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,12,dm);
        }

        View view= LayoutInflater.from(getActivity())
                .inflate(R.layout.dlg_packspager,null);
        pager=(ViewPager) view.findViewById(R.id.viewpager);
        // With clipping off, the side padding lets the neighbouring pages show at the edges while
        // the current page stays centred.
        pager.setClipToPadding(false);
        pager.setPadding(pagePadding,0,pagePadding,0);
        pager.setPageMargin(pageMargin);

        pagerAdapter=new PackPagerAdapter(getActivity(),this);
        pager.setAdapter(pagerAdapter);

        TabLayout tabLayout=(TabLayout)view.findViewById(R.id.tabDots);
        // The TabLayout acts as page dots that follow the pager; setCurrentItem comes after
        // setAdapter because a pager with no adapter has no page to select.
        tabLayout.setupWithViewPager(pager, true);
        tabLayout.setClickable(false);
        pager.setCurrentItem(startPage);

        return view;
    }

    @Override
    public int getItemFlags(int item) {
        return packTypes[item];
    }


    public void purchasePack(String manuf)
    {
        String manufKey=null;
        if (manuf!=null) manufKey=PurchaseManager.toKey(manuf);

        String title=getActivity().getString(R.string.button_extpacks);

        // Cases match page positions: 1 (transfer pack) and 4 (saving bundle) append manufKey to
        // the key, 2, 3 and 5 use fixed keys, and 0 does nothing. A purchase time of 0 or less
        // starts billing, and anything larger shows the already-purchased dialog instead.
        switch(currentManufacturer) {
            case 0:
                break;
            case 1: //Transfer pack

                if (PurchaseManager.getInstance().billing.getPurchaseTime("v4_transfer_pack_"+manufKey)<=0L)
                    PurchaseManager.getInstance().billing.purchase(getActivity(), "v4_transfer_pack_"+manufKey);
                else
                    InfoDialogFragment.newInstance(R.drawable.ic_alert,title, getActivity().getString(R.string.dlg_transferpack_already_purchased).replace("[MANUF]",manuf))
                            .show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");

                break;
            case 2: //Data pack
                if (PurchaseManager.getInstance().billing.getPurchaseTime("v4_data_pack2")<=0L)
                    PurchaseManager.getInstance().billing.purchase(getActivity(), "v4_data_pack2");
                else
                    InfoDialogFragment.newInstance(R.drawable.ic_alert, R.string.button_extpacks, R.string.dlg_datapack_already_purchased)
                            .show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");

                break;
            case 3:
                if (PurchaseManager.getInstance().billing.getPurchaseTime("v4_advdiver_pack")<=0L)
                    PurchaseManager.getInstance().billing.purchase(getActivity(), "v4_advdiver_pack");
                else
                    InfoDialogFragment.newInstance(R.drawable.ic_alert, R.string.button_extpacks, R.string.dlg_advanceddiverpack_already_purchased)
                            .show(getActivity().getSupportFragmentManager(), "GenerateDlgFragment");

                break;
            case 4:

               if (PurchaseManager.getInstance().billing.getPurchaseTime("v4_dm_3pack_"+manufKey)<=0L)
                   PurchaseManager.getInstance().billing.purchase(getActivity(), "v4_dm_3pack_"+manufKey);
               else
                   InfoDialogFragment.newInstance(R.drawable.ic_alert,title,getActivity().getString(R.string.dlg_savingbundle_already_purchased).replace("[MANUF]",manuf))
                       .show(getActivity().getSupportFragmentManager(),"GenerateDlgFragment");

               break;

            case 5:

                if (PurchaseManager.getInstance().billing.getPurchaseTime("v4_divepro_pack")<=0L)
                    PurchaseManager.getInstance().billing.purchase(getActivity(), "v4_divepro_pack");
                else
                    InfoDialogFragment.newInstance(R.drawable.ic_alert,R.string.button_extpacks,R.string.dlg_diveprobundle_already_purchased)
                            .show(getActivity().getSupportFragmentManager(),"GenerateDlgFragment");

                break;
        }

    }

    // Appends "text" (and the purchase date, if known) when the given key has been purchased.
    public final String buildPackLabel(String pack, String key,String text,String subText)
    {
        // The amount is read as a purchase time in milliseconds: 0 or less means not owned,
        // exactly 1 means owned with no known date, and larger values are shown as a date through
        // the shared calendar.
        long ms = PurchaseManager.getInstance().getPriceAmount(PurchaseManager.toKey(key+subText));

        if (ms>0L)
        {
            // An empty pack means nothing owned so far, so the first hit starts with
            // purchasedLabel; e.g. pack "" and text "Map" with a value of 1 give purchasedLabel
            // followed by " Map".
            if (pack.equals("")) pack=purchasedLabel;
            pack+=" "+text;
            if (ms>1L)
            {
                calendar.setTimeInMillis(ms);

                pack+=" "+dateFormat.format(calendar.getTime());
            }
        }

        return pack;
    }
}
