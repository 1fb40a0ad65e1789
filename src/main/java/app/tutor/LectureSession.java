/*
 * Holds the state of one lecture: items from an ItemSource grouped by section, per-item
 * ItemProgress records (page and study time, visits, mastery, serialized progress data) and the
 * signed-in user's key. Timers add elapsed time to the current item's progress, which is written
 * back by ItemProgress saves in stopTimer, saveState, resetProgress and moveToAndSave. Answers go
 * to AnswerRecord with first and best attempt tracking, results go to ResultStorage under a hashed
 * item key, and tutor chat messages go to AnswerUpload under keys hashed from user, item and an
 * extra tag. progressByItem starts empty, so loadProgress must finish before progress lookups.
 */
package app.tutor;

import com.google.gson.Gson;
import com.testdriller.db.AppDB;
import com.testdriller.db.AppSession;
import com.testdriller.db.ItemProgress;

import app.results.ResultEntry;
import app.results.ResultStorage;
import app.model.AnswerData;
import app.model.ItemSource;
import g4.LectureItem;
import app.model.LectureScreen;
import app.model.ResultRecord;
import app.records.AnswerRecord;
import i4.AnswerUpload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.numeric.BackgroundTask;
import app.numeric.Clock;
import app.numeric.HashUtil;
import app.numeric.TextUtil;
import app.numeric.Preferences;
import app.numeric.ResultCallback;

import app.storage.StorageManager;

public class LectureSession {

    private String title = "";
    private LectureScreen screen;
    private List<LectureItem> items = new ArrayList<>();
    private Map<String, List<LectureItem>> itemsBySection = new HashMap<>();
    private List<String> sectionNames = new ArrayList<>();
    /**
     * The empty string is passed to getItems as the filter until setFilter changes it.
     */
    private String sectionFilter = "";
    private ItemSource source;
    private Map<LectureItem, ItemProgress> progressByItem = new HashMap<>();
    /**
     * Zero means the timer has no start yet; the add methods then only record the current time.
     */
    private int pageStartTime = 0;
    private int studyStartTime = 0;
    /**
     * While false, moveToAndSave adds page time but skips study time.
     */
    private boolean timing = true;

    private String userKey = "";

    /**
     * itemsBySection and sectionNames stay empty until regroup runs from setFilter or
     * loadProgress.
     */
    public LectureSession(LectureScreen screen, ItemSource source) {
        this.userKey = AppSession.getInstance().userName;
        this.screen = screen;
        this.items = source.getItems(sectionFilter);

        Preferences pref = Preferences.getInstance();
        // Restores the pager state that saveState writes under the same preference key.
        screen.pager.restoreState(pref.getString("lecture_state_data"));

        this.source = source;
        source.prepare();
    }

    /**
     * Sections keep their first-appearance order; for example items in sections A, B, A give names
     * [A, B], with two items under A.
     */
    private void regroup() {
        itemsBySection.clear();
        sectionNames.clear();
        items = source.getItems(sectionFilter);
        for (LectureItem item : items) {
            String section = item.section;
            if (!sectionNames.contains(section)) {
                sectionNames.add(section);
                List<LectureItem> lst = new ArrayList<>();
                itemsBySection.put(section, lst);
            }
            itemsBySection.get(section).add(item);
        }
    }

    public void startTimer() {
        timing = true;
        studyStartTime = (int) Clock.now();
        // Page start is set only when unset, while study start restarts on every call.
        if (pageStartTime == 0) pageStartTime = studyStartTime;
    }

    /**
     * Flushes the time elapsed so far into the current item's progress and saves it.
     */
    public void stopTimer() {
        timing = false;
        LectureItem item = source.getCurrentItem();
        addPageTime(item);
        addStudyTime(item);
        ItemProgress.save(progressByItem.get(item), null);
    }

    /**
     * Moving studyStartTime to now after each addition keeps the same span from being counted
     * twice; for example start 100 and now 160 adds 60 and leaves the start at 160.
     */
    private void addStudyTime(LectureItem item) {
        if (studyStartTime == 0 || item == null) {
            studyStartTime = (int) Clock.now();
            return;
        }
        ItemProgress pg = progressByItem.get(item);
        int time = (int) Clock.now();
        int delta = time - studyStartTime;
        pg.studyTime += delta;
        studyStartTime = time;
    }

