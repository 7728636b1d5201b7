#!/usr/bin/env bash
# The README's test command: starts the XMPP server (prosody) and the DM/XSI stand-in on 127.0.0.1,
# then builds and runs the tests; what it started is stopped at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-services.sh
trap 'bash stubs/start-services.sh stop' EXIT
mvn -B test "$@"
