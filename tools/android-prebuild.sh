#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has
# copied the AARs to target/aars/{main,test}.
#  1. explode every AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test-only AARs into target/test-classes) so javac/kotlinc/surefire see them
#  2. aapt1: app res + every AAR res -> ONE R.java (+ an R per library package) and
#     one resources apk for Robolectric
#  3. aidl -> java
#  4. com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=${1:?target dir}
BASE=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_MANIFEST=$BASE/src/main/AndroidManifest.xml

rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" \
         "$T/generated-sources/r" "$T/generated-sources/aidl"

explode() { # aar dest-classes-dir
  local aar=$1 out=$2 d
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  if [ -d "$d/libs" ]; then
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/*'; done
  fi
  return 0
}

RES_ARGS=()
PKGS=()
# -S order = priority (first wins). App res comes first; libraries follow in file-name
# order.
for aar in "$T"/aars/main/*.aar; do
  explode "$aar" "$T/classes"
  d=$T/aar/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # an R class is only needed for libraries whose code uses one (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
for aar in "$T"/aars/test/*.aar; do
  explode "$aar" "$T/test-classes"
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'gg.ralvolin.billing.service' | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$APP_MANIFEST" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

aidl --lang=java -I"$BASE/src/main/aidl" -I"$BASE/src/main/aidl-framework" \
  -o "$T/generated-sources/aidl" $(find "$BASE/src/main/aidl" -name '*.aidl')

# Robolectric 4.18.1 reads only android_merged_manifest, android_resource_apk and
# android_custom_package from this file; the apk alone is enough (it parses the binary
# manifest inside it). android_merged_resources/_assets are not read any more.
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"

