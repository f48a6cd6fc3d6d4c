#!/usr/bin/env bash
# Compiles the whole tree (src/main/java, stubs/java and a fresh R) into a private folder and prints
# javac's errors, for checking work without running Maven. Needs one `mvn generate-sources` first.
# Usage: bash build/check.sh [grep pattern for the files whose errors to show]
set -u
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
[ -s "$t/cp.txt" ] || (cd "$top" && mvn -q dependency:build-classpath -Dmdep.outputFile="$t/cp.txt" >/dev/null)
tmp=$(mktemp -d)
res=() pkgs=()
for d in $(find "$t/aars" -mindepth 1 -name res -type d -not -path '*androidx*' | sort); do
  [ -n "$(ls -A "$d")" ] || continue
  res+=(-S "$d"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$d")/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$tmp/r" "$tmp/out"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$tmp/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" 2>&1 | head -50
cp=$(tr ':' '\n' < "$t/cp.txt" | grep '\.jar$' | paste -sd:):$t/classes
find "$top/src/main/java" "$top/stubs/java" "$tmp/r" -name '*.java' 2>/dev/null > "$tmp/files"
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 100000 -d "$tmp/out" -cp "$cp" @"$tmp/files" > "$tmp/log" 2>&1
grep -E '^/.*error:' "$tmp/log" | sed "s|$top/||" | grep -E "${1:-.}" 
echo "errors in all: $(grep -c ' error: ' "$tmp/log")"
rm -rf "$tmp"
