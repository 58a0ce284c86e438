/*
 * Gives the series screen a choice between list and grid display, extending the inherited series
 * view. Enabling the options menu adds a view-as item titled with the current mode. Tapping it
 * shows a dialog under the tag "viewAsDialog", with this fragment as listener. The chosen mode
 * goes to the grid-capable displayer cast from mediaList. When the library service is set, an
 * existing dialog with that tag gets this fragment as its listener again.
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
import com.ixrelin.retune.R;
import com.ixrelin.retune.dialogs.ViewAsListOrGridDialog;
import com.ixrelin.retune.services.LibraryCommunicatorService;
import com.ixrelin.retune.ui.components.ItemsDisplayerWithListGridForRetune;
import com.ixrelin.retune.ui.fragments.SeriesViewFragment;

public class SeriesViewWithGridFragment extends SeriesViewFragment implements 
        ViewAsListOrGridDialog.OnViwAsOptionChanged {
    private static final String TAG = SeriesViewWithGridFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required before the fragment's menu callbacks are invoked. Left out, onCreateOptionsMenu
        // would never run.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs after the parent's inflation, so the view-as entry joins the parent's items rather
        // than replacing them.
        inflater.inflate(R.menu.view_as_menu, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.view_as);
        // Formats the view_as pattern with the name resource of the displayer's current option.
        // The menu title therefore reflects the live mode whenever the menu is prepared.
        String viewAs = String.format(getActivity().getString(R.string.view_as), 
                getActivity().getString(getItemsDisplayerWithListGrid().getViewAsOption().getViewAsNameResource()));
        item.setTitle(viewAs);
        super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.view_as) {
            // Seeds the dialog with the displayer's present mode.
            ViewAsListOrGridDialog dialog = ViewAsListOrGridDialog.newInstance(
                    getItemsDisplayerWithListGrid().getViewAsOption());
            dialog.setViewAsOptionChangedListener(this);
            // This tag is the key setLibraryServiceCommunicator later searches for.
            dialog.show(getFragmentManager(), "viewAsDialog");
        }
        // Super is called even after the view-as item was handled.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        super.setLibraryServiceCommunicator(service);

        // A dialog still registered under the tag is wired back to this fragment. Otherwise its
        // selection would not reach this fragment.
        ViewAsListOrGridDialog viewAsDialog = (ViewAsListOrGridDialog)getFragmentManager().findFragmentByTag("viewAsDialog");
        if (viewAsDialog != null) {
            viewAsDialog.setViewAsOptionChangedListener(this);
        }
    }
    
    private ItemsDisplayerWithListGridForRetune getItemsDisplayerWithListGrid() {
        // Throws ClassCastException unless mediaList is an ItemsDisplayerWithListGridForRetune.
        return (ItemsDisplayerWithListGridForRetune)mediaList;
    }
    
    @Override
    public int getLayoutResId() {
        return R.layout.series_with_grid_fragment;
    }

    @Override
    public void onViewAsOptionChanged(ViewAsListOrGridDialog dialog, ViewAsOption viewAs) {
        // Passes the chosen mode straight to the displayer without touching its adapters or items.
        getItemsDisplayerWithListGrid().setViewAsOption(viewAs);
    }
}
