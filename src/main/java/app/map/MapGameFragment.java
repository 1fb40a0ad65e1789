/*
 * Runs a map screen in one of two modes chosen by the activity's "Mode" extra: study mode whenever
 * it contains "study" in any case, otherwise a timed game. onCreateView inflates the panel for the
 * mode and hides the controls. A background task then builds the catalog, loads the region at
 * "location_index", and in game mode creates a MapGame. On completion setupMode wires the
 * listeners, loads the map SVG and reveals the panel. In game mode, taps toggle selections in the
 * current RoundState, and a complete round or an expired timer leads to showResults, which colours
 * the answers and sets the next button. In study mode, taps and the dropdown both show region
 * details. resetColors, fillRegions and highlightRegions share the loaded SVG document and repaint
 * or zoom it in place.
 */
package app.map;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import graphics.Alignment;
import graphics.BitmapRenderer;
import graphics.ColorUtils;
import graphics.MapRegion;
import graphics.TextLabel;

import com.danalienyi.nicev.RoundIndicator;
import com.danalienyi.nicev.SVGButtonView;
import com.danalienyi.svggraphics.SVGView;
import com.google.android.material.snackbar.Snackbar;
import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.ProActActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.numeric.AppConfig;
import app.numeric.AssetReader;
import app.numeric.BackgroundTask;
import app.numeric.BadgeRenderer;
import app.numeric.DelayedTask;
import app.numeric.FormatUtils;
import app.numeric.TextUtil;
import app.numeric.ImageShare;
import app.numeric.Numbers;

/**
 * Map screen with a game mode and a study mode.
 */
