#!/usr/bin/env bash
# Run by exec-maven-plugin in phase generate-sources (after maven-dependency-plugin copied the AARs in
# phase initialize into target/aars/{main,test}/*.aar).
#   0. unzip each AAR into target/aars/{main,test}/<name>/;
#   1. aapt: R.java for the app package and for every AAR package (--extra-packages, same ids),
#      a resource APK (.ap_) for Robolectric's binary resources mode, with src/main/assets (+ AAR assets) in it;
#   2. javac R.java -> target/classes (so kotlinc sees R as a compiled class);
#   3. AAR classes.jar (+ libs/*.jar) -> target/classes (main AARs) / target/test-classes (test AARs);
#   4. target/test-classes/com/android/tools/test_config.properties (Robolectric's build-system API).
# Usage: android-res.sh <project.basedir> <java.home> [<build directory>]
set -euo pipefail
BASE=$1
JHOME=$2
T=${3:-$BASE/target}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
APP_PKG=com.sydetia.idvpn

command -v "$AAPT" >/dev/null || { echo "android-res.sh: no aapt (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res.sh: no $FW (apt-get install -y android-framework-res)" >&2; exit 1; }

GEN=$T/generated-sources/aapt
OUT=$T/aapt
rm -rf "$GEN" "$OUT"
mkdir -p "$GEN" "$OUT/test" "$T/classes" "$T/test-classes/com/android/tools"

for scope in main test; do
  for aar in "$T"/aars/$scope/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || [ $? -eq 11 ]
  done
done
# aapt (v1) does not know aapt2's <id name="x"/> shorthand: rewrite it to <item name="x" type="id"/>
find "$T"/aars -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
# android:lStar (API 31) is unknown to Debian's framework-res (API 29): drop it from androidx.core's
# ColorStateListItem styleable (so R.styleable.ColorStateListItem_android_lStar does not exist)
find "$T"/aars -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

res_args=(-S "$BASE/src/main/res")
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")
pkgs=()
shopt -s nullglob
for d in "$T"/aars/main/*/ "$T"/aars/test/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then
    asset_args+=(-A "$d/assets")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# app R + every library R (same ids), text symbols, and the app resource APK
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" -I "$FW" \
  -J "$GEN" --extra-packages "$extra" --output-text-symbols "$OUT" \
  -F "$OUT/app.ap_"

# test manifest = main manifest + androidx.activity.ComponentActivity (what ui-test-manifest adds in Gradle
# builds), packaged from the same resources so ids are identical to the R classes above
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/test/AndroidManifest.xml"
"$AAPT" package -f --auto-add-overlay \
  -M "$OUT/test/AndroidManifest.xml" "${res_args[@]}" "${asset_args[@]}" -I "$FW" \
  -F "$OUT/test.ap_"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar on API 31+, a field
# the lStar deletion above removed (NoSuchFieldError at run time): point it at the app-namespace lStar slot. No
# resource compiled here can carry android:lStar (aapt would have refused it), so nothing is read wrongly.
grep -rlZ --include=R.java 'int ColorStateListItem_lStar = ' "$GEN" | xargs -0 -r sed -i -E \
  's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'

# R classes -> target/classes
find "$GEN" -name R.java > "$OUT/r-sources.txt"
"$JHOME/bin/javac" --release 17 -nowarn -encoding UTF-8 -d "$T/classes" @"$OUT/r-sources.txt"

# AAR classes
for d in "$T"/aars/main/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -s "$j" ] || continue
    unzip -qo "$j" -d "$T/classes"
  done
done
for d in "$T"/aars/test/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -s "$j" ] || continue
    unzip -qo "$j" -d "$T/test-classes"
  done
done

rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# Robolectric reads /com/android/tools/test_config.properties from the test class path (as AGP writes it)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/test/AndroidManifest.xml
android_resource_apk=$OUT/test.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: R for $APP_PKG + $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages; $(( ${#res_args[@]} / 2 )) res dirs; $(( ${#asset_args[@]} / 2 )) asset dirs"
