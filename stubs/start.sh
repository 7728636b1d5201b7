#!/usr/bin/env bash
# The README's start command: starts prosody and the DM/XSI stand-in, then starts the app as a user
# does (Robolectric creates the Application and starts LauncherActivity) and saves a picture of the
# screen it reaches in target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/start-services.sh
mvn -B -q test -Dtest=StartTest#launcherOpensLoginScreenAskingForServer -Dsurefire.failIfNoSpecifiedTests=false
echo "The app's start screen: target/screenshots/start.png"
