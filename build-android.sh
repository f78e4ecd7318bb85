#!/usr/bin/env bash
# Android build step that Maven lacks (run by exec-maven-plugin at generate-sources): puts each AAR's
# classes on the class path, compiles the app's and the AARs' resources with Debian's aapt into R.java
# and a resource APK, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
a=$t/aar
rm -rf "$a/x" "$a/res" "$t/generated-sources/r"
mkdir -p "$a/x" "$a/res/ids/values" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$a"/all/*.aar; do
  n=$(basename "$aar" .aar)
  x=$a/x/$n
  unzip -qo "$aar" -d "$x"
  # Robolectric's own AARs (only in the test scope) go to the test classes.
  out=$t/test-classes
  [ -f "$a/main/$n.aar" ] && out=$t/classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$x/res" ]; then
    # aapt 1 fixes: <id name=".."/> as an item, no format on android: attributes in a styleable.
    cp -r "$x/res" "$a/res/$n"
    find "$a/res/$n" -name '*.xml' -path '*/values*' -exec perl -pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
      s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g' {} +
    res+=(-S "$a/res/$n")
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# aapt 1 wants every @id/x declared before use: declare them all in one file.
{
  echo '<resources>'
  grep -rhoE '"@id/[A-Za-z0-9_]+' src/main/res "$a"/res | cut -d/ -f2 | sort -u |
    sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$a/res/ids/values/ids.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.sytalio.app | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$a/res/ids" "${res[@]}" \
  --custom-package com.sytalio.app --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.sytalio.app
EOF
