#!/usr/bin/env bash
# Puts the classes of each downloaded AAR (classes.jar and libs/*.jar) into the class output
# folder, which is on the compile and test class paths.
set -euo pipefail
aars=$1 out=$2
mkdir -p "$out"
for aar in "$aars"/*.aar; do
  stamp="$out/.aar-$(basename "$aar").unpacked"
  [ -e "$stamp" ] && continue
  tmp=$(mktemp -d)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$out"
  done
  rm -rf "$tmp"
  touch "$stamp"
done
