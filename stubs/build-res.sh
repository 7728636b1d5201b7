#!/usr/bin/env bash
# Packages src/main/res with Debian's aapt into $1/resources.ap_ (the resource table Robolectric reads),
# after stubs/public_ids.py has pinned every id to the value R.java gives it.
set -e
out="$1"
mkdir -p "$out"
python3 stubs/public_ids.py
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
