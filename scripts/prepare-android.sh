#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar-files,
# puts their classes on the classpath (target/classes), and makes R for the app and every AAR package
# with Debian's aapt, plus the app's resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res_args=() pkgs=()
for f in target/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d=target/aar/$n
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$fw" -J target/generated-sources/r -F target/app.ap_ --extra-packages "$extra"
top=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$top/target/app.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=cn.myzm.marshmallow_home
P
