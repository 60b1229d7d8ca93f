#!/usr/bin/env bash
# Builds the stand-ins of the Windows-only native libraries (TWAIN bridge, X-ray sensor) into the folder given.
set -euo pipefail
out=${1:-target/native}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for lib in twain/PmTwainJ didapi/didapiJ; do
	gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$(basename $lib).so" "$here/$lib.c"
done
