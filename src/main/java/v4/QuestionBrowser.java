/*
 * Loads tab-separated question and answer pairs once, at construction, and keeps a cursor into
 * them. Lines without a tab are skipped. Text after the first tab, including any further tabs,
 * stays in the answer. If reading fails part way, the pairs already read are dropped, so the list
 * holds all of the file or none of it.
 */
package v4;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The home panel's questions and answers, read from a text file of "question TAB answer" lines.
 * Next and previous step through them in a loop. A missing file gives empty texts.
 */
public class QuestionBrowser {
    private final List<String[]> items = new ArrayList<>();
    private int index;

    public QuestionBrowser(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] pair = line.split("\t", 2);
                if (pair.length == 2) items.add(pair);
            }
        } catch (IOException e) {
            items.clear();
        }
    }

    public String[] getCurrent() {
        return items.isEmpty() ? new String[]{"", ""} : items.get(index);
    }

    public String[] getNext() {
        if (!items.isEmpty()) index = (index + 1) % items.size();
        return getCurrent();
    }

    public String[] getPrevious() {
        // Adding size before subtracting keeps the index from going negative, so from 0 it wraps
        // to the last item.
        if (!items.isEmpty()) index = (index + items.size() - 1) % items.size();
        return getCurrent();
    }

    public void release() {
        items.clear();
        index = 0;
    }
}
