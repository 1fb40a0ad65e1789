package app.numeric;

public class HtmlEscaper {

    /** Nigeria's states and the FCT, for the [States] placeholder. */
    public static String states = "Abia, Adamawa, Akwa Ibom, Anambra, Bauchi, Bayelsa, Benue, Borno, Cross River, Delta, "
            + "Ebonyi, Edo, Ekiti, Enugu, Gombe, Imo, Jigawa, Kaduna, Kano, Katsina, Kebbi, Kogi, Kwara, Lagos, "
            + "Nasarawa, Niger, Ogun, Ondo, Osun, Oyo, Plateau, Rivers, Sokoto, Taraba, Yobe, Zamfara and the FCT";

    /** Joins asset path parts with "/"; empty parts are skipped. */
    public static String joinPath(String... parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (path.length() > 0) path.append('/');
            path.append(part);
        }
        return path.toString();
    }
}
