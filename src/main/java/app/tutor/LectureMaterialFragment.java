/*
 * Presents a lecture session one item at a time. onCreateView wires the navigation buttons, the
 * topic sheet and the chat button, builds one presenter per kind of material, and then asks the
 * host to select the session's current item. Next, previous and a tapped topic all go through
 * host.selectMaterial. showCurrentMaterial reads the current item back from the session and
 * updates the label, the arrow buttons, the presenter in viewerContainer and the chat button. The
 * session timer runs from onResume to onStop and is paused while the topic sheet is open.
 */
package app.tutor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.numeric.AppConfig;

import com.danalienyi.nicev.ChatButton;
import com.danalienyi.nicev.NiceRoundLabel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.gallatec.distinctionpro.jamb.R;

import app.model.ItemSource;
import g4.LectureItem;

import java.util.List;

/**
 * Shows one lecture material at a time, with previous/next navigation, a bottom sheet of topics
 * and a tutor chat button. The context it attaches to must implement LectureHost.
 */
public class LectureMaterialFragment extends Fragment {

    public static String materialKey = "lc_mat";
    private LinearLayout viewerContainer;
    private NiceRoundLabel topicLabel;
    private View
        previousButton,
        nextButton,
        showMenuButton;

    /**
     * Points at whichever presenter below is showing the current material. The presenters are
     * created once in onCreateView and reused for every material of their kind.
     */
    private MaterialViewer currentPresenter = null;

    /**
     * Every presenter stays null until onCreateView builds it with the host, so
     * showCurrentMaterial must not run before the view exists.
     */
    private ImagePresenter    imagePresenter = null;
    private PdfMaterialPresenter      pdfPresenter   = null;
    private WebMaterialPage     textViewer    = null;
    private VideoLectureViewer videoPresenter = null;
    private AudioMaterialViewer audioPresenter = null;
    private GenericMaterialViewer  genericPresenter   = null;
    private LockedMaterialViewer lockedPresenter = null;

    private View wrapperView;
    /**
     * This is non-null only while a sheet is on screen. The dismiss listener and onTopicSelected
     * both clear it.
     */
    BottomSheetDialog topicSheet = null;

    private RecyclerView topicList;


    /**
     * Assigned in onAttach. The fragment reads the session through host each time instead of
     * caching it.
     */
    private LectureHost host;

    /**
     * Built in onCreateView. Its thread id decides whether a chat-button tap keeps the open
     * conversation or resets it and fetches stored answers.
     */
    LectureTutor tutor = null;
    private ChatButton chatButton;


    @Override
    public void onAttach(Context context) {
        // Every later call goes through host, so a context that is not a LectureHost fails here
        // with ClassCastException instead of failing at some later call.
        super.onAttach(context);
        //initialize the host instance
        if (context instanceof LectureHost)
            host = (LectureHost) context;
        else
            throw new ClassCastException(context.toString() + " must implement the appropriate interface");
    }

    //builds the view holding the list of topics shown in the bottom sheet
    private void setupTopicList(){
        //create the content of the topic sheet
        wrapperView = LayoutInflater.from(getContext())
                .inflate(R.layout.recycler_view_wrapper, null, false);

        //get the recycler view to hold the topics
        topicList = wrapperView.findViewById(R.id.recyclerView);
        // Without a layout manager the RecyclerView would lay out no rows.
        topicList.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter reads its sections from the session on every bind. A tapped material is
        // routed to onTopicSelected.
        TopicAdapter topicAdapter = new TopicAdapter(host.getSession(), (material) -> onTopicSelected(material));

        wrapperView
                .setBackgroundColor(getContext().getResources().getColor(R.color.whiteSmoke));

        //assign the adapter to the recyclerView
        topicList.setAdapter(topicAdapter);
    }

