#!/usr/bin/env bash
# Starts the stand-in for the offline map data server (stubs/OfflineDataServer.kt) in the
# background, for local runs and tests, waits until it listens, and prints where its trust store
# and hosts file are. A second start while it runs only prints them again.
# Usage: stubs/start-offline-data-server.sh [port, default 443] [state folder, default target/stub]
# Stop: kill "$(cat target/stub/server.pid)"
set -euo pipefail
cd "$(dirname "$0")/.."
port=${1:-443}
state=$(realpath -m "${2:-target/stub}")

running() {
  [ -s "$state/server.pid" ] && grep -qs OfflineDataServer "/proc/$(cat "$state/server.pid")/cmdline"
}

if ! running; then
  rm -f "$state/server.pid"
  mkdir -p "$state"
  mvn -B -q test-compile
  mvn -B -q dependency:build-classpath -Dmdep.outputFile="$state/classpath.txt" \
    -DincludeTypes=jar -DexcludeScope=provided
  nohup java -cp "target/test-classes:$(cat "$state/classpath.txt")" stubs.OfflineDataServerKt \
    "$port" "$state" > "$state/server.log" 2>&1 < /dev/null &
  started=$!
  # The server writes its pid file once it listens.
  until [ -s "$state/server.pid" ]; do
    kill -0 "$started" 2> /dev/null || { cat "$state/server.log" >&2; exit 1; }
    sleep 0.2
  done
fi

echo "Offline data stand-in running (pid $(cat "$state/server.pid"), log $state/server.log)"
echo "  packages folder: $state/data/packages"
echo "  trust store:     $state/truststore.p12 (PKCS12, password changeit)"
echo "  hosts file:      $state/hosts"
echo "  JVM settings:    -Djdk.net.hosts.file=$state/hosts -Djavax.net.ssl.trustStore=$state/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
echo "  curl:            --resolve maps.example:$port:127.0.0.1 --cacert $state/server.pem"
