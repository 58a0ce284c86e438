/*
 * Lists the classes of one course and cues a tapped class through the library service. The course
 * is supplied through setSelectedCourse. It is read both by updateListDisplay and by the
 * GET_CLASSES_FOR_COURSE_FINISHED handler, which refills the list only for that course. The
 * notification subscription lasts from view creation to view destruction. UPDATE_PLAYER_STATUS
 * only makes the adapter redraw its rows.
 */
package com.ixrelin.retune.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.CourseClass;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.services.LibraryCommunicatorService;

import java.util.List;

public class ClassesViewFragment extends MediaViewFragment<CourseClass> implements INotificationListener<NotificationType> {

    private static final String TAG = ClassesViewFragment.class.getSimpleName();
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_CLASSES_FOR_COURSE_FINISHED,
            NotificationType.UPDATE_PLAYER_STATUS
    };

    /* MEMBERS */

    private Course selectedCourse = null;

    /* LIFECYCLE */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.setUpClassesListeners();

        // Subscribe to events
        NotificationEmitter.getInstance().addListener(s_interestedTypes, this);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unsubscribe from events
        NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
    }

    /* METHODS */

    @Override
    public void updateListDisplay() {
        // Needs selectedCourse to be set beforehand; the list comes from that course's current
        // classes.
        this.setUpWithClasses(this.selectedCourse.getClasses());
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(CourseClass courseClass) {
        // A plain tap cues this one class for playback instead of opening another screen.
        this.service.cueClass(courseClass);
    }

    @Override
    public void setLibraryServiceCommunicator(LibraryCommunicatorService service) {
        // Just delegates to the base class; nothing is fetched here.
        super.setLibraryServiceCommunicator(service);
    }

    private void setUpWithClasses(List<CourseClass> courseClasses) {
        this.mediaList.setItems(courseClasses, true);
    }

    private void setUpClassesListeners() {
        // click item
        this.mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are cast back to CourseClass, so the list must hold only CourseClass
                // items.
                CourseClass courseClass = (CourseClass)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(courseClass);
            }
        });
    }

    /* ABSTRACT IMPLEMENTATIONS */

    @Override
    public int getLayoutResId() {
        return R.layout.classes_fragment;
    }

    /* PROPERTY ACCESSORS */

    public Course getSelectedCourse() {
        return selectedCourse;
    }

    /**
     * Setting the course does not refresh the list; the list changes only on updateListDisplay or
     * on the matching notification.
     */
    public void setSelectedCourse(Course selectedCourse) {
        this.selectedCourse = selectedCourse;
    }

    /* INOTIFICATIONLISTENER IMPLEMENTATIONS */

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_CLASSES_FOR_COURSE_FINISHED:
                // Identity check: only a notification whose body is this exact Course instance
                // refreshes the list. Results for other courses are ignored.
                if (notification.getBody() == this.selectedCourse) {
                    // Classes are read from the selected course itself; the body only says which
                    // course finished.
                    this.setUpWithClasses(this.selectedCourse.getClasses());
                }
                break;
            case UPDATE_PLAYER_STATUS:
                // Notify that the dataSet has changed so that the view can show/hide the equalizer as necessary
                this.mediaList.getAdapter().notifyDataSetChanged();
                break;
        }
    }

}