    /**
     * A view that still has a parent cannot become another dialog's content, so the wrapper is
     * taken out of the previous sheet first. The wrapper is inflated once, without a parent, and
     * reused by every sheet.
     */
    private void detachWrapper(){
        if(wrapperView.getParent()!=null)
            ((ViewGroup)wrapperView.getParent()).removeView(wrapperView);
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' space, so the layout does not shift at the
     * first or last item.
     */
    private void refreshNavigation() {
        LectureSession session = host.getSession();
        previousButton.setVisibility(session.isFirst() ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(!session.isLast()   ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A new dialog is built on each call. The session timer stays stopped while the sheet is open,
     * and the dismiss listener restarts it.
     */
    private void showTopicSheet(){
        //create the bottom sheet with topics
        topicSheet = new BottomSheetDialog(getActivity());
        detachWrapper();
        topicSheet.setContentView(wrapperView);
        topicSheet.setCancelable(true);

        //when this sheet is dismissed, set dialog to null
        topicSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing here also covers a swipe, a back press or an outside tap, because the
                // sheet is cancelable and onTopicSelected does not run in those cases.
                topicSheet = null;
                //resume timer
                host.getSession().startTimer();
            }
        });

        //fullscreen
        BottomSheetBehavior<?>  behavior =
                BottomSheetBehavior.from(topicSheet.findViewById(R.id.design_bottom_sheet));

        //occupy full screen by default
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // The sheet opens expanded, but with skipCollapsed false a downward drag stops at the
        // collapsed height before hiding.
        behavior.setSkipCollapsed(false);

        //pause timer
        host.getSession().stopTimer();

        //show the dialog
        topicSheet.show();

        //make sure the current item is visible
        int index = host.getSession().getSectionNames().indexOf(host.getSession().getSource().getCurrentItem().section);
        // Rebinding every row moves the current-item marker. index is -1 when the current section
        // name is not in the list.
        topicList.getAdapter().notifyDataSetChanged(); //recalculate all cells
        topicList.getLayoutManager().scrollToPosition(index);
    }

    /**
     * dismiss() fires the listener set in showTopicSheet, which also restarts the timer and clears
     * topicSheet.
     */
    private void onTopicSelected(LectureItem material) {
        //select the material and dismiss the dialog
        host.selectMaterial(material);
        // Selection is requested before the sheet closes, so the dismiss listener restarts the
        // timer only after the new item has been chosen.
        if(topicSheet!=null){
            //ok dismiss the sheet
            topicSheet.dismiss();

            //clear the reference to the dismissed sheet
            topicSheet = null;
        }
    }

    /**
     * Tapping the topic label opens the same sheet as the menu button.
     */
    private void onTopicLabelClick(View view){
        //display the topic list
        showTopicSheet();
    }

    /**
     * Answers the tutor reports are handed straight to the session, with an empty string and a
     * null passed as they stand.
     */
    private void onMessagesAdded(List answers){
        host.getSession()
                .submitAnswers(answers, "",null);
    }

    /**
     * selectMaterial is called last, after every view and presenter this fragment uses has been
     * assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        //this view displays pager friendly content for the current class material
        View view = inflater.inflate(R.layout.fragment_lecture_material, parent, false);
        // These lookups expect the ids in fragment_lecture_material. A missing id gives null here
        // and fails at its first use below.
        viewerContainer = view.findViewById(R.id.viewer_container);
        topicLabel = view.findViewById(R.id.topic_label);
        previousButton = view.findViewById(R.id.previous_button);
        nextButton = view.findViewById(R.id.next_button);

        //click listeners for buttons
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToNextMaterial();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToPreviousMaterial();
            }
        });

        //bind the menu button
        showMenuButton = view.findViewById(R.id.show_menu_button);

        //show a menu dialog
        showMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTopicSheet();
            }
        });

        topicLabel.setOnClickListener(v->onTopicLabelClick(v));

        //create the tutor helper
        tutor =
                new LectureTutor(getActivity(),
                        answers -> onMessagesAdded(answers),
                        new Runnable() {
                @Override
                public void run() {
                    // The tutor's second callback asks the session to sync everything, passing
                    // null.
                    host.getSession().syncAll(null);
                }
            });

        //initialize the chat button
        chatButton = view.findViewById(R.id.chat_button);
        // The anonymous listener holds loadHistory so that the fetch callback below can forward
        // messages together with the captured thread id.
        chatButton.setOnClickListener(new View.OnClickListener() {
            //refresh the conversation when answers are fetched
            private void loadHistory(String  currentThreadId, List messages) {
                //load all messages to the tutor
                tutor.loadHistory(messages, currentThreadId);
            }

            @Override
            public void onClick(View v) {
                //display the tutor

                //get the current thread id
                String currentThreadId = host.getSession().defaultKey();
                // If the thread is unchanged, the dialog reopens with the history it already
                // holds. Otherwise the tutor is reset with a prompt for the current item and the
                // stored answers are fetched. currentThreadId is captured before the fetch, so the
                // loaded history is tagged with the thread that was current at click time.
                if(currentThreadId.equals(tutor.getThreadId())){
                    //the thread has not changed
                    tutor.showTutorDialog(getActivity());
                    return;
                }
                //the thread has changed, load the messages
                tutor.showTutorDialog(getActivity());

                //get the highlighted class material
                LectureItem lectureItem = host.getSession().getSource().getCurrentItem();

                //reset the current session
                 tutor
                         .resetSession(PromptBuilder
                                 .buildLecturePrompt(lectureItem, host.getSession().getUserKey()));

                //fetch answers to this session key
                host.getSession()
                        .fetchAnswers(messages -> loadHistory(currentThreadId, messages), "");
            }
        });

        //create the presenters
        imagePresenter = new ImagePresenter(host);
        // All seven presenters share the same host. They are rebuilt every time the view is
        // created and replace any from an earlier view.
        pdfPresenter = new PdfMaterialPresenter(host);
        textViewer = new WebMaterialPage(host);
        videoPresenter = new VideoLectureViewer(host);
        audioPresenter = new AudioMaterialViewer(host);
        genericPresenter = new GenericMaterialViewer(host);
        lockedPresenter = new LockedMaterialViewer(host);

        //initialize the topic sheet
        setupTopicList();
        //select the current material
        host.selectMaterial(host.getSession().getSource().getCurrentItem());

        return view;
    }

    @Override
    public void onResume() {
        // Restarts the session timer each time this override runs. onStop below stops it.
        super.onResume();
        //resume timer
        host.getSession().startTimer();
    }

    @Override
    public void onStop() {
        // This pairs with onResume. Because the timer is stopped in onStop rather than onPause, it
        // keeps running while the fragment is paused but still visible.
        super.onStop();
        //pause timer
        host.getSession().stopTimer();
    }

    @Override
    public void onDestroyView() {
        // The presenter showing holds its player until it is released.
        if (currentPresenter != null) {
            currentPresenter.release();
            currentPresenter = null;
        }
        super.onDestroyView();
    }

    /**
     * Presenter choice depends on order. Image items always go to the image presenter, even when
     * locked. Otherwise, without a license, non-free items go to the locked viewer before any file
     * type is checked. A test gets no viewer here; anything left unmatched falls through to
     * genericPresenter.
     */
    public void showCurrentMaterial() {
        //refresh navigation
        refreshNavigation();

        //get the current material
        LectureItem material = host.getSession().getSource().getCurrentItem();

        //Category: topicName
        List<LectureItem> materials = host.getSession().getItems();
        // Position is 1-based: the third of ten items gives "3/10: ". A current item missing from
        // the list gives "0/10: ".
        String info = (materials.indexOf(material) + 1) + "/" + materials.size() + ": ";

        topicLabel.setText(info + material.title);

        // The previous presenter is released before another one takes over the container.
        if (currentPresenter != null) {
            currentPresenter.release();
            currentPresenter = null;
        }

        //set the current presenter
        currentPresenter =
                (material.isImage()) ? imagePresenter
                : (!AppConfig.isLicensedFlag() && !material.isFree()) ? lockedPresenter
                : (!material.isLectureFile()) ? null //a test shows on its own page
                : (material.file.IsPDF()) ? pdfPresenter //show the pdf
                : (material.file.IsAudio()) ? audioPresenter
                        : (material.file.IsVideo()) ? videoPresenter
                        : ((material.file.IsHTML() || material.file.IsImage() || material.file.IsText())) ? textViewer
                            : genericPresenter;

        //clear and add the current presenter
        viewerContainer.removeAllViews();


        // Worked example: for a licensed user and an audio lecture file, the chain passes isImage,
        // the lock test and isLectureFile, fails IsPDF and stops at audioPresenter. For a test
        // item currentPresenter is null, so the container is left empty after removeAllViews.
        if (currentPresenter != null) {
            //add the view
            LinearLayout.LayoutParams lpa =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                        , ViewGroup.LayoutParams.MATCH_PARENT);
            // The presenter view fills the container and is added before the material is bound.
            viewerContainer.addView(currentPresenter.getView(), lpa);

            //bind the material
            currentPresenter.bindMaterial(material);
        }

        //hide chat button for images
        chatButton.setVisibility((material.isImage()) ?
                View.GONE : View.VISIBLE);

    }

