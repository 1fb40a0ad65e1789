/*
 * Runs a timed map quiz of several rounds, keeping the round number, the countdown and the total
 * elapsed time, while RoundState supplies each round's content. The caller drives it: tick on each
 * timer step, nextRound after a correct answer, and recordWin or recordWrong when the game ends,
 * which saves the score. Sound cues all share one MediaPlayer, which release frees. The
 * constructor requests the stored best score for this title, and savedScore is set only when that
 * load callback runs.
 */
package app.map;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.testdriller.db.AppDB;
import com.testdriller.db.ScoreRecord;

import app.numeric.Numbers;
import app.sync.ScoreSyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;

public class MapGame {
    private int timeLimit = 30;
    private int timeLeft = 30;
    private int round=1;
    boolean roundOver = false;
    private String gameTitle="";
    private ScoreRecord savedScore;
    /**
     * Counts ticks across the whole game; nextRound leaves it alone and only reset clears it, so
     * it is the total game time that saveScore records.
     */
    private int elapsed=0;
    private RoundState roundState;
    private boolean won;
    MediaPlayer player;
    public MapGame(RegionData data, String questionsType, String flagFolder){
        gameTitle=data.name+" - "+questionsType;
        roundState=new RoundState(data, questionsType, flagFolder);
        round=1;
        player=new MediaPlayer();
        ScoreRecord.load("Map Game", gameTitle, new AppDB.LoadCallback() {
            @Override
            public void onLoaded(Object loadedData) {
                savedScore=(ScoreRecord) loadedData;
            }
        });
    }

    /**
     * Neither counter stops at zero, so timeLeft can go negative; the caller decides when time is
     * up.
     */
    public void tick() {
        elapsed++;
        timeLeft--;
    }

    public int getRound() {
        return round;
    }

    public int getTimeLimit() {
        return timeLimit;
    }


    public boolean isRoundOver() {
        return roundOver;
    }

    public int getTotalRounds() {
        return roundState.getRoundCount();
    }

    public RoundState getRoundState() {
        return roundState;
    }

    public int getTimeLeft() {
        return timeLeft;
    }
    /**
     * Rounds are numbered from 1, so the last round is the one equal to the round count.
     */
    public boolean isLastRound(){
        return round==getTotalRounds();
    }
    /**
     * Does not check the round count; callers use isLastRound to decide whether to finish the game
     * instead.
     */
    public void nextRound() {
        roundOver=false;
        roundState.advance();
        timeLeft=timeLimit;
        round++;
    }
    public void playApplause(Context context){
        playSound(context, "sound/applause.mp3", false);
    }
    public void playBoo(Context context){
        playSound(context, "sound/boo.mp3", false);
    }

    public void playGameOn(Context context){
        playSound(context, "sound/game_on.mp3", false);
    }
    /**
     * Stopping and resetting the shared player before loading means a new cue cuts off any sound
     * already playing. The path is relative to the "map/" asset folder. openFd works only on
     * assets stored uncompressed, and any IOException is dropped, so a failed cue simply makes no
     * sound.
     */
    public void playSound(Context context, String file, boolean loop) {
        try (AssetFileDescriptor descriptor=context.getAssets().openFd("map/"+file)) {
            player.stop();
            player.reset();
            player.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            player.setLooping(loop);
            player.prepare();
            player.start();
        }catch (IOException e){

        }
    }

    public void playWinner(Context context){
        playSound(context, "sound/winner.mp3", false);
    }
    /**
     * Clears elapsed as well, unlike nextRound, so a replay starts its time from zero.
     */
    public void reset() {
        round=1;
        roundState.reset();
        roundOver=false;
        timeLeft=timeLimit;
        elapsed=0;
    }

    public void setRoundOver(boolean roundOver) {
        this.roundOver=roundOver;
    }

    public void setWon(boolean won) {
        this.won=won;
    }

    public void prepareRound(Context context){
        playGameOn(context);
    }

    public void recordCorrect(Context context){
        playApplause(context);
    }

    public void recordWin(Context context){
        playWinner(context);
        // Plays the sound before saving, so a slow save does not delay the sound.
        saveScore(true);
    }

    public void recordWrong(Context context){
        playBoo(context);
        saveScore(false);
    }



    /**
     * A win counts the current round and a loss does not. For example, losing in round 4 of 10
     * gives a score of 3 and a ratio of 0.3, while winning round 10 of 10 gives 10 and 1.0. The
     * record is saved, logged and synced only when isBetterThan rates it above savedScore, and it
     * then becomes the new savedScore.
     */
    public void saveScore(boolean isWin) {
        ScoreRecord data=new ScoreRecord();

        int score=isWin?round:round-1;
        data.score=score;
        data.time=elapsed;
        data.ratio=(score*1.0)/getTotalRounds();
        data.category="Map Game";
        data.title=gameTitle;
        if (data.isBetterThan(savedScore)){
            ScoreRecord.save(data);
            savedScore=data;
            String message= String.format("Congratulations! You just got a new best score in %s %s.\n" +
                    "Game Location: %s\n" +
                    "New Score: %s\n" +
                    "Game Time: %s.\n" +
                    "Good job! \ud83d\udc4d", savedScore.title, "Map Game", savedScore.title, score, Numbers.formatDuration(savedScore.time));
            Map<String, String> params=new HashMap<>();
            params.put("GameMapSelectActivity", "Play");
            Analytics.log("Map Game Best Score", message, AnalyticsEvent.GAME.toString(), params);
            // Starts a background sync of scores once the new best has been saved locally.
            new ScoreSyncTask().execute(null);
        }
    }

    public void release() {
        // After release this player cannot be used again, so no sound should be played after
        // calling it.
        if (player!=null){
            player.stop();
            player.reset();
            player.release();
        }
    }

}
