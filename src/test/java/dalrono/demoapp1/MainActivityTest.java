package dalrono.demoapp1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Headword (sc and tc alike), numbered pinyin, definition, and the pinyin the buttons show.
    static final String[][] DECK = {
            {"一", "yi1", "1one", "yī"},
            {"谢谢", "xie4 xie5", "1thanks 2thank you", "xièxie"},
            {"再见", "zai4 jian4", "1goodbye", "zàijiàn"},
            {"不客气", "bu2 ke4 qi5", "1you're welcome", "búkèqi"}};
    static final int[] ANSWERS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3};
    static final int GREEN = R.color.my_button_green;
    static final int GRAY = R.color.my_button_gray;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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

    @Test
    public void eightCharacterHeadwordStarts() throws Exception {
        pickDeck(deck(new String[]{"一二三四五六七八", "yi1 er4 san1 si4 wu5 liu4 qi1 ba1", "1one to eight"}));
        click(R.id.startButton);
        assertEquals("一二三四五六七八", text(R.id.characterTextView));
    }

    @Test
    public void bucketsKeepEachCardOnceAndAnswersDiffer() throws Exception {
        pickDeck(deck(DECK));
        click(R.id.startButton);
        for (int card = 0; card < DECK.length; card++) {
            Set<String> answers = new HashSet<>();
            int shown = 0;
            for (int id : ANSWERS) {
                if (!text(id).isEmpty()) {
                    answers.add(text(id));
                    shown++;
                }
            }
            assertEquals(shown, answers.size());
            assertEquals(1, activity.characterMasterList.get(1).size());
            assertEquals(2, activity.characterMasterList.get(2).size());
            assertEquals(1, activity.characterMasterList.get(3).size());
            click(rightAnswer());
            click(R.id.transparentButton);
        }
    }

    static String deck(String[]... cards) {
        StringBuilder xml = new StringBuilder("<plecoflash><cards>");
        for (String[] c : cards) {
            xml.append("<card><entry><headword charset=\"sc\">").append(c[0])
                    .append("</headword><headword charset=\"tc\">").append(c[0])
                    .append("</headword><pron>").append(c[1]).append("</pron><defn>").append(c[2])
                    .append("</defn></entry></card>");
        }
        return xml.append("</cards></plecoflash>").toString();
    }

    /** Plays the file chooser's part: the picked file comes back as the chooser's result. */
    void pickDeck(String xml) throws Exception {
        File file = new File(folder.getRoot(), "deck.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.selectFileButton);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The button that shows the current card's pinyin; it must be there. */
    int rightAnswer() {
        Map<String, String> pinyin = new HashMap<>();
        for (String[] c : DECK) {
            pinyin.put(c[0], c[3]);
        }
        String expected = pinyin.get(text(R.id.characterTextView));
        for (int id : ANSWERS) {
            if (text(id).equals(expected)) {
                return id;
            }
        }
        throw new AssertionError("no answer shows " + expected);
    }

    void assertTint(int colorRes, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getColor(colorRes), view(id).getBackgroundTintList().getDefaultColor());
        }
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        shadowOf(getMainLooper()).idle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
