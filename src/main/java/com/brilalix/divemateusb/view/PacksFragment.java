/*
 * Shows the extension packs and bundles as a swipeable pager, one page per position in parallel
 * static tables of titles, offsets, billing tags, images and text resources, and serves each
 * page's content to PackPagerAdapter through the OnboardingPageSource methods. A button press on a
 * page stores that page index in the static selectedPack. purchasePack later reads it to pick the
 * billing key, either directly or after ManufacturerFragment is shown with a reference back to
 * this fragment. Purchase status text is built by chaining buildStatusText over every pack key
 * that covers a page, using the calendar and date format created in onCreate.
 */
package com.brilalix.divemateusb.view;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilalix.divemateusb.AppFlags;
import com.brilalix.divemateusb.DiveCommonActivity;
import com.brilalix.divemateusb.DiveComputerRegistry;
import com.brilalix.divemateusb.R;

import java.text.DateFormat;
import java.util.Calendar;

public class PacksFragment extends GeneralLayoutFragment implements OnboardingPageSource {
    /**
     * All six tables are indexed by page position 0..5 and must stay the same length and order,
     * because getPageCount returns only this array's length. Adding a page means extending every
     * table. Titles carry HTML bold markup for the adapter to render.
     */
    private static final CharSequence tabTitles[] = {"<b>Extension Packs</b>",
                                                     "<b>Transfer</b> Pack",
                                                     "<b>Data</b> Pack",
                                                     "<b>Advanced Diver</b> Pack",
                                                     "<b>Saving</b> bundle",
                                                     "<b>Dive Pro</b> bundle"};
    /**
     * Per-page value handed out unchanged by getPageOffset.
     */
    private static final int tabOffsets[] = {0, 8, 4, 14, 6, 8};
    /**
     * Billing and pack-info keys per page; entry 0 is the overview page with no pack. Keys ending
     * in '_' (transfer pack, saving bundle) are completed with a normalized manufacturer name
     * before use.
     */
    private static final String packTags[] = {"", "v4_transfer_pack_", "v4_data_pack2", "v4_advdiver_pack", "v4_dm_3pack_", "v4_divepro_pack"};
    private static final int packImages[] = {0, R.drawable.image_transfer_pack, R.drawable.image_data_pack, R.drawable.image_advanced_diver_pack, R.drawable.image_saving_bundle, R.drawable.image_divepro_bundle};
    private static final int packTitleIds[] = {R.string.html_extension_packs, R.string.html_transfer_pack_new, R.string.html_data_pack_new, R.string.html_advanced_diver_pack_new, R.string.html_saving_bundle, R.string.html_dive_pro_bundle};
    /**
     * 0 means the page has no hint string.
     */
    private static final int packHintIds[] = {0, R.string.test, 0, 0, 0, 0};
    /**
     * Static, so it outlives a single fragment instance; written by onPackButtonClicked and read
     * by purchasePack, which therefore only buys the right pack after a page button was pressed.
     */
    private static int selectedPack = 0;
    /**
     * -1 marks "not yet converted"; createView fills both from dp values on first use.
     */
    private int sidePadding = -1;
    private int pageMargin = -1;
    private ViewPager pager;
    private PackPagerAdapter pagerAdapter;
    private int startPage = 0;
    private boolean fullScreen = false;

    /**
     * Shared scratch objects for buildStatusText, created once in onCreate instead of per status
     * line.
     */
    private Calendar calendar;
    private DateFormat dateFormat;
    private String purchasedText;