    private void addPageTime(LectureItem item) {
        if (pageStartTime == 0 || item == null) {
            pageStartTime = (int) Clock.now();
            return;
        }
        ItemProgress pg = progressByItem.get(item);
        int time = (int) Clock.now();
        int delta = time - pageStartTime;
        pg.pageTime += delta;
        pageStartTime = time;
    }

    public void saveState() {
        // Saves progress for the pager's current item, then stores the pager state for the
        // constructor to restore.
        ItemProgress pageProgress = progressByItem.get(screen.pager.getCurrentItem());
        ItemProgress.save(pageProgress, null);
        String data = screen.pager.getStateData();
        Preferences pref = Preferences.getInstance();
        pref.putString("lecture_state_data", data);
    }

    public void submitAnswer(AnswerData info, LectureItem item, final ResultCallback<Boolean[]> callback) {
        if (item == null) item = source.getCurrentItem();
        final LectureItem target = item;
        // The array lets both lambdas share mutable flags: index 0 marks a first attempt, index 1
        // a new best.
        final Boolean[] flags = {false, false};
        AnswerRecord.update(target,
                (ans) -> {
                    String json = new Gson().toJson(info.getAnswers(false));
                    // The first attempt is detected before the count increments; for example
                    // attempts 0 gives true and leaves attempts at 1.
                    flags[0] = ans.attempts == 0;
                    ans.attempts++;
                    if (flags[0]) {
                        ans.firstAnswers = json;
                        ans.firstAt = Clock.now();
                        ans.firstScore = info.getScore();
                        ans.firstDuration = info.getDuration();
                    }
                    // A first attempt always becomes the best; later ones replace it only when
                    // isImprovement accepts the new score and duration, with bestAttempt recording
                    // the attempt number, for example 2.
                    if (flags[0] || ans.isImprovement(info.getScore(), info.getDuration())) {
                        ans.bestAnswers = json;
                        ans.bestAt = Clock.now();
                        ans.bestScore = info.getScore();
                        ans.bestDuration = info.getDuration();
                        ans.bestAttempt = ans.attempts;
                        flags[1] = true;
                    }
                    ans.lastAt = Clock.now();
                },
                (ans) -> {
                    // The flags reach the callback only after the update lambda has run.
                    if (callback != null) callback.onResult(flags);
                }
        );
    }

    public void persistResult(final ResultRecord result, LectureItem item) {
        if (item == null) item = source.getCurrentItem();
        final  LectureItem target = item;
        BackgroundTask bTask = new BackgroundTask(new BackgroundTask.TaskCallback() {
            @Override
            public void onStart() { }

            @Override
            public void doInBackground() {
                ResultStorage storage = StorageManager.getResultStorage();
                Map<String, Object> map = result.toMap(true);
                // Uses the same 15-character hashKey as loadResult, so loadResult reads the entry
                // written here for the same item.
                String key = hashKey(target.getKey());
                ResultEntry entry = new ResultEntry(key, map, 0);
                storage.put(entry);
            }

            @Override
            public void onComplete() { }
        });
        bTask.execute();
    }

    public void setProgress(ProgressRecord record) {
        setProgressFor(record, null);
    }

    public void setProgressFor(ProgressRecord record, LectureItem item) {
        if (item == null) item = source.getCurrentItem();
        ItemProgress pg = progressByItem.get(item);
        // Only replaces the in-memory JSON; it is written when that progress is next saved.
        pg.data = record.toJson();
    }

    /**
     * Each chat message becomes one upload tagged with the session key and the current item's key.
     * An empty key falls back to defaultKey.
     */
    public void submitAnswers(List<StoredMessage> data, String key, Runnable callback) {
        if (TextUtil.isNullOrEmpty(key)) {
            key = defaultKey();
        }

        List<AnswerUpload> answers = new ArrayList<>();
        for (StoredMessage message : data) {
            AnswerUpload ans = new AnswerUpload();
            ans.category = key;
            ans.label = source.getCurrentItem().getKey();
            // The role comes from the message's request map entry "role", while the text comes
            // from its content field.
            ans.role = message.toRequestMap().get("role");
            ans.text = message.content;
            ans.timestamp = Clock.now();
            answers.add(ans);
        }

        AnswerUpload.saveAll(answers, callback);
    }

    public void setFilter(String filter) {
        this.sectionFilter = filter;
        regroup();
    }

    public void resetProgress(LectureItem item, Runnable callback) {
        if (item == null) item = source.getCurrentItem();
        ItemProgress pg = progressByItem.get(item);
        ItemProgress.save(pg, callback);
    }

