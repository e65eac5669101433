#!/usr/bin/env bash
# Developer check, not part of the build: compiles all of src/main/java and stubs/java
# (Kotlin first, then Java) into a private folder and lists the errors, so that several
# people can check their files at once. Usage: build/check.sh OUTDIR   (errors: OUTDIR/errors.txt)
# Needs one `mvn -q compile` run (or mvn generate-sources) before, for target/classes and R.
set -u
cd "$(dirname "$0")/.."
out=${1:?outdir}; rm -rf "$out"; mkdir -p "$out/classes"
M=~/.m2/repository
if [ ! -f target/cp.txt ]; then  # the main class path: test-scope jars left out
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp-all.txt >/dev/null
  mvn -B dependency:list 2>/dev/null | grep -E ':test( |$)' | sed -E 's/^\[INFO\] +//; s/ .*//' | awk -F: '{print "/"$2"-"$4"."}' > target/cp-test.txt
  tr ':' '\n' < target/cp-all.txt | grep -vFf target/cp-test.txt | paste -sd: > target/cp.txt
fi
cp="$(cat target/cp.txt):$(pwd)/target/classes"
# R from the current res/ (aapt is quick), so that new resources show at once
res=(); pkgs=()
for d in target/aar-x/*/; do
  case $d in *monitor-*|*tracing-*|*espresso-*) continue ;; esac
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$out/r"
aapt package -f -m -J "$out/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk > "$out/aapt.txt" 2>&1 \
  || { echo "aapt failed:"; cat "$out/aapt.txt"; exit 1; }
srcs=(src/main/java "$out/r"); [ -d stubs/java ] && srcs+=(stubs/java)
kc="$M/org/jetbrains/kotlin/kotlin-compiler/1.9.22/kotlin-compiler-1.9.22.jar:$M/org/jetbrains/kotlin/kotlin-stdlib/1.9.22/kotlin-stdlib-1.9.22.jar:$M/org/jetbrains/kotlin/kotlin-script-runtime/1.9.22/kotlin-script-runtime-1.9.22.jar:$M/org/jetbrains/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$M/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.6.4/kotlinx-coroutines-core-jvm-1.6.4.jar:$M/org/jetbrains/annotations/13.0/annotations-13.0.jar"
java -cp "$kc" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 1.8 -nowarn \
  -cp "$cp" -d "$out/classes" "${srcs[@]}" > "$out/kotlin.txt" 2>&1
find "${srcs[@]}" -name '*.java' > "$out/java-files.txt"
javac -processorpath ~/.m2/repository/org/projectlombok/lombok/1.18.30/lombok-1.18.30.jar -nowarn -Xmaxerrs 100000 -encoding UTF-8 -source 8 -target 8 -d "$out/classes" \
  -cp "$cp:$out/classes" @"$out/java-files.txt" > "$out/javac.txt" 2>&1
grep -E '^(error|warning: )?.*\.kt:[0-9]+:[0-9]+: error|^error:|e: ' "$out/kotlin.txt" > "$out/errors.txt"
grep -E '\.java:[0-9]+: error' "$out/javac.txt" >> "$out/errors.txt"
echo "kotlin errors: $(grep -c '\.kt' "$out/errors.txt")  java errors: $(grep -c '\.java:[0-9]*: error' "$out/errors.txt")  (details: $out/kotlin.txt $out/javac.txt)"
