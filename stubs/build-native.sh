#!/usr/bin/env bash
# Builds the native engine stand-in (stubs/native/*.c) with gcc into $1 (on java.library.path).
set -e
out="$1"; jdk="$2"
mkdir -p "$out"
for src in stubs/native/*.c; do
  [ -e "$src" ] || continue
  name=$(basename "$src" .c)
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$src"
done
