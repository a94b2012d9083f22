/*
 * Runs a timed multiple-choice quiz on Chinese flashcards read from an XML file the user chooses.
 * A start screen sets the file, the character set, the round length and the theme, and a game
 * screen shows one headword at a time with four pinyin answers. After a file is picked through
 * showFileChooser and onActivityResult, start parses it into a deck (characters) and into buckets
 * by headword length (characterMasterList), starts a countdown and draws the first card.
 * newFlashcard takes each card out of the deck, puts the correct tone-marked pinyin on a random
 * button and fills the other buttons from the buckets; chooseAnswer scores the tap against
 * answerPosition and shows the definition. A round ends when the deck is empty or the timer
 * finishes, and goToMainMenu clears both lists for the next round.
 */
package dalrono.demoapp1;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity {

    HanyuPinyinOutputFormat pinyinFormater = new HanyuPinyinOutputFormat();
    HanyuPinyinOutputFormat format;
    /**
     * Of these colors, only myCellColor and myRed are reassigned, by setLightMode and setDarkMode;
     * the rest keep these initial values.
     */
    int myCellColor = Color.parseColor("#F8F8F8");
    int myRed = Color.parseColor("#ff977a");
    int myGreen = Color.parseColor("#b5ffaf");
    int myGray = Color.parseColor("#F8F8F8");
    int myLightBGColor = Color.parseColor("#f8f6ed");
    int myBlue = Color.parseColor("#466886");
    int myDarkBGColor = Color.parseColor("#1b2a37");
    int darkTextColor = Color.parseColor("#333333");
    int lightTextColor = Color.parseColor("#2ba1e4");
    int myLightRed = Color.parseColor("#ffc9ba");
    int darkerCellColor = Color.parseColor("#cee6f3");
    int myOrange = Color.parseColor("#FFBB33");

    Button oneMinButton;
    Button threeMinButton;
    Button fiveMinButton;
    Button tenMinButton;
    Button fifteenMinButton;
    Button twentyMinButton;
    Button thirtyMinButton;

    Button scButton;
    Button tcButton;
    Button lightThemeButton;
    Button darkThemeButton;
    ImageView lightThemeChecker;
    ImageView darkThemeChecker;
    TextView themeLightTextView;
    TextView themeDarkTextView;
    TextView chineseCharacterTextview;

    TextView characterTextView;
    TextView scoreTextView;
    TextView timerTextview;
    Button mainMenuButton;
    Button transparentButton;

    /**
     * selectedCharType follows the tc/sc buttons at any time, while currentCharType is the copy
     * start takes for the round and the one processParsing filters headwords by.
     */
    String currentCharType;
    String selectedCharType;
    /**
     * score counts correct answers and noOfCards counts answered cards; together they form the
     * "score/cards" text.
     */
    int score;
    int noOfCards;
    CountDownTimer gameTimer;
    /**
     * Set by onFinish; while true, nextCard draws nothing more, so the round stays stopped until
     * goToMainMenu and start.
     */
    Boolean timesUp;

    /**
     * Round length in minutes, taken from the tag of the time button last passed to setPlayTime.
     */
    int selectedTime;
    TextView playTimeText;

    ConstraintLayout startScreenLayout;
    ConstraintLayout gameLayout;

    File myFile;
    Uri myUri;

    /**
     * The deck of cards not yet shown this round: processParsing appends to it and newFlashcard
     * removes one card per draw.
     */
    public ArrayList<MyCharacter> characters;

    /**
     * Maps each headword to the first card parsed with that headword; later cards with the same
     * headword are not stored.
     */
    public HashMap<String, MyCharacter> characterHashMap;

    /**
     * Buckets indexed by headword length. They hold every parsed card with a length from 1 to 8
     * for the whole round and are the pool distractors are drawn from.
     */
    public ArrayList<ArrayList<MyCharacter>> characterMasterList;

    Button button0;
    Button button1;
    Button button2;
    Button button3;
    Random rand;
    /**
     * Index 0 to 3 of the button holding the correct pinyin; chooseAnswer compares it with the
     * tapped button's tag and isCorrect colors by it.
     */
    int answerPosition;

    /**
     * The card on screen, set by newFlashcard and read by chooseAnswer for the definition text.
     */
    MyCharacter currentCharacter;

    /**
     * Last path segment of the chosen uri; it stays null until a file is picked and is the value
     * start checks before a round can begin.
     */
    String myXMLFile;

    Button startButton;

    TextView selectedFileText;

    TextView definitionTextView;
    TextView dummyInfoTextView;

    /**
     * Request code that onActivityResult matches to recognise the file chooser's result.
     */
    private static final int REQUEST_CHOOSER = 1234;
    private static final int PERMISSION_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myXMLFile = null;

        transparentButton = findViewById(R.id.transparentButton);
        startButton = findViewById(R.id.startButton);
        button0 = findViewById(R.id.button0);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);

        scButton = findViewById(R.id.scButton);
        tcButton = findViewById(R.id.tcButton);
        lightThemeButton = findViewById(R.id.lightThemeButton);
        darkThemeButton = findViewById(R.id.darkThemeButton);
        mainMenuButton = findViewById(R.id.mainMenuButton);

        oneMinButton = findViewById(R.id.oneMinButton);
        threeMinButton= findViewById(R.id.threeMinButton);
        fiveMinButton = findViewById(R.id.fiveMinButton);
        tenMinButton = findViewById(R.id.tenMinButton);
        fifteenMinButton = findViewById(R.id.fifteenMinButton);
        twentyMinButton = findViewById(R.id.twentyMinButton);
        thirtyMinButton = findViewById(R.id.thirtyMinButton);

        lightThemeChecker = findViewById(R.id.lightThemeChecker);
        darkThemeChecker = findViewById(R.id.darkThemeChecker);
        themeLightTextView = findViewById(R.id.themeLightTextView);
        themeDarkTextView = findViewById(R.id.themeDarktTextView);
        chineseCharacterTextview = findViewById(R.id.characterTypeTextView);
        dummyInfoTextView = findViewById(R.id.dummyInfotextView);
        playTimeText = findViewById(R.id.playTimeText);

        gameLayout = findViewById(R.id.gameLayout);
        startScreenLayout = findViewById(R.id.startScreenLayout);
        characterTextView = findViewById(R.id.characterTextView);
        scoreTextView = findViewById(R.id.scoreTextView);
        timerTextview = findViewById(R.id.timerTextView);
        selectedFileText = findViewById(R.id.selectFileText);
        definitionTextView = findViewById(R.id.definitionTextView);

        gameLayout.setVisibility(View.INVISIBLE);
        transparentButton.setVisibility(View.INVISIBLE);

        currentCharacter = null;

        // setTC ignores its argument, so the round's character set starts as tc whatever view is
        // passed.
        setTC(findViewById(R.id.scButton));
        // clearTimeButtons also ignores its argument; it grays all seven time buttons.
        clearTimeButtons(oneMinButton);
        // The dark theme is the starting theme; this also sets myCellColor and myRed for the
        // answer buttons.
        setDarkMode(findViewById(R.id.darkThemeButton));

        timesUp = false;

        startScreenLayout.setVisibility(View.VISIBLE);
        gameLayout.setVisibility(View.INVISIBLE);

        definitionTextView.setMovementMethod(new ScrollingMovementMethod());

        selectedTime = 5;
        // setPlayTime overwrites selectedTime with the parsed tag of fiveMinButton and tints that
        // button green.
        setPlayTime(fiveMinButton);

        rand = new Random();

        characters = new ArrayList<>();
        characterHashMap = new HashMap<>();
        characterMasterList = new ArrayList<>();
        // Creates lists at indices 0 to 8. assignCharacterBasedOnSize never adds to index 0, and
        // newFlashcard's search stops before k reaches 0, so that list is never searched.
        for(int i=0;i<9;i++){
            characterMasterList.add(new ArrayList<MyCharacter>());
        }
    }

    /**
     * Builds a GET_CONTENT request through the aFileChooser helper, limits it to text/xml content
     * that can be opened as a stream, and wraps it in a system chooser. The pick comes back in
     * onActivityResult under REQUEST_CHOOSER. If no app can handle the request, a toast asks for a
     * file manager and the current selection is kept.
     */
    public void showFileChooser(View view) {
        Intent intent = FileUtils.createGetContentIntent();
        intent.setType("text/xml");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intent2 = Intent.createChooser(intent, "Select a .XML flashcards file");
        try {
            startActivityForResult(intent2, REQUEST_CHOOSER);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only REQUEST_CHOOSER is handled. A cancelled pick, or any result other than RESULT_OK,
        // leaves the earlier file selection and myUri as they were.
        switch (requestCode) {
            case REQUEST_CHOOSER:
                if (resultCode == RESULT_OK) {
                    String[] requiredPermission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    // The permission request runs asynchronously; the code below goes on without
                    // waiting for the user's answer.
                    requestPermissions(requiredPermission, PERMISSION_REQUEST_CODE);

                    // parseXML later opens this uri through the content resolver, so it must be
                    // set before start runs.
                    myUri = data.getData();

                    requestPermissions(requiredPermission, PERMISSION_REQUEST_CODE);
                    List<String> pathArray = myUri.getPathSegments();
                    // The last path segment is shown as the file name and also becomes the
                    // non-null marker that start requires; e.g. a path ending in decks/cards.xml
                    // gives cards.xml.
                    myXMLFile = pathArray.get(pathArray.size() - 1);
                    selectedFileText.setText(myXMLFile);
                    myFile = new File(myXMLFile);
                }
                break;
        }

    }

    public void setPlayTime(View view){
        // The tag must parse as an integer. It is both the switch key and the number of minutes
        // stored in selectedTime.
        String tag = view.getTag().toString();
        // The button tinted is chosen by the tag, not by the view passed, so a tag of 10 lights
        // tenMinButton. A tag outside 1, 3, 5, 10, 15, 20 and 30 changes no tint but still becomes
        // selectedTime.
        switch(Integer.parseInt(tag)){
            case 1:
                clearTimeButtons(view);
                oneMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
                break;
            case 3:
                clearTimeButtons(view);
                threeMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
                break;
            case 5:
                clearTimeButtons(view);
                fiveMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
                break;
            case 10:
                clearTimeButtons(view);
                tenMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
                break;
            case 15:
                clearTimeButtons(view);
                fifteenMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
                break;
            case 20:
                clearTimeButtons(view);
                twentyMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
                break;
            case 30:
                clearTimeButtons(view);
                thirtyMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
                break;
        }
        selectedTime = Integer.parseInt(tag);
    }

    /**
     * Resets all seven time buttons to gray so that setPlayTime can then tint exactly one of them.
     */
    public void clearTimeButtons(View view){
        oneMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        threeMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        fiveMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        tenMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        fifteenMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        twentyMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        thirtyMinButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
    }

    /**
     * Applies the light palette to both layouts. Making the chosen theme button unclickable and
     * the other clickable keeps the two buttons in step with the check marks.
     */
    public void setLightMode(View view){
        // Change buttons to show what is selected
        lightThemeButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
        darkThemeButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        lightThemeChecker.setVisibility(View.VISIBLE);
        darkThemeChecker.setVisibility(View.INVISIBLE);
        lightThemeButton.setClickable(false);
        darkThemeButton.setClickable(true);

        // Change background color
        startScreenLayout.setBackgroundColor(myLightBGColor);
        gameLayout.setBackgroundColor(myLightBGColor);

        // Change Text Color
        themeLightTextView.setTextColor(darkTextColor);
        themeDarkTextView.setTextColor(darkTextColor);
        dummyInfoTextView.setTextColor(darkTextColor);
        playTimeText.setTextColor(darkTextColor);
        chineseCharacterTextview.setTextColor(darkTextColor);
        scoreTextView.setBackgroundColor(myOrange);
        timerTextview.setBackgroundColor(myOrange);
        characterTextView.setTextColor(darkTextColor);
        definitionTextView.setTextColor(darkTextColor);
        definitionTextView.setBackgroundResource(R.drawable.my_outline_box_light);

        // Define cell background color for buttons
        myCellColor = myGray;
        myRed = myLightRed;
    }

    public void setDarkMode(View view){
        // Change buttons to show what is selected
        darkThemeButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
        lightThemeButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
        darkThemeChecker.setVisibility(View.VISIBLE);
        lightThemeChecker.setVisibility(View.INVISIBLE);
        darkThemeButton.setClickable(false);
        lightThemeButton.setClickable(true);

        // Change background color
        startScreenLayout.setBackgroundColor(myDarkBGColor);
        gameLayout.setBackgroundColor(myDarkBGColor);

        // Change Text Color
        themeLightTextView.setTextColor(lightTextColor);
        themeDarkTextView.setTextColor(lightTextColor);
        dummyInfoTextView.setTextColor(lightTextColor);
        playTimeText.setTextColor(lightTextColor);
        chineseCharacterTextview.setTextColor(lightTextColor);
        scoreTextView.setBackgroundColor(lightTextColor);
        timerTextview.setBackgroundColor(lightTextColor);
        characterTextView.setTextColor(myGray);
        definitionTextView.setTextColor(darkTextColor);
        definitionTextView.setBackgroundResource(R.drawable.my_outline_box);

        // Define cell background color for buttons
        myCellColor = darkerCellColor;
        // myRed is set again from its hex value because setLightMode overwrote it with myLightRed.
        myRed = Color.parseColor("#ff977a");
    }

    /**
     * selectedCharType is read only by start, which copies it into currentCharType, so a change
     * made during a round takes effect from the next round.
     */
    public void setTC(View view){
        selectedCharType = "tc";
        tcButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
        scButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
    }

    /**
     * Mirror of setTC: it selects simplified headwords for the next parse and swaps the green tint
     * to scButton.
     */
    public void setSC(View view){
        selectedCharType = "sc";
        scButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_green,null));
        tcButton.setBackgroundTintList(getApplicationContext().getResources().getColorStateList(R.color.my_button_gray,null));
    }

    /**
     * Runs after each answer: it shows transparentButton and lifts the definition above the answer
     * area. When the last card has just been answered, the timer is cancelled here, so onFinish
     * does not run for that round.
     */
    public void activateScreenListener(){
        transparentButton.setVisibility(View.VISIBLE);
        definitionTextView.bringToFront();
        if (characters.size() < 1){
            gameTimer.cancel();
        }
    }

    /**
     * The overlay is hidden only after a card is drawn, so with an empty deck it stays up behind
     * the main menu button shown in the else branch.
     */
    public void nextCard(View view){
        // After onFinish, taps do nothing, because onFinish has already shown the main menu.
        if (!timesUp){
            if (characters.size() > 0){
                newFlashcard(view);
                transparentButton.setVisibility(View.INVISIBLE);
            }
            else{
                // The deck is spent before time ran out: the round ends early and the timer is
                // stopped.
                mainMenuButton.setVisibility(View.VISIBLE);
                mainMenuButton.bringToFront();
                gameTimer.cancel();
            }
        }
    }

    /**
     * Empties every length bucket and the deck, because parseXML only appends. Without this, the
     * previous round's cards would return as cards and as distractors. Extra buckets that
     * newFlashcard added stay in the list, but empty.
     */
    public void goToMainMenu(View view){
        for (ArrayList<MyCharacter> a : characterMasterList){
            a.clear();
        }
        characters.clear();
        mainMenuButton.setVisibility(View.INVISIBLE);
        transparentButton.setVisibility(View.INVISIBLE);
        gameLayout.setVisibility(View.INVISIBLE);
        startScreenLayout.setVisibility(View.VISIBLE);
    }

    public void start(View view){
        // myXMLFile is set only in onActivityResult, so a round needs a chosen file. The empty
        // check also rejects a uri whose last segment is empty.
        if (myXMLFile != null && !myXMLFile.isEmpty()){
            score = 0;
            noOfCards = 0;
            timesUp = false;
            // Fixes the charset for the round before parseXML filters headwords by it.
            currentCharType = selectedCharType;
            // parseXML fills characters and characterMasterList. On a parse or read error it keeps
            // the cards read before the error, which may be none.
            parseXML();
            startScreenLayout.setVisibility(View.INVISIBLE);
            gameLayout.setVisibility(View.VISIBLE);
            scoreTextView.setText("0/0");


            // The duration is (minutes × 60 − 1) seconds plus 100 ms; for 5 minutes that is 299100
            // ms, ticking every second. The first tick then shows 04:59. The extra 100 ms keeps a
            // few milliseconds of start-up delay from pushing that first whole-second value down
            // to 298.
            gameTimer = new CountDownTimer((selectedTime*60-1)*1000+100, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Both parts come from whole seconds left, by integer division. E.g. 61500 ms
                    // gives 61 s, mins 1, secs 61 − 60 = 1, shown as 01:01 after zero-padding.
                    int mins = (int)(millisUntilFinished / 1000 / 60);
                    int secs = (int)(millisUntilFinished / 1000) - mins*60;
                    String minute;
                    String second;
                    if (mins < 10){
                        minute = "0" + mins;
                    }
                    else{
                        minute = Integer.toString(mins);
                    }
                    if (secs < 10){
                        second = "0" + secs;
                    }
                    else{
                        second = Integer.toString(secs);
                    }
                    timerTextview.setText(minute + ":" + second );
                }

                @Override
                public void onFinish() {
                    // Setting timesUp makes later nextCard calls do nothing. The overlay is lifted
                    // first and the menu button second, so the menu button ends up on top and
                    // stays tappable.
                    timesUp = true;
                    mainMenuButton.setVisibility(View.VISIBLE);
                    transparentButton.setVisibility(View.VISIBLE);
                    transparentButton.bringToFront();
                    mainMenuButton.bringToFront();
                    gameTimer.cancel();
                }
            }.start();

            // nextCard draws the first card, or ends the round at once when the file gave none.
            nextCard(view);
        }
        else{
            Toast.makeText(this, "Please select .XML file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A tap counts as correct only when the button's tag text equals answerPosition's decimal
     * text, e.g. tag "2" with answerPosition 2. isCorrect runs in both branches, so the correct
     * button always turns green and the others turn myRed.
     */
    public void chooseAnswer(View view){
        if (Integer.toString(answerPosition).equals(view.getTag().toString())){
            isCorrect();
            score++;
            activateScreenListener();
        }
        else{
            isCorrect();
            activateScreenListener();
        }

        // Starts each digit on a new line followed by a period: "1to go2to leave" becomes "\n1.to
        // go\n2.to leave". Each digit is handled alone, so "12" becomes "\n1.\n2.". meaning is set
        // only when the card had a defn element.
        String sortedCharacterDefinition="";
        String tmpDef = currentCharacter.meaning;
        for (int i = 0; i < tmpDef.length() ; i++) {
            if (Character.isDigit(tmpDef.charAt(i))){
                // Inserting at the current length appends the line break just before the digit.
                sortedCharacterDefinition = new StringBuffer(sortedCharacterDefinition).insert(sortedCharacterDefinition.length(), "\n").toString();
                sortedCharacterDefinition += tmpDef.charAt(i) + ".";
            }
            else {
                sortedCharacterDefinition += tmpDef.charAt(i);
            }
        }

        // The headword goes on the first line, ahead of the numbered meanings.
        sortedCharacterDefinition = currentCharacter.character + "\n" + sortedCharacterDefinition;
        SpannableString sortedCharacterDefinitionSpan = new SpannableString(sortedCharacterDefinition);

        // noOfSyllables is the headword's length, so the span covers exactly the headword line.
        // For a two-character headword, characters 0 and 1 are drawn at twice the text size.
        sortedCharacterDefinitionSpan.setSpan(new RelativeSizeSpan(2f), 0, currentCharacter.noOfSyllables, 0);
        definitionTextView.setText(sortedCharacterDefinitionSpan);
        // Incremented once per answer, right or wrong, so the display reads correct/answered, e.g.
        // 3/5.
        noOfCards++;
        scoreTextView.setText(Integer.toString(score)+ "/" + Integer.toString(noOfCards));
    }

    /**
     * Colors by answerPosition, not by the tapped button: the correct button turns green and the
     * other three turn myRed, whose shade depends on the theme.
     */
    public void isCorrect(){
        switch (answerPosition){
            case 0:
                button0.setBackgroundColor(myGreen);
                button1.setBackgroundColor(myRed);
                button2.setBackgroundColor(myRed);
                button3.setBackgroundColor(myRed);
                break;
            case 1:
                button1.setBackgroundColor(myGreen);
                button0.setBackgroundColor(myRed);
                button2.setBackgroundColor(myRed);
                button3.setBackgroundColor(myRed);
                break;
            case 2:
                button2.setBackgroundColor(myGreen);
                button1.setBackgroundColor(myRed);
                button0.setBackgroundColor(myRed);
                button3.setBackgroundColor(myRed);
                break;
            case 3:
                button3.setBackgroundColor(myGreen);
                button1.setBackgroundColor(myRed);
                button2.setBackgroundColor(myRed);
                button0.setBackgroundColor(myRed);
                break;
        }
    }

    /**
     * Draws one card and fills the four answer buttons. The caller must make sure characters is
     * not empty; nextCard checks this. The card leaves the deck for good, while the buckets are
     * only borrowed from during the search and restored before returning.
     */
    public void newFlashcard(View view){
        // Clearing every text first means any button without a distractor is shown blank, e.g.
        // when the file has fewer than three other cards of this length or shorter.
        definitionTextView.setText("");
        button0.setText("");
        button1.setText("");
        button2.setText("");
        button3.setText("");
        int randomCharIndex;
        // With one card left, index 0 is the only choice.
        if(characters.size() > 1 ){
            randomCharIndex = rand.nextInt(characters.size());
        }
        else{
            randomCharIndex = 0;
        }
        MyCharacter selectedCharacter = characters.get(randomCharIndex);
        // The deck shrinks by one per draw; this is how the end of the round is detected in
        // nextCard.
        characters.remove(selectedCharacter);
        MyCharacter tmp1 = null;
        int tmp1Index = 0;
        MyCharacter tmp2 = null;
        int tmp2Index = 0;
        int dummyFilled = 0;
        characterTextView.setText(selectedCharacter.character);
        // A headword longer than 8 characters has no bucket; an empty one at its length keeps the
        // lookups below in range, and the search then goes on to the shorter buckets.
        while (characterMasterList.size() <= selectedCharacter.noOfSyllables){
            characterMasterList.add(new ArrayList<MyCharacter>());
        }

        // Picks the button, 0 to 3, that gets the correct pinyin. The four cases differ only in
        // that button and in which buttons take the distractors, filled in ascending button order.
        answerPosition = rand.nextInt(4);

        switch (answerPosition){
            case 0:
                setCustomCellColor();
                button0.setText(convertPinyinToTonemark(selectedCharacter.pinyin));
                // Taking the card out of its own bucket keeps it from being offered as its own
                // distractor.
                characterMasterList.get(selectedCharacter.noOfSyllables).remove(selectedCharacter);
                outerloop:
                for (int k = selectedCharacter.noOfSyllables; k>0;k--){
                    // m starts at the bucket's size and drops by one as each pick is removed, so
                    // rand.nextInt(m) always indexes inside the bucket. Buckets 0 and above the
                    // card's length are never searched.
                    for (int m = characterMasterList.get(k).size(); m>0;m--){
                        if (dummyFilled == 0){
                            tmp1 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp1Index = k;
                            button1.setText(convertPinyinToTonemark(tmp1.pinyin));
                            characterMasterList.get(k).remove(tmp1);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 1){
                            tmp2 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp2Index = k;
                            button2.setText(convertPinyinToTonemark(tmp2.pinyin));
                            characterMasterList.get(k).remove(tmp2);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 2){
                            // The third pick is not removed, so the search can end here.
                            MyCharacter tmp3 = characterMasterList.get(k).get(rand.nextInt(m));
                            button3.setText(convertPinyinToTonemark(tmp3.pinyin));
                            break outerloop;
                        }
                    }
                }
                // The picks were kept out of their buckets while the search ran; each goes back
                // once, so the buckets keep every card for the whole round and only the deck in
                // characters shrinks.
                if (tmp1 != null) characterMasterList.get(tmp1Index).add(tmp1);
                if (tmp2 != null) characterMasterList.get(tmp2Index).add(tmp2);
                characterMasterList.get(selectedCharacter.noOfSyllables).add(selectedCharacter);
                currentCharacter = selectedCharacter;
                break;
            case 1:
                setCustomCellColor();
                // Same search as in case 0; the distractors fill button0, button2 and button3.
                button1.setText(convertPinyinToTonemark(selectedCharacter.pinyin));
                characterMasterList.get(selectedCharacter.noOfSyllables).remove(selectedCharacter);
                outerloop:
                for (int k = selectedCharacter.noOfSyllables; k>0;k--){
                    for (int m = characterMasterList.get(k).size(); m>0;m--){
                        if (dummyFilled == 0){
                            tmp1 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp1Index = k;
                            button0.setText(convertPinyinToTonemark(tmp1.pinyin));
                            characterMasterList.get(k).remove(tmp1);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 1){
                            tmp2 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp2Index = k;
                            button2.setText(convertPinyinToTonemark(tmp2.pinyin));
                            characterMasterList.get(k).remove(tmp2);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 2){
                            MyCharacter tmp3 = characterMasterList.get(k).get(rand.nextInt(m));
                            button3.setText(convertPinyinToTonemark(tmp3.pinyin));
                            break outerloop;
                        }
                    }
                }
                if (tmp1 != null) characterMasterList.get(tmp1Index).add(tmp1);
                if (tmp2 != null) characterMasterList.get(tmp2Index).add(tmp2);
                characterMasterList.get(selectedCharacter.noOfSyllables).add(selectedCharacter);
                currentCharacter = selectedCharacter;
                break;
            case 2:
                setCustomCellColor();
                // Same search; the distractors fill button0, button1 and button3.
                button2.setText(convertPinyinToTonemark(selectedCharacter.pinyin));
                characterMasterList.get(selectedCharacter.noOfSyllables).remove(selectedCharacter);
                outerloop:
                for (int k = selectedCharacter.noOfSyllables; k>0;k--){
                    for (int m = characterMasterList.get(k).size(); m>0;m--){
                        if (dummyFilled == 0){
                            tmp1 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp1Index = k;
                            button0.setText(convertPinyinToTonemark(tmp1.pinyin));
                            characterMasterList.get(k).remove(tmp1);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 1){
                            tmp2 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp2Index = k;
                            button1.setText(convertPinyinToTonemark(tmp2.pinyin));
                            characterMasterList.get(k).remove(tmp2);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 2){
                            MyCharacter tmp3 = characterMasterList.get(k).get(rand.nextInt(m));
                            button3.setText(convertPinyinToTonemark(tmp3.pinyin));
                            break outerloop;
                        }
                    }
                }
                if (tmp1 != null) characterMasterList.get(tmp1Index).add(tmp1);
                if (tmp2 != null) characterMasterList.get(tmp2Index).add(tmp2);
                characterMasterList.get(selectedCharacter.noOfSyllables).add(selectedCharacter);
                currentCharacter = selectedCharacter;
                break;
            case 3:
                setCustomCellColor();
                // Same search; the distractors fill button0, button1 and button2.
                button3.setText(convertPinyinToTonemark(selectedCharacter.pinyin));
                characterMasterList.get(selectedCharacter.noOfSyllables).remove(selectedCharacter);
                outerloop:
                for (int k = selectedCharacter.noOfSyllables; k>0;k--){
                    for (int m = characterMasterList.get(k).size(); m>0;m--){
                        if (dummyFilled == 0){
                            tmp1 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp1Index = k;
                            button0.setText(convertPinyinToTonemark(tmp1.pinyin));
                            characterMasterList.get(k).remove(tmp1);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 1){
                            tmp2 = characterMasterList.get(k).get(rand.nextInt(m));
                            tmp2Index = k;
                            button1.setText(convertPinyinToTonemark(tmp2.pinyin));
                            characterMasterList.get(k).remove(tmp2);
                            dummyFilled++;
                        }
                        else if (dummyFilled == 2){
                            MyCharacter tmp3 = characterMasterList.get(k).get(rand.nextInt(m));
                            button2.setText(convertPinyinToTonemark(tmp3.pinyin));
                            break outerloop;
                        }
                    }
                }
                if (tmp1 != null) characterMasterList.get(tmp1Index).add(tmp1);
                if (tmp2 != null) characterMasterList.get(tmp2Index).add(tmp2);
                characterMasterList.get(selectedCharacter.noOfSyllables).add(selectedCharacter);
                currentCharacter = selectedCharacter;
                break;
        }
    }

    /**
     * Resets the four answer backgrounds from the previous answer's red and green to the theme's
     * cell color.
     */
    private void setCustomCellColor(){
        button0.setBackgroundColor(myCellColor);
        button1.setBackgroundColor(myCellColor);
        button2.setBackgroundColor(myCellColor);
        button3.setBackgroundColor(myCellColor);
    }

    /**
     * Opens the chosen uri through the content resolver and hands the parser to processParsing.
     * Parser and I/O errors, including a uri that cannot be opened, are caught and dropped, so
     * start goes on with whatever cards were read. With none, nextCard ends the round at once.
     */
    public void parseXML(){

        InputStream is = null;
        try
        {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            String[] requiredPermission = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            requestPermissions(requiredPermission, PERMISSION_REQUEST_CODE);
            is = getContentResolver().openInputStream(myUri);
            // With namespace processing off, getName returns tag names as written, which the
            // string matches in processParsing rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(is, null);
            processParsing(parser);
        }

        catch (XmlPullParserException e) { }
        catch (IOException e) { }
        finally {
            // Closed on every path, so each round releases the file that it read.
            if (is != null) {
                try { is.close(); } catch (IOException e) { }
            }
        }

    }

    /**
     * Walks the pull events once. Each card start tag creates a card and appends it to characters
     * at once, before its children are read, and the headword, pron and defn tags that follow fill
     * that latest card. Tags before the first card are ignored.
     */
    public void processParsing(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        // This local shadows the field of the same name; only newFlashcard sets the field.
        MyCharacter currentCharacter = null;
        while (eventType != XmlPullParser.END_DOCUMENT){
            String eltName = null;
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    eltName = parser.getName();

                    if ("card".equals(eltName)){
                        currentCharacter = new MyCharacter();
                        characters.add(currentCharacter);
                    }
                    else if (currentCharacter != null){
                        // A headword counts only when its charset attribute equals
                        // currentCharType, e.g. "tc". A card with no matching headword still stays
                        // in characters but is not put into a bucket here.
                        if ("headword".equals(eltName) && currentCharType.equals(parser.getAttributeValue(null,"charset"))){
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, which the parser.next() at the bottom of the loop steps past.
                            currentCharacter.character = parser.nextText();
                            currentCharacter.noOfSyllables = checkNoOfSyllables(currentCharacter);
                            assignCharacterBasedOnSize(currentCharacter);
                        }
                        else if ("pron".equals(eltName)){
                            // All whitespace is removed, e.g. "ni3 hao3" becomes "ni3hao3", which
                            // convertPinyinToTonemark then splits at the digits.
                            String noWhiteSpacePinyin = parser.nextText().replaceAll("\\s+","");
                            currentCharacter.pinyin = noWhiteSpacePinyin;
                        }
                        else if ("defn".equals(eltName)){
                            currentCharacter.meaning = parser.nextText();
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }

        // Only the first card seen for each headword is stored. Because goToMainMenu does not
        // clear this map, entries from earlier rounds remain.
        for (MyCharacter ch : characters){
            if (!characterHashMap.containsKey(ch.character)){
                characterHashMap.put(ch.character,ch);
            }
        }
    }

    /**
     * Lengths outside 1 to 8, including 0 for an empty headword, go into no bucket here. Once
     * shown, newFlashcard puts such a card back under its length; bucket 0 is never searched, and a
     * longer one only for a card at least as long.
     */
    public void assignCharacterBasedOnSize(MyCharacter character){
        switch (character.noOfSyllables){
            case 1:
                characterMasterList.get(1).add(character);
                break;
            case 2:
                characterMasterList.get(2).add(character);
                break;
            case 3:
                characterMasterList.get(3).add(character);
                break;
            case 4:
                characterMasterList.get(4).add(character);
                break;
            case 5:
                characterMasterList.get(5).add(character);
                break;
            case 6:
                characterMasterList.get(6).add(character);
                break;
            case 7:
                characterMasterList.get(7).add(character);
                break;
            case 8:
                characterMasterList.get(8).add(character);
                break;
        }
    }

    /**
     * Returns the headword's length in UTF-16 units, e.g. 2 for a two-character headword. This one
     * value picks the bucket and sizes the enlarged span in chooseAnswer; a character outside the
     * Basic Multilingual Plane counts as 2.
     */
    public int checkNoOfSyllables(MyCharacter currentCharacter){
        return currentCharacter.character.length();
    }

    /**
     * Splitting on digit runs gives the syllables, and splitting on letter runs gives the tones
     * with a leading empty entry, hence tones[j+1]. E.g. "ni3hao3" gives syllables ni and hao and
     * tones "", 3 and 3, so the pairs are ni3 and hao3, and the result is "nǐhǎo". Each syllable
     * must start with a letter and end with a tone digit for the pairs to line up.
     */
    public String convertPinyinToTonemark(String pinyinNoToneMark){
        String completeString = "";
        String[] syls = pinyinNoToneMark.split("\\d+");
        String[] tones = pinyinNoToneMark.split("[a-zA-Z]+");
        ArrayList<String> sylsWithTones = new ArrayList<>();
        for (int j = 0; j<syls.length;j++){
            sylsWithTones.add(syls[j] + tones[j+1]);
        }
        for (String s : sylsWithTones){
            completeString+= convertToneNumber2ToneMark(s);
        }

        return completeString;
    }

    /**
     * Converts one syllable with a trailing tone 1 to 5 into marked form, with v written as ü.
     * Input that is not letters followed by at most one digit from 1 to 5 is only lowercased; a
     * syllable with no digit only has v replaced.
     */
    private String convertToneNumber2ToneMark(String pinyinStr) {
        //  vowels: a, e, i, o, u, v
        char unmarkedVowel = '$';
        int indexOfUnmarkedVowel = -1;

        char charA = 'a';
        char charE = 'e';
        String ouStr = "ou";
        //double vowels
        char[] charOU = ouStr.toCharArray();
        //aeiouv
        String allUnmarkedVowel = "aeiouv";

        String lowerCasePinyinStr = pinyinStr.toLowerCase();
        if (lowerCasePinyinStr.matches("[a-z]*[1-5]?")) {
            int toneNumber = 0;

            if (lowerCasePinyinStr.matches("[a-z]*[1-5]")){
                // The regex guarantees the last character is a digit from 1 to 5, so toneNumber is
                // in that range.
                toneNumber = Character.getNumericValue(lowerCasePinyinStr.charAt(lowerCasePinyinStr.length() - 1));
                int indexOfA = lowerCasePinyinStr.indexOf(charA);
                int indexOfE = lowerCasePinyinStr.indexOf(charE);
                int ouIndex = lowerCasePinyinStr.indexOf(ouStr);
                //matcing rule
                //   1.  a > e > ou > single vowel
                //   2.  if has a, tone mark on a, has e, tone mark on e
                //   3.  ou then tone mark o, other condition, tone mark the last vowel
                if (-1 != indexOfA) {
                    indexOfUnmarkedVowel = indexOfA;
                    unmarkedVowel = charA;
                } else if (-1 != indexOfE) {
                    indexOfUnmarkedVowel = indexOfE;
                    unmarkedVowel = charE;
                } else if (-1 != ouIndex) {
                    indexOfUnmarkedVowel = ouIndex;
                    unmarkedVowel = charOU[0];
                } else {
                    // Fallback: the last vowel gets the mark, e.g. "liu2" has no a, e or ou, so u
                    // is marked and the result is "liú".
                    for (int i = lowerCasePinyinStr.length() - 1; i >= 0; i--) {
                        if (String.valueOf(lowerCasePinyinStr.charAt(i)).matches("[aeiouv]")) {
                            indexOfUnmarkedVowel = i;
                            unmarkedVowel = lowerCasePinyinStr.charAt(i);
                            break;
                        }
                    }
                }
                // If no vowel was found, e.g. "m2", the string is returned lowercased with its
                // digit still attached.
                if ('$' != unmarkedVowel &&
                        -1 != indexOfUnmarkedVowel) {
                    //get vowel location
                    int rowIndex = allUnmarkedVowel.indexOf(unmarkedVowel);
                    int columnIndex = toneNumber - 1;
                    // The table holds five forms per vowel, in the order of "aeiouv": tones 1 to
                    // 4, then the plain form used for tone 5. E.g. "hao3" marks a, giving row 0,
                    // column 2, index 2, and the result "hǎo".
                    int vowelLocation = rowIndex * 5 + columnIndex;
                    char markedVowel = "āáǎàaēéěèeīíǐìiōóǒòoūúǔùuǖǘǚǜü".charAt(vowelLocation);

                    //replace unmarkedVowel with markedVowel
                    StringBuffer resultBuffer = new StringBuffer();
                    //append u umlat
                    resultBuffer.append(lowerCasePinyinStr.substring(0, indexOfUnmarkedVowel).replaceAll("v", "ü"));
                    resultBuffer.append(markedVowel);
                    // The end index length − 1 drops the tone digit. Text on both sides of the
                    // marked vowel has v turned into ü.
                    resultBuffer.append(lowerCasePinyinStr.substring(indexOfUnmarkedVowel + 1, lowerCasePinyinStr.length() - 1).replaceAll("v", "ü"));
                    lowerCasePinyinStr = resultBuffer.toString();
                }
            }else{
                lowerCasePinyinStr = lowerCasePinyinStr.replaceAll("v", "ü");
            }

        }
        return lowerCasePinyinStr;
    }

}
