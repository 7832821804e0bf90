#!/bin/sh
# Starts the app here: the server stand-in (stubs/server.py) on this machine, then MainActivity
# under Robolectric against it; the first screen is written to target/start.png.
# Usage: tools/start.sh [PORT]
set -e
cd "$(dirname "$0")/.."
PORT="${1:-18787}"
mkdir -p target
python3 stubs/server.py "$PORT" > target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do
    python3 -c "import urllib.request; urllib.request.urlopen('http://127.0.0.1:$PORT/health')" 2>/dev/null && break
    sleep 0.2
done
mvn -B -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false \
    -Dralneria.server.url="http://127.0.0.1:$PORT/"
echo "Server log: target/server.log"
