/*
 * Shows the classes of one course, picked by id from saved state or launch extras, provided the
 * library service is already running. If it is not running, the fallback handler runs instead, and
 * no course is loaded and no listener is registered. A courses list fragment, when present, lets
 * the user switch course in place, fetching that course's classes if they are missing. The bound
 * service is passed to the classes list and the mini player. Notifications recreate the activity
 * on a theme change, report failed fetches or cues, and finish it on disconnect or database
 * switch.
 */
package com.ixrelin.retune;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ixrelin.library.notifications.INotificationListener;
import com.ixrelin.library.notifications.Notification;
import com.ixrelin.library.notifications.NotificationEmitter;
import com.ixrelin.retune.data.Course;
import com.ixrelin.retune.data.LibraryInformation;
import com.ixrelin.retune.notifications.NotificationType;
import com.ixrelin.retune.ui.fragments.ClassesViewFragment;
import com.ixrelin.retune.ui.fragments.CoursesViewFragment;
import com.ixrelin.retune.ui.fragments.MediaViewFragment;
import com.ixrelin.retune.ui.fragments.NanoNowPlayingViewFragment;

public class ClassesViewActivity extends LibraryCommServiceCommunicatorActivity implements INotificationListener<NotificationType>
{
	//region Fields
	private static final String TAG = ClassesViewActivity.class.getSimpleName();

	// Start variables
	public static final String SELECTED_COURSE = "selectedCourse";

	// Notification Types
	private static final NotificationType[] s_interestedTypes = {NotificationType.THEME_UPDATED, NotificationType.GET_CLASSES_FOR_COURSE_FAILED,
		NotificationType.CUE_CLASS_FAILED, NotificationType.DISCONNECT_FROM_LIBRARY, NotificationType.REBUILD_CONNECTION,
		NotificationType.DISCONNECT_IN_BACKGROUND, NotificationType.SWITCH_DATABASES };

	// UI Items
	private ClassesViewFragment classesView;
	/**
	 * Either of these two fragments may be absent from the layout, which is why both are
	 * null-checked before use.
	 */
	private NanoNowPlayingViewFragment nowPlaying;
	private CoursesViewFragment coursesView;

	// Selected Items
	private Course selectedCourse;
	//endregion

	//region Base Methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.classes_view);

		classesView = (ClassesViewFragment) getFragmentManager().findFragmentById(R.id.classes);
		coursesView = (CoursesViewFragment) getFragmentManager().findFragmentById(R.id.courses);
		nowPlaying = (NanoNowPlayingViewFragment) getFragmentManager().findFragmentById(R.id.miniNowPlaying);

		// Every following step depends on the library data the service maintains, so without a
		// running service the course lookup and notification registration are skipped entirely.
		if (!checkIfServiceIsRunning())
		{
			handleWhenServiceIsNotOn();
		}
		else
		{
			// Saved state is preferred so a recreate keeps the course chosen from the side list
			// instead of the launch course.
			Bundle extras = savedInstanceState;
			if (extras == null)
			{
				extras = getIntent().getExtras();
			}
			int selectedCourseId = extras.getInt(SELECTED_COURSE);

			selectedCourse = LibraryInformation.getInstance().getCurrentDatabase().getCourse(selectedCourseId);
			classesView.setSelectedCourse(selectedCourse);

			// The activity title tracks the course name, both here and when another course is
			// clicked.
			setTitle(selectedCourse.getName());

			setupForCourse();

			// Registered only on the running-service path; onDestroy removes the same type array
			// unconditionally.
			NotificationEmitter.getInstance().addListener(s_interestedTypes, this);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		NotificationEmitter.getInstance().removeListener(s_interestedTypes, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.library_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void serviceBound()
	{
		super.serviceBound();

		// The classes view needs the communicator to cue classes; the mini player gets it only
		// when it exists in this layout.
		classesView.setLibraryServiceCommunicator(service);

		if (nowPlaying != null)
		{
			nowPlaying.setLibraryServiceCommunicator(service);
		}
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Keep selections the same
		outState.putInt(SELECTED_COURSE, selectedCourse.getId());
	}
	//endregion

	//region Support Methods
	private void setupForCourse()
	{
		if (coursesView != null)
		{
			// Highlighting uses the course's own index so the list row matches the selection.
			coursesView.setHighLightRow(selectedCourse.getIndex());

			coursesView.setOnLibraryObjectClickedListener(new MediaViewFragment.OnLibraryObjectClickedListener<Course>()
			{
				@Override
				public void libraryObjectClicked(Course libraryObject)
				{
					setTitle(libraryObject.getName());
					selectedCourse = libraryObject;
					// A null class list means the classes were never fetched, so a fetch is
					// requested before the classes view is re-pointed and redrawn.
					if (selectedCourse.getClasses() == null)
					{
						service.getClassesForCourse(libraryObject);
					}

					classesView.setSelectedCourse(libraryObject);
					coursesView.setHighLightRow(libraryObject.getIndex());
					classesView.updateListDisplay();
				}
			});
		}
	}
	//endregion

	//region Notifications
	@Override
	public void handleNotification(Notification<NotificationType> notification)
	{
		switch (notification.getType())
		{
			case THEME_UPDATED:
			{
				// recreate reapplies the theme, and the course id saved in onSaveInstanceState
				// restores the selection.
				recreate();
				break;
			}
			// Data handling
			case GET_CLASSES_FOR_COURSE_FAILED:
			{
				handleNetworkError(R.string.communication_error, R.string.failed_to_get_courses_for_class, notification.getBody());
				break;
			}
			case CUE_CLASS_FAILED:
			{
				handleNetworkError(R.string.communication_error, R.string.failed_to_cue_class, notification.getBody());
				break;
			}

			// Disconnection requests from notifications
			case SWITCH_DATABASES:
			// Each of these connection or database changes ends with the activity closing, because
			// the course it shows no longer applies.
			case REBUILD_CONNECTION:
			case DISCONNECT_IN_BACKGROUND:
			case DISCONNECT_FROM_LIBRARY:
			{
				finish();
				break;
			}
		}
	}
	//endregion
}
