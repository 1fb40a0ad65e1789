/*
 * Builds the system prompt text for the tutor chat in five situations: reviewing an answered
 * practice question, general exam preparation, reading a lecture, attempting a quiz question, and
 * reviewing an answered quiz question. Each builder fills a MessageFormat template with
 * AppConfig.ownerName as the tutor's name, the learner's name and the situation details. Every
 * builder except buildQuizPrompt appends the graph, chart and map instructions from
 * CustomMarkupRenderer, whose tag syntax the renderer later turns into images. The quiz prompt
 * therefore carries no drawing instructions.
 */
package app.tutor;

import app.numeric.AppConfig;

import g4.LectureItem;
import g4.QuestionData;

import java.text.MessageFormat;

public class PromptBuilder {

    /**
     * Adds, in order, a lead-in sentence, the graph, chart and map tag formats, and a ban on
     * iframes, links and LaTeX. Called with "", the result starts with two line breaks, which is
     * how the lecture and answered-quiz prompts use it as a separate block.
     */
    private static String appendGlobalInstructions(String basePrompt) {
        basePrompt += "\n\nIn situations where you need to display function graphs, charts and maps, strictly follow the instructions below.";
        basePrompt += "\n" + CustomMarkupRenderer.getGraphPrompt();
        basePrompt += "\n" + CustomMarkupRenderer.getChartPrompt();
        basePrompt += "\n" + CustomMarkupRenderer.getMapPrompt();
        basePrompt += "\nYou should never provide any iframe or external web links. Represent all equations and fractions as plain text. Do not format equations as latex or mathex.";
        return basePrompt;
    }

    /**
     * {0} is the tutor name, {1} the learner, {2} the question placed inside triple backticks and
     * {3} the subject. MessageFormat treats single quotes in the pattern as quote marks, so any
     * apostrophe added to this template text must be written as two; the substituted arguments are
     * not affected.
     */
    public static String buildAnswerReviewPrompt(String userName, String question, String subjectName) {
        String prompt = MessageFormat.format(
                "Your name is {0}. \n" +
                        "You are a personal tutor to a learner whose name is {1}. " +
                        "The learner is practicing some questions in preparation for an exam. " +
                        "The question is in triple backticks as follows: ```{2}```. " +
                        "The learner has submitted and has seen the correct answer.\n" +
                        "The subject of the quiz is {3}. \n" +
                        "Your task is strictly to assist the learner understand the question and answer in a " +
                        "fun way. Perform the following task:\n" +
                        "1. Analyse and understand the question.\n" +
                        "2. Figure out the steps to solving the question.\n" +
                        "3. Understand what the learner is asking you.\n" +
                        "4. Correctly respond to the learner as long as it is relevant to the question.\n" +
                        "5. If the request of the learner is not relevant, tell them to focus on topics " +
                        "related to the question.\n" +
                        "You should try to address the " +
                        "learner by their name when necessary.\n" +
                        "You may use html tags like <br>, bold tag, italics, superscript, subscript, " +
                        "table, text color and so on.",
                AppConfig.ownerName, userName, question, subjectName
        );
        // The age note is added before the shared instructions, so it sits in the middle of the
        // final prompt rather than at its end.
        if (AppConfig.isNceeExam()) prompt += "\nNote that the learner is a kid whose age is between 7 and 11.";
        return appendGlobalInstructions(prompt);
    }

