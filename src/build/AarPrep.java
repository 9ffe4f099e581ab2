/*
 * Prepares Android resources for an old aapt and for a JVM test run. main reads key=value
 * arguments and compares a fingerprint of the inputs with a stamp in the classes folder, returning
 * early when they match. Otherwise it reads the framework's public resource names into fw, unpacks
 * each AAR, collects macros from every resource tree and rewrites each tree under workDir/res;
 * these rewrites fill the shared static sets compatAttrs, ids and dropped. Only after all trees
 * are done does it write the _compat values folder from those sets, merge the manifests, run aapt
 * once and optionally compile the R sources. The order matters: knownAttr and unknownRef read fw,
 * expandMacros needs every macro already collected, and the stamp is written last so that a failed
 * run is retried.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by Maven (exec-maven-plugin, Java 11+ source-file mode) before compilation.
 *
 * 1. For every AAR file in aarDir (copied there by dependency:copy-dependencies):
 *    - extracts classes.jar and libs/*.jar into classesDir (so they are on the compile and test class path);
 *    - copies res/ into workDir, rewriting what the old aapt (v1, Debian, Android 10) cannot read:
 *      drops resource folders qualified -vNN with NN > maxApi, expands aapt2 <macro>s, turns <id> into
 *      <item type="id">, de-duplicates attrs in a declare-styleable, extracts inline <aapt:attr> resources into
 *      files of their own, and removes uses of framework (android:) resources the framework APK does not have
 *      (an android:X attr in a declare-styleable becomes a local attr android_X so the R field still exists).
 * 2. Runs aapt once: app res first (highest priority) then the AARs, --auto-add-overlay, R.java for the app
 *    package and every AAR package that has an R.txt, and the resource APK that Robolectric loads.
 *
 * 3. Optionally (compileR=true) compiles the R.java files into the classes folder, so that neither kotlinc nor
 *    javac parse the ~2.8 MB R.java of every package again (the largest cost in a big app's build).
 *
 * Arguments are key=value: tool (this file) aapt framework maxApi aarDir workDir manifest res assets gen apk classes
 * compileR.
 * The step is skipped when none of its inputs changed since the last run (fingerprint of names, sizes, times).
 */
public class AarPrep {
  /**
   * The parser factory is namespace-aware, so attributes and elements are matched by these URIs
   * rather than by whatever prefix a file happens to use.
   */
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  static final String TOOLS_NS = "http://schemas.android.com/tools";
  static final Pattern FW_REF =
      Pattern.compile("([@?])(\\*?)android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)");
  /**
   * The name attribute must follow "macro" directly in double quotes. DOTALL lets a body span
   * lines, and the lazy body stops at the first closing tag.
   */
  static final Pattern MACRO_DEF =
      Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

  /**
   * Entries have the form "type/name", for example "attr/textColor". loadFramework fills this set
   * before any resource is rewritten.
   */
  static final Set<String> fw = new HashSet<>();
  /**
   * Any resource folder with a -vNN qualifier above this value is skipped. It defaults to 29 when
   * the argument is absent.
   */
  static int maxApi;
  /**
   * Maps a macro name to its trimmed body. A later definition with the same name replaces an
   * earlier one, and the trees are scanned app res first, then the AARs in sorted order.
   */
  static final Map<String, String> macros = new HashMap<>();
  /**
   * A sorted set, so the generated _compat file lists its entries in a stable order from run to
   * run.
   */
  static final Set<String> compatAttrs = new TreeSet<>();
  static final Set<String> ids = new TreeSet<>();
  static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
  /**
   * Maps a description of each removal to the number of times it happened. The TreeMap keeps
   * dropped.txt sorted by description.
   */
  static final Map<String, Integer> dropped = new TreeMap<>();
  /**
   * Both of these are set in main before any call to parse, write or packageOf, and every static
   * helper depends on them. One Transformer is reused for every file, one file at a time.
   */
  static DocumentBuilderFactory dbf;
  static Transformer tf;

