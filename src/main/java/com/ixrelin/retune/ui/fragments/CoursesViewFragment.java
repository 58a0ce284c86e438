/*
 * Lists all courses and opens the classes screen for a tapped course. The list is filled from the
 * database when its courses are loaded, or from the list in a GET_ALL_COURSES_FINISHED
 * notification. UPDATE_PLAYER_STATUS reruns the database path. The notification subscription lasts
 * from view creation to view destruction.
 */
package com.ixrelin.retune.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.ClassesViewActivity;
import com.ixrelin.retune.R;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.notifications.NotificationType;

import java.util.List;

public class CoursesViewFragment extends MediaViewFragment<Course> implements INotificationListener<NotificationType> {

    private static final String TAG = CoursesViewFragment.class.getSimpleName();
    private static final NotificationType[] s_interestedTypes = new NotificationType[] {
            NotificationType.GET_ALL_COURSES_FINISHED,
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
        this.setUpCoursesListeners();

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
        // Both conditions must hold. With a course selected, or with courses not yet loaded,
        // nothing changes, so a status update before loading leaves the list as it was.
        if (this.selectedCourse == null && LibraryInformation.getInstance().getCurrentDatabase().isCoursesLoaded()) {
            this.setUpWithCourses(LibraryInformation.getInstance().getCurrentDatabase().getCourses());
        }
    }

    @Override
    protected void handleUnhandledLibraryObjectClicked(Course course) {
        // Null classes means none were fetched yet, so a fetch is requested. An empty list counts
        // as fetched and is not requested again.
        if (course.getClasses() == null) {
            this.service.getClassesForCourse(course);
        }

        // Launch Classes Activity
        Intent launchIntent = new Intent(this.getActivity(), ClassesViewActivity.class);
        // The course is passed by id under the key selectedCourse, so the activity must read the
        // same key.
        launchIntent.putExtra("selectedCourse", course.getId());
        // The activity starts right after the request, without waiting for the classes to arrive.
        this.startActivity(launchIntent);
    }

    private void setUpWithCourses(List<Course> courses) {
        this.mediaList.setItems(courses, true);
    }

    private void setUpCoursesListeners() {
        // click item
        this.mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked row's item is cast back to Course and handed to the base class
                // dispatch.
                Course course = (Course)parent.getItemAtPosition(position);
                dispatchLibraryObjectClicked(course);
            }
        });
    }

    /* ABSTRACT IMPLEMENTATIONS */

    @Override
    public int getLayoutResId() {
        return R.layout.courses_fragment;
    }

    /* INOTIFICATIONLISTENER IMPLEMENTATIONS */

    @Override
    public void handleNotification(Notification<NotificationType> notification) {
        switch (notification.getType()) {
            case GET_ALL_COURSES_FINISHED:
                // Unchecked cast of the body: a list with other element types fails only when its
                // items are used.
                List<Course> courses = (List<Course>)notification.getBody();
                this.setUpWithCourses(courses);
                break;
            case UPDATE_PLAYER_STATUS:
                updateListDisplay();
                break;
        }
    }
}