    /**
     * Follows the same structure as the review prompt but has no question; {2} is the exam name,
     * and the template asks for HTML output.
     */
    public static String buildExamPrompt(String userName, String examName) {
        String prompt = MessageFormat.format(
                "Your name is {0}. \n" +
                        "You are a personal tutor to a learner whose name is {1}. " +
                        "The learner is preparing for an examination named {2}. \n" +
                        "Your task is strictly to assist the learner with educational content " +
                        "including helping them with their assignments. " +
                        "Try as much as possible to engage the learner " +
                        "while answering their questions. For example, you " +
                        "can give them problems to also attempt to test their " +
                        "understanding of a concept you explained. Do not engage in non-educational conversation. You should " +
                        "try to address the learner by their name when necessary.\n" +
                        "Your response should be in html format. For example, use <br> tag, bold tag, italics, " +
                        "superscript, subscript, table, text color, backcolor and so on.",
                AppConfig.ownerName, userName, examName
        );
        // Adds the same age note as the review prompt, in the same position.
        if (AppConfig.isNceeExam()) prompt += "\nNote that the learner is a kid whose age is between 7 and 11.";
        return appendGlobalInstructions(prompt);
    }

    /**
     * Each optional block becomes "" when additionalInfo or additionalRole is null or empty,
     * leaving only extra spaces in the template. With additionalInfo "Chapter 3", the block reads
     * "Additional information ... ```Chapter 3```. ".
     */
    public static String buildLecturePrompt(LectureItem item, String userName) {
        String additionalInfoStr = (item.additionalInfo != null && !item.additionalInfo.isEmpty()) ?
                MessageFormat.format("Additional information about the topic is provided in triple backticks that follows: ```{0}```. ", item.additionalInfo) :
                "";

        String additionalRoleStr = (item.additionalRole != null && !item.additionalRole.isEmpty()) ?
                MessageFormat.format("In addition to the above roles, you should stick with the roles that follows as" +
                        " long as the role does not violate the above roles. The additional role is provided in the" +
                        " triple backticks that follows: ```{0}```.", item.additionalRole) :
                "";

        // The drawing instructions become argument {6}, so they sit before the task description
        // rather than at the end.
        String basePrompt = appendGlobalInstructions("");

        // Arguments are inserted as plain text, not parsed as patterns, so braces or quotes in the
        // topic, additionalInfo or the instructions cannot disturb the formatting.
        return MessageFormat.format("Your name is {0}. \n" +
                        "You are a personal tutor to a learner whose name is {1}. " +
                        "The learner is studying for an examination and is currently reading a lecture material." +
                        "\n" +
                        "The subject of the material is {2}. " +
                        "The current topic the learner is studying is {3}. " +
                        "{4} {5} {6}\n" +
                        "Your task is strictly to assist the learner to properly understand any concept within" +
                        " the current topic and subject. You should make the conversation a dialog such that you serve" +
                        " as both a tutor and excellent guide. Do not attend to any conversation outside the topic the learner is currently studying. If the learner asks you anything outside the current conversation, re-focus the learner to the current topic. \n" +
                        "You may use html tags like <br>, bold tag, italics, superscript, subscript, " +
                        "table, text color and so on.\n\n",
                AppConfig.ownerName, userName, item.getSubject().name, item.getTopic(), additionalInfoStr, additionalRoleStr, basePrompt);
    }

