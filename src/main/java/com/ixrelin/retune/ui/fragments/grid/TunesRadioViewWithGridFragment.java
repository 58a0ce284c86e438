/*
 * Lets the radio station screen switch between list and grid display, building on the inherited
 * radio view. Stations are shown through two adapters named by class: a list adapter and a grid
 * adapter. Those adapters are torn down and set again whenever the mode changes, and the scroll
 * position is kept across the change. Clicks follow two routes. The inherited handler runs only in
 * list mode, while a drop-down item listener cues the clicked station through the inherited
 * service for every action. Menu and dialog handling follow the same view-as pattern, using the
 * "viewAsDialog" tag so the fragment can find the dialog again.
 */
package com.ixrelin.retune.ui.fragments.grid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixrelin.library.data.enums.ViewAsOption;
import com.ixrelin.library.ui.components.IListViewWithDropDownsItemClickListener;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.TunesRadioStation;
import com.ixrelin.retune.dialogs.ViewAsListOrGridDialog;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.components.ItemsDisplayerWithListGridForRetune;
import com.ixrelin.retune.ui.fragments.TunesRadioViewFragment;

public class TunesRadioViewWithGridFragment extends TunesRadioViewFragment implements 
        ViewAsListOrGridDialog.OnViwAsOptionChanged {
    private static final String TAG = TunesRadioViewWithGridFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set, or the framework skips the menu callbacks below.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super.onActivityCreated so that mediaList is available. The grid adapter is
        // named by class, so the string must match the adapter's full class name exactly.
        getItemsDisplayerWithListGrid().
            setGridAdapterClassName("com.ixrelin.retune.ui.adapters.grid.SimpleTunesRadioStationGridAdapter", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.view_as_menu, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.view_as);
        // Fills the view_as format pattern with the name of the current option, so the menu title
        // tracks the displayer's mode.
        String viewAs = String.format(getActivity().getString(R.string.view_as), 
                getActivity().getString(getItemsDisplayerWithListGrid().getViewAsOption().getViewAsNameResource()));
        item.setTitle(viewAs);
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.view_as) {
            ViewAsListOrGridDialog dialog = ViewAsListOrGridDialog.newInstance(
                    getItemsDisplayerWithListGrid().getViewAsOption());
            dialog.setViewAsOptionChangedListener(this);
            // setLibraryServiceCommunicator searches for this same tag.
            dialog.show(getFragmentManager(), "viewAsDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        super.setLibraryServiceCommunicator(service);

        // Reattaches this fragment to a view-as dialog still present under the tag.
        ViewAsListOrGridDialog viewAsDialog = (ViewAsListOrGridDialog)getFragmentManager().findFragmentByTag("viewAsDialog");
        if (viewAsDialog != null) {
            viewAsDialog.setViewAsOptionChangedListener(this);
        }
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(TunesRadioStation station) {
        /*
         * Only handles on LIST, grid view handles its own click events, handled
         * in the IListViewWithDropDownsItemClickListener
         * */
        if (getItemsDisplayerWithListGrid().getViewAsOption() == ViewAsOption.LIST) {
            super.handleUnhandledLibraryObjectClicked(station);
        }
    }

    /**
     * Grid view does not have the same item click events as list, overriding to
     * perform cue operations for grid view as well for all click actions.
     */
    @Override
    protected void setUpStationsListeners() {
        super.setUpStationsListeners();
        // Registered after super's setup, so this listener is the one set last on mediaList.
        mediaList.setOnListViewDropDownsItemClickListener(new IListViewWithDropDownsItemClickListener() {
            @Override
            public void itemClicked(Object o, int action) {
                // The clicked object must be a TunesRadioStation or the cast throws.
                TunesRadioStation station = (TunesRadioStation)o;
                // The action argument is ignored, so every drop-down action cues the station
                // through the inherited service.
                service.cueStationFromTunesRadio(station);
            }
        });
    }
    
    private ItemsDisplayerWithListGridForRetune getItemsDisplayerWithListGrid() {
        // Only works when mediaList is an ItemsDisplayerWithListGridForRetune, otherwise a
        // ClassCastException is thrown.
        return (ItemsDisplayerWithListGridForRetune)mediaList;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.tunes_radio_station_with_grid_fragment;
    }

    @Override
    public void onViewAsOptionChanged(ViewAsListOrGridDialog dialog, ViewAsOption viewAs) {
        ItemsDisplayerWithListGridForRetune itemsDisplaer = (ItemsDisplayerWithListGridForRetune)mediaList;
        // Taken before the rebuild so the view can return to the same spot. For example, if item
        // 12 is the top row, setSelection(12) at the end scrolls back to it.
        int selection = itemsDisplaer.getListView().getFirstVisiblePosition();
        
        // Clear adapter to prevent any conflicts with extra header/footers
        itemsDisplaer.setGridAdapterClassName(null, false);
        itemsDisplaer.setAdapterClassName(null, false);
        
        // The mode changes only after both adapters are cleared and before the headers are set up,
        // so the headers are built for the new mode.
        itemsDisplaer.setViewAsOption(viewAs);
        setupListViewHeaders();
        // The list adapter is attached again only after setupListViewHeaders has run with no
        // adapter present.
        itemsDisplaer.setAdapterClassName("com.ixrelin.retune.ui.adapters.SimpleTunesRadioStationAdapter", false);
        itemsDisplaer.setGridAdapterClassName("com.ixrelin.retune.ui.adapters.grid.SimpleTunesRadioStationGridAdapter", false);
        // Passes the displayer's own items back in so the newly attached adapters are filled.
        itemsDisplaer.setItems(itemsDisplaer.getItems(), false);
        
        // Restore position
        itemsDisplaer.setSelection(selection);
    }
}
