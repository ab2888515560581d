#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path, runs aapt once for R and the
# resources apk, and writes the test_config.properties that Robolectric reads.
# Arguments: <project dir> <target dir> <app package> <aapt> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; pkg=$3; aapt=$4; framework=$5

unpack() { # <aar folder> <classes dest>
  local dir=$1 dest=$2
  mkdir -p "$dest"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    local out=${aar%.aar}
    if [ ! -d "$out" ] || [ "$aar" -nt "$out" ]; then
      rm -rf "$out"; mkdir -p "$out"
      unzip -q -o "$aar" -d "$out"
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
  done
  rm -rf "$dest/META-INF"
  return 0
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/aar-test-classes"

# Library packages whose classes use their own R
manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
declare -A aarpkg=()
res_dirs=()
for out in "$target"/aar/*/; do
  out=${out%/}
  [ -f "$out/AndroidManifest.xml" ] || continue
  p=$(manifest_pkg "$out/AndroidManifest.xml")
  [ -n "$p" ] && aarpkg[$p]=1
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then res_dirs+=(-S "$out/res"); fi
done
used=$(for j in "$target"/aar/*/classes.jar; do unzip -p "$j"; done | grep -a -o '[a-zA-Z0-9_/]*/R\$[a-z]*' | sed 's#/R\$.*##; s#/#.#g' | sort -u || true)
extra=()
for p in $used; do
  [ -n "${aarpkg[$p]:-}" ] && [ "$p" != "$pkg" ] && extra+=("$p")
done

ignore='!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~'
for v in 30 31 32 33 34 35 36 37 38 39; do ignore="$ignore:!<dir>*-v$v"; done

mkdir -p "$target/generated-sources/r"
args=(package -f -m --auto-add-overlay --no-version-vectors --ignore-assets "$ignore"
      -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}"
      -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
if [ ${#extra[@]} -gt 0 ]; then args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")"); fi
"$aapt" "${args[@]}"
# Manifest.java is the app's own committed source; aapt's copy would be a duplicate class.
rm -f "$target/generated-sources/r/${pkg//.//}/Manifest.java"

conf="$target/generated-test-resources/com/android/tools"
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
