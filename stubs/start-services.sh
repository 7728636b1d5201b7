#!/usr/bin/env bash
# Starts (or, with "stop", stops) what the app talks to here: prosody on 127.0.0.1:5222 and the
# DM/XSI stand-in (stubs/server/DmXsiServer.java) on 127.0.0.1:18080.
set -e
cd "$(dirname "$0")/.."
mkdir -p target
if [ "${1:-}" = stop ]; then
  for p in target/prosody/prosody.pid target/dmxsi.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null; rm -f "$p"; done
  exit 0
fi
bash stubs/prosody/start.sh
if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
  nohup java stubs/server/DmXsiServer.java 18080 stubs/server/data > target/dmxsi.log 2>&1 &
  echo $! > target/dmxsi.pid
  for i in $(seq 1 100); do (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && exit 0; sleep 0.2; done
  echo "DM/XSI stand-in did not start; see target/dmxsi.log" >&2; exit 1
fi
