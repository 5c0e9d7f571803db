#!/usr/bin/env bash
# Puts each unpacked AAR's classes.jar on the class path (target/classes), makes R with Debian's aapt
# and builds the native core's stand-in library.
set -euo pipefail
target=$1
base=$(dirname "$0")/..
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=()
for file in "$target"/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*')
  if [ -d "$aar/res" ] && [ -f "$aar/AndroidManifest.xml" ]; then
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"

# The native core's stand-in library, for ReLinker's load of "zangicore".
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libzangicore.so" "$base/stubs/native/zangicore.c"
