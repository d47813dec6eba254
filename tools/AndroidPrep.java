/*
 * Builds the Android resource setup for Robolectric tests without Gradle: main unpacks each AAR
 * into classes and a res folder, rewrites that res, and links it with the app's res in one aapt
 * run. The R.txt that aapt writes becomes one map from "type name" to value text. That map both
 * checks the committed R.java and fills each library package's R class, so the link must finish
 * before either. Relative paths such as src/main/res resolve against the working directory, so the
 * tool must run from the project root.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

/**
 * Build step (run by Maven in generate-sources): what the Android Gradle plugin would do for this
 * app, with Debian's aapt v1.
 *  1. unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: test-classes);
 *  2. rewrites the AARs' res for aapt v1 and links them with src/main/res and src/main/assets
 *     into target/resources.apk;
 *  3. writes one R class per library package (ids from the link) into target/classes;
 *  4. fails when an id in the committed R.java differs from the linked one;
 *  5. writes Robolectric's com/android/tools/test_config.properties.
 * Usage: java tools/AndroidPrep.java TARGET_DIR
 */
public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.zaltanix.faz0";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path libRes = target.resolve("aar-res");
        // Clears res from an earlier run so that an AAR removed since then is not linked; classes
        // are not cleared.
        deleteTree(libRes);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        List<Path> resDirs = new ArrayList<>();
        // AARs sharing a package add to one list and get one merged R class; the TreeMap keeps
        // package order.
        Map<String, List<Path>> rTxtByPackage = new TreeMap<>();
        // AARs come sorted, so when two hold the same class file, the later name overwrites it.
        for (Path aar : list(target.resolve("aars/main"))) {
            Path out = libRes.resolve(aar.getFileName().toString().replace(".aar", ""));
            unpackAar(aar, classes, out);
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
            Path manifest = out.resolve("AndroidManifest.xml"), rTxt = out.resolve("R.txt");
            // Without a manifest or a non-empty R.txt, an AAR's res is still linked, but it gets
            // no R class.
            if (Files.exists(manifest) && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) rTxtByPackage.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(rTxt);
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // Null resOut: test AARs give only classes, and their res is never linked.
            unpackAar(aar, testClasses, null);
        }

        // Edits the unpacked files in place, so it must run before aapt.
        rewriteLibraryRes(resDirs);

        Path apk = target.resolve("resources.apk"), symbols = target.resolve("aapt");
        Files.createDirectories(symbols);
        // aapt gives the earliest -S folder precedence, so app res wins; --auto-add-overlay lets
        // later folders add new resources, and --non-constant-id makes the ids non-final.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK,
            "-S", "src/main/res"));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // -0 tflite leaves .tflite assets uncompressed.
        cmd.addAll(List.of("-A", "src/main/assets", "-0", "tflite", "-F", apk.toString(),
            "-J", symbols.toString(), "--output-text-symbols", symbols.toString()));
        // A non-zero aapt exit stops the build before any R is read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // For example, "id foo" maps to 0x7f0a0001, and a styleable maps to its { ... } array
        // text.
        Map<String, String> linked = readRTxt(symbols.resolve("R.txt"));
        checkAppIds(linked);
        writeLibraryR(rTxtByPackage, linked, target.resolve("lib-r"), classes);

        // Robolectric reads this from the test classpath to find the linked resources and
        // manifest.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_resource_apk=" + apk + "\n" +
            "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n" +
            "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * A missing folder gives an empty list; only .aar files are kept, sorted.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** classes.jar and libs/*.jar into classesDir; res/, R.txt and the manifest into resOut. */
    static void unpackAar(Path aar, Path classesDir, Path resOut) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Kotlin finds top-level functions through META-INF/*.kotlin_module.
                            if (c.isDirectory() || (c.getName().startsWith("META-INF/")
                                    && !c.getName().endsWith(".kotlin_module"))) continue;
                            Path dest = classesDir.resolve(c.getName());
                            Files.createDirectories(dest.getParent());
                            // Copies just the current jar entry; a later jar with the same path
                            // overwrites it.
                            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (resOut != null && (n.startsWith("res/") || n.equals("R.txt")
                        || n.equals("AndroidManifest.xml"))) {
                    Path dest = resOut.resolve(n);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** The rewrites aapt v1 (Android 10, API 29 framework) needs to read today's library res. */
    static void rewriteLibraryRes(List<Path> resDirs) throws IOException {
        // For example, values-v31 and values-night-v31 give 31 and are deleted, while drawable-v21
        // stays.
        Pattern newApi = Pattern.compile(".*-v(\\d+)(-.*)?$");
        List<Path> xmlFiles = new ArrayList<>();
        for (Path res : resDirs) {
            for (Path d : list(res, true)) {
                Matcher m = newApi.matcher(d.getFileName().toString());
                if (m.matches() && Integer.parseInt(m.group(1)) >= 30) deleteTree(d);
            }
            // Listed again, because the first list still holds the deleted folders.
            for (Path d : list(res, true)) {
                for (Path f : list(d, false)) if (f.toString().endsWith(".xml")) xmlFiles.add(f);
            }
        }
        // material's macros: <macro name="m">value</macro>, used as @macro/m
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        // One map serves all libraries, so a name defined twice keeps the last value read.
        for (Path f : xmlFiles) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern macroRef = Pattern.compile("@macro/([A-Za-z0-9_]+)");
        Pattern styleable = Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL);
        for (Path f : xmlFiles) {
            String s = Files.readString(f), o = s;
            // Definitions are removed, and each @macro/name becomes its trimmed value.
            s = macro.matcher(s).replaceAll("");
            s = macroRef.matcher(s).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // android:lStar is not in the API 29 framework, so its uses and declarations are
            // dropped.
            s = s.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
            s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
            // For example, <dimen name="w">50%</dimen> becomes a dimen item with format fraction.
            s = s.replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // In styleables, android: attrs lose their format, whether it stands before or after
            // name.
            s = styleable.matcher(s).replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll(
                "<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1").replaceAll(
                "(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")));
            if (f.getParent().getFileName().toString().startsWith("layout")) {
                // This way each layout declares every id it refers to.
                s = s.replaceAll("\"@id/", "\"@+id/");
            }
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static List<Path> list(Path dir, boolean dirs) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> Files.isDirectory(f) == dirs).sorted().collect(Collectors.toList());
        }
    }

    /** "type name" -> value text, from aapt's R.txt. */
    static Map<String, String> readRTxt(Path f) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f)) {
            // Lines read like "int id foo 0x7f0a0001"; the limit of 4 keeps an int[] value "{ a, b
            // }" whole, and the key drops the Java type.
            String[] t = line.split(" ", 4);
            // Shorter lines are skipped, and a repeated key keeps its last value.
            if (t.length == 4) map.put(t[1] + " " + t[2], t[3]);
        }
        return map;
    }

    /** The committed R.java stays the app's R: each of its ids must be the linked one. */
    static void checkAppIds(Map<String, String> linked) throws IOException {
        String r = Files.readString(Paths.get("src/main/java/com/zaltanix/faz0/R.java"));
        // Nested classes must close with a brace indented four spaces on its own line.
        Matcher cls = Pattern.compile("static final class (\\w+) \\{(.*?)\\n    }", Pattern.DOTALL).matcher(r);
        List<String> wrong = new ArrayList<>();
        while (cls.find()) {
            // Only int fields with lowercase hex are compared; int[] fields are skipped.
            Matcher f = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(cls.group(2));
            while (f.find()) {
                String key = cls.group(1) + " " + f.group(1), got = linked.get(key);
                // An unlinked field reads, for example, "id foo 0x7f0a0001 linked null"; all
                // mismatches are gathered before failing.
                if (!f.group(2).equals(got)) wrong.add(key + " " + f.group(2) + " linked " + got);
            }
        }
        if (!wrong.isEmpty()) throw new IllegalStateException("R.java ids differ from aapt: " + wrong);
    }

    /**
     * Names come from each package's R.txt files and values from the app's link, so library code
     * uses the ids in resources.apk.
     */
    static void writeLibraryR(Map<String, List<Path>> rTxtByPackage, Map<String, String> linked,
                              Path srcDir, Path classes) throws IOException {
        // Clears sources of packages that are no longer present.
        deleteTree(srcDir);
        List<File> sources = new ArrayList<>();
        for (Map.Entry<String, List<Path>> e : rTxtByPackage.entrySet()) {
            Map<String, Set<String>> byType = new TreeMap<>();
            for (Path rTxt : e.getValue()) {
                for (String key : readRTxt(rTxt).keySet()) {
                    // Sorted sets fold a name listed by several AARs into one field.
                    byType.computeIfAbsent(key.split(" ")[0], k -> new TreeSet<>()).add(key.split(" ")[1]);
                }
            }
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, Set<String>> t : byType.entrySet()) {
                sb.append("public static final class ").append(t.getKey()).append(" {\n");
                for (String name : t.getValue()) {
                    String key = t.getKey() + " " + name, value = linked.get(key);
                    // A symbol with no linked value is written as an int, so a dropped styleable
                    // array becomes int = 0.
                    boolean array = value != null ? value.startsWith("{") : false;
                    // Symbols the link dropped (e.g. from -v30+ folders) are 0.
                    if (value == null) value = "0";
                    sb.append("public static ").append(array ? "int[] " : "int ").append(name)
                        .append(" = ").append(value).append(";\n");
                }
                sb.append("}\n");
            }
            sb.append("}\n");
            Path f = srcDir.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
            sources.add(f.toFile());
        }
        // One javac run compiles all R sources into target/classes for Java 17.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            boolean ok = javac.getTask(null, fm, null, List.of("-d", classes.toString(), "--release", "17"),
                null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes did not compile");
        }
    }

    /**
     * Reverse order deletes children before their folder; a missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
