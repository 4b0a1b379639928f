// Build step, run by Maven before compiling: unpacks the AARs that Maven copied to target/aars,
// puts their classes into target/classes, adapts their resources to Debian's aapt1, links them with
// src/main/res through aapt, writes each library's R class and Robolectric's test_config.properties.
// Usage: java build-tools/AndroidResources.java <project dir> <framework-res.apk>
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Everything runs from main in one pass; the helpers are static, keep no state and pass only paths
 * and strings between them.
 */
public class AndroidResources {
    /**
     * Used twice: as android_custom_package in the test config, and to skip any library whose
     * manifest declares this same package, so no second R class is written for it.
     */
    static final String APP_PACKAGE = "com.obmerex.live2";

    /**
     * args[0] is the project directory and args[1] the framework APK given to aapt as -I. Fewer
     * than two arguments ends in ArrayIndexOutOfBoundsException before anything is written.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path work = target.resolve("android");
        List<Path> libraries = new ArrayList<>();
        // target/aars must exist, or Files.list throws NoSuchFileException.
        try (Stream<Path> aars = Files.list(target.resolve("aars"))) {
            // Sorting fixes the library order. That order sets the order of the -S folders for
            // aapt and decides which jar's copy wins when two jars hold the same entry.
            for (Path aar : aars.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                String name = aar.getFileName().toString();
                // Strips the four characters of ".aar": core-1.2.aar unpacks into
                // target/aar/core-1.2.
                Path dir = target.resolve("aar").resolve(name.substring(0, name.length() - 4));
                // An existing folder counts as already done. Its jars are not extracted again, and
                // adaptResources, which rewrites files in place, runs at most once per unpacked
                // AAR.
                if (!Files.isDirectory(dir)) {
                    unzip(Files.newInputStream(aar), dir);
                    for (Path jar : jars(dir)) unzip(Files.newInputStream(jar), classes);
                    if (Files.isDirectory(dir.resolve("res"))) adaptResources(dir.resolve("res"));
                }
                libraries.add(dir);
            }
        }
        Files.createDirectories(work);
        // -I adds the framework resources to link against. -m with -J makes aapt write the app's
        // R.java under package folders. -f overwrites older output, and --auto-add-overlay accepts
        // resources that exist only in a later -S folder.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        // The app's own res comes first. aapt gives the leftmost -S match precedence, so an app
        // resource overrides a library resource of the same name.
        for (Path lib : libraries) {
            if (Files.isDirectory(lib.resolve("res"))) aapt.addAll(List.of("-S", lib.resolve("res").toString()));
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) aapt.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        // R.txt lands in work and is read by writeLibraryRClasses; resources.ap_ is the linked
        // package named in the test config.
        aapt.addAll(List.of("-J", work.resolve("gen").toString(), "--output-text-symbols", work.toString(),
                "-F", work.resolve("resources.ap_").toString()));
        Files.createDirectories(work.resolve("gen"));
        // inheritIO sends aapt's messages to the build log. A nonzero exit stops the step before
        // any R class or config is written.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeLibraryRClasses(libraries, work.resolve("R.txt"), target.resolve("generated-sources/r"));
        // Written under test-classes, so the file sits on the test classpath at this resource
        // path.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + work.resolve("resources.ap_")
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Returns classes.jar first, then each .jar in libs. An AAR with neither yields an empty list
     * and contributes no classes.
     */
    static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    static void unzip(InputStream in, Path dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Every jar can carry these two entries. With all jars merged into one classes
                // folder only one copy could remain, so none is kept.
                if (name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")) continue;
                Path file = dest.resolve(name).normalize();
                // An entry whose name climbs out of dest with ".." normalizes to a path outside
                // dest and is skipped rather than written there.
                if (!file.startsWith(dest)) continue;
                if (entry.isDirectory()) {
                    Files.createDirectories(file);
                } else {
                    // Parents are created for each file because a zip need not list its directory
                    // entries.
                    Files.createDirectories(file.getParent());
                    // Later jars overwrite same-named files from earlier ones; the sorted AAR
                    // order decides which copy stays.
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Rewrites what aapt1 rejects in library resources, keeping each resource's meaning. */
    static void adaptResources(Path res) throws IOException {
        List<Path> folders;
        try (Stream<Path> list = Files.list(res)) {
            folders = list.sorted().collect(Collectors.toList());
        }
        // Matches an API qualifier at the end of the name or followed by more qualifiers.
        // values-v31 and values-night-v31 give 31; values-vi has no digits and does not match.
        Pattern newApi = Pattern.compile(".*-v(\\d+)(-.*)?$");
        for (Path folder : folders) {
            String name = folder.getFileName().toString();
            Matcher api = newApi.matcher(name);
            // Folders for API 30 and up are removed whole, so any resource defined only there is
            // absent from the link.
            if (api.matches() && Integer.parseInt(api.group(1)) >= 30) {
                deleteTree(folder);
                continue;
            }
            List<Path> files;
            try (Stream<Path> list = Files.list(folder)) {
                // Only XML is read; images and other files are left as they are.
                files = list.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
            }
            for (Path file : files) {
                String xml = Files.readString(file, StandardCharsets.UTF_8);
                String fixed = xml;
                // Example rewrites: <id name="a"/> becomes <item type="id" name="a"/>. <attr
                // name="android:textSize" format="dimension"/> loses its format, whichever of the
                // two attributes comes first. <dimen name="w">50%</dimen> becomes an item of
                // format fraction with the same name and value.
                if (name.startsWith("values")) {
                    fixed = fixed.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                            .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                            .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                }
                // Turns every @id reference into @+id, so an id used before the view that declares
                // it still gets created.
                if (name.startsWith("layout")) fixed = fixed.replace("=\"@id/", "=\"@+id/");
                if (fixed.contains("<aapt:attr")) fixed = extractInlineResources(folder, file, fixed);
                // Unchanged files are not written, so they keep their timestamps.
                if (!fixed.equals(xml)) Files.writeString(file, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    /** Moves each inline {@code <aapt:attr>} resource into a file of its own beside its parent. */
    static String extractInlineResources(Path folder, Path file, String xml) throws IOException {
        // The stem and the folder type name the new files: drawable-v24/ic_x.xml gives stem ic_x
        // and type drawable.
        String stem = file.getFileName().toString().replace(".xml", "");
        String type = folder.getFileName().toString().split("-")[0];
        // The body may not contain another <aapt:attr, so each match is an innermost block. Nested
        // blocks are taken apart from the inside out over several passes.
        Pattern inline = Pattern.compile("<aapt:attr\\s+name=\"([^\"]+)\"\\s*>((?:(?!<aapt:attr).)*?)</aapt:attr>", Pattern.DOTALL);
        // Each pass rescans the rewritten text from the start and stops when no block is left.
        // count numbers the files ic_x_inline_0, ic_x_inline_1 and so on.
        for (int count = 0; ; count++) {
            Matcher m = inline.matcher(xml);
            if (!m.find()) break;
            String child = stem + "_inline_" + count;
            String body = m.group(2).trim();
            // The moved element loses the namespace declared on its ancestors, so the android
            // namespace is added to its first tag when the body lacks it.
            if (!body.contains("xmlns:android")) body = body.replaceFirst("^<([\\w-]+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
            // These new files are not in the list adaptResources is walking, so they are not
            // scanned again.
            Files.writeString(folder.resolve(child + ".xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body + "\n", StandardCharsets.UTF_8);
            // The attribute moves onto its parent element, pointing at the new file.
            int parentEnd = xml.lastIndexOf('>', m.start() - 1);
            // Trace: <path><aapt:attr name="android:fillColor"><gradient/></aapt:attr></path> in
            // ic_x.xml becomes <path android:fillColor="@drawable/ic_x_inline_0"></path>.
            String attr = " " + m.group(1) + "=\"@" + type + "/" + child + "\"";
            // parentEnd is the '>' of the last tag before the block. For a tag ending in "/>", the
            // attribute goes before the slash.
            boolean selfClosed = xml.charAt(parentEnd - 1) == '/';
            int at = selfClosed ? parentEnd - 1 : parentEnd;
            xml = xml.substring(0, at) + attr + xml.substring(at, m.start()) + xml.substring(m.end());
        }
        return xml;
    }

    static void deleteTree(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts every file and subfolder before the folder holding it, so
            // each folder is empty when it is deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    /** One R class per library package: the names in the library's R.txt, with aapt's values. */
    static void writeLibraryRClasses(List<Path> libraries, Path appSymbols, Path out) throws IOException {
        // App R.txt lines read like "int string app_name 0x7f0b0001". The limit of four keeps an
        // int[] value such as "{ 0x1, 0x2 }" in one part. The key is type plus name, and a
        // repeated key keeps the last line.
        Map<String, String[]> values = new LinkedHashMap<>();
        for (String line : Files.readAllLines(appSymbols)) {
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) values.put(parts[1] + " " + parts[2], parts);
        }
        // Package, then resource type, then name, all in TreeMaps, so the generated source is
        // sorted and repeatable.
        Map<String, Map<String, TreeMap<String, String>>> packages = new TreeMap<>();
        Pattern manifestPackage = Pattern.compile("package=\"([^\"]+)\"");
        for (Path lib : libraries) {
            Path symbols = lib.resolve("R.txt");
            // A library lacking either its R.txt or its manifest gets no R class.
            if (!Files.exists(symbols) || !Files.exists(lib.resolve("AndroidManifest.xml"))) continue;
            Matcher m = manifestPackage.matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            if (!m.find() || m.group(1).equals(APP_PACKAGE)) continue;
            // Libraries that share a package merge into one class.
            Map<String, TreeMap<String, String>> types = packages.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(symbols)) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 3) continue;
                String[] known = values.get(parts[1] + " " + parts[2]);
                // Only the library's type and name are used, never its own value; a name aapt did
                // not emit for the app is dropped.
                if (known == null) continue;
                // Uses the app's kind and value: "int string app_name 0x7f0b0001" gives "public
                // static int app_name = 0x7f0b0001;" inside class string.
                String declaration = "public static " + known[0] + " " + known[2] + " = " + known[3] + ";";
                types.computeIfAbsent(known[1], k -> new TreeMap<>()).put(known[2], declaration);
            }
        }
        for (Map.Entry<String, Map<String, TreeMap<String, String>>> pkg : packages.entrySet()) {
            StringBuilder java = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> type : pkg.getValue().entrySet()) {
                java.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (String declaration : type.getValue().values()) java.append("    ").append(declaration).append('\n');
                java.append("  }\n");
            }
            // com.example.lib becomes out/com/example/lib/R.java.
            Path file = out.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n").toString(), StandardCharsets.UTF_8);
        }
    }
}