    /**
     * An empty key makes syncWithKey use buildKey(""), the item-level key.
     */
    public void syncAll(Runnable callback) {
        syncWithKey("", callback);
    }

    public void syncWithKey(String key, Runnable callback) {
        if (TextUtil.isNullOrEmpty(key)) {
            key = buildKey("");
        }
        AnswerUpload.sync(key, callback);
    }

    public static String hashKey(String raw) {
        // substring requires the hash to have at least 15 characters.
        return HashUtil.hash(raw).substring(0, 15);
    }

    public ProgressRecord getStats() {
        return statsFor(null);
    }

    public ProgressRecord statsFor(LectureItem item) {
        if (item == null) item = source.getCurrentItem();
        ItemProgress pg = progressByItem.get(item);
        // Rebuilds the record from the JSON last stored by setProgressFor or loaded with progress.
        return new ProgressRecord(pg.data);
    }

    public void fetchAnswers(final ResultCallback<List<StoredMessage>> callback, String key) {
        if (TextUtil.isNullOrEmpty(key)) {
            key = buildKey("");
        }
        // Messages are converted by deliverResults after the fetch; an empty key falls back to the
        // item-level key.
        AnswerUpload.fetchAll(key, (data) -> deliverResults(callback, data));
    }

    public String defaultKey() {
        return buildKey("");
    }

    /**
     * User key, item key and extra are joined without a separator before hashing, and the hash is
     * cut to 20 characters; an empty extra gives the item-level key, while the fragment passes a
     * question id.
     */
    public String buildKey(String extra) {
        return HashUtil.hash(this.userKey + source.getCurrentItem().getKey() + extra)
                .substring(0, 20);
    }

    public List<LectureItem> getItems() {
        return items;
    }

    public Map<LectureItem, ItemProgress> getProgressByItem() {
        return progressByItem;
    }

    public Map<String, List<LectureItem>> getItemsBySection() {
        return itemsBySection;
    }

    public void loadResult(LectureItem item, final ResultCallback<ResultRecord> callback) {
        if (item == null) item = source.getCurrentItem();
        // The holder carries the record from doInBackground to onComplete; it stays null when no
        // entry exists or its value is null.
        final ResultRecord[] anRec = new ResultRecord[1];
        final LectureItem target = item;
        BackgroundTask bTask = new BackgroundTask(new BackgroundTask.TaskCallback() {
            @Override
            public void onStart() { }

            @Override
            public void doInBackground() {
                ResultStorage storage = StorageManager.getResultStorage();
                String key = hashKey(target.getKey());
                if (!storage.contains(key)) {
                    anRec[0] = null;
                    return;
                }
                ResultEntry entry = storage.get(key);
                Map<String, Object> map = (Map<String, Object>) entry.value;
                anRec[0] = map == null ? null : new ResultRecord(map);
            }

            @Override
            public void onComplete() {
                // The callback is called without a null check, so callers must supply one.
                callback.onResult(anRec[0]);
            }
        });
        bTask.execute();
    }

    public ItemSource getSource() {
        return source;
    }

    public List<String> getSectionNames() {
        return sectionNames;
    }

    public String getUserKey() {
        return userKey;
    }

