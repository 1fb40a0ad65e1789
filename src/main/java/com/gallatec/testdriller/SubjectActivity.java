/*
 * Keeps a tabbed ViewPager with two fragment pages and one button below them. On the first page
 * the button moves forward; on the second it turns the shared practice session into an exam and
 * opens the exam screen. currentPage, set by the page listener, drives both the button label and
 * the back key, which goes back to the first page before leaving the screen.
 */
package com.gallatec.testdriller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.gallatec.distinctionpro.jamb.R;

import d5.SubjectsFragment;
import d5.TimeOptionsFragment;

import java.util.ArrayList;
import java.util.List;

import app.numeric.ActiveSession;
import app.numeric.PageTransformer;

import v4.ExamSession;
import v4.PracticeSession;

/**
 * Two-page setup before an exam: page 0 picks subjects, page 1 sets time and options.
 * ActiveSession.practice must be set by the caller, because setupToolbar reads it during onCreate;
 * without it (as after the process was killed) the screen closes.
 */
public class SubjectActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Button startButton;

    /**
     * Starts at 0 to match the ViewPager's first item and changes only in onPageSelected.
     */
    int currentPage = 0;

    private void setupViewPager(ViewPager viewPager) {

        SubjectPagerAdapter adapter = new SubjectPagerAdapter(getSupportFragmentManager());

        SubjectsFragment subjectsPage = new SubjectsFragment();
        TimeOptionsFragment timeOptionsPage = new TimeOptionsFragment();

        // Pages get indexes in the order they are added (0 subjects, 1 time and options).
        // handleStartClick and onBackPressed depend on these indexes.
        adapter.addPage(subjectsPage,"Subjects");
        adapter.addPage(timeOptionsPage,"Time & Options");

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            // Fires for swipes and tab taps as well as button-driven moves, so the label always
            // matches the visible page.
            @Override
            public void onPageSelected(int i) {
                currentPage = i;

                if(i == 0 ){
                    startButton.setText(R.string.continue_name);
                }
                else{
                    startButton.setText(R.string.start);
                }
            }
        });

    }

    private void handleStartClick(){

        if(currentPage == 0){
            // The second argument animates the move to the options page. The page listener then
            // relabels the button to Start.
            viewPager.setCurrentItem(1,true);
        }
        else{

                PracticeSession practice = ActiveSession.practice;

                // With no subject chosen, a dialog explains why and the user stays on this page.
                if(!practice.subjectSelector.hasSelection()){

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.no_subject_selected);
                    builder.setPositiveButton(R.string.got_it,null);
                    builder.show();
                    return;
                }

                ExamSession examSession = practice.createExam(this);

                // A null result means no exam could be made, and nothing is started.
                if(examSession == null ){
                    return;
                }

                // The exam is stored in ActiveSession before startExam runs and before
                // ExamActivity opens, so both can reach it there.
                ActiveSession.exam = examSession;
                ActiveSession.startExam();
                Intent intent = new Intent(this,ExamActivity.class);
                startActivity(intent);
        }

    }

    @Override
    public String getScreenName() {
        return "select_subject";
    }

    @Override
    public void onBackPressed(){

        // Back on the options page returns to the subject page. It leaves the screen only from
        // page 0.
        if(currentPage == 1){
            viewPager.setCurrentItem(0);
        }
        else{
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_subject);

        PracticeSession practice = ActiveSession.practice;

        if( practice == null){
            finish();
            return;
        }

        setupToolbar(getString(R.string.select_subjects));

        viewPager = findViewById(R.id.viewpager);
        // The first argument reverses the drawing order of the pages while the transformer
        // animates them.
        viewPager.setPageTransformer(true,new PageTransformer());
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.tabs);
        // The tab labels come from the adapter's getPageTitle, which returns the titles given to
        // addPage.
        tabLayout.setupWithViewPager(viewPager);

        startButton = findViewById(R.id.start_button);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleStartClick();
            }
        });
    }

    @Override
    protected void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // Clearing the scroll flags keeps the toolbar in place instead of letting it scroll away
        // with the content.
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);

        setSupportActionBar(toolbar);
        ActionBar actionBarCompat = getSupportActionBar();
        actionBarCompat.setDisplayHomeAsUpEnabled(true);

        this.setTitle(title);
        toolbar.setTitle(title);

        //Subtitle
        String subtitle;
        PracticeSession practice = ActiveSession.practice;
        subtitle = practice.name;

        // The mode suffix is added only for sessions with modes. For example, a session named
        // Physics in mode 2 gets the subtitle "Physics - Theory".
        if(practice.hasModes()){
            String mode = ( ActiveSession.practice.mode == 1)?" - Objective"
                    : " - Theory";

            subtitle += mode;
        }

        getSupportActionBar().setSubtitle(subtitle);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The toolbar's back arrow finishes the screen straight away, even from page 1, unlike the
        // back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Keeps fragments and titles in two parallel lists that addPage grows together, so one
     * position picks both the page and its tab label.
     */
    class SubjectPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SubjectPagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int pos){
            return titles.get(pos);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        public void addPage(Fragment fragment,String title){
            fragments.add(fragment);
            titles.add(title);
        }
    }

}
