#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every *.aar
# (runtime scope -> target/aar/main, test scope -> target/aar/test).
#  1. unpack each AAR, put classes.jar (+ libs/*.jar) content into target/classes
#     (test-only AARs -> target/test-classes)
#  2. aapt: merge app res + all AAR res, generate R.java for the app and every AAR package,
#     write the binary resource apk target/resources.ap_
#  3. write target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=${T:-target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
EXP=$T/aar-exploded
GEN=$T/generated-sources/r
APK=$T/resources.ap_

rm -rf "$EXP" "$GEN" "$APK"
mkdir -p "$EXP" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

explode() { # $1 = aar, $2 = class output dir
  local d="$EXP/$(basename "$1" .aar)"
  mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  local j
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  echo "$d"
}

res_args=()
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  d=$(explode "$aar" "$T/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || explode "$aar" "$T/test-classes" >/dev/null
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 14 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$APK"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$APK
PROPS