    public void loadProgress(final Runnable callback) {
        ItemProgress.loadAll(source.items,
                new AppDB.LoadCallback() {
                    @Override
                    public void onLoaded(final Object data) {
                        // The loaded map replaces the current one, and regroup refreshes the item
                        // lists before the optional callback runs.
                        progressByItem = (Map<LectureItem, ItemProgress>) data;
                        regroup();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }
        );
    }

    public boolean isFirst() {
        // indexOf gives -1 when the current item is not in the filtered list, so isFirst is false
        // then.
        return items.indexOf(source.getCurrentItem()) == 0;
    }

    public boolean isLast() {
        // With an empty list size() - 1 is -1, matching indexOf's -1, so isLast returns true.
        return items.indexOf(source.getCurrentItem()) == items.size() - 1;
    }

    public void moveTo(LectureItem item) {
        moveToAndSave(item, null);
    }

    public void moveToAndSave(LectureItem item, Runnable callback) {
        LectureItem current = source.getCurrentItem();
        ItemProgress curProgress = progressByItem.get(current);

        // Time is flushed into the item being left before its visit count rises; study time is
        // added only while timing is on.
        addPageTime(current);
        if (timing) {
            addStudyTime(current);
        }

        curProgress.visits++;

        List<ItemProgress> progressList = new ArrayList<>();
        progressList.add(curProgress);

        // The target's progress is saved unchanged alongside the current one, and only when it
        // differs from the current item.
        if (item != null && item != current) {
            ItemProgress target = progressByItem.get(item);
            progressList.add(target);
        }
        ItemProgress.saveAll(progressList, callback);
    }

    public boolean updateMastery(int mastery) {
        return updateMasteryFor(mastery, null);
    }

    public boolean updateMasteryFor(int mastery, LectureItem item) {
        if (item == null) item = source.getCurrentItem();
        // Values above 100 are capped and mastery never decreases; for example a stored 100 with a
        // request of 100 returns false and changes nothing. The change is held in memory until the
        // progress is next saved.
        mastery = Math.min(100, mastery);
        ItemProgress pg = progressByItem.get(item);
        if (pg.mastery >= mastery) {
            return false;
        }
        pg.mastery = mastery;
        return true;
    }

    /**
     * Totals are built in the background. Items without a progress entry add nothing to the sums
     * but still count in itemCount, so mastery is averaged over all items. For example, 100 + 50
     * with a third item missing gives 150 / 3. No items give 0.
     */
    public static void loadSummary(final List<LectureItem> items,
                                   final String title,
                                   final Map<LectureItem, ItemProgress> progressMap,
                                   final ResultCallback<LectureSummary> callback) {
        List<String> keys = new ArrayList<>();
        for (LectureItem item : items) {
            keys.add(item.getKey());
        }

        final LectureSummary[] summaryHolder = new LectureSummary[1];

        new BackgroundTask(new BackgroundTask.TaskCallback() {
            @Override
            public void onStart() { }

            @Override
            public void doInBackground() {
                // Answer records for all items are loaded with one key query and indexed by item
                // key.
                List<AnswerRecord> records = AppDB.getInstance().answerDao().findByKeys(keys);
                Map<String, AnswerRecord> recordByKey = new HashMap<>();
                for (AnswerRecord r : records) {
                    recordByKey.put(r.itemKey, r);
                }
                LectureSummary summary = new LectureSummary();
                summary.title = title;
                summary.itemCount = items.size();
                for (LectureItem item : items) {
                    String key = item.getKey();
                    // Items without progress are skipped entirely, including their file, test and
                    // answer-score totals.
                    if (!progressMap.containsKey(item)) continue;

                    ItemProgress pg = progressMap.get(item);

                    summary.completionLevel += pg.mastery;
                    summary.activeTime += pg.studyTime;
                    summary.elapsedTime += pg.pageTime;

                    if (item.isLectureFile()) {
                        summary.totalFiles++;
                        summary.pageCount += item.file.PageCount;
                        summary.videoDuration += item.file.Duration;
                    } else {
                        summary.totalTests++;
                        summary.maxScore += item.testAttribute.ObtainableMark;
                    }

                    // An item counts as completed only at mastery 100, the cap set by
                    // updateMasteryFor.
                    if (pg.mastery >= 100) {
                        if (item.isLectureFile()) {
                            summary.completedFiles++;
                        } else {
                            summary.completedTests++;
                        }
                    }

                    ProgressRecord progress = new ProgressRecord(pg.data);
                    summary.pageViewSum += progress.pageViewCount;
                    summary.watchTime += progress.watchTime;

                    // First and best scores add only for items that have an answer record.
                    if (recordByKey.containsKey(key)) {
                        AnswerRecord rec = recordByKey.get(key);
                        summary.firstAttemptScore += rec.firstScore;
                        summary.bestAttemptScore += rec.bestScore;
                    }
                }
                summary.completionLevel /= Math.max(1, summary.itemCount);
                summaryHolder[0] = summary;
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onResult(summaryHolder[0]);
                }
            }
        }).execute();
    }

    /**
     * Converts loaded uploads into chat messages in load order.
     */
    private static void deliverResults(ResultCallback<List<StoredMessage>> callback, List<AnswerUpload> data) {
        List<StoredMessage> messages = new ArrayList<>();
        for (final AnswerUpload ans : data) {
            messages.add(new StoredMessage(ans.role, ans.text));
        }
        // A null callback makes the converted list be dropped.
        if (callback != null) callback.onResult(messages);
    }
}
