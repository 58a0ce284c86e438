/*
 * Adds a list-or-grid switch to the inherited CoursesViewFragment screen through its options menu.
 * The menu entry is titled with the displayer's current option. Choosing the entry opens a
 * ViewAsListOrGridDialog tagged "viewAsDialog". The dialog's choice comes back through
 * onViewAsOptionChanged and is written to the displayer. setLibraryServiceCommunicator reattaches
 * this fragment as listener to a dialog already held under that tag.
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
import com.ixrelin.retune.ui.fragments.CoursesViewFragment;

public class CoursesViewWithGridFragment extends CoursesViewFragment implements ViewAsListOrGridDialog.OnViwAsOptionChanged {

    private static final String TAG = CoursesViewWithGridFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the view is returned; without it the host never calls this fragment's menu
        // callbacks.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.view_as_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.view_as);

        // The title is rebuilt on every prepare from the displayer's current option, so it follows
        // any change made through the dialog.
        String viewAs = String.format(getActivity().getString(R.string.view_as),
                getActivity().getString(getItemsDisplayerWithListGrid().getViewAsOption().getViewAsNameResource()));

        item.setTitle(viewAs);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Super still runs for this item too, and its result is what gets returned.
        if (item.getItemId() == R.id.view_as) {
            ViewAsListOrGridDialog dialog = ViewAsListOrGridDialog.newInstance(getItemsDisplayerWithListGrid().getViewAsOption());
            dialog.setViewAsOptionChangedListener(this);
            dialog.show(getFragmentManager(), "viewAsDialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService communicator) {
        super.setLibraryServiceCommunicator(communicator);
        // Same tag as the show call, so an existing dialog, such as one restored after recreation,
        // reports to this instance.
        ViewAsListOrGridDialog viewAsDialog = (ViewAsListOrGridDialog) getFragmentManager().findFragmentByTag("viewAsDialog");
        if (viewAsDialog != null) {
            viewAsDialog.setViewAsOptionChangedListener(this);
        }
    }

    private ItemsDisplayerWithListGridForRetune getItemsDisplayerWithListGrid() {
        // Throws ClassCastException unless the inherited mediaList is an
        // ItemsDisplayerWithListGridForRetune.
        return (ItemsDisplayerWithListGridForRetune) mediaList;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.courses_with_grid_fragment;
    }

    @Override
    public void onViewAsOptionChanged(ViewAsListOrGridDialog dialog, ViewAsOption viewAsOption) {
        getItemsDisplayerWithListGrid().setViewAsOption(viewAsOption);
    }
}
