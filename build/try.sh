#!/usr/bin/env bash
# Runs some tests in a private copy of the work tree, so that several people can run Maven at once.
# Usage: bash build/try.sh NAME 'TestClass[#method]' [more mvn args]
set -u
name=$1; shift
tests=$1; shift
top=$(cd "$(dirname "$0")/.." && pwd)
copy=/tmp/try-$name
mkdir -p "$copy"
rm -rf "$copy"; mkdir -p "$copy"
(cd "$top" && tar cf - --exclude=./target --exclude=./.git .) | (cd "$copy" && tar xf -)
cd "$copy" && mvn -q -o test -Dtest="$tests" -Dsurefire.failIfNoSpecifiedTests=false "$@" > "$copy/run.log" 2>&1
grep -v '^\[INFO\]\|WARN: Android SDK' "$copy/run.log" | grep -v '^\s*at org.junit\|^\s*at org.robolectric\|^\s*at java.base\|^\s*at jdk.internal' | tail -150
echo "reports: $copy/target/surefire-reports"
