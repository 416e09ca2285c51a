#!/usr/bin/env python3
"""Android resource step of the Maven build (exec-maven-plugin, generate-sources).

usage: android-res.py BASEDIR BUILDDIR EXTRA_R_PACKAGES [AAR_PREFIX ...]
  reads  BASEDIR/src/main/{AndroidManifest.xml,res,assets}, BUILDDIR/aars/*.aar
         (copied there by maven-dependency-plugin)
  writes BUILDDIR/resources.ap_            resource apk for Robolectric
         BUILDDIR/generated-sources/aapt   R.java for the manifest's package and
                                           EXTRA_R_PACKAGES (a:b) + one per AAR package
         BUILDDIR/classes                  classes.jar + libs/*.jar of every AAR
  AAR_PREFIX: AAR file-name prefixes in priority order (earlier wins duplicates).

1. unzip each AAR to BUILDDIR/aar/NAME, its classes to BUILDDIR/classes;
2. make AAR res/ digestible for aapt 1: drop repeated <attr> definitions (aapt 1
   rejects a second enum/flag attr even when identical), drop formats on
   android:* attrs and repeats inside one declare-styleable, turn aapt2's
   <id name=".."/> into <item type="id" ..>, declare every @id/x up front;
3. one aapt 1 run: app res first (wins), then AAR res as overlays;
4. R.java for every AAR package that has an R.txt, holding exactly its R.txt
   symbols with the ids of the merged table; warn on symbols the table lacks.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, build, extra_pkgs = sys.argv[1:4]
prefer = sys.argv[4:]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
app_res = os.path.join(base, "src/main/res")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
assets = os.path.join(base, "src/main/assets")
aars_dir, out_dir = os.path.join(build, "aars"), os.path.join(build, "aar")
classes = os.path.join(build, "classes")
gen = os.path.join(build, "generated-sources/aapt")
symbols_dir = os.path.join(build, "aapt-symbols")


def rank(f):
    return next((i for i, p in enumerate(prefer) if f.startswith(p)), len(prefer)), f


if not shutil.which("aapt") or not os.path.exists(FRAMEWORK):
    sys.exit("android-res: needs Debian's aapt 1: apt-get install -y aapt android-framework-res")

# ---- 1. unpack ---------------------------------------------------------------
aars = sorted((f for f in os.listdir(aars_dir) if f.endswith(".aar")), key=rank)
shutil.rmtree(out_dir, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
taken = set()  # first AAR (by priority) wins a class present in two AARs
lib_res, lib_symbols = [], []  # lib_symbols: (aar, package, R.txt path)
for f in aars:
    d = os.path.join(out_dir, f[:-4])
    with zipfile.ZipFile(os.path.join(aars_dir, f)) as z:
        z.extractall(d)
    libs = os.path.join(d, "libs")
    jars = [os.path.join(d, "classes.jar")] + (
        [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        if os.path.isdir(libs) else [])
    for jar in filter(os.path.exists, jars):
        with zipfile.ZipFile(jar) as zf:
            for n in zf.namelist():
                if n.endswith("/") or n.startswith("META-INF/") or n in taken:
                    continue
                taken.add(n)
                dst = os.path.join(classes, n)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                with open(dst, "wb") as w:
                    w.write(zf.read(n))
    res = os.path.join(d, "res")
    if os.path.isdir(res) and os.listdir(res):
        lib_res.append(res)
    rtxt = os.path.join(d, "R.txt")
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        lib_symbols.append((f, pkg, rtxt))

# ---- 2. make AAR res acceptable to aapt 1 ------------------------------------
defined = set()  # attr names that already have their one definition


def fix_values(path, rewrite):
    tree = ET.parse(path)
    root, changed = tree.getroot(), False
    for el in list(root):
        if el.tag == "id":  # aapt2-only short form
            el.tag, el.attrib = "item", {"type": "id", "name": el.get("name")}
            el[:] = []
            changed = True
        elif el.tag == "attr":  # top level: always a definition (no format = any)
            if el.get("name") in defined:
                root.remove(el)
                changed = True
            else:
                defined.add(el.get("name"))
        elif el.tag == "declare-styleable":
            seen = set()
            for a in [a for a in el if a.tag == "attr"]:
                n = a.get("name")
                if n in seen:  # listed twice in one styleable
                    el.remove(a)
                    changed = True
                    continue
                seen.add(n)
                if a.get("format") is None and len(a) == 0:
                    continue  # plain reference
                if n.startswith("android:") or n in defined:
                    a.attrib = {"name": n}  # keep as reference only
                    a[:] = []
                    changed = True
                else:
                    defined.add(n)
    if changed and rewrite:
        for _, (prefix, uri) in ET.iterparse(path, events=["start-ns"]):
            if not re.match(r"ns\d+$", prefix):  # ET reserves ns0, ns1, ...
                ET.register_namespace(prefix, uri)
        tree.write(path, encoding="utf-8", xml_declaration=True)


ids = set()
for res in [app_res] + lib_res:
    for dp, _, fs in sorted(os.walk(res)):
        for f in sorted(fs):
            if not f.endswith(".xml"):
                continue
            p = os.path.join(dp, f)
            if os.path.basename(dp).startswith("values"):
                fix_values(p, rewrite=(res != app_res))  # app res is only read
            ids.update(re.findall(r"@\+?id/([\w.]+)", open(p, encoding="utf-8").read()))
ids_res = os.path.join(build, "aar-ids/res")
os.makedirs(os.path.join(ids_res, "values"), exist_ok=True)
with open(os.path.join(ids_res, "values/ids.xml"), "w") as w:
    w.write("<resources>\n%s</resources>\n" % "".join(
        '  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))

# layouts that two AARs ship under one name (androidx vs support 28) keep only the
# winner's copy, which names the winner's widget classes; record the loser's class
# for each, so a support activity can swap them back (see SupportViewInflater)
twins, first = {}, {}
for res in lib_res:
    for dp, _, fs in sorted(os.walk(res)):
        if not os.path.basename(dp).startswith("layout"):
            continue
        for f in sorted(fs):
            rel = os.path.join(os.path.basename(dp), f)
            tags = [e.get("class") if e.tag == "view" else e.tag
                    for e in ET.parse(os.path.join(dp, f)).iter()]
            if rel not in first:
                first[rel] = tags
            elif len(first[rel]) == len(tags):
                for w, l in zip(first[rel], tags):
                    if w and l and w != l and "." in w and "." in l:
                        twins.setdefault(w, l)
with open(os.path.join(classes, "aapt-view-twins.properties"), "w") as w:
    w.write("".join("%s=%s\n" % kv for kv in sorted(twins.items())))

# ---- 3. aapt 1 ---------------------------------------------------------------
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(symbols_dir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", manifest, "-I", FRAMEWORK, "-S", app_res]
for res in lib_res + [ids_res]:
    cmd += ["-S", res]
if os.path.isdir(assets):
    cmd += ["-A", assets]
cmd += ["-F", os.path.join(build, "resources.ap_"), "-J", gen,
        "--extra-packages", extra_pkgs, "--output-text-symbols", symbols_dir]
with open(os.path.join(build, "aapt-command.txt"), "w") as w:
    w.write(" ".join(cmd) + "\n")
r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
msgs = [l for l in r.stdout.splitlines()
        if l.strip() and not l.startswith("nothing matches overlay file")]
if msgs:
    print("\n".join(msgs))
if r.returncode != 0:
    sys.exit("aapt failed (rc=%d); command in %s/aapt-command.txt" % (r.returncode, build))

# ---- 4. lean R.java per AAR package ------------------------------------------
table = {}  # (class, name) -> (java type, value)
for line in open(os.path.join(symbols_dir, "R.txt")):
    m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)", line.strip())
    table[(m.group(2), m.group(3))] = (m.group(1), m.group(4))
app_pkgs = set(extra_pkgs.split(":")) | set(re.findall(r'package="([^"]+)"', open(manifest).read())[:1])
wanted, missing = {}, []
for aar, pkg, rtxt in lib_symbols:
    if pkg in app_pkgs:
        continue
    for line in open(rtxt):
        p = line.split()
        if len(p) < 3:
            continue
        if (p[1], p[2]) in table:
            wanted.setdefault(pkg, set()).add((p[1], p[2]))
        else:
            missing.append("%s: %s.R.%s.%s" % (aar, pkg, p[1], p[2]))
for pkg, syms in wanted.items():
    out = ["package %s;\n\npublic final class R {" % pkg]
    for cls in sorted({c for c, _ in syms}):
        out.append("  public static final class %s {" % cls)
        for c, n in sorted(syms):
            if c == cls:
                jt, v = table[(c, n)]
                v = "new int[] " + v if jt == "int[]" else v
                out.append("    public static final %s %s = %s;" % (jt, n, v))
        out.append("  }")
    out.append("}\n")
    d = os.path.join(gen, pkg.replace(".", "/"))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as w:
        w.write("\n".join(out))
for m in missing:  # would be a NoSuchFieldError at run time: usually a version mismatch
    print("android-res: WARNING missing R field " + m)
print("android-res: %d AARs, %d res dirs, R for %s + %d AAR packages -> %s"
      % (len(aars), len(lib_res), "+".join(sorted(app_pkgs)), len(wanted), os.path.join(build, "resources.ap_")))
