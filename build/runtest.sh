#!/usr/bin/env bash
# Developer check, not part of the build: compiles the tree with build/check.sh into OUTDIR,
# then the tests (src/test/java, stubs/server), and runs the named test classes under JUnit,
# offline in a network namespace of their own with stubs/bin first on the PATH, as build/test.sh
# does. Usage: build/runtest.sh OUTDIR some.pkg.FooTest [more classes]
set -u
cd "$(dirname "$0")/.."
out=$(realpath -m "${1:?outdir}"); shift
build/check.sh "$out" || exit 1
[ -s "$out/errors.txt" ] && { echo "compile errors: see $out/errors.txt"; head -20 "$out/errors.txt"; exit 1; }
[ -f target/cp-all.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp-all.txt >/dev/null
[ -f target/client.ap_ ] || { echo "run one mvn compile first"; exit 1; }
# resources package from the current res/ (as build/aar.sh does)
res=(); pkgs=()
for d in target/aar-x/*/; do
  case $d in *monitor-*|*tracing-*|*espresso-*) continue ;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F "$out/client.ap_" >/dev/null || exit 1
mkdir -p "$out/test-classes/com/android/tools"
cp -r target/test-classes/androidx "$out/test-classes/" 2>/dev/null
cp src/test/resources/robolectric.properties "$out/test-classes/"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.digitalpixel.client\n' \
  "$out/client.ap_" "$(pwd)/src/main/AndroidManifest.xml" > "$out/test-classes/com/android/tools/test_config.properties"
cp -r src/main/assets "$out/classes/" 2>/dev/null
cp="$out/classes:$(cat target/cp-all.txt):$(pwd)/target/classes"
find src/test/java stubs/server -name '*.java' > "$out/test-files.txt"
javac -nowarn -encoding UTF-8 -source 8 -target 8 -d "$out/test-classes" -cp "$cp" @"$out/test-files.txt" || exit 1
root=$(pwd); cd "$out" && unshare -n bash -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo && "$@"' run \
  env PATH="$root/stubs/bin:$PATH" java -Xmx3g -Drobolectric.usePreinstrumentedJars=false ${JAVA_OPTS_EXTRA:-} \
  -cp "$out/test-classes:$cp" org.junit.runner.JUnitCore "$@"
