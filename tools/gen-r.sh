#!/bin/bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes.jar into
# target/classes, runs Debian's aapt2 over the app's and the AARs' res/ (R sources + target/resources.ap_,
# with the ids that the code names by number kept by src/main/stable-ids.txt)
# puts the test AARs' classes (androidx.test of Robolectric) into target/test-classes
# and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
B=$PWD
T=$B/target
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools" "$T/test-classes"
RES=()
PKGS=
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -n "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -n "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$T/flat/$(basename "$d").zip" && RES+=(-R "$T/flat/$(basename "$d").zip")
  PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
for a in "$T"/test-aars/*.aar; do
  unzip -q -p "$a" classes.jar > "$T/test-aar.jar.$$" && unzip -q -n "$T/test-aar.jar.$$" -d "$T/test-classes"
done
rm -f "$T/test-aar.jar.$$"
mkdir -p "$T/r.$$"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -o "$T/resources.ap_.$$" --manifest src/main/AndroidManifest.xml "${RES[@]}" -R "$T/flat/app.zip" \
  --auto-add-overlay -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --stable-ids src/main/stable-ids.txt --java "$T/r.$$" --extra-packages "${PKGS#:}"
mv -f "$T/resources.ap_.$$" "$T/resources.ap_"
# R files are replaced only when they changed, each by a rename, so a parallel javac never reads half a file.
(cd "$T/r.$$" && find . -name R.java) | while read -r f; do
  mkdir -p "$(dirname "$T/generated-sources/r/$f")"
  cmp -s "$T/r.$$/$f" "$T/generated-sources/r/$f" || mv -f "$T/r.$$/$f" "$T/generated-sources/r/$f"
done
rm -rf "$T/r.$$"
cat > "$T/test_config.$$" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.mivorio.dev27966.app200789
P
mv -f "$T/test_config.$$" "$T/generated-test-resources/com/android/tools/test_config.properties"

