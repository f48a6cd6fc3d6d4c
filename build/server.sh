#!/usr/bin/env bash
# Starts the stand-in identity server (stubs/) on 127.0.0.1. Usage: bash build/server.sh [port]
set -eu
cd "$(dirname "$0")/.."
mvn -q compile
[ -s target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" stubs.server.IdentityServer "${1:-8080}" stubs/server/data.json
