package g4;

import app.model.ItemSource;

/** A classroom material or test; so far what the tutor's prompts read of it (the classroom's files need the rest). */
public class LectureItem {
    public String additionalInfo, additionalRole;
    private ItemSource subject;
    private String topic;

    public ItemSource getSubject() {
        return subject;
    }

    public String getTopic() {
        return topic;
    }
}
