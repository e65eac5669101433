#!/usr/bin/env bash
# Makes the AARs usable for a plain Maven build: their classes go into target/classes
# (androidx.test's into target/test-classes), their resources into aapt, which writes
# R.java for the app and for each library package with resources, and the resource
# package target/client.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(); pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$T/classes; testonly=
  case $name in *monitor-*|*tracing-*|*espresso-*) out=$T/test-classes; testonly=1 ;; esac
  case $name in androidx.core.core-*) rm -r "$dir/res" ;; esac # support-compat's res under another name
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -z "$testonly" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets --auto-add-overlay --extra-packages "$extra" -I $FW -F $T/client.ap_
find $T/generated-sources/r -name R.java | sed 's|^|generated |'
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$T/client.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.digitalpixel.client
PROPS