    /**
     * Does nothing at the last item or when there is one item or fewer. A current item missing
     * from the list gives index -1, so item 0 is selected.
     */
    public void goToNextMaterial() {
        //get the item source
        ItemSource source = host.getSession().getSource();

        List<LectureItem> materials = host.getSession().getItems();

        int index = materials.indexOf(source.getCurrentItem());
        // With ten items and the current item at index 3, neither test holds and index 4 is
        // selected. At index 9 the method returns without selecting.
        if (index == materials.size() - 1 || materials.size() <= 1)
            return;

        //select the next material
        LectureItem next = materials.get(index + 1);

        // Selection goes through the host, as it does from the sheet and the chat button; the
        // display is not redrawn here.
        host.selectMaterial(next);
    }

    /**
     * Does nothing at the first item, when the current item is missing from the list, or when
     * there is one item or fewer.
     */
    public void goToPreviousMaterial() {
        LectureItem current = host.getSession().getSource().getCurrentItem();

        List<LectureItem> materials = host.getSession().getItems();


        int index = materials.indexOf(current);
        // Index 0 or -1 returns here. With ten items and the current item at index 5, item 4 is
        // selected.
        if (index <= 0 || materials.size() <= 1)
            return;

        //select the previous material
        LectureItem next = materials.get(index - 1);

        host.selectMaterial(next);
    }
}
