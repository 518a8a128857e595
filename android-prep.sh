#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied the AARs
# to target/aar/main/ and target/aar/test/. Does the part of the Android Gradle plugin we need:
#  1. each AAR's classes.jar (+ libs/*.jar) -> target/classes (main) or target/test-classes (test);
#  2. aapt: src/main/res + every AAR's res -> target/resources.ap_, and R.java for the library
#     packages only (the app keeps its committed R.java; res/values/public.xml pins those ids);
#  3. com/android/tools/test_config.properties, which points Robolectric at 2. (binary resources).
set -eu
cd "$(dirname "$0")"
B=$(pwd); T=$B/target; GEN=$T/generated-sources/aapt
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  echo "android-prep: installing aapt, android-framework-res, unzip" >&2
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)

rm -rf $GEN $T/assets; mkdir -p $T/classes $T/test-classes/com/android/tools $GEN $T/assets
RES="-S src/main/res"; PKGS=""
for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  case $a in */aar/main/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  if [ -d "$d"/assets ]; then cp -r "$d"/assets/. $T/assets/; fi
  if [ -d "$d"/res ]; then
    # aapt (v1) lacks aapt2's <id name=".."/> shorthand; Debian's framework-res (API 29) lacks
    # android:lStar (API 31): a local attr android_lStar keeps the field ColorStateListItem_android_lStar
    find "$d"/res -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    RES="$RES -S $d/res"
  fi
  if [ -s "$d"/R.txt ]; then   # an R class only for libraries that have resources
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -n1)"
  fi
done
if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/assets/; fi

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $RES -I $FW -A $T/assets \
  -F $T/resources.ap_ \
  -m -J $GEN --extra-packages "${PKGS#:}"
rm -f $GEN/$(echo "$APP_PKG" | tr . /)/R.java   # the app's own R.java is committed

cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$APP_PKG
P
