/*
 * Robolectric tests that drive MainActivity only through its views: each test clicks buttons, lets
 * the main looper run, and reads back visibility, text, tint and background colors. Decks are
 * written by deck as plecoflash XML and handed over by pickDeck, which answers the chooser that
 * the activity starts. rightAnswer finds the correct button by mapping the shown headword to the
 * tone-marked pinyin in DECK, so it works only for headwords listed there. A fresh activity is
 * launched before each test.
 */
package dalrono.demoapp1;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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
    /**
     * rightAnswer and assertAnswerColors both walk these four answer buttons.
     */
    static final int[] ANSWERS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3};
    /**
     * These are resource ids, not color values; assertTint resolves them through the activity
     * before comparing.
     */
    static final int GREEN = R.color.my_button_green;
    static final int GRAY = R.color.my_button_gray;

    /**
     * JUnit gives each test its own temporary folder and deletes it afterwards, so each test's
     * deck.xml is separate.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainActivity activity;

    @Before
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest's launcher intent starts the activity the way the home screen would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the lifecycle through resume and makes the window visible, so views can be
        // clicked right away.
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launchShowsStartScreenWithDefaults() {
        assertEquals(View.VISIBLE, view(R.id.startScreenLayout).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.gameLayout).getVisibility());
        // The defaults are traditional characters, dark theme and five minutes: green tint marks
        // the selected option and gray marks the rest.
        assertTint(GREEN, R.id.tcButton, R.id.darkThemeButton, R.id.fiveMinButton);
        assertTint(GRAY, R.id.scButton, R.id.lightThemeButton, R.id.oneMinButton, R.id.thirtyMinButton);
        assertEquals(View.VISIBLE, view(R.id.darkThemeChecker).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.lightThemeChecker).getVisibility());
    }

    @Test
    public void pickedFileNameShows() throws Exception {
        click(R.id.selectFileButton);
        // The activity wraps its request in a chooser, and the GET_CONTENT intent travels inside
        // it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Intent asked = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("text/xml", asked.getType());
        pickDeck(deck(DECK));
        // Only the file name is shown, not the whole path.
        assertEquals("deck.xml", text(R.id.selectFileText));
    }

    @Test
    public void charsetChoosesHeadword() throws Exception {
        // Here the sc and tc headwords differ, unlike in deck(), which writes the same text under
        // both, so only this deck shows which charset a round reads.
        pickDeck("<plecoflash><cards><card><entry><headword charset=\"sc\">再见</headword>"
                + "<headword charset=\"tc\">再見</headword><pron>zai4 jian4</pron>"
                + "<defn>1goodbye</defn></entry></card></cards></plecoflash>");
        click(R.id.scButton);
        assertTint(GREEN, R.id.scButton);
        click(R.id.startButton);
        assertEquals("再见", text(R.id.characterTextView));
        click(R.id.mainMenuButton);
        click(R.id.tcButton);
        click(R.id.startButton);
        assertEquals("再見", text(R.id.characterTextView));
    }

    @Test
    public void themesRecolorScreensAndCells() throws Exception {
        pickDeck(deck(DECK));
        click(R.id.lightThemeButton);
        assertTint(GREEN, R.id.lightThemeButton);
        assertEquals(View.VISIBLE, view(R.id.lightThemeChecker).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.darkThemeChecker).getVisibility());
        assertEquals(Color.parseColor("#f8f6ed"), color(R.id.startScreenLayout));
        click(R.id.startButton);
        assertEquals(Color.parseColor("#f8f6ed"), color(R.id.gameLayout));
        assertEquals(Color.parseColor("#F8F8F8"), color(R.id.button0));
        click(R.id.mainMenuButton);
        click(R.id.darkThemeButton);
        assertEquals(Color.parseColor("#1b2a37"), color(R.id.startScreenLayout));
        click(R.id.startButton);
        assertEquals(Color.parseColor("#1b2a37"), color(R.id.gameLayout));
        assertEquals(Color.parseColor("#cee6f3"), color(R.id.button0));
    }

    @Test
    public void playTimeSetsTimer() throws Exception {
        click(R.id.oneMinButton);
        assertTint(GREEN, R.id.oneMinButton);
        assertTint(GRAY, R.id.fiveMinButton);
        pickDeck(deck(DECK));
        click(R.id.startButton);
        // A one-minute round already reads 00:59 right after start.
        assertEquals("00:59", text(R.id.timerTextView));
    }

    @Test
    public void startNeedsFileThenShowsFirstCard() throws Exception {
        // Starting before a file is picked only shows a toast and stays on the start screen.
        click(R.id.startButton);
        assertEquals("Please select .XML file", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.startScreenLayout).getVisibility());

        pickDeck(deck(DECK));
        click(R.id.startButton);
        assertEquals(View.INVISIBLE, view(R.id.startScreenLayout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.gameLayout).getVisibility());
        assertEquals("0/0", text(R.id.scoreTextView));
        assertEquals("04:59", text(R.id.timerTextView));
        // Called only for its check: it throws unless one of the four buttons shows the current
        // card's pinyin.
        rightAnswer();

        // A file with no cards ends the round at once instead of drawing from an empty deck.
        click(R.id.mainMenuButton);
        pickDeck("<plecoflash><cards></cards></plecoflash>");
        click(R.id.startButton);
        // The main menu button becoming visible is how these tests tell that a round has ended.
        assertEquals(View.VISIBLE, view(R.id.mainMenuButton).getVisibility());

        // A card with no headword in the round's charset leaves an entry without a character.
        click(R.id.mainMenuButton);
        pickDeck("<plecoflash><cards><card><entry><headword charset=\"sc\">一</headword>"
                + "<pron>yi1</pron><defn>1one</defn></entry></card><card><entry><headword charset=\"tc\">"
                + "再見</headword><pron>zai4 jian4</pron><defn>1goodbye</defn></entry></card></cards></plecoflash>");
        click(R.id.startButton);
        // This checks only that the round starts; what the card without a tc headword shows is not
        // asserted.
        assertEquals(View.VISIBLE, view(R.id.gameLayout).getVisibility());
    }

    @Test
    public void answersColorScoreAndDefine() throws Exception {
        pickDeck(deck(DECK[1], DECK[2]));
        click(R.id.startButton);
        int right = rightAnswer();
        click(right);
        // The score reads correct over attempted: 0/0 at start, 1/1 after a right pick, 1/2 after
        // a later wrong one.
        assertEquals("1/1", text(R.id.scoreTextView));
        assertAnswerColors(right);
        // Cards come in no fixed order, so the expected definition follows whichever card is
        // shown; each leading digit becomes a numbered line, e.g. "1thanks 2thank you" turns into
        // "1.thanks \n2.thank you" under the headword.
        String definition = text(R.id.characterTextView).equals("谢谢")
                ? "谢谢\n\n1.thanks \n2.thank you" : "再见\n\n1.goodbye";
        assertEquals(definition, text(R.id.definitionTextView));

        // Tapping the transparent overlay draws the next card.
        click(R.id.transparentButton);
        right = rightAnswer();
        // Any other button counts as wrong because the answers on a card are distinct.
        int wrong = right == R.id.button0 ? R.id.button1 : R.id.button0;
        click(wrong);
        assertEquals("1/2", text(R.id.scoreTextView));
        // After a wrong pick the right button still turns green and every other one turns red.
        assertAnswerColors(right);
    }

    @Test
    public void tapDrawsNextCardUntilDeckEnds() throws Exception {
        pickDeck(deck(DECK[1], DECK[2]));
        click(R.id.startButton);
        String first = text(R.id.characterTextView);
        click(rightAnswer());
        assertEquals(View.VISIBLE, view(R.id.transparentButton).getVisibility());
        click(R.id.transparentButton);
        // With two cards, each drawn once, the second card shown must differ from the first.
        assertNotEquals(first, text(R.id.characterTextView));
        assertEquals(View.INVISIBLE, view(R.id.transparentButton).getVisibility());

        click(rightAnswer());
        click(R.id.transparentButton);
        assertEquals(View.VISIBLE, view(R.id.mainMenuButton).getVisibility());
        String time = text(R.id.timerTextView);
        // The deck is used up, so the round has ended; idling five seconds shows that the timer
        // has stopped as well.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(time, text(R.id.timerTextView));
    }

    @Test
    public void timeUpStopsDrawing() throws Exception {
        click(R.id.oneMinButton);
        pickDeck(deck(DECK));
        click(R.id.startButton);
        String card = text(R.id.characterTextView);
        // Idling sixty seconds runs out the one-minute round, and after that a tap on the overlay
        // leaves the card unchanged.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(View.VISIBLE, view(R.id.mainMenuButton).getVisibility());
        click(R.id.transparentButton);
        assertEquals(card, text(R.id.characterTextView));
    }

    @Test
    public void mainMenuEmptiesRoundAndNewRoundHasAllCards() throws Exception {
        pickDeck(deck(DECK[0], DECK[1]));
        // Two rounds run on one picked file, so whatever the first round drew must be back for the
        // second.
        for (int round = 0; round < 2; round++) {
            click(R.id.startButton);
            Set<String> shown = new HashSet<>();
            // The loop answers and advances until the round ends, collecting every headword shown.
            while (view(R.id.mainMenuButton).getVisibility() != View.VISIBLE) {
                shown.add(text(R.id.characterTextView));
                click(rightAnswer());
                click(R.id.transparentButton);
            }
            assertEquals(Set.of("一", "谢谢"), shown);
            click(R.id.mainMenuButton);
            assertEquals(View.VISIBLE, view(R.id.startScreenLayout).getVisibility());
            assertEquals(View.INVISIBLE, view(R.id.gameLayout).getVisibility());
            assertEquals(View.INVISIBLE, view(R.id.mainMenuButton).getVisibility());
        }
    }

    @Test
    public void eightAndNineCharacterHeadwordsStart() throws Exception {
        // deck() reads only columns 0 to 2, so these rows need no display pinyin, but rightAnswer
        // cannot be used with them.
        pickDeck(deck(new String[]{"一二三四五六七八", "yi1 er4 san1 si4 wu5 liu4 qi1 ba1", "1one to eight"}));
        click(R.id.startButton);
        assertEquals("一二三四五六七八", text(R.id.characterTextView));

        // Longer headwords have no bucket of their own but still draw distractors from shorter ones.
        click(R.id.mainMenuButton);
        pickDeck(deck(new String[]{"一二三四五六七八九", "yi1 er4 san1 si4 wu5 liu4 qi1 ba1 jiu1", "1one to nine"}, DECK[0]));
        click(R.id.startButton);
        // Two overlay taps without answering are expected to draw both cards and end the round.
        click(R.id.transparentButton);
        click(R.id.transparentButton);
        assertEquals(View.VISIBLE, view(R.id.mainMenuButton).getVisibility());
    }

    @Test
    public void bucketsKeepEachCardOnceAndAnswersDiffer() throws Exception {
        pickDeck(deck(DECK));
        click(R.id.startButton);
        for (int card = 0; card < DECK.length; card++) {
            Set<String> answers = new HashSet<>();
            int shown = 0;
            for (int id : ANSWERS) {
                // Blank buttons are left out, so only the answers actually shown must be distinct.
                if (!text(id).isEmpty()) {
                    answers.add(text(id));
                    shown++;
                }
            }
            assertEquals(shown, answers.size());
            // characterMasterList is keyed by headword length; DECK has one headword of one
            // character, two of two and one of three, and these sizes hold on every card, so
            // drawing leaves these lists intact.
            assertEquals(1, activity.characterMasterList.get(1).size());
            assertEquals(2, activity.characterMasterList.get(2).size());
            assertEquals(1, activity.characterMasterList.get(3).size());
            click(rightAnswer());
            click(R.id.transparentButton);
        }
    }

    @Test
    public void pinyinTakesToneMarks() {
        // The cases show where the mark goes: a wins over other vowels, o in ou, the last vowel in
        // iu, v becomes ü, tone 5 drops the digit, m2 has no vowel and stays as written, and each
        // syllable of ni2hao4 is marked.
        assertEquals("mā", activity.convertPinyinToTonemark("ma1"));
        assertEquals("hào", activity.convertPinyinToTonemark("hao4"));
        assertEquals("méi", activity.convertPinyinToTonemark("mei2"));
        assertEquals("gōu", activity.convertPinyinToTonemark("gou1"));
        assertEquals("liú", activity.convertPinyinToTonemark("liu2"));
        assertEquals("lǜ", activity.convertPinyinToTonemark("lv4"));
        assertEquals("ma", activity.convertPinyinToTonemark("ma5"));
        assertEquals("m2", activity.convertPinyinToTonemark("m2"));
        assertEquals("níhào", activity.convertPinyinToTonemark("ni2hao4"));
    }

    /**
     * Each row supplies headword, pron and defn from columns 0 to 2, and the headword is written
     * under both sc and tc.
     */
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
        // The name is the same every time, so a later pick within a test overwrites the earlier
        // deck.
        File file = new File(folder.getRoot(), "deck.xml");
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Clearing first makes getNextStartedActivity return the chooser that this click starts,
        // not one left from an earlier click.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.selectFileButton);
        // RESULT_OK with the file's URI reaches the activity's result handler just as a chooser's
        // pick would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The button that shows the current card's pinyin; it must be there. */
    int rightAnswer() {
        // The map is rebuilt on every call and keyed by headword, so only the DECK cards can be
        // found.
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

    void assertAnswerColors(int right) {
        for (int id : ANSWERS) {
            // The right answer's background becomes light green and every other answer light red.
            assertEquals(Color.parseColor(id == right ? "#b5ffaf" : "#ff977a"), color(id));
        }
    }

    void assertTint(int colorRes, int... ids) {
        for (int id : ids) {
            // Only the tint list's default color is compared, not its per-state colors.
            assertEquals(activity.getColor(colorRes), view(id).getBackgroundTintList().getDefaultColor());
        }
    }

    void click(int id) {
        assertTrue(view(id).performClick());
        // Idling runs whatever the click posted to the main looper before the test reads any view.
        shadowOf(getMainLooper()).idle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    int color(int id) {
        // This works only for views whose background is a plain ColorDrawable; any other
        // background throws ClassCastException.
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }
}
