/*
 * Holds a test item's questions and flags. Nothing here enforces them; they are read by whoever
 * runs the test.
 */
package com.testdriller.cqu;

import java.util.List;

import g4.QuestionData;

/**
 * A test item's questions and settings: objective tests are scored; a study-mode test counts as
 * mastered once finished; the chat bot offers the tutor on its questions.
 */
public class LectureTestAttribute {
    public boolean EnableChatBot, IsObjective, StudyMode;
    public int ObtainableMark;
    public List<QuestionData> Questions;

    public boolean IsStudyMode() {
        return StudyMode;
    }
}
