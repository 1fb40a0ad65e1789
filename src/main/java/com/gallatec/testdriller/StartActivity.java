/*
 * Builds the home screen: it loads the app settings, adds a card to a container for each feature
 * the settings enable, and routes every card and a few fixed views through one onClick that maps
 * the clicked view to the screen it starts. It also sets up the navigation drawer with a profile
 * header and menu tweaks, a question-and-answer panel with previous and next buttons, a
 * notification badge fed by a view model count, and a notification permission request.
 * AppConfig.loadConfig must succeed before anything is built. onResume refreshes the activate card
 * and the profile header so that changes made on other screens show up on return.
 */
package com.gallatec.testdriller;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.gallatec.distinctionpro.jamb.R;
import com.testdriller.db.AppSession;

import d5.CardBuilder;
import d5.HelpLauncher;
import d5.NavigationHelper;

import java.io.File;
import java.util.List;

import app.numeric.AppConfig;
import app.numeric.CardStyle;
import app.numeric.ImageUtils;
import app.numeric.AssetReader;
import app.numeric.BadgeRenderer;
import app.numeric.Numbers;
import app.numeric.PermissionRequester;
import app.numeric.ActiveSession;

import app.tutor.TutorChat;

import g4.LicenseManager;

import v4.NotificationViewModel;
import v4.PracticeSession;
import v4.QuestionBrowser;