  public static void main(String[] args) throws Exception {
    // Each argument is split at its first '=', so a value may itself contain '='. An argument
    // without '=' makes substring(0, -1) throw. A repeated key keeps its last value.
    Map<String, String> o = new HashMap<>();
    for (String s : args) {
      int i = s.indexOf('=');
      o.put(s.substring(0, i), s.substring(i + 1));
    }
    long t0 = System.currentTimeMillis();
    String aapt = o.getOrDefault("aapt", "aapt");
    String framework = o.get("framework");
    maxApi = Integer.parseInt(o.getOrDefault("maxApi", "29"));
    Path aarDir = Paths.get(o.get("aarDir"));
    Path work = Paths.get(o.get("workDir"));
    Path manifest = Paths.get(o.get("manifest"));
    Path appRes = Paths.get(o.get("res"));
    Path assets = o.containsKey("assets") ? Paths.get(o.get("assets")) : null;
    Path gen = Paths.get(o.get("gen"));
    Path apk = Paths.get(o.get("apk"));
    Path classes = Paths.get(o.get("classes"));

    dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    tf = TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(OutputKeys.ENCODING, "utf-8");

    Path self = o.containsKey("tool") ? Paths.get(o.get("tool")) : null; // this file: a change re-runs the step
    // Only the arguments and the files under these roots enter the stamp. aapt and the framework
    // APK count only through their paths in args, and the output folders are not walked.
    String stamp = fingerprint(args, aarDir, manifest, appRes, assets, self);
    Path classesStamp = classes.resolve("META-INF").resolve("aarprep.stamp");
    // All three outputs must exist, and the stamp must match. Because the stamp is written only
    // after every step has succeeded, a run that fails after the inputs changed leaves an old
    // stamp behind, and the next build runs again.
    if (Files.isRegularFile(apk) && Files.isDirectory(gen) && Files.isRegularFile(classesStamp)
        && Files.readString(classesStamp).equals(stamp)) {
      System.out.println("AarPrep: up to date");
      return;
    }
    long tFw = System.currentTimeMillis();
    // Must come before any transformRes, which consults fw through knownAttr and unknownRef.
    loadFramework(aapt, framework);
    tFw = System.currentTimeMillis() - tFw;
    // work and gen are rebuilt from scratch so that files from a removed AAR cannot linger. The
    // classes folder is not cleared; extracted jars simply overwrite what is already there.
    deleteTree(work);
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(classes);
    Files.createDirectories(apk.toAbsolutePath().getParent());

    // every AAR (copied by dependency:copy-dependencies; plexus-archiver has no "aar" unarchiver) is opened here:
    // classes.jar and libs/*.jar go into the classes folder, res/, R.txt and the manifest into workDir/aar/<name>
    List<Path> aarFiles;
    try (Stream<Path> s = Files.list(aarDir)) {
      // Sorting fixes the AAR order. That order sets each AAR's -S position, and therefore its
      // overlay priority, and it also decides which copy wins when two jars hold the same class.
      aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    List<Path> aars = new ArrayList<>();
    for (Path f : aarFiles) {
      String n = f.getFileName().toString();
      // Strips the four characters of ".aar", so "core-x.aar" is unpacked into workDir/aar/core-x.
      Path d = work.resolve("aar").resolve(n.substring(0, n.length() - 4));
      explodeAar(f, d, classes);
      aars.add(d);
    }
    // macros (aapt2 only) are collected from every library first: they are referenced across files
    List<Path> allRes = new ArrayList<>();
    allRes.add(appRes);
    for (Path a : aars) allRes.add(a.resolve("res"));
    // All macros are gathered before any file is rewritten, because expandMacros throws on a macro
    // it has not seen, and one library may use a macro that another defines.
    for (Path r : allRes) collectMacros(r);

    List<Path> resDirs = new ArrayList<>();
    Path out = work.resolve("res");
    // The app's tree is added first, so it is the first -S and wins over the AARs. Its output
    // folder is named _app.
    if (Files.isDirectory(appRes)) resDirs.add(transformRes(appRes, out.resolve("_app")));
    Set<String> pkgs = new TreeSet<>();
    String appPkg = packageOf(manifest);
    for (Path a : aars) {
      String name = a.getFileName().toString();
      Path rtxt = a.resolve("R.txt");
      // An R class is requested only for AARs with a non-empty R.txt. The package comes from that
      // AAR's own manifest.
      if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0) pkgs.add(packageOf(a.resolve("AndroidManifest.xml")));
      Path res = a.resolve("res");
      // Trees with no regular file anywhere below them are left out of the aapt command.
      if (Files.isDirectory(res) && hasFiles(res)) resDirs.add(transformRes(res, out.resolve(name)));
    }
    // aapt already writes R for the package named in the merged manifest. The summary line counts
    // it as the "+ 1".
    pkgs.remove(appPkg);
    // packages that the app's own sources need an R for, and packages whose R the sources hold themselves
    for (String x : o.getOrDefault("extraPackages", "").split(":")) if (!x.isEmpty()) pkgs.add(x);
    for (String x : o.getOrDefault("ownR", "").split(":")) pkgs.remove(x);
    {
      // Written only after every tree has been rewritten, so compatAttrs and ids are complete. It
      // is added last, giving it the lowest priority. The broad format list lets an android_X attr
      // accept whatever value the original framework attr took.
      Path v = out.resolve("_compat").resolve("values");
      Files.createDirectories(v);
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
      for (String x : compatAttrs)
        sb.append("  <attr name=\"android_").append(x)
            .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
      for (String x : ids) sb.append("  <item type=\"id\" name=\"").append(x).append("\"/>\n");
      sb.append("</resources>\n");
      Files.write(v.resolve("compat_attrs.xml"), sb.toString().getBytes(StandardCharsets.UTF_8));
      resDirs.add(out.resolve("_compat"));
    }

    // Merged after the resource rewrite. mergeManifests also runs transformXml, so unknown
    // android: attributes in the manifest are counted in the same dropped map.
    Path merged = mergeManifests(manifest, aars, work.resolve("AndroidManifest.xml"));
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
        "-M", merged.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString()));
    if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
    if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    // The command is saved so that a failed run can be repeated by hand; the error message points
    // to this file.
    Files.write(work.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
    long tAapt = System.currentTimeMillis();
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The merged output is read to its end before waitFor, so aapt cannot stall on a full pipe.
    String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    // Written even when aapt fails, so the failure can be checked against what was removed. Each
    // line is the count, a tab, then the description.
    Files.write(work.resolve("dropped.txt"), dropped.entrySet().stream().map(e -> e.getValue() + "\t" + e.getKey())
        .collect(Collectors.joining("\n", "", "\n")).getBytes(StandardCharsets.UTF_8));
    if (rc != 0) {
      System.err.println(log);
      System.err.println("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
      // A non-zero exit makes the Maven step fail, and the stamp is not written.
      System.exit(1);
    }
    tAapt = System.currentTimeMillis() - tAapt;
    long tR = System.currentTimeMillis();
    // Off unless compileR=true is passed.
    if (Boolean.parseBoolean(o.getOrDefault("compileR", "false"))) compileR(gen, classes);
    tR = System.currentTimeMillis() - tR;
    Files.createDirectories(classesStamp.getParent());
    // The stamp is written last, after aapt and the optional javac step have succeeded.
    Files.writeString(classesStamp, stamp);
    System.out.println("AarPrep: " + aars.size() + " AARs, " + resDirs.size() + " res dirs, R for " + (pkgs.size() + 1)
        + " packages, " + dropped.size() + " kinds of unsupported resource uses dropped (see "
        + work.resolve("dropped.txt") + "), " + (System.currentTimeMillis() - t0) + " ms (framework dump " + tFw
        + ", aapt " + tAapt + ", javac R " + tR + ")");
  }

  // ---------- framework ----------
  static void loadFramework(String aapt, String framework) throws Exception {
    // Parses the resource table dump line by line. The reader is drained before waitFor for the
    // same pipe reason as in main.
    Process p = new ProcessBuilder(aapt, "dump", "resources", framework).redirectErrorStream(true).start();
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[^:]+): flags=0x([0-9a-f]+)");
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      String l;
      while ((l = r.readLine()) != null) {
        Matcher m = spec.matcher(l);
        // Keeps only entries whose flags have bit 0x40000000 set, the public-resource flag of the
        // resource table. Group 1 is stored as "type/name", for example "attr/textColor".
        if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) fw.add(m.group(1));
      }
    }
    // Also fails when nothing matched, because an empty fw would make every framework reference
    // count as unknown and be removed.
    if (p.waitFor() != 0 || fw.isEmpty()) throw new IllegalStateException("cannot read " + framework);
  }

  static boolean knownAttr(String name) { return fw.contains("attr/" + name); }

  /** First unknown framework reference in s, or null. */
  static String unknownRef(String s) {
    // A string without "android:" cannot hold a framework reference, so the regex is skipped.
    if (s == null || s.indexOf("android:") < 0) return null;
    Matcher m = FW_REF.matcher(s);
    while (m.find()) {
      if (!m.group(2).isEmpty()) continue; // private *android: reference
      String type = m.group(3);
      // For '?' a missing type means attr. For '@' a missing type means the text is not a typed
      // reference, so it is ignored.
      if (m.group(1).equals("?")) type = type == null ? "attr" : type;
      if (type == null) continue;
      // Returns the first miss, for example "color/foo" for "@android:color/foo" when the
      // framework has no such color. Later references in the same string are not checked.
      if (!fw.contains(type + "/" + m.group(4))) return type + "/" + m.group(4);
    }
    return null;
  }

  /**
   * Counts each description: the first call stores 1, and later calls add 1.
   */
  static void drop(String what) { dropped.merge(what, 1, Integer::sum); }

  // ---------- resources ----------
  static void collectMacros(Path res) throws IOException {
    if (!Files.isDirectory(res)) return;
    try (Stream<Path> s = Files.walk(res)) {
      // Only XML files whose parent folder name starts with "values" are read, which includes
      // qualified folders such as values-v21.
      for (Path f : s.filter(x -> x.getParent().getFileName().toString().startsWith("values")
          && x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        String t = Files.readString(f);
        // A cheap contains test skips the regex for the many files that define no macro.
        if (!t.contains("<macro")) continue;
        Matcher m = MACRO_DEF.matcher(t);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  static String expandMacros(String t) {
    // Runs up to ten passes so that a macro whose body uses another macro is expanded too. If a
    // maps to "@macro/b" and b maps to "@string/x", pass one yields "@macro/b" and pass two yields
    // "@string/x". A cycle stops after ten passes with the reference still in place.
    for (int i = 0; i < 10 && t.contains("@macro/"); i++) {
      t = MACRO_REF.matcher(t).replaceAll(mr -> {
        String v = macros.get(mr.group(1));
        if (v == null) throw new IllegalStateException("unknown macro " + mr.group(1));
        // quoteReplacement keeps a '$' or '\' in a macro body from being read as a group
        // reference.
        return Matcher.quoteReplacement(v);
      });
    }
    return t;
  }

  static int apiOf(String dirName) {
    // Returns the first qualifier of the form vNN: "values-night-v31" gives 31 and
    // "layout-sw600dp-v13" gives 13. A folder without one gives 0 and is never skipped.
    for (String q : dirName.split("-")) if (q.matches("v\\d+")) return Integer.parseInt(q.substring(1));
    return 0;
  }

  static Path transformRes(Path src, Path dst) throws Exception {
    List<Path> dirs;
    // Only subfolders are processed, and loose files directly under res are ignored. Sorting keeps
    // the output and the dropped counts in a stable order.
    try (Stream<Path> s = Files.list(src)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    for (Path d : dirs) {
      String dn = d.getFileName().toString();
      // The greedy ".*-v" keeps only the API qualifier, so "values-night-v31" is counted under
      // "-v31".
      if (apiOf(dn) > maxApi) { drop("folder " + dn.replaceAll(".*-v", "-v") + " (above API " + maxApi + ")"); continue; }
      // The resource type is the part of the folder name before the first qualifier;
      // "values-night" gives "values".
      String type = dn.split("-")[0];
      Path od = dst.resolve(dn);
      Files.createDirectories(od);
      List<Path> files;
      try (Stream<Path> s = Files.list(d)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
      for (Path f : files) {
        String fn = f.getFileName().toString();
        // Non-XML files, such as images and fonts, are copied byte for byte.
        if (!fn.endsWith(".xml")) { Files.copy(f, od.resolve(fn), StandardCopyOption.REPLACE_EXISTING); continue; }
        String text = Files.readString(f);
        if (text.contains("@macro/")) text = expandMacros(text);
        // aapt1 needs every @id/x to be declared; aapt2 creates them on first use anywhere
        for (Matcher m = ID_REF.matcher(text); m.find(); ) ids.add(m.group(1));
        if (type.equals("values")) {
          Document doc = parse(text, f);
          transformValues(doc);
          write(doc, od.resolve(fn));
        } else if (text.contains("android:") || text.contains("aapt:attr")) {
          Document doc = parse(text, f);
          // The base name is the file name without ".xml". The counter is shared across the whole
          // file, so its inline resources become ic_x__inline0, ic_x__inline1 and so on.
          transformXml(doc, doc.getDocumentElement(), type, od, fn.substring(0, fn.length() - 4), new int[] {0});
          write(doc, od.resolve(fn));
        } else {
          Files.write(od.resolve(fn), text.getBytes(StandardCharsets.UTF_8));
        }
      }
    }
    return dst;
  }

  static Document parse(String text, Path f) throws Exception {
    try {
      // The text is parsed from UTF-8 bytes. Errors are rethrown with the file path, so the
      // failing resource can be found.
      return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IOException("cannot parse " + f + ": " + e.getMessage(), e);
    }
  }

  static void write(Document doc, Path f) throws Exception {
    // The Transformer is the identity transform, so the DOM is serialized as it stands.
    tf.transform(new DOMSource(doc), new StreamResult(f.toFile()));
  }

  /**
   * Returns a snapshot of the element children. Callers remove and replace children while looping,
   * which would shift a live node list.
   */
  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
    return l;
  }

  static void transformValues(Document doc) {
    Element root = doc.getDocumentElement();
    for (Element e : children(root)) {
      String tag = e.getTagName();
      switch (tag) {
        // These tags are removed outright. Any macro has already been expanded into the files that
        // used it.
        case "macro": case "overlayable": case "staging-public-group": case "staging-public-group-final":
          root.removeChild(e);
          break;
        case "id": {
          Element item = doc.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", e.getAttribute("name"));
          // The text content is copied only when it is not blank, so <id name="x"/> becomes <item
          // type="id" name="x"/>.
          if (!e.getTextContent().isBlank()) item.setTextContent(e.getTextContent());
          root.replaceChild(item, e);
          break;
        }
        case "declare-styleable": {
          // The seen set is per styleable. The first declaration of an attr name is kept and later
          // ones are removed.
          Set<String> seen = new HashSet<>();
          for (Element a : children(e)) {
            String n = a.getAttribute("name");
            if (!seen.add(n)) { e.removeChild(a); drop("duplicate attr in declare-styleable"); continue; }
            // An android: attr may only be referenced here, so its format and any enum or flag
            // children are removed.
            if (n.startsWith("android:") && (a.hasAttribute("format") || !children(a).isEmpty())) {
              a.removeAttribute("format"); // aapt1: "Attribute android:x has already been defined"
              for (Element c : children(a)) a.removeChild(c);
              drop("format of a framework attr in declare-styleable");
            }
            // Both rules can apply to one attr: its format is removed first, then it is renamed.
            // An unknown android:foo becomes a local attr android_foo, which the _compat file
            // declares.
            if (n.startsWith("android:") && !knownAttr(n.substring(8))) {
              // keep the R.styleable field name (X_android_n) through a local attr named android_n
              a.setAttribute("name", "android_" + n.substring(8));
              compatAttrs.add(n.substring(8));
              drop("attr/" + n.substring(8) + " in declare-styleable (made local android_" + n.substring(8) + ")");
            }
          }
          break;
        }
        case "style": {
          String parent = e.getAttribute("parent");
          if (!parent.isEmpty()) {
            // A bare "android:Theme.X" parent is turned into "@android:style/Theme.X" so that
            // unknownRef checks it as a style. A parent without "android:" is never removed. A
            // removed parent leaves the style with no parent.
            String pr = parent.startsWith("android:") ? "@" + parent.replace("android:", "android:style/") : parent;
            String u = unknownRef(pr);
            if (u != null) { e.removeAttribute("parent"); drop("style parent " + u); }
          }
          for (Element item : children(e)) {
            String n = item.getAttribute("name");
            // An item that sets an unknown framework attr is removed before its value is checked.
            // Any other item is removed when its value refers to an unknown framework resource.
            if (n.startsWith("android:") && !knownAttr(n.substring(8))) {
              e.removeChild(item); drop("style item attr/" + n.substring(8)); continue;
            }
            String u = unknownRef(item.getTextContent());
            if (u != null) { e.removeChild(item); drop("style item value " + u); }
          }
          break;
        }
        case "dimen": // aapt2 accepts a fraction (30%) in a <dimen>, aapt1 only through <item format="fraction">
          // Matches values such as "30%", "-12.5%" or "50%p". Anything else, such as "4dp", falls
          // through to the default check.
          if (e.getTextContent().trim().matches("-?[0-9.]+%p?")) {
            Element item = doc.createElement("item");
            item.setAttribute("type", "dimen");
            item.setAttribute("format", "fraction");
            item.setAttribute("name", e.getAttribute("name"));
            item.setTextContent(e.getTextContent().trim());
            root.replaceChild(item, e);
            drop("fraction <dimen> made <item format=fraction>");
            break;
          }
          // fall through
        default: {
          // getTextContent joins all nested text, so one unknown reference in any item of an array
          // removes the whole array.
          String u = unknownRef(e.getTextContent());
          if (u != null) { root.removeChild(e); drop(tag + " value " + u); }
        }
      }
    }
  }

  /** Removes unknown android: attributes and extracts inline aapt:attr resources into files of their own. */
  static void transformXml(Document doc, Element e, String type, Path dir, String base, int[] counter) throws Exception {
    NamedNodeMap attrs = e.getAttributes();
    // Walks backwards because removing an attribute shrinks the NamedNodeMap and shifts the later
    // indexes.
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      if (ANDROID_NS.equals(a.getNamespaceURI()) && !knownAttr(a.getLocalName())) {
        e.removeAttributeNode(a); drop("xml attribute android:" + a.getLocalName());
        continue;
      }
      // Attribute values in any namespace, app: ones included, are checked for unknown framework
      // references.
      String u = unknownRef(a.getValue());
      if (u != null) { e.removeAttributeNode(a); drop("xml attribute value " + u); }
    }
    for (Element c : children(e)) {
      // An inline resource is not recursed into here. Its copy is rewritten below in its own
      // document.
      if (AAPT_NS.equals(c.getNamespaceURI()) && "attr".equals(c.getLocalName())) {
        String an = c.getAttribute("name"); // e.g. android:drawable
        List<Element> inner = children(c);
        if (inner.size() != 1) throw new IllegalStateException("aapt:attr without one child in " + base);
        // Nested extractions get their own counter and base name, so an inline resource inside
        // another one gets a name like ic_x__inline0__inline0.
        String name = base + "__inline" + (counter[0]++);
        Document nd = dbf.newDocumentBuilder().newDocument();
        Element r = (Element) nd.importNode(inner.get(0), true);
        nd.appendChild(r);
        // The declaration that bound android: sat on the original root, so it is added to the new
        // root to keep the prefix bound in the extracted file.
        r.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
        transformXml(nd, r, type, dir, name, new int[] {0});
        // The file goes into the same output folder as its parent, so it becomes a resource of the
        // same type.
        write(nd, dir.resolve(name + ".xml"));
        String ns = an.startsWith("android:") ? ANDROID_NS : null;
        String local = an.contains(":") ? an.substring(an.indexOf(':') + 1) : an;
        // The attribute becomes a reference to the new file. In a drawable ic_x,
        // name="android:drawable" becomes android:drawable="@drawable/ic_x__inline0".
        if (ns != null) e.setAttributeNS(ns, "android:" + local, "@" + type + "/" + name);
        else e.setAttribute(local, "@" + type + "/" + name);
        e.removeChild(c);
        drop("inline aapt:attr extracted to a file");
      } else {
        // Ordinary children are walked with the same base name and counter as their parent.
        transformXml(doc, c, type, dir, base, counter);
      }
    }
  }

  /** javac the R classes into the classes folder, so Kotlin and javac read them as classes, not 30 MB+ of source. */
  static void compileR(Path gen, Path classes) throws IOException {
    List<String> files;
    try (Stream<Path> s = Files.walk(gen)) {
      // Every R.java that aapt wrote under gen is compiled in one javac run.
      files = s.filter(p -> p.toString().endsWith(".java")).map(Path::toString).collect(Collectors.toList());
    }
    // --release 8 compiles against the Java 8 API and writes class files straight into the classes
    // folder used for compilation and tests.
    List<String> a = new ArrayList<>(List.of("-nowarn", "-encoding", "UTF-8", "--release", "8", "-d", classes.toString()));
    a.addAll(files);
    javax.tools.JavaCompiler jc = javax.tools.ToolProvider.getSystemJavaCompiler();
    // With null streams the compiler reads and writes the standard streams, so its errors appear
    // in the build log.
    if (jc.run(null, null, null, a.toArray(new String[0])) != 0) throw new IllegalStateException("javac of R failed");
  }

  // ---------- manifest ----------
  /**
   * A small manifest merger: the libraries' permissions and application components (e.g. the
   * androidx.startup InitializationProvider with each library's initializer meta-data) are added to the
   * app's manifest; an element already there (same tag and android:name) keeps its attributes and gets the
   * library's children; tools:node="remove" removes; ${applicationId} is the app package.
   */
  static Path mergeManifests(Path appManifest, List<Path> aars, Path out) throws Exception {
    // pkg is the app package, and it replaces ${applicationId} in every library manifest before
    // that manifest is parsed.
    Document doc = dbf.newDocumentBuilder().parse(appManifest.toFile());
    Element root = doc.getDocumentElement();
    String pkg = root.getAttribute("package");
    Element app = children(root).stream().filter(e -> e.getTagName().equals("application")).findFirst().orElse(null);
    // A manifest without <application> gets an empty one, so that library components have
    // somewhere to go.
    if (app == null) app = (Element) root.appendChild(doc.createElement("application"));
    for (Path a : aars) {
      Path m = a.resolve("AndroidManifest.xml");
      if (!Files.isRegularFile(m)) continue;
      String text = Files.readString(m).replace("${applicationId}", pkg);
      Element lib = parse(text, m).getDocumentElement();
      for (Element c : children(lib)) {
        switch (c.getTagName()) {
          case "uses-permission": case "uses-permission-sdk-23": case "permission": case "uses-feature":
            mergeInto(root, c);
            break;
          case "application":
            for (Element lc : children(c)) mergeInto(app, lc);
            break;
          // All other top-level library elements are ignored.
          default: // uses-sdk, queries, ...
        }
      }
    }
    // Cleaning comes after every merge, so an app element marked tools:node="remove" also removes
    // the library element of the same name. mergeInto leaves that element alone, and this pass
    // deletes it.
    cleanManifest(root);
    // Inline resources found in the manifest are written next to the merged manifest.
    transformXml(doc, root, "manifest", out.getParent(), "manifest", new int[] {0});
    Files.createDirectories(out.getParent());
    write(doc, out);
    return out;
  }

  static void mergeInto(Element parent, Element lib) {
    // Elements are matched by tag and android:name. An element without android:name has "", so two
    // unnamed elements with the same tag, such as intent-filters, match and have their children
    // merged.
    String name = lib.getAttributeNS(ANDROID_NS, "name");
    Element have = null;
    for (Element c : children(parent))
      if (c.getTagName().equals(lib.getTagName()) && c.getAttributeNS(ANDROID_NS, "name").equals(name)) have = c;
    if (have == null) {
      parent.appendChild(parent.getOwnerDocument().importNode(lib, true));
      return;
    }
    // An app element with any tools:node other than "merge" keeps its own content, and the library
    // element is skipped.
    if (have.hasAttributeNS(TOOLS_NS, "node") && !"merge".equals(have.getAttributeNS(TOOLS_NS, "node"))) return;
    NamedNodeMap attrs = lib.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr at = (Attr) attrs.item(i);
      // Namespace declarations are not copied. Only attributes the app element lacks are imported,
      // so the app's values always win.
      if (at.getNamespaceURI() != null && at.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/")) continue;
      if (at.getNamespaceURI() == null ? !have.hasAttribute(at.getName())
          : !have.hasAttributeNS(at.getNamespaceURI(), at.getLocalName()))
        have.setAttributeNodeNS((Attr) have.getOwnerDocument().importNode(at, true));
    }
    for (Element c : children(lib)) mergeInto(have, c);
  }

  static void cleanManifest(Element e) {
    for (Element c : children(e)) {
      // tools:node="remove" elements are removed with their subtree; all other children are
      // cleaned recursively.
      if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) e.removeChild(c);
      else cleanManifest(c);
    }
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      Attr a = (Attr) attrs.item(i);
      // Removes every tools: attribute and the declaration that binds the tools URI, so aapt sees
      // no trace of that namespace.
      if (TOOLS_NS.equals(a.getNamespaceURI()) || TOOLS_NS.equals(a.getValue())) e.removeAttributeNode(a);
    }
  }

  // ---------- misc ----------
  /** Inputs' names, sizes and times: the step is skipped when nothing changed since the last run. */
  static String fingerprint(String[] args, Path... roots) throws IOException {
    StringBuilder sb = new StringBuilder(String.join("\n", args));
    for (Path r : roots) {
      if (r == null || !Files.exists(r)) continue;
      try (Stream<Path> s = Files.walk(r)) {
        // Files are sorted, so the same tree gives the same text. Missing or null roots, such as
        // absent assets, are skipped.
        for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
          sb.append('\n').append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis());
      }
    }
    // The stamp is the hex hash of the text plus its length, for example "1a2b3c4d-5120".
    return Integer.toHexString(sb.toString().hashCode()) + "-" + sb.length();
  }

  static String packageOf(Path manifest) throws Exception {
    // Returns "" when the root has no package attribute.
    return dbf.newDocumentBuilder().parse(manifest.toFile()).getDocumentElement().getAttribute("package");
  }

  static void explodeAar(Path aar, Path dir, Path classes) throws IOException {
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry en : Collections.list(z.entries())) {
        String n = en.getName();
        if (en.isDirectory()) continue;
        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
          try (InputStream in = z.getInputStream(en)) { unzip(in, classes); }
        } else if (n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.startsWith("res/")) {
          Path t = dir.resolve(n).normalize();
          // Entries whose normalized path would leave the AAR's folder are skipped.
          if (!t.startsWith(dir)) continue;
          Files.createDirectories(t.getParent());
          try (InputStream in = z.getInputStream(en)) { Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING); }
        }
      }
    }
  }

  static boolean hasFiles(Path d) throws IOException {
    try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void unzip(InputStream jar, Path dest) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(jar))) {
      for (ZipEntry en; (en = z.getNextEntry()) != null; ) {
        String n = en.getName();
        // The jar manifest and module descriptors are skipped so that no single jar's copy sits in
        // the shared folder.
        if (en.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
        Path t = dest.resolve(n).normalize();
        if (!t.startsWith(dest)) continue;
        Files.createDirectories(t.getParent());
        // A service file that already exists is extended: a newline is added first so the last
        // line of the earlier file stays separate, then the new entry's bytes are appended.
        if (n.startsWith("META-INF/services/") && Files.exists(t)) {
          Files.write(t, "\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
          Files.write(t, z.readAllBytes(), StandardOpenOption.APPEND);
        } else {
          // The ZipInputStream ends at the current entry, so only that entry's bytes are copied.
          Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Deepest paths come first in reverse order, so every folder is empty when it is deleted.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
