/*
 * Decides how a material is shown from its file extension alone; each Is method tests one family
 * of extensions.
 */
package com.testdriller.cqu;

/** A material's file: its name under assets lecture/, its extension (with the dot), size in bytes, and length (seconds) or pages. */
public class LectureFileAttribute {
    public String Filename, FileExtension;
    public long FileSize;
    public int Duration, PageCount;

    /**
     * Matching ignores case and needs the dot, so ".JPG" counts as an image but "jpg" does not. A
     * null FileExtension matches nothing, so every Is method returns false.
     */
    private boolean is(String... extensions) {
        for (String extension : extensions) if (extension.equalsIgnoreCase(FileExtension)) return true;
        return false;
    }

    public boolean IsText() {
        return is(".txt");
    }

    public boolean IsImage() {
        return is(".png", ".jpg", ".jpeg", ".gif");
    }

    public boolean IsHTML() {
        return is(".html", ".htm");
    }

    public boolean IsPDF() {
        return is(".pdf");
    }

    public boolean IsAudio() {
        return is(".mp3", ".wav", ".ogg");
    }

    public boolean IsVideo() {
        return is(".mp4", ".3gp", ".webm");
    }
}
