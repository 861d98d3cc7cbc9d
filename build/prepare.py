#!/usr/bin/env python3
"""Build step between Maven's dependency unpacking and the compilers (run by maven-antrun-plugin).

1. target/src: src/main/java less the files named in build/left-out.txt.
2. The AARs (unpacked into target/aar): their classes.jar and libs/*.jar onto the class path (unpacked into target/classes).
3. Debian's aapt: R classes for the app and every library with resources, and the resource APK.
4. Robolectric's com/android/tools/test_config.properties on the test class path.
"""
import os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.fenritia.cloudsleep'


def left_out():
    names = set()
    with open(os.path.join(base, 'build', 'left-out.txt'), encoding='utf-8') as f:
        for line in f:
            path = line.split('#', 1)[0].strip()
            if path:
                names.add(path)
    return names


def copy_sources():
    src, out = os.path.join(base, 'src', 'main', 'java'), os.path.join(target, 'src')
    skip = left_out()
    missing = [p for p in skip if not os.path.exists(os.path.join(src, p))]
    if missing:
        sys.exit('build/left-out.txt names files that are not in src/main/java: %s' % missing)
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            if rel in skip or not name.endswith(('.kt', '.java')):
                continue
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(root, name), os.path.join(out, rel))
    stubs = os.path.join(base, 'stubs', 'src')
    if os.path.isdir(stubs):
        shutil.copytree(stubs, out, dirs_exist_ok=True)


def aars():
    """Each AAR that Maven copied, unpacked once into target/aar/<name>."""
    files, folder = os.path.join(target, 'aar-files'), os.path.join(target, 'aar')
    out = []
    for name in sorted(os.listdir(files)):
        dest = os.path.join(folder, name[:-len('.aar')])
        if not os.path.isdir(dest):
            with zipfile.ZipFile(os.path.join(files, name)) as z:
                z.extractall(dest)
        out.append(dest)
    return out


def unpack_classes():
    classes = os.path.join(target, 'classes')
    stamp = os.path.join(target, 'aar-classes.stamp')
    jars = []
    for aar in aars():
        if os.path.exists(os.path.join(aar, 'classes.jar')):
            jars.append(os.path.join(aar, 'classes.jar'))
        libs = os.path.join(aar, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    if os.path.exists(stamp) and open(stamp).read() == '\n'.join(jars) and os.path.isdir(classes):
        return
    os.makedirs(classes, exist_ok=True)
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith('/') or entry.startswith('META-INF/') and not entry.endswith('.kotlin_module'):
                    continue
                z.extract(entry, classes)
    open(stamp, 'w').write('\n'.join(jars))


def fix_values(text):
    """aapt 29 reads no aapt2-only forms: ids as <id/>, attrs with format inside styleables, lStar, macros."""
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'(<attr)\s+format="[^"]*"([^>]*name="android:[^"]+")', r'\1\2', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'\s*<item name="android:lStar"[^<]*</item>', '', text)
    text = re.sub(r'\s*<item name="lStar"[^<]*</item>', '', text)
    text = re.sub(r'android:lStar="[^"]*"', '', text)
    return text


def library_res():
    out, packages = [], []
    fixed = os.path.join(target, 'aar-res')
    for aar in aars():
        res = os.path.join(aar, 'res')
        manifest = os.path.join(aar, 'AndroidManifest.xml')
        if not os.path.isdir(res) or not os.listdir(res) or not os.path.exists(manifest):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        dest = os.path.join(fixed, os.path.basename(aar), 'res')
        if not os.path.isdir(dest):
            shutil.copytree(res, dest)
            for root, _, files in os.walk(dest):
                for name in files:
                    path = os.path.join(root, name)
                    if name.endswith('.xml'):
                        text = open(path, encoding='utf-8').read()
                        new = fix_values(text)
                        if new != text:
                            open(path, 'w', encoding='utf-8').write(new)
        out.append(dest)
        if package not in packages:
            packages.append(package)
    return out, packages


def run_aapt():
    res_dirs, packages = library_res()
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '--extra-packages', ':'.join(packages),
           '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'),
           '-S', os.path.join(base, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(base, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    cmd += ['-I', FRAMEWORK, '-J', gen, '-F', apk]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('aapt failed')
    return apk


def test_config(apk):
    folder = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    assets = os.path.join(base, 'src', 'main', 'assets')
    with open(os.path.join(folder, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(base, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_merged_resources=%s\n' % os.path.join(base, 'src', 'main', 'res'))
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


copy_sources()
unpack_classes()
test_config(run_aapt())