public class StartActivity extends BaseActivity implements
        View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Card and shortcut views that onClick tells apart by reference. A card whose feature flag is
     * off is never built, so its field stays null and can never match a clicked view.
     */
    View practiceItem = null, activateItem=null, dictionaryItem=null,literatureItem=null,
            challengeItem=null, virtualAgentItem=null, searchItem=null, analysisItem=null,
            examinerItem=null, careerItem=null, gameItem=null,
            leaderboardItem=null, classroomItem=null;

    /**
     * Created in setupQuestionBrowser and released in onDestroy; it stays null if onCreate stopped
     * early.
     */
    QuestionBrowser questionBrowser;
    Toolbar toolbar;
    View headerView;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    ImageView notifyIcon;
    NotificationViewModel viewModel;
    /**
     * The drawer's menu, fetched in setupDrawer just before setupMenu reads it.
     */
    Menu menu;

    PermissionRequester permissionRequester;

    private void openTutor(){
        TutorChat.showHome(this);
    }

    /**
     * Runs from setupDrawer and again on every onResume, so a photo or name changed on the profile
     * screen appears on return. It needs headerView to be inflated already.
     */
    private void setupProfileHeader(){
        File file = AssetReader.resolveFile(this
                ,getString(R.string.photo_file_name));

        ImageView picture = headerView
                .findViewById(R.id.profile_picture);

        // java.io.File.length() gives 0 for a missing file as well as an empty one, so in both
        // cases the layout's default picture stays.
        if( file.length() > 0){
            picture.setImageBitmap(ImageUtils.decodeFile(file));
        }

        String name = AppSession.getInstance()
                .getUserName();

        TextView userName = headerView.findViewById(R.id.user_name);
        userName.setText(name);
        // setOnClickListener replaces the previous listener, so repeated calls from onResume do
        // not stack handlers.
        picture.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile();
            }
        });

    }

    private void setupHelpAndContact(){
        // Captured in a local because inside the anonymous listeners below `this` is the listener,
        // not the activity.
        StartActivity activity = this;

        View helpIcon = findViewById(R.id.help_icon);
        helpIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpLauncher.open(activity,false);
            }
        });

        TextView contact = findViewById(R.id.contact);

        // Only visibility changes here. The underline and click handler below are still applied,
        // which makes no visible difference while the view is gone.
        if(AppConfig.isLicensedFlag()){
            contact.setVisibility(View.GONE);
        }

        SpannableString content = new SpannableString(contact.getText());
        // The span runs from index 0 to the text's length, so the whole contact label is
        // underlined.
        content.setSpan(new UnderlineSpan(),0
                ,contact.getText().length(),0);

        contact.setText(content);
        contact.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpLauncher.open(activity,false);
            }
        });

    }

    private void setupQuestionBrowser(){

        TextView questionBox, answerBox;
        View next, previous;
        String questionPath = AssetReader.resolvePath(this
                ,getString(R.string.asset_app_folder)
                + getString(R.string.info_content_name));

        questionBrowser = new QuestionBrowser(questionPath);

        previous = findViewById(R.id.previous_info);
        next = findViewById(R.id.next_info);
        questionBox = findViewById(R.id.question_box);
        answerBox = findViewById(R.id.answer_box);
        // Each call returns a pair read as index 0 = question and index 1 = answer. The previous
        // and next handlers below render it the same way.
        String[] qna = questionBrowser.getCurrent();
        questionBox.setText(qna[0]);
        answerBox.setText("Ans: " + qna[1]);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] qna = questionBrowser.getPrevious();
                questionBox.setText(qna[0]);
                answerBox.setText("Ans: " + qna[1]);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] qna = questionBrowser.getNext();
                questionBox.setText(qna[0]);
                answerBox.setText("Ans: " + qna[1]);

            }
        });
    }

    /**
     * Order matters: the toggle needs the toolbar field that setupToolbar sets earlier in
     * onCreate, the header must be inflated before setupProfileHeader uses it, and menu must be
     * assigned before setupMenu.
     */
    private void setupDrawer(){

        drawerLayout = findViewById(R.id.nav_drawer);
        ActionBarDrawerToggle drawerToggle
                = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer);

        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        headerView = navigationView.inflateHeaderView(R.layout.nav_drawer_header);

        setupProfileHeader();
        menu = navigationView.getMenu();
        setupMenu();

        View editProfile = headerView.findViewById(R.id.edit_profile);

        editProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile();
            }
        });
    }

    /**
     * Picks the badge text from the count, then draws it over the bell icon. For example, 12
     * becomes "+9", 3 becomes "3", and 0 or a negative count gives an empty string.
     */
    private void updateNotificationBadge(int count) {

        String text;

        if (count > 9) {
            text = "+9";
        }
        else if(count > 0){
           text = "" + count;
        }
        else{
            text = "";
        }

        int color = getResources()
                .getColor(R.color.darkColorAccent);

        Bitmap bitmap = BadgeRenderer.render(getDrawable(R.drawable.ic_notifications)
                , text, Color.WHITE, color, 20);

        notifyIcon.setImageBitmap(bitmap);
    }

    private void  setupMenu(){

        MenuItem likeUsItem = menu.findItem(R.id.likeusMenu);
        // An empty page setting hides the menu entry that would lead to it.
        if(AppConfig.facebookPage.length() == 0){
            likeUsItem.setVisible(false);
        }

        MenuItem aboutItem = menu.findItem(R.id.aboutTestdrillerMenu);
        aboutItem.setTitle("About " + AppConfig.productName);
    }

    private void openProfile(){

        Intent profileIntent = new Intent(this,ProfileActivity.class);
        startActivity(profileIntent);
        drawerLayout.closeDrawer(GravityCompat.START);

    }

    private void onNotificationCountChanged(Integer newValue){
        updateNotificationBadge(newValue);
    }

    /**
     * Can only hide the view, never show it again. It runs in onCreate and on every onResume, so
     * activating on the activation screen hides the card once the user comes back.
     */
    private void hideActivateItem(){
        if(AppConfig.isValid(this)){
            activateItem.setVisibility(View.GONE);
        }
    }

    private void exitApp(){
        Numbers.shutdown();
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Returning true tells NavigationView the selection was handled, and the drawer is closed
        // in either case.
        NavigationHelper.navigate(navigationView,item);
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onBackPressed(){

        // With the drawer open, back only closes it. A second back press goes through exitApp,
        // which calls Numbers.shutdown before finishing.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else{
            exitApp();
        }
    }

    @Override
    public void onClick(View view) {

        Intent intent;

        // A type-1 license that is not active skips exam selection. A practice session for the
        // first subject goes straight to SubjectActivity; any other license goes to
        // SelectExamActivity.
        if(view == practiceItem){

            // License type 1 that is not active: practise the first subject directly
            if(LicenseManager.getInstance().getType() == 1
                    && !LicenseManager.getInstance().getLicense().isActive()) {
                String subjectName = AppConfig.dataArray[0];
                PracticeSession practice = new PracticeSession(this,subjectName);

                if (practice.isObjectiveAvailable()) {
                    // SubjectActivity's subtitle shows mode 1 as Objective and any other value as
                    // Theory.
                    practice.mode = 1;
                } else {
                    practice.mode = 2;
                }

                // Must be stored before SubjectActivity starts, because that screen closes at once
                // when ActiveSession.practice is null.
                ActiveSession.practice = practice;
                practice.start(this);
                intent = new Intent(this,SubjectActivity.class);
            }
            else{
                intent = new Intent(this,SelectExamActivity.class);
            }

        }
        else if(view == careerItem){
            intent = new Intent(this,CareerInstitutionActivity.class);
        }
        else if(view == dictionaryItem){
            intent = new Intent(this,DictionaryActivity.class);
        }
        else if(view == literatureItem){
            intent = new Intent(this,LiteratureActivity.class);
        }
        else if(view == activateItem){
            intent = new Intent(this,ProActActivity.class);
        }
        else if(view == challengeItem){
            intent = new Intent(this,ChallengeActivity.class);
        }
        else if(view == virtualAgentItem){
            intent = new Intent(this,VirtualAssistantActivity.class);
        }
        else if(view == searchItem){
            intent = new Intent(this,QuestionSearchActivity.class);
        }
        else if(view == analysisItem){
            intent = new Intent(this,AnalysisActivity.class);
        }
        else if(view == examinerItem){
            intent = new Intent(this,ExaminerActivity.class);
        }
        else if(view == gameItem){
            intent = new Intent(this,GameActivity.class);
        }
        else if(view == notifyIcon){
            intent = new Intent(this,NotificationActivity.class);
        }
        else if(view == leaderboardItem){
            intent = new Intent(this,LeaderboardActivity.class);
        }
        else if(view == classroomItem){
            intent = new Intent(this,ClassroomActivity.class);
        }
        else{
            // A view that matches none of the fields starts nothing.
            return;
        }

        startActivity(intent);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Loaded before anything else because card titles, feature flags and the toolbar title all
        // read AppConfig. A failed load shows a toast and closes the screen, as none of it can
        // be built without the settings.
        AppConfig.loadConfig();

        if(!AppConfig.configLoaded){
            Toast.makeText(getApplicationContext(),R.string.failed_to_start
                    ,Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The badge is drawn with count 0, which gives empty text, so the icon shows until the
        // view model sends a count.
        notifyIcon = findViewById(R.id.notify_icon);
        notifyIcon.setOnClickListener(this);
        updateNotificationBadge(0);

        ViewGroup container = findViewById(R.id.start_page_item_container);
        // Unlike the cards below, the activate and virtual-agent views come from the layout, so
        // they always exist.
        activateItem = findViewById(R.id.activate);
        activateItem.setOnClickListener(this);
        findViewById(R.id.tutor_icon)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTutor();
                    }
                });


        // Each card receives the result of its own createDefaults call on this one style object.
        CardStyle style = new CardStyle();
        CardBuilder builder = new CardBuilder();

        // The practice card is always built. Its title inserts AppConfig.examName into a format
        // string, and its description inserts AppConfig.questionCount after Numbers.toWords turns
        // it into words.
        practiceItem = builder.build(container
                , String.format(getString(R.string.practice_exam_title)
                        ,AppConfig.examName)

                , String.format(getString(R.string.with_no_question)
                        , Numbers.toWords(Integer.valueOf(AppConfig.questionCount))
                ), R.drawable.practice, style.createDefaults());

        practiceItem.setOnClickListener(this);

        // Every card from here on is optional and is created and wired only when its AppConfig
        // flag is set.
        if(AppConfig.lectureAvailable){
            classroomItem = builder.buildHighlighted(container, getString(R.string.classroom_title)
                    , "Study Materials, Exercises and AI Tutor", R.drawable.classroom
                    , style.createDefaults(), true);
            classroomItem.setOnClickListener(this);
        }

        if(AppConfig.repConfAvailable){
            String title = "Examiners' Report";
            title = AppConfig.fillPlaceholders(title);
            examinerItem = builder.build(container,title,"Important observations from the chief examiners"
                    , R.drawable.ic_report_white, style.createDefaults());
            examinerItem.setOnClickListener(this);
        }

        searchItem = builder.build(container,getString(R.string.search_title)
                ,getString(R.string.search_desc),R.drawable.ic_search,style.createDefaults());
        searchItem.setOnClickListener(this);

        analysisItem = builder.build(container,getString(R.string.performance_analysis_title)
                ,getString(R.string.performance_analysis_desc),R.drawable.ic_trending_up,style.createDefaults());
        analysisItem.setOnClickListener(this);

        gameItem = builder.build(container, getString(R.string.educatioal_game_title)
                ,getString(R.string.educatioal_game_desc),R.drawable.games,style.createDefaults());
        gameItem.setOnClickListener(this);

        leaderboardItem = builder.build(container, getString(R.string.leaderboard_name)
                ,getString(R.string.leaderboard_desc),R.drawable.ic_leaderboard,style.createDefaults());
        leaderboardItem.setOnClickListener(this);

        if(AppConfig.litAvailable){
            String title = String.format(getString(R.string.literature_title)
                    ,AppConfig.examName);


            literatureItem = builder.build(container,title
                    ,"Summary of prescribed literature textbooks"
                    ,R.drawable.literature,style.createDefaults());
            literatureItem.setOnClickListener(this);
        }

        if(AppConfig.challengeEnabled){

            // The bracketed token in the literal is left for fillPlaceholders to fill in before it
            // becomes the card title.
            String title = AppConfig.fillPlaceholders("[ExamName] Challenge");
            challengeItem = builder.build(container,title
                    , "Compete in real time with your peers and win prizes"
                    ,R.drawable.cup,style.createDefaults());

            challengeItem.setOnClickListener(this);
        }

        if(AppConfig.gcontAvailable){
            careerItem = builder.build(container, getString(R.string.career_and_institutions)
                    ,getString(R.string.career_institution_desc)
                    ,R.drawable.school_adviser,style.createDefaults());
            careerItem.setOnClickListener(this);

        }

        if(AppConfig.ducAvailable){
            dictionaryItem = builder.build(container,getString(R.string.dictionary_title)
                    ,getString(R.string.dictionary_desc),R.drawable.dictionary,style.createDefaults());
            dictionaryItem.setOnClickListener(this);
        }

        virtualAgentItem = findViewById(R.id.virtual_agent);
        virtualAgentItem.setOnClickListener(this);

        // setupToolbar must come before setupDrawer, because the drawer toggle is built on the
        // toolbar field that it assigns.
        hideActivateItem();
        setupToolbar(AppConfig.productName);
        setupDrawer();
        setupQuestionBrowser();

        Numbers.registerTracker(" ",null);

        viewModel = ViewModelProviders.of(this).get(NotificationViewModel.class);
        // Each count the view model emits redraws the badge through onNotificationCountChanged.
        viewModel.getCount().observe(this,item -> onNotificationCountChanged(item));

        setupHelpAndContact();

        // Asks for the notification permission on each creation. The system's answer comes back
        // through onRequestPermissionsResult, which passes it to this requester.
        permissionRequester = new PermissionRequester(this
                ,new String[]{Manifest.permission.POST_NOTIFICATIONS}
                ,new PermissionRequester.Callback(){

                    @Override
                    public void onGranted(List<String> perms) {

                    }

                    @Override
                    public void onDenied() {

                    }

        });

        permissionRequester.request();
    }


    @Override
    protected void onDestroy(){
        // The null check covers the early return in onCreate after a failed config load, when the
        // browser was never created.
        if (questionBrowser != null) questionBrowser.release();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Forwarded so the requester can match the result to its own request and run its callback.
        permissionRequester.handleResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onResume(){
        super.onResume();
        hideActivateItem();
        setupProfileHeader();
    }

    @Override
    public String getScreenName() {
        return "start";
    }

    @Override
    protected void setupToolbar(String title) {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBarCompat = getSupportActionBar();
        actionBarCompat.setDisplayHomeAsUpEnabled(true);

        this.setTitle(title);
        toolbar.setTitle(title);

    }
}