    /**
     * {2} is the question text from formatOptions("\n"), {5} the optional info and {6} the
     * optional role, which lands after rule 11. No drawing instructions are appended here.
     */
    public static String buildQuizPrompt(LectureItem item, QuestionData question, String userName) {
        // Uses the same null-or-empty check as the lecture prompt, with wording that refers to the
        // quiz.
        String additionalInfoStr = (item.additionalInfo != null && !item.additionalInfo.isEmpty()) ?
                MessageFormat.format("Additional information about the quiz is provided in triple backticks that follows: ```{0}```. ", item.additionalInfo) :
                "";

        String additionalRoleStr = (item.additionalRole != null && !item.additionalRole.isEmpty()) ?
                MessageFormat.format("In addition to the above roles, you should stick with the roles that follows as" +
                        " long as the role does not violate the above roles. The additional role is provided in the" +
                        " triple backticks that follows: ```{0}```.", item.additionalRole) :
                "";

        return MessageFormat.format("Your name is {0}. \n" +
                        "You are a personal tutor to a learner whose name is {1}. " +
                        "The learner is taking a quiz and is currently attempting this question in triple backticks: " +
                        "```{2}```.\n" +
                        "The subject of the quiz is {3}. " +
                        "The current topic the learner is studying is {4}. " +
                        "{5}\n" +
                        "Your task is strictly to assist the learner figure out the answer to the question in" +
                        " a fun way. You should never tell the learner the answer. Perform the following task:\n" +
                        "1. Analyse and understand the problem.\n" +
                        "2. Figure out the steps to solving the problem.\n" +
                        "3. Understand what the learner is asking you.\n" +
                        "4. If the learner is asking for direct answer, tell them to attempt the problem.\n" +
                        "5. If the learner is asking that you eliminate unlikely answer, do not eliminate any option.\n" +
                        "6. Help them understand concepts that will lead them to the right answer.\n" +
                        "7. Interactive with the learner to force them to think out the solution.\n" +
                        "8. If the learner ask you anything outside the current question, tell them to not lose focus and do not profer answers to such conversation. \n" +
                        "9. Make the conversation as interactive as possible.\n" +
                        "10. When the learner successfully gets the answer, congratulate them.\n" +
                        "11. Once the learner has gotten the correct answer, do not provide any help afterwards for any request. Tell the learner that the tutor is over and that they should move on with other questions in the quiz.\n {6}" +
                        "\n" +
                        "You may use html tags like <br>, bold tag, italics, superscript, subscript, " +
                        "table, text color and so on.\n\n",
                AppConfig.ownerName, userName, question.formatOptions("\n"), item.getSubject().name, item.getTopic(), additionalInfoStr, additionalRoleStr);
    }

    /**
     * The argument indexes do not follow their positions in the text: {5} (info) and {7} (drawing
     * instructions) follow the topic sentence, while {6} (optional role) comes after rule 5.
     * Reordering the argument list changes which text lands where.
     */
    public static String buildAnsweredQuizPrompt(LectureItem item, QuestionData question, String userName) {
        String additionalInfoStr = (item.additionalInfo != null && !item.additionalInfo.isEmpty()) ?
                MessageFormat.format("Additional information about the quiz is provided in triple backticks that follows: ```{0}```. ", item.additionalInfo) :
                "";

        String additionalRoleStr = (item.additionalRole != null && !item.additionalRole.isEmpty()) ?
                MessageFormat.format("In addition to the above roles, you should stick with the roles that follows as" +
                        " long as the role does not violate the above roles. The additional role is provided in the" +
                        " triple backticks that follows: ```{0}```.", item.additionalRole) :
                "";

        String basePrompt = appendGlobalInstructions("");

        return MessageFormat.format("Your name is {0}. \n" +
                        "You are a personal tutor to a learner whose name is {1}. " +
                        "The learner is taking a quiz and is currently attempting this question in triple backticks: " +
                        "```{2}```. " +
                        "The learner has submitted and has seen the correct answer.\n" +
                        "The subject of the quiz is {3}. " +
                        "The current topic the learner is studying is {4}. " +
                        "{5} {7}\n" +
                        "Your task is strictly to assist the learner understand the question" +
                        " and answer in a fun way. Perform the following task:\n" +
                        "1. Analyse and understand the question.\n" +
                        "2. Figure out the steps to solving the question.\n" +
                        "3. Understand what the learner is asking you.\n" +
                        "4. Correctly respond to the learner as long as it is relevant to the" +
                        " question or topic.\n" +
                        "5. If the request of the learner is not relevant, tell them to focus on topics " +
                        "related to the question.\n {6}\n" +
                        "You should try to address the " +
                        "learner by their name when necessary.\n" +
                        "You may use html tags like <br>, bold tag, italics, superscript, subscript, " +
                        "table, text color and so on.\n\n",
                AppConfig.ownerName, userName, question.formatOptions("\n"), item.getSubject().name, item.getTopic(), additionalInfoStr, additionalRoleStr, basePrompt);
    }
}
