/*
 * Unpacks the AARs, runs aapt once over the app and library resources, then writes an R class for
 * each library package from the ids aapt chose. aapt must finish before its R.txt is read, since a
 * library's own R.txt gives only which symbols it owns, and the ids in the written classes come
 * from aapt's R.txt. Classes and nested jars from every AAR are merged into one CLASSES tree.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build helper run by exec-maven-plugin (java build/AndroidResources.java AARS CLASSES GEN OUT).
 * Unpacks each AAR's classes into CLASSES, compiles the app's res/ with every AAR's res/ by aapt into
 * OUT/resources.apk (assets included), and writes the app's R plus each library package's R into GEN.
 */
public class AndroidResources {
    public static void main(String[] args) throws Exception {
        // Arguments are positional; with fewer than four an ArrayIndexOutOfBoundsException ends
        // the build.
        Path aars = Paths.get(args[0]), classes = Paths.get(args[1]), gen = Paths.get(args[2]), out = Paths.get(args[3]);
        Files.createDirectories(classes); Files.createDirectories(gen); Files.createDirectories(out);
        // The manifest, res and assets paths are relative, so the tool must run from the project
        // root.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res"));
        // Keyed by manifest package in a TreeMap, so AARs sharing a package merge their symbol
        // lines into one R.
        Map<String, List<String>> libSymbols = new TreeMap<>();
        // listFiles gives null when AARS is not a directory, and the sort below then throws
        // NullPointerException.
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        // Sorting fixes the order of the -S overlays and which jar wins when two jars hold the
        // same class file.
        Arrays.sort(files);
        for (File aar : files) {
            Path dir = out.resolve("aar").resolve(aar.getName());
            unzip(aar.toPath(), dir);
            Path jar = dir.resolve("classes.jar");
            // Later jars overwrite same-named entries already in CLASSES.
            if (Files.exists(jar)) unzip(jar, classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path p : ds) unzip(p, classes);
            }
            if (Files.isDirectory(dir.resolve("res"))) { cmd.add("-S"); cmd.add(dir.resolve("res").toString()); }
            Path rtxt = dir.resolve("R.txt");
            // Throws NoSuchFileException when an AAR has no manifest; only the first package
            // attribute is used.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            // An AAR with no package attribute or an empty or missing R.txt gets no generated R.
            if (Files.exists(rtxt) && m.find() && Files.size(rtxt) > 0)
                libSymbols.computeIfAbsent(m.group(1), k -> new ArrayList<>()).addAll(Files.readAllLines(rtxt));
        }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", out.resolve("resources.apk").toString(),
                "--output-text-symbols", out.toString()));
        // inheritIO sends aapt's output to the build log; waitFor blocks until it exits.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The ids aapt gave, by "type name"; each library's R takes them for the symbols its R.txt names.
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            // A limit of 4 keeps an array value with spaces whole: "int attr foo 0x7f010000" gives
            // key "attr foo" and value "int\t0x7f010000".
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], f[0] + "\t" + f[3]);
        }
        for (Map.Entry<String, List<String>> lib : libSymbols.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            Set<String> seen = new HashSet<>();
            for (String line : lib.getValue()) {
                String[] f = line.split(" ", 4);
                // seen drops duplicates from AARs sharing a package; symbols aapt gave no id to
                // are skipped.
                if (f.length < 4 || !seen.add(f[1] + " " + f[2]) || !ids.containsKey(f[1] + " " + f[2])) continue;
                String[] v = ids.get(f[1] + " " + f[2]).split("\t");
                // R.txt writes an array value as "{ ... }", so "new int[]" turns it into Java;
                // fields are not final.
                types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static ").append(v[0])
                        .append(' ').append(f[2]).append(" = ").append(v[0].equals("int[]") ? "new int[]" + v[1] : v[1]).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n");
            types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            Path file = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            // When a library shares the app's package, the R that aapt wrote is kept.
            if (Files.exists(file) && lib.getKey().equals(appPackage())) continue;
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n"));
        }
    }

    static String appPackage() throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(Paths.get("src/main/AndroidManifest.xml")));
        // Empty when the app manifest has no package attribute.
        return m.find() ? m.group(1) : "";
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize plus startsWith skips entries whose names lead outside the target,
                // such as "../x".
                Path target = to.resolve(e.getName()).normalize();
                if (!target.startsWith(to) || e.isDirectory()) continue;
                Files.createDirectories(target.getParent());
                // Copies from the stream's current entry up to its end.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
