#!/bin/bash
# Starts the app: the stand-in server (stubs/StandInServer.java) on localhost:8765, then Robolectric, the host here,
# launching both screens (src/test/java/com/quaviren/rezpectordev/AppStart.java).
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/StandInServer.java &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/localhost/8765) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=AppStart
