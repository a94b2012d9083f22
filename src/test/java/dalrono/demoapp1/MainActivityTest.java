package dalrono.demoapp1;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final int GREEN = R.color.my_button_green;
    static final int GRAY = R.color.my_button_gray;

    MainActivity activity;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchShowsStartScreenWithDefaults() {
        assertEquals(View.VISIBLE, view(R.id.startScreenLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.gameLayout).getVisibility());
        assertTint(GREEN, R.id.tcButton, R.id.darkThemeButton, R.id.fiveMinButton);
        assertTint(GRAY, R.id.scButton, R.id.lightThemeButton, R.id.oneMinButton, R.id.thirtyMinButton);
        assertEquals(View.VISIBLE, view(R.id.darkThemeChecker).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.lightThemeChecker).getVisibility());
    }

    void assertTint(int colorRes, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getColor(colorRes), view(id).getBackgroundTintList().getDefaultColor());
        }
    }

    View view(int id) {
        return activity.findViewById(id);
    }
}