    /**
     * fullscreen decides whether onCreateView builds the pager itself or defers to the base class;
     * page is the index the pager opens on.
     */
    public static PacksFragment newInstance(boolean fullscreen, int page) {
        PacksFragment fragment = new PacksFragment();
        Bundle args = new Bundle();
        args.putBoolean("fullscreen", fullscreen);
        args.putInt("titleID", -1);
        args.putInt("actionID", -1);
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments fall back to the first page and non-fullscreen mode.
        startPage = getArguments().getInt("page", 0);
        fullScreen = getArguments().getBoolean("fullscreen", false);

        calendar = Calendar.getInstance();
        // Date format follows the device's locale and date settings, used for purchase dates in
        // status text.
        dateFormat = android.text.format.DateFormat.getDateFormat(this.getActivity());
        purchasedText = getActivity().getString(R.string.but_purchased);
        ((DiveCommonActivity)getActivity()).setPacksShown(true);
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // In fullscreen mode the pager view becomes the fragment's whole content, bypassing the
        // base class layout.
        if (fullScreen) {
            View view = createView();
            return view;
        }
        else
            return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View createView() {
        // Converts 24 dp and 12 dp to pixels once; for example at a display density of 2.0 this
        // gives 48 px side padding and a 24 px gap between pages.
        if (sidePadding < 0) {
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            sidePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
            pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_packspager, null);
        pager = (ViewPager)view.findViewById(R.id.viewpager);
        // Turning off clip-to-padding with side padding lets the edges of neighbouring pages show
        // beside the current one.
        pager.setClipToPadding(false);
        pager.setPadding(sidePadding, 0,sidePadding,0);
        pager.setPageMargin(pageMargin);
        pagerAdapter = new PackPagerAdapter(getActivity(), this);
        pager.setAdapter(pagerAdapter);
        TabLayout tabDots = (TabLayout)view.findViewById(R.id.tabDots);
        // The second argument makes the dot indicator refresh itself whenever the adapter's data
        // changes.
        tabDots.setupWithViewPager(pager, true);
        tabDots.setClickable(false);
        // Must follow setAdapter, otherwise the pager has no pages to move to.
        pager.setCurrentItem(startPage);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((DiveCommonActivity)getActivity()).setPacksShown(false);
        // After this, refreshPages must not be called, since it dereferences both fields.
        pagerAdapter = null;
        pager = null;
    }

    /**
     * Relies on the adapter tagging each page view with its position as a string; pages not
     * currently attached give null from findViewWithTag, which is passed to bindPage as is.
     */
    public void refreshPages() {
        pagerAdapter.notifyDataSetChanged();
        for (int i=0;i<pagerAdapter.getCount();i++) {
            // Find the page view by its tag
            ViewGroup pageView = (ViewGroup)pager.findViewWithTag(String.valueOf(i));

            // Set- or Refresh the pages information
            pagerAdapter.bindPage(pageView, i);
        }
    }

    @Override
    public void onPackButtonClicked(int position, int id) {
        // Remembered before branching so purchasePack, possibly called later from the manufacturer
        // dialog, knows which page was chosen.
        selectedPack = position;
        // id tells which button of the page was pressed
        if (id == 1) {
            // Button 1 only has an action on the transfer pack page; other pages ignore it.
            switch (position) {
                case 1:
                    ((DiveCommonActivity)this.getActivity()).showTransferPackInfo();
                    break;
                default:
                    break;
            }
        }
        else if (id == 2) {
            // Transfer pack and saving bundle are bought per manufacturer, so the user picks one
            // first; the dialog gets this fragment through a static field.
            if ((position == 1) || (position == 4)) {
                ManufacturerFragment manufacturerDialog = ManufacturerFragment.newInstance();
                ManufacturerFragment.packsFragment = this;
                manufacturerDialog.show((getActivity()).getSupportFragmentManager(), "ManufacturerFragment");
            }
            else
                purchasePack(null);
        }
    }

    /**
     * device is only used by cases 1 and 4, where the billing key is the tag plus the normalized
     * device name. A purchase time of zero or less counts as not owned and starts a purchase;
     * otherwise an "already purchased" dialog is shown, with [MANUF] replaced by the raw device
     * name.
     */
    public void purchasePack(String device) {
        // Only the per-manufacturer cases need a plain title string, because their message is
        // built with replace; the other cases pass resource ids.
        String title = getActivity().getString(R.string.button_extpacks);
        String deviceName = null;
        if (device!=null)
            deviceName = AppFlags.normalizeKey(device);
        // selectedPack 0 or any value outside 1..5 does nothing.
        switch (selectedPack) {
            case 1:
                if (AppFlags.getInstance().billing.getPurchaseTime("v4_transfer_pack_"+deviceName) <= 0L) {
                    AppFlags.getInstance().billing.purchase(getActivity(), "v4_transfer_pack_" + deviceName);
                }
                else {
                    GeneralDlgFragment dlg = GeneralDlgFragment.newInstance(R.drawable.ic_launcher, title, getActivity().getString(R.string.dlg_transferpack_already_purchased).replace("[MANUF]",device));
                    dlg.show((getActivity()).getSupportFragmentManager(), "GenerateDlgFragment");
                }
                break;
            case 2:
                if (AppFlags.getInstance().billing.getPurchaseTime("v4_data_pack2") <= 0L) {
                    AppFlags.getInstance().billing.purchase(getActivity(), "v4_data_pack2");
                }
                else {
                    GeneralDlgFragment dlg = GeneralDlgFragment.newInstance(R.drawable.ic_launcher, R.string.button_extpacks, R.string.dlg_datapack_already_purchased);
                    dlg.show((getActivity()).getSupportFragmentManager(), "GenerateDlgFragment");
                }
                break;
            case 3:
                if (AppFlags.getInstance().billing.getPurchaseTime("v4_advdiver_pack") <= 0L) {
                    AppFlags.getInstance().billing.purchase(getActivity(), "v4_advdiver_pack");
                }
                else {
                    GeneralDlgFragment dlg = GeneralDlgFragment.newInstance(R.drawable.ic_launcher, R.string.button_extpacks, R.string.dlg_advanceddiverpack_already_purchased);
                    dlg.show((getActivity()).getSupportFragmentManager(), "GenerateDlgFragment");
                }
                break;
            case 4:
                if (AppFlags.getInstance().billing.getPurchaseTime("v4_dm_3pack_"+deviceName) <= 0L) {
                    AppFlags.getInstance().billing.purchase(getActivity(), "v4_dm_3pack_" + deviceName);
                }
                else {
                    GeneralDlgFragment dlg = GeneralDlgFragment.newInstance(R.drawable.ic_launcher, title, getActivity().getString(R.string.dlg_savingbundle_already_purchased).replace("[MANUF]",device));
                    dlg.show((getActivity()).getSupportFragmentManager(), "GenerateDlgFragment");
                }
                break;
            case 5:
                if (AppFlags.getInstance().billing.getPurchaseTime("v4_divepro_pack") <= 0L) {
                    AppFlags.getInstance().billing.purchase(getActivity(), "v4_divepro_pack");
                }
                else {
                    GeneralDlgFragment dlg = GeneralDlgFragment.newInstance(R.drawable.ic_launcher, R.string.button_extpacks, R.string.dlg_diveprobundle_already_purchased);
                    dlg.show((getActivity()).getSupportFragmentManager(), "GenerateDlgFragment");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends one pack's ownership to the text built so far and returns it unchanged if that pack
     * isn't owned. The lookup key is normalizeKey(devicePrefix + deviceNameCode). Example: with
     * empty packName and deviceName and a stored time above 1, the result is purchasedText, a
     * space, the empty name, a space and the formatted date.
     */
    private String buildStatusText(String packName, String devicePrefix, String deviceName, String deviceNameCode) {
        String statusText = packName;
        long time = AppFlags.getInstance().getPackTime(AppFlags.normalizeKey(devicePrefix + deviceNameCode));
        // Any time above 0 means owned; the value 1 means owned but without a usable date, so no
        // date is printed.
        if (time > 0L) {
            if (statusText.equals(""))
                statusText = purchasedText;
            statusText+=(" ");
            statusText+=deviceName;
            if (time > 1L) {
                calendar.setTimeInMillis(time);
                statusText+=(" ");
                statusText+=dateFormat.format(calendar.getTime());
            }
        }
        return statusText;
    }

    @Override
    public int getPageCount() {
        return tabTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (tabTitles[position]);
    }

    @Override
    public int getPageOffset(int position) {
        return (tabOffsets[position]);
    }

    @Override
    public int getPageImage(int position) {
        return(packImages[position]);
    }

    // Builds the purchase status of a page from every pack that contains it
    @Override
    public String getPurchaseStatus(int position) {
        // Page 0, the overview, and any page whose packs are all unowned return an empty string.
        String packName = "";
        if (position > 0) {
            if (position == 1) {
                // usb_pack and dum_3pack unlock every manufacturer, so they are labelled "All".
                packName = buildStatusText(packName, "usb_pack", "All", "");
                packName = buildStatusText(packName, "dum_3pack", "All", "");
                // Manufacturer count comes from the last group in the registry; each manufacturer
                // is checked both for its own transfer pack and for its saving bundle.
                for (int i=0;i<DiveComputerRegistry.getInstance().manufacturers.groups.lastElement().manufacturerCount;i++) {
                    String dcName = DiveComputerRegistry.getInstance().manufacturers.getName(i);
                    packName = buildStatusText(packName, packTags[position], dcName, dcName);
                    packName = buildStatusText(packName, "v4_dm_3pack_", "Saving bundle "+dcName, dcName);
                }
                packName = buildStatusText(packName, "v4_divepro_pack", "Dive Pro bundle", "");
            }
            else if (position == 2) {
                // data_pack is added with an empty label, so only the purchased prefix and any
                // date appear.
                packName = buildStatusText(packName, "data_pack", "", "");
                packName = buildStatusText(packName, "map_pack", "Map", "");
                packName = buildStatusText(packName, "dum_3pack", "+Map", "");
                packName = buildStatusText(packName, packTags[position], "", "");
                for (int i=0;i<DiveComputerRegistry.getInstance().manufacturers.groups.lastElement().manufacturerCount;i++) {
                    String dcName = DiveComputerRegistry.getInstance().manufacturers.getName(i);
                    packName = buildStatusText(packName, "v4_dm_3pack_", "Saving bundle "+dcName, dcName);
                }
                packName = buildStatusText(packName, "v4_divepro_pack", "Dive Pro bundle", "");
            }
            else if (position == 3) {
                // Any saving bundle or the Dive Pro bundle also covers this page, so they are
                // checked after the page's own pack.
                packName = buildStatusText(packName, packTags[position], "", "");
                for (int i=0;i<DiveComputerRegistry.getInstance().manufacturers.groups.lastElement().manufacturerCount;i++) {
                    String dcName = DiveComputerRegistry.getInstance().manufacturers.getName(i);
                    packName = buildStatusText(packName, "v4_dm_3pack_", "Saving bundle "+dcName, dcName);
                }
                packName = buildStatusText(packName, "v4_divepro_pack", "Dive Pro bundle", "");
            }
            else if (position == 4) {
                // Pack bought per dive computer manufacturer
                for (int i=0;i<DiveComputerRegistry.getInstance().manufacturers.groups.lastElement().manufacturerCount;i++) {
                    String dcName = DiveComputerRegistry.getInstance().manufacturers.getName(i);
                    // The saving bundle key is per manufacturer, so each one is labelled with its
                    // own name.
                    packName = buildStatusText(packName, packTags[position], dcName, dcName);
                }
                packName = buildStatusText(packName, "v4_divepro_pack", "Dive Pro bundle", "");
           }
            else {
                // Pack without Dive Computer name included
                packName = buildStatusText(packName, packTags[position], "", "");
            }
        }
        return packName;
    }

    @Override
    public String getPageText(int position) {
        // Text resource for the page, including page 0's overview text.
        return(getActivity().getResources().getString(packTitleIds[position]));
    }

    @Override
    public String getPageInfo(int position) {
        // Page 0 passes an empty tag to getPackInfo.
        return AppFlags.getInstance().getPackInfo(packTags[position]);
    }

    @Override
    public int getPageHint(int position) {
        return packHintIds[position];
    }

}
