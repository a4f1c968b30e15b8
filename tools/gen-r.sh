#!/bin/bash
# Unpacks the support-library AARs that Maven copied to target/aars, puts their classes.jar into
# target/classes, runs Debian's aapt over the app's and the AARs' res/ (R sources + target/resources.ap_)
# puts the test AARs' classes (androidx.test of Robolectric) into target/test-classes
# and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
B=$PWD
T=$B/target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools" "$T/test-classes" src/main/assets
RES=()
PKGS=
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
for a in "$T"/test-aars/*.aar; do
  unzip -q -o -p "$a" classes.jar > "$T/test-aar.jar" && unzip -q -o "$T/test-aar.jar" -d "$T/test-classes"
done
rm -f "$T/test-aar.jar"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_.$$" --extra-packages "${PKGS#:}"
mv -f "$T/resources.ap_.$$" "$T/resources.ap_"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.mivorio.dev27966.app200789
P
