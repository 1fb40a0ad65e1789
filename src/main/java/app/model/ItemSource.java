package app.model;

/** A classroom subject; so far its name, which the tutor's prompts read (the classroom's files need the rest). */
public class ItemSource {
    public String name;
}
