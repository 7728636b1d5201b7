#!/usr/bin/env bash
# Starts Debian's prosody with stubs/prosody/prosody.cfg.lua in target/prosody and makes the test users
# (the same names and passwords as the DM stand-in's users file).
set -e
cd "$(dirname "$0")/../.."
export PROSODY_DATA="$PWD/target/prosody"
mkdir -p "$PROSODY_DATA"
cfg="$PWD/stubs/prosody/prosody.cfg.lua"
if [ -f "$PROSODY_DATA/prosody.pid" ] && kill -0 "$(cat "$PROSODY_DATA/prosody.pid")" 2>/dev/null; then exit 0; fi
for u in alice bob; do
  prosodyctl --config "$cfg" register "$u" localhost "$u-pass" >/dev/null
done
nohup prosody --config "$cfg" > "$PROSODY_DATA/stdout.log" 2>&1 &
for i in $(seq 1 50); do
  (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  sleep 0.2
done
echo "prosody did not start; see $PROSODY_DATA" >&2; exit 1
