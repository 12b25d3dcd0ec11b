package greendroid.app;

import android.app.Application;

/**
 * Stand-in for GreenDroid's GDApplication (library not available here): the application names the
 * activity that the action bar's home button opens.
 */
public abstract class GDApplication extends Application {

	public abstract Class<?> getHomeActivityClass();
}