public class MapGameFragment extends Fragment {
    static String backgroundColor = "#f5f5f5"; //WhiteSmoke
    static String headerColor = "#455A64"; //BlueGrey
    static String neutralColor = "#9E9E9E"; //Grey 500
    static String highlightColor = "#F57C00"; //Orange
    static String correctColor = "#4CAF50"; //Green
    static String wrongColor = "#FF5722"; //Deep Orange
    static String nextButtonColor = "#388E3C"; //Green 700
    static String restartButtonColor = "#9C27B0"; //Purple 500
    /**
     * Durations passed to zoomTo for the whole-map, region-list and results zoom animations.
     */
    static int longDuration = 800;
    static int mediumDuration = 500;
    static int shortDuration = 300;
    /**
     * Zoom factors passed to zoomTo: halfZoom for one studied region, singleZoom for a single
     * answer, defaultZoom for the whole region set.
     */
    static float halfZoom = 0.5f, singleZoom = 0.7f, defaultZoom = 0.98f;
    ProgressBar progressBar;
    RegionData mapData;
    /**
     * Position in the catalog of the region to show, taken from the intent extras.
     */
    int locationIndex = 0;
    /**
     * questionNoBox is the game-mode round counter; it stays null in study mode.
     */
    SVGView svgMap, questionNoBox;
    LinearLayout questionContainer;
    SVGButtonView nextButton;
    /**
     * Calls onTimerTick every second while a question is open; created only in game mode.
     */
    DelayedTask countdownTimer;
    Handler handler;
    RoundIndicator timerView;
    /**
     * Stays null in study mode; setupMode, restartGame and onDestroyView depend on that.
     */
    MapGame game = null;
    String mode = "";
    Spinner searchSpinner;
    /** Uppercase names corresponding to given names */
    List<String> upperCaseNames;
    TextView questionBox, solutionBox;
    ImageView flagView;
    ImageButton shareButton;
    MapCatalog catalog;
    ImageButton hideShowButton;
    private boolean ready = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_game_map_main, container, false);
        // Requires the intent to carry extras and a "Mode" string; a missing "location_index"
        // falls back to 0, but a missing "Mode" would fail at toLowerCase.
        locationIndex = getActivity().getIntent().getExtras().getInt("location_index");
        mode = getActivity().getIntent().getExtras().getString("Mode");
        handler = new Handler(Looper.getMainLooper());
        hideShowButton = v.findViewById(R.id.hide_show_btn);
        hideShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleQuestionPanel();
            }
        });
        svgMap = v.findViewById(R.id.svg_view);
        svgMap.setZoomEnabled(true);
        svgMap.setPanEnabled(true);
        svgMap.setSelectEnabled(true);
        svgMap.setRotationEnabled(false);
        timerView = v.findViewById(R.id.timer_view);
        timerView.setFillColor(getResources().getColor(R.color.whiteSmoke));
        timerView.setCompletionLevel(0.3f);
        timerView.setIndicatorThickness(0.25f);
        timerView.setIndicatorColor(Color.parseColor("#FFC107"));
        timerView.setTextColor(getResources().getColor(R.color.almostBlackColor));
        questionContainer = v.findViewById(R.id.question_container);
        shareButton = v.findViewById(R.id.share);
        shareButton.setVisibility(View.GONE);

        // The same "study" test is repeated in the background task and in setupMode, so all three
        // choose the same mode.
        if (!mode.toLowerCase().contains("study")) {
            //for game mode
            View gameModePanel = inflater.inflate(R.layout.game_map_game_mode, questionContainer, true);
            questionNoBox = gameModePanel.findViewById(R.id.question_no_box);
            // The counter SVG must contain a "text" element, which showQuestion looks up to write
            // the round number.
            questionNoBox.loadSvg(AssetReader.readText(getContext(),"app/svg/question_no_box.svg"));
            nextButton = gameModePanel.findViewById(R.id.next_button);
            nextButton.loadSvg(AssetReader.readText(getContext(),"app/svg/button_round_corner.svg"));
            questionBox = gameModePanel.findViewById(R.id.question_box);
            solutionBox = gameModePanel.findViewById(R.id.solution_box);
            flagView = gameModePanel.findViewById(R.id.flag_view);
        } else {
            timerView.setVisibility(View.GONE);
            //for study mode
            View studyModePanel = inflater.inflate(R.layout.game_map_study_mode, questionContainer, true);
            flagView = studyModePanel.findViewById(R.id.flag_view);
            searchSpinner = studyModePanel.findViewById(R.id.search_box);
            questionBox = studyModePanel.findViewById(R.id.question_box);
            String instruction = "Click on any region on the map to learn " +
                    "about the location. You can also select a location from the above dropdown.";
            questionBox.setText(instruction);
        }

        progressBar = v.findViewById(R.id.progress_bar);
        ready = false;
        // Both the timer and the panel stay hidden until setupMode runs after loading; setupMode
        // then reveals only the timer in game mode.
        timerView.setVisibility(View.GONE);
        questionContainer.setVisibility(View.GONE);
        BackgroundTask.TaskCallback delegate = new BackgroundTask.TaskCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
                setupMode();
            }

            @Override
            public void doInBackground() {
                // Runs off the main thread, so it touches no views; it only fills catalog, mapData
                // and, in game mode, game for setupMode to use.
                catalog = new MapCatalog(AppConfig.mapConfFile, "flags", "map");
                mapData = catalog.loadRegion(locationIndex);
                String flagFolder = TextUtil.joinPath(catalog.mapFolder, catalog.flagFolder);
                if (!mode.toLowerCase().contains("study")) {
                    game = new MapGame(mapData, mode, flagFolder);
                }
            }
        };
        new BackgroundTask(delegate).execute();
        return v;
    }

    private void setupMode() {

        View fab;
        if (mode.toLowerCase().contains("study")) {
            // The dropdown list holds the sorted region names, then a blank first entry so nothing
            // is chosen at start, then the alias keys, which are not sorted.
            List<String> items = mapData.getRegionNames();
            //fill in search spin
            Collections.sort(items);
            items.add(0, "");
            items.addAll(mapData.aliases.keySet());
            // Kept in step with the dropdown items so that indexOf on an uppercase name gives its
            // dropdown position.
            upperCaseNames = new ArrayList<>();
            for (String item : items) upperCaseNames.add(item.toUpperCase());
            ArrayAdapter<String> adapter = TextUtil.createAdapter(getContext(), items);
            searchSpinner.setAdapter(adapter);
            searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Picking an entry, including one set through setSelection from a map tap,
                    // goes through onRegionSelected.
                    onRegionSelected(adapterView.getItemAtPosition(i).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            svgMap.setOnTapListener(new SVGView.OnTapListener() {
                @Override
                public void onTap(View view, float x, float y) {
                    onStudyMapTapped(x, y);
                }

                @Override
                public void onDoubleTap(View view, float x, float y) {
                    refreshMap();
                }
            });
            // The one floating control shown is the share button in study mode and the timer in
            // game mode.
            fab = shareButton;
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareMap();
                }
            });

        } else {
            //Setup events
            if (!game.getRoundState().hasFlag())
                flagView.setVisibility(View.GONE);
            svgMap.setOnTapListener(new SVGView.OnTapListener() {
                @Override
                public void onTap(View view, float x, float y) {
                    onMapTapped(x, y);
                }

                @Override
                public void onDoubleTap(View view, float x, float y) {
                    refreshMap();
                }
            });
            countdownTimer = new DelayedTask(new Runnable() {
                @Override
                public void run() {
                    onTimerTick();
                }
            }, 1000);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNextClicked();
                }
            });
            fab = timerView;

        }
        fab.setVisibility(View.VISIBLE);
        questionContainer.setVisibility(View.VISIBLE);
        loadMapSvg();
        progressBar.setVisibility(View.GONE);
        // Only game mode starts a round here; study mode waits for a tap or a dropdown choice.
        if (game != null)
            restartGame();
        // Starts by zooming to the region's own shapes when the map is on screen.
        if (svgMap.isShown())
            highlightRegions(mapData.getRegionNames(), shortDuration, defaultZoom);

        //show activation message for free
        if (!AppConfig.isLicensedFlag()) {
            //free
            if (!mapData.isFree()) {
                // An unlicensed copy on a non-free region gets a dialog that can't be dismissed;
                // both buttons finish the activity, and restartGame has already refused to start a
                // round.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.act_for_map);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().finish();
                    }
                });
                builder.setPositiveButton(R.string.activate_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent activationActivity = new Intent(getContext(), ProActActivity.class);
                        startActivity(activationActivity);
                        getActivity().finish();
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the one-second ticks and releases the game so no callback runs on views that are
        // gone.
        if (countdownTimer != null)
            countdownTimer.stop();
        if (game != null)
            game.release();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Bound to double tap in both modes; zooms back to all of the region's shapes with no
     * animation.
     */
    void refreshMap() {
        //will reset the map to its natural dimension
        highlightRegions(mapData.getRegionNames(), 0, defaultZoom);
    }

    void onRegionSelected(String name) {
        // Ignores the blank first dropdown entry.
        if (name.trim().length() == 0)
            return;
        // A name that matches one region shows that region; otherwise it is treated as a group
        // name, and an unknown name yields an empty list that clears the text.
        RegionInfo info = mapData.findRegion(name);
            if (info != null) {
                showRegion(info, true);
            } else {
                List<RegionInfo> regions = mapData.findGroup(name);
                showRegionList(regions, name, true);
            }
    }

    /**
     * Renders only the region's own shapes into a 1600 by 2000 bitmap, centred on the background
     * colour, and shares it with a caption.
     */
    void shareMap() {
        List<MapRegion> selectedRegions = svgMap.getDocument().getRoot()
                .findAll(mapData.getRegionNames());
        int width = 1600;
        int height = 2000;
        Bitmap bitmap = BitmapRenderer.render(selectedRegions,
                width, height, Alignment.MiddleCenter,
                null, ColorUtils.parseColor(backgroundColor)
        );
        // ArrayAdapter item ids are positions, so an id above 0 means a real entry rather than the
        // blank first one.
        String regionName = searchSpinner.getSelectedItemId() > 0 ?
                searchSpinner.getSelectedItem().toString() : "";
        String caption = regionName + "\n_________\n"
                + AppConfig.fillPlaceholders(FormatUtils.shareFooter);
        ImageShare.share(getContext(), bitmap, caption);
    }

    void onStudyMapTapped(float x, float y) {
        // The tapped SVG element's id is used as the region name.
        MapRegion tappedRegion = svgMap.findElementAt(x, y, true, true);
        if (tappedRegion == null)
            return;
        String selectedName = tappedRegion.attributes.id;
        RegionInfo selectedState = mapData.findRegion(selectedName);
        if (selectedState != null) {
            Snackbar.make(svgMap, selectedName, Snackbar.LENGTH_LONG).show();
            if (!isPanelVisible())
                toggleQuestionPanel();
            // Changing the dropdown selection fires onItemSelected, which draws the region through
            // onRegionSelected and showRegion.
            searchSpinner.setSelection(upperCaseNames.indexOf(selectedName.toUpperCase()));
        } else {
            // A shape outside the loaded region, such as a neighbouring country on the world map,
            // only gets a note naming the current region's title.
            String message = selectedName + String.format(" (Not in %s)", mapData.title.toUpperCase());
            Snackbar.make(svgMap, message, Snackbar.LENGTH_LONG).show();
        }
    }

    void onMapTapped(float eventX, float eventY) {
        // Taps after a round has ended are ignored until the next question starts.
        if (game.isRoundOver())
            return;
        MapRegion selectedRegion = svgMap.findElementAt(eventX, eventY, true, true);
        if (selectedRegion == null)
            return;
        String selectedName = selectedRegion.attributes.id;
        if (selectedName == null)
            return;
        RoundState roundState = game.getRoundState();
        // A tap toggles the region, so tapping a selected region again removes it.
        if (roundState.isSelected(selectedName)) {
            roundState.deselect(selectedName);
        } else {
            roundState.select(selectedName);
        }
        // With several answers, the player sees how many remain, e.g. three answers and one
        // selection shows "Remaining 2".
        if (roundState.answers.size() > 1 && !roundState.isComplete()) {
            int remaining = roundState.answers.size() - roundState.selections.size();
            String message = String.format("Remaining %s", remaining);
            Snackbar.make(svgMap, message, Snackbar.LENGTH_SHORT).show();
        }
        if (roundState.isComplete()) {
            showResults();
        } else {
            // Before completion, the map is repainted and the current selections are shown in the
            // highlight colour.
            resetColors();
            fillRegions(roundState.selections, highlightColor);
        }
    }

    /**
     * Ends the round, records the result and sets the button: a correct answer on the last round
     * records a win, a correct earlier round records a correct answer, and a wrong answer records
     * a loss.
     */
    void updateNextButton() {
        RoundState roundState = game.getRoundState();
        game.setRoundOver(true);
        if (roundState.isCorrect()) {
            if (game.isLastRound()) {
                game.recordWin(getContext());
                game.setWon(true);
            } else{
                game.recordCorrect(getContext());
            }
        } else {
            game.recordWrong(getContext());
            game.setWon(false);
        }

        // The label text is the state that onNextClicked reads, so "Next" means advance and
        // anything else restarts.
        if (roundState.isCorrect() && !game.isLastRound()) {
            nextButton.setText("Next");
            nextButton.setButtonColor(nextButtonColor);
        } else {
            nextButton.setText("Restart");
            nextButton.setButtonColor(restartButtonColor);
        }
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a question: hides the button, shows the question HTML and the flag if any, clears
     * colours and the solution, refills the timer and starts its ticks, and writes the counter,
     * e.g. "3 / 10".
     */
    void showQuestion() {
        nextButton.setVisibility(View.GONE);
        RoundState roundState = game.getRoundState();
        Spanned text = Html.fromHtml(roundState.question);
        questionBox.setText(text);
        solutionBox.setText("");
        //flag
        flagView.setVisibility(roundState.hasFlag() ? View.VISIBLE : View.GONE);
        if (roundState.hasFlag()) {
            //load and display png for the data
            Bitmap flagIcon = BadgeRenderer.loadBitmap(getContext(), roundState.flagPath);
            flagView.setImageBitmap(flagIcon);
        }
        resetColors();
        //timer
        timerView.setText(game.getTimeLimit() + "");
        timerView.setCompletionLevel(1);
        countdownTimer.start();
        //question counter
        TextLabel label = (TextLabel) questionNoBox.getDocument().elements.find("text");
        label.text = String.format("%s / %s", game.getRound(), game.getTotalRounds());
        label.setAlignment(Alignment.MiddleCenter);
        questionNoBox.refresh();
    }

    void onNextClicked() {
        //Start next round
        String buttonText = nextButton.getText().toString();
        // Branches on the label set by updateNextButton, so the two must use the same words.
        if (buttonText.equalsIgnoreCase("next")) {
            startNextRound();
        } else {
            restartGame();
        }
        nextButton.setVisibility(View.GONE);
        // Each new or restarted round begins zoomed to the whole region.
        highlightRegions(mapData.getRegionNames(), shortDuration, defaultZoom);
    }

    private void loadMapSvg() {
        // The SVG path is based on the catalog name at locationIndex, so every region other than
        // the two with their own file loads the world map.
        String locationPath = catalog.getMapSvgPath(locationIndex);
        String svg = AssetReader.readText(getContext(), locationPath);
        svgMap.loadSvg(svg);
        svgMap.getDocument().getRoot().normalize();
        resetColors();
    }

    private void restartGame() {
        // Refuses to start for an unlicensed copy on a non-free region, the same case that shows
        // the activation dialog.
        if (!AppConfig.isLicensedFlag() && !mapData.isFree())
            return;
        game.reset();
        game.prepareRound(getContext());
        showQuestion();
    }

    private void startNextRound() {
        game.nextRound();
        game.prepareRound(getContext());
        showQuestion();
    }

    /**
     * Sets the fill of every document element whose name is in the list, then redraws once after
     * all changes.
     */
    private void fillRegions(List<String> selectedRegionNames, String fillColor) {
        List<MapRegion> regions = svgMap.getDocument()
                .getRoot()
                .findAll(selectedRegionNames);
        for (MapRegion region : regions) {
            region.setAttribute("fill", fillColor);
        }
        svgMap.refresh();
    }

    void resetColors() {
        // Order matters: every shape is first set to neutral, then the region's own shapes are set
        // to the header colour, so they stand out from the surrounding shapes.
        svgMap.getDocument().getRoot().setAttributeDeep("fill", neutralColor, true);
        fillRegions(mapData.getRegionNames(), headerColor);
    }


    /**
     * Slides the panel out to the left while fading it, or back in while restoring it, and moves
     * the hide/show button between the panel's top-right corner and the parent's start edge.
     */
    private void toggleQuestionPanel() {
        ViewPropertyAnimator animator;
        Animator.AnimatorListener listener;
        if (questionContainer.getVisibility() == View.VISIBLE) {
            animator = questionContainer.animate()
                    .translationX(-questionContainer.getWidth())
                    .alpha(0.f);
            //place at top left, for room for map
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    hideShowButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                            hideShowButton.getLayoutParams();
                    // Once the panel is hidden, the button moves to the parent's start edge with
                    // the menu icon, leaving room for the map.
                    params.addRule(RelativeLayout.ALIGN_PARENT_START);
                    params.removeRule(RelativeLayout.ALIGN_TOP);
                    params.removeRule(RelativeLayout.ALIGN_RIGHT);
                    hideShowButton.setLayoutParams(params);
                    hideShowButton.setImageResource(R.drawable.ic_menu_three_lines);
                    hideShowButton.setVisibility(View.VISIBLE);
                    questionContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };

        } else {
            animator = questionContainer.animate()
                    .translationX(0)
                    .alpha(1.f);
            //move to top
            listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The panel is made visible when the animation starts so it can be seen
                    // sliding back in.
                    questionContainer.setVisibility(View.VISIBLE);
                    hideShowButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                            hideShowButton.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.question_container);
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.question_container);
                    params.removeRule(RelativeLayout.ALIGN_PARENT_START);
                    hideShowButton.setLayoutParams(params);
                    hideShowButton.setImageResource(R.drawable.ic_close);
                    hideShowButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            };
        }
        // The listener is attached after animate() has queued the change; a ViewPropertyAnimator
        // starts on its own at the next frame, so the listener is in place in time.
        animator.setListener(listener);
    }

    private boolean isPanelVisible() {
        return (questionContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Ticks once and ends the round when the time reaches zero; showResults also stops the timer.
     */
    void onTimerTick() {
        if (game.getTimeLeft() == 0)
            countdownTimer.stop();
        game.tick();
        if (game.getTimeLeft() == 0) {
            showResults();
        }
        // The ring shows the fraction of time left, e.g. 12 of 30 seconds gives 0.4; the cast
        // keeps the division from being done in integers.
        float level = (float) game.getTimeLeft() / game.getTimeLimit();
        timerView.setCompletionLevel(level);
        timerView.setText(game.getTimeLeft() + "");
    }

    void showResults() {
        RoundState roundState = game.getRoundState();
        resetColors();
        // Wrong colour goes on first and green on the answers after, so a correct pick ends up
        // green and only wrong picks stay orange.
        fillRegions(roundState.selections, wrongColor);
        fillRegions(roundState.answers, correctColor);
        //focus on boundingbox
        List<MapRegion> correctRegs = svgMap.getDocument().getRoot()
                .findAll(roundState.answers);
        int duration = longDuration;
        float zoom = 0.95f;
        // When there is only one answer, the view zooms in closer, to singleZoom.
        if (roundState.answers.size() == 1) {
            zoom = singleZoom;
        }
        svgMap.zoomTo(correctRegs, duration, zoom);
        // Then zooms again to the answers, with singleZoom for one answer and defaultZoom
        // otherwise.
        highlightRegions(roundState.answers, duration, (roundState.answers.size() == 1) ? singleZoom : defaultZoom);

        String html = "";
        html += "<b>Your Selection</b>";
        html += "<ul>";
        for (String item : roundState.selections) {
            // Selections that are not answers are wrapped in red in the result list.
            item = roundState.answers.contains(item) ? item : String.format("<span style=\"color:#ff0000;\"> %s</span>", item);
            html += "<li>  " + item + "</li>";
        }
        html += "</ul>";
        html += "<b>Correct Selection</b>";
        html += "<ul><li>" + Numbers.join(roundState.answers, "</li><li>") + "</li></ul>";
        solutionBox.setText(Html.fromHtml(html));
        // Records the result and sets the button, stops the timer, and opens the panel if it was
        // hidden so the results are seen.
        updateNextButton();
        countdownTimer.stop();
        if (!isPanelVisible())
            toggleQuestionPanel();
    }

    private void showRegionList(final List<RegionInfo> infos, String groupName, boolean highlight) {
        // An empty group clears the text and the flag and leaves the map as it is.
        if (infos.size() == 0) {
            questionBox.setText("");
            flagView.setVisibility(View.GONE);
            return;
        }
        resetColors();
        final List<String> selected = new ArrayList<>();
        for (RegionInfo region : infos)
            selected.add(region.name);
        fillRegions(selected, highlightColor);
        // The heading is the region's group label in capitals followed by the chosen name, with
        // members listed under it.
        String text = mapData.groupLabel.toUpperCase() + " " + groupName + "<br>";
        text += "<ul>";
        text += "<li>" + Numbers.join(selected, "</li><li>") + "</li>";
        text += "</ul>";
        questionBox.setText(Html.fromHtml(text));
        flagView.setVisibility(View.GONE);
        if (highlight) {
            // The zoom runs 200 later on the main-thread handler, after the colour change above
            // has been applied.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightRegions(selected, mediumDuration, defaultZoom);
                }
            }, 200);
        }
    }

    /**
     * Only zooms to the named shapes; it does not change colours.
     */
    private void highlightRegions(final List<String> selectedItems, int duration, float zoom) {
        List<MapRegion> regions = svgMap.getDocument()
                .getRoot().findAll(selectedItems);
        svgMap.zoomTo(regions, duration, zoom);
    }

    private void showRegion(RegionInfo state, boolean zoom) {
        // With no region, the study instructions come back and the flag is hidden.
        if (state == null) {
            String text = "Click on any region on the map to learn about the location. " +
                    "You can also select a location from the above dropdown.";
            questionBox.setText(text);
            flagView.setVisibility(View.GONE);
            return;
        }
        final String name = state.name;
        resetColors();
        final List<String> selected = new ArrayList<>();
        selected.add(name);
        fillRegions(selected, highlightColor);
        String info = state.toHtml();
        questionBox.setText(Html.fromHtml(info));
        //flag
        if (state.hasFlag()) {
            flagView.setVisibility(View.VISIBLE);
            //load and display png for the data
            final String flagPath = TextUtil.joinPath(catalog.mapFolder, catalog.flagFolder,
                    state.getFlagFile());
            Bitmap icon = BadgeRenderer.loadBitmap(getContext(), flagPath);
            flagView.setImageBitmap(icon);
        } else {
            flagView.setVisibility(View.GONE);
        }
        if (zoom) {
            // After the same 200 delay, zooms to the single region with halfZoom.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    highlightRegions(selected, mediumDuration, halfZoom);
                }
            }, 200);
        }
    }
}
