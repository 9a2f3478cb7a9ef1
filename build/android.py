#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources), run from pom.xml: build/android.py BACKEND_URL

- unpacks each AAR's classes onto the class path (test-only AARs onto the test class path);
- rewrites the AARs' res/ so that Debian's aapt (API 29 framework) reads them;
- writes values/public.xml from the committed R.java, so that every resource keeps R.java's id;
- links src/main/res with the AARs' res into target/resources.ap_ and writes the libraries' R classes;
- writes BuildConfig (BASE_URL, API_BASE_URL) and Robolectric's test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
RES = os.path.join(ROOT, "src", "main", "res")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
R_JAVA = os.path.join(ROOT, "src", "main", "java", "com", "example", "media", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
PACKAGE = "com.example.media"


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                data = z.read(name)
                jar_path = os.path.join(TARGET, "tmp.jar")
                with open(jar_path, "wb") as f:
                    f.write(data)
                with zipfile.ZipFile(jar_path) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            jar.extract(entry, dest)
                os.remove(jar_path)


def rewrite_styleable(match):
    seen = set()

    def attr(m):
        tag = m.group(0)
        name = m.group(1)
        if name == "android:lStar":
            return '<attr format="float" name="android_lStar"/>'
        if name in seen:
            return ""
        seen.add(name)
        return re.sub(r'\s+format="[^"]*"', "", tag)

    return re.sub(r'<attr\s[^>]*?name="(android:[^"]+)"[^>]*/>', attr, match.group(0))


def unpack_res(aar, dest):
    """Copies the AAR's res/ to dest with the rewrites aapt needs; returns the AAR's package."""
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        files = {}
        for name in z.namelist():
            if not name.startswith("res/") or name.endswith("/"):
                continue
            folder = name.split("/")[1]
            version = re.search(r"-v(\d+)", folder)
            if version and int(version.group(1)) >= 30:
                continue
            files[name] = z.read(name)
    macros = {}
    for name, data in files.items():
        if name.endswith(".xml") and "/values" in name:
            for m in re.finditer(rb'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', data, re.S):
                macros[m.group(1)] = m.group(2).strip()
    for name, data in files.items():
        if name.endswith(".xml"):
            text = data.decode("utf-8")
            text = re.sub(r"<macro\s+name=\"[^\"]+\"\s*>.*?</macro>", "", text, flags=re.S)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1).encode()].decode(), text)
            text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            text = re.sub(r"<declare-styleable.*?</declare-styleable>", rewrite_styleable, text, flags=re.S)
            if "/layout" in name:
                text = text.replace('"@id/', '"@+id/')
            data = text.encode("utf-8")
        path = os.path.join(dest, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
    return package


def defined_resources():
    """Names of the resources src/main/res defines, by type (style names with dots)."""
    found = {}
    for folder in os.listdir(RES):
        kind = folder.split("-")[0]
        for path in glob.glob(os.path.join(RES, folder, "*")):
            base = os.path.basename(path).split(".")[0]
            text = open(path, encoding="utf-8").read() if path.endswith(".xml") else ""
            for m in re.finditer(r'@\+id/(\w+)', text):
                found.setdefault("id", set()).add(m.group(1))
            if kind != "values":
                found.setdefault(kind, set()).add(base)
                continue
            for m in re.finditer(r'<(string|color|dimen|style|string-array|integer-array|array|item)\s([^>]*)>', text):
                tag, attrs = m.groups()
                name = re.search(r'name="([^"]+)"', attrs).group(1)
                if tag == "item":
                    item_type = re.search(r'type="([^"]+)"', attrs)
                    if not item_type:
                        continue
                    tag = item_type.group(1)
                tag = "array" if tag.endswith("array") else tag
                found.setdefault(tag, set()).add(name)
    return found


def write_public_xml(dest):
    ids = {}
    kind = None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"public static int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m:
            ids[(kind, m.group(1))] = m.group(2)
    lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
    for kind, names in sorted(defined_resources().items()):
        for name in sorted(names):
            value = ids.get((kind, name.replace(".", "_")))
            if value is None:
                continue
            if kind == "id":
                lines.append(f'    <item type="id" name="{name}"/>')
            lines.append(f'    <public type="{kind}" name="{name}" id="{value}"/>')
    lines.append("</resources>")
    os.makedirs(os.path.join(dest, "values"), exist_ok=True)
    with open(os.path.join(dest, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def main():
    backend_url = sys.argv[1]
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    aar_res = os.path.join(TARGET, "aar-res")
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    packages, res_dirs = [], []
    for aar in main_aars:
        dest = os.path.join(aar_res, os.path.basename(aar)[:-4])
        if not os.path.isdir(dest):
            unpack_classes(aar, classes)
            package = unpack_res(aar, dest)
            os.makedirs(dest, exist_ok=True)
            with open(os.path.join(dest, "package"), "w") as f:
                f.write(package)
        package = open(os.path.join(dest, "package")).read()
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
            packages.append(package)
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "all", "*.aar"))):
        stamp = os.path.join(aar_res, "test", os.path.basename(aar))
        if os.path.basename(aar) not in main_names and not os.path.isdir(stamp):
            unpack_classes(aar, test_classes)
            os.makedirs(stamp)

    config_dir = os.path.join(TARGET, "generated-sources", "buildconfig", *PACKAGE.split("."))
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "BuildConfig.java"), "w", encoding="utf-8") as f:
        f.write(f"package {PACKAGE};\n\n"
                "/** Generated by build/android.py from the build setting backend.url. */\n"
                "public final class BuildConfig {\n"
                f'    public static final String BASE_URL = "{backend_url}";\n'
                f'    public static final String API_BASE_URL = "{backend_url}";\n'
                "}\n")

    public = os.path.join(TARGET, "public-res")
    write_public_xml(public)
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    command = ["aapt", "package", "-f", "-m", "--non-constant-id", "--auto-add-overlay",
               "-M", MANIFEST, "-S", public, "-S", RES]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"), "-J", r_dir,
                "--extra-packages", ":".join(sorted(set(packages) - {PACKAGE}))]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    os.remove(os.path.join(r_dir, *PACKAGE.split("."), "R.java"))

    tools = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(tools, exist_ok=True)
    with open(os.path.join(tools, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n"
                f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                f"android_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
