#!/usr/bin/env bash
# The README's test command: starts what the tests need, then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B test
