/*
 * Holds two template texts whose bracketed tokens are left as written here. The fields are public,
 * static and not final, so what they read depends on whether AppConfig.fillPlaceholders has run
 * yet.
 */
package app.numeric;

public class FormatUtils {

    /** Filled in by AppConfig.fillPlaceholders, whose later tokens also apply to this text. */
    public static String termsAndConditions = "An activation key for [ProductName] works on one device and is not transferable. "
            + "For help, contact [SupportEmailAddress] or [SupportPhoneNumber].";

    /** Closes the caption of a shared image; AppConfig.fillPlaceholders fills it in. */
    public static String shareFooter = "Shared from [ProductName], for [ExamName] candidates.";
}
