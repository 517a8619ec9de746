#!/bin/sh
# Android resources and AAR classes for a Maven build without the Android SDK (aapt2 variant).
# Usage: sh src/build/aapt.sh [more.r.packages:separated.by.colons]
# Run by exec-maven-plugin in generate-sources, from the project's base directory, after
# maven-dependency-plugin has copied every AAR dependency to target/aar/<groupId>.<artifactId>.aar.
#  1. unpacks each AAR to target/aar/<name>/ and puts its classes.jar (and libs/*.jar) into
#     target/classes, which is on the compile and test class paths;
#  2. compiles src/main/res and each AAR's res/ with aapt2 (Debian's aapt package ships it) and links
#     them against the API 29 framework-res.apk, writing R.java for the app package and for the package
#     of every AAR that has resources (target/generated-sources/r) and the resource APK
#     target/resources.ap_ (with src/main/assets) that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -eu
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
BASE=$(pwd)
T=$BASE/target
GEN=$T/generated-sources/r
FLAT=$T/aapt2
rm -rf "$GEN" "$FLAT"
mkdir -p "$GEN" "$FLAT" "$T/classes"
LIBS=""
PKGS=${1:+:$1}   # optional argument: more packages (a:b:c) that get an R class
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && "$JAR" xf "$j")
  done
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    aapt2 compile --dir "$d/res" -o "$d.flat.zip"
    LIBS="$LIBS -R $d.flat.zip"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.flat.zip"
# -R overlays: later ones win, so the app's own resources come last
ASSETS=""
[ -d "$BASE/src/main/assets" ] && ASSETS="-A $BASE/src/main/assets"
aapt2 link -I "$FRAMEWORK" --manifest "$BASE/src/main/AndroidManifest.xml" $ASSETS \
  $LIBS -R "$FLAT/app.flat.zip" --auto-add-overlay \
  --java "$GEN" --extra-packages "${PKGS#:}" -o "$T/resources.ap_"
